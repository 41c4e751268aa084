/*
 * Shows one fixed playlist of audio tracks as a list with play, pause, previous, next, shuffle,
 * repeat and seek controls, while a bound AudioService does the playback and reports back through
 * local broadcasts. onStart binds AudioService and AudioCacheService and registers receivers for
 * player state, ringtone results and playlist manager events, and onStop releases them again. The
 * playlist is built straight from resource arrays, or, when its tracks need expanding, comes from
 * Audio589373_PlaylistManager through LOAD, EXPAND and SAVE service intents whose outcome arrives
 * as broadcasts. Row context menu entries set a track as ringtone, notification or alarm sound
 * after permission checks, share it, show its info in a dialog or control its cached download. A
 * CacheSyncTask started on cache connection reconciles cache records with files on disk and with
 * the track the service is on.
 */
package com.dorvezo.sia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the row click and row context menu
 * listener of AudioListAdapter, so list taps reach playTrackAt and onItemContextMenu here.
 */
public class Audio589373 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;

	private static boolean initialized = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * bindingRequested is set as soon as bindService is called, before onServiceConnected sets
	 * serviceBound. onStart tests both so a second start does not bind twice, and onStop unbinds
	 * when either is set, which also releases a connection that is still pending.
	 */
	private boolean bindingRequested = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; stored in the instance state so
	 * a recreated activity offers the same menu.
	 */
	private boolean refreshAvailable;
	private boolean configChanging;
	/**
	 * True when the resource track list contains tracks that must be expanded; then the playlist
	 * goes through the playlist manager and onStop and onRestart save, load or expand it.
	 */
	private boolean playlistExpandable;
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track info dialog (id 2). showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation so the dialog can be rebuilt with the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Replaced by applyThemeColors during onCreate and again when the toolbar swatch arrives;
	 * accent is used for active icons and texts, secondary for the inactive shuffle and repeat
	 * indicators.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; several branches
	 * compare it with the no_track string to decide whether to blank or replace the title.
	 */
	private String statusText;
	/**
	 * Set only in onCreateOptionsMenu when refresh is offered; while it is null a spinner request
	 * is remembered in refreshAnimating instead of being shown.
	 */
	private MenuItem refreshItem;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	private Playlist playlist;
	private AudioCacheApi cacheHandle;
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private StreamMode streamMode = StreamMode.STREAM;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the current
	 * one.
	 */
	private Toast toast = null;
	/**
	 * Phase of the paused-time blink: true while the current time view is hidden.
	 */
	private boolean timeHidden = false;
	private boolean autoPlayFirst;
	/**
	 * These flags gate both which entries onItemContextMenu adds and whether onContextItemSelected
	 * acts on the matching group.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAsAction = true;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread where dialogs
	 * may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Item whose info is being fetched: set before showDialog(3), read when that dialog is
	 * prepared, and saved as a parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch in progress; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Location whose status page gave no usable answer; shouldFetchStatus skips it. Saved in the
	 * instance state under LastBad7Html.
	 */
	volatile String lastBadStatusLocation;
	/**
	 * True from the moment the info dialog is queued until it is closed; onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * SEQUENTIAL and any other value reset the plain shuffle drawable and tint it with the
	 * secondary color; SHUFFLE only changes the tint to the accent color and keeps the current
	 * drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object. Shuffling the service copy is skipped when it already has the same order
	 * as the local copy, which keeps one order in both. The mode name is stored under
	 * PLAYLIST_MODE for getSavedShuffleMode; a null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and any value not listed share the first branch: plain repeat icon, secondary color.
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both tinted with the
	 * accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch(mode) {
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode call while the local
	 * playlist field is set directly. The name is stored under REPEAT_MODE, where
	 * getSavedRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The timer may stop in its invisible phase, so the time view is forced visible after stopping
	 * it. Nothing happens while currentTimeView has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. playing is forced false when the service holds another
	 * playlist, so this screen shows play even while another list's track plays. Both buttons are
	 * looked up on first use and then cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (!playing || !isPlayingCurrentPlaylist()) {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null location that differs from the last one whose status page gave no
	 * info. A null location always counts as not new.
	 */
	private boolean shouldFetchStatus(String location) {
		return location != null && !location.equals(lastBadStatusLocation);
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Clears the pending fetch state at once, then posts the dialog work to the handler. The
	 * posted code removes the progress dialog (id 3), builds the title and status block, blanks
	 * artist, album and year so onPrepareDialog hides their sections, and shows the info dialog
	 * (id 2).
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					trackInfoTitle = "";
					trackInfoShoutcast = "";
					String lineSeparator = System.getProperty("line.separator");
					// Metadata counts as missing when it is null or the very object
					// ShoutcastInfo.empty() returns, since the test is by reference. With metadata
					// and a song title, the title gets it after a blank line: item 'Radio' and
					// song 'Tune' give 'Radio', two line separators, 'Tune'.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status other than zero is treated as online.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						// Each status line ends with the platform line separator except the
						// bitrate line, so the block has no trailing newline.
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * menuCode is the menu code (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager
	 * type. The same code is used as the permission request code, so onRequestPermissionsResult
	 * can send the result back to the right sound type.
	 */
	private void setSoundWithPermission(int menuCode, int index) {
		// The code and index are stored first so the rationale dialog or the later permission
		// result can act on them; the branches that set the sound or abandon the request reset
		// both to -1.
		pendingRequestCode = menuCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String message = null;
			// When a rationale is due, the request waits on a confirm dialog: OK requests the
			// permission with the stored code, while Cancel or dismissal drops the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio589373.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuCode);
			}
			// The sound is not set on this path; onRequestPermissionsResult sets it later if the
			// user grants the permission.
			return;
		}
		// Permission already held: the menu code is mapped to a RingtoneManager type, e.g. 3
		// becomes TYPE_ALARM. Any other code sets nothing but still clears the pending values.
		switch(menuCode) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true;
	 * from M on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Keeps the code and item, and on OK opens the system screen for this package's write-settings
	 * grant with request code 50. onActivityResult checks the grant again for that code and
	 * resumes through setSoundWithPermission; Cancel or dismissal clears the pending values.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.dorvezo.sia"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
	 * TelephonyManager counts as having phone service. Gates the ringtone menu entry and setting a
	 * ringtone.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}
		return hasService;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or a removed card makes setAsSound refuse.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Takes a RingtoneManager type, not a menu code: the types are 1, 2 and 4, so passing menu
	 * code 3 for alarm would throw IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Checks in turn that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones, that the device has phone service; each failure shows
	 * a long toast and stops.
	 */
	private void setAsSound(int position, int soundType) {
		if (isStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String unableToSetString = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The work is done by SetRingtoneService from the item, the playlist's audio
					// folder and the type; its result comes back as a local broadcast to
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvezo.sia.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dorvezo.sia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.dorvezo.sia.SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String unableToSetString = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time and title setters look their view up on first use and cache it; when the view is
	 * missing the call does nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated before the view check, so comparisons against no_track and the saved
	 * instance state see the text even when no title view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Named file holding the shuffle and repeat modes; the list position uses getPreferences, the
	 * activity's own file, instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dorvezo.sia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode defaults to OFF whenever a preferences object exists, so the playlist,
	 * service and OFF fallbacks are reached only when getPrefs returns null. getShuffleMode below
	 * works the same way with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			String value = prefs.getString("REPEAT_MODE", "OFF");
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", "SEQUENTIAL");
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row, turning -1 (no row fully visible) into 0, plus the
	 * playlist's player state and current index. Nothing is written while the layout manager does
	 * not exist.
	 */
	private void saveListPosition() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the menu codes setSoundWithPermission used, so a grant sets the
	 * stored item as ringtone, notification or alarm. A denial, or an empty result array from an
	 * interrupted request, sets nothing. The pending values are cleared on every path, including
	 * codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs each time the menu is shown, so changes made through the indicator buttons are
	 * reflected. For repeat, OFF and any value not listed leave the off entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = subMenu.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				mi = subMenu.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries leave handled false, so the item is also passed to the superclass; the
	 * repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Stop reaches the service as a startService intent carrying its stop action.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the list position and asks the manager to expand the playlist again;
			// the new list arrives with the PLAYLIST_EXPANDED broadcast.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share prefers the prepared service's now-playing title, ignoring the no_track
			// placeholder, and adds the location of a remote current item: title T and location L
			// give listening_to(T), a space, then L. Without a prepared service the local current
			// item goes through describeNowPlaying.
			case R.id.share:
				String mainText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						mainText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (mainText.length() > 0) {
							mainText += " ";
						}
						mainText += currentTrack.location;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					mainText = describeNowPlaying(playlist.getCurrentItem());
				}
				String shareText;
				if (mainText.length() == 0) {
					// An empty text is replaced with the app's name, so the shared message is
					// never just the bare template.
					String appName = AppInfo.getAppName(this, appNameResId);
					shareText = getString(R.string.listening_to, appName);
				} else {
					shareText = mainText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Writes what onCreate reads back: the info dialog state, the status text, whether a refresh
	 * spinner is wanted once the menu exists, and the two playlist flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStatusLocation);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live ScrollView only while the dialog is shown;
		// otherwise the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent and player type 0 unless a bind is pending or
	 * done, binds the cache service, and registers each local receiver that is not registered.
	 * updatePlaybackUi then redraws from whatever service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getStreamMode(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.dorvezo.sia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvezo.sia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's result is kept so onStop unbinds only a connection that was actually made.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.dorvezo.sia.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dorvezo.sia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dorvezo.sia.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dorvezo.sia.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dorvezo.sia.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dorvezo.sia.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvezo.sia.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters every receiver. Clearing titleView and
	 * seekBar makes the next use look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio589373_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (serviceBound || bindingRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Wires the controls, restores saved state, then loads or builds the playlist, sets the media
	 * volume stream and applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio589373_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id its own layout gives it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// -1 means the app name resource has not been looked up yet; the lookup runs once per
		// instance.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadStatusLocation = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was under way, which also counts as track info
			// pending for the playlist load below.
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Track to start once playlist and service are both ready; -1 when the intent has no
			// AutoPlayTrack. refreshPlaylistView or onServiceConnected consumes it, whichever runs
			// first with both present.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;
		// Only the first instance loads or builds the playlist. Later ones use the manager's
		// loaded copy and only pick up whether refresh is offered and whether an expansion is
		// running.
		if (!Audio589373_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio589373_track_types, R.array.Audio589373_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// a saved playlist is reused for up to a day unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable case: the playlist is built straight from the resource arrays
				// with the saved modes and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio589373/playlist_0";
				expander.fromResources(this, R.array.Audio589373_track_files, R.array.Audio589373_track_titles, R.array.Audio589373_track_descriptions, R.array.Audio589373_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state the flags are recomputed from the resources; with saved state
			// the restored values stand. A running expansion shows the spinner, or marks it for
			// when the menu is created.
			if (savedInstanceState == null) {
				refreshAvailable = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio589373_track_types, R.array.Audio589373_track_files);
			}
			if (Audio589373_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	/**
	 * Share is either pinned to the toolbar with its icon or removed. Refresh is kept only when
	 * refreshAvailable; a spinner requested before the menu existed starts now that refreshItem is
	 * set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 marks no color here: the controls background changes only for a real primary color, and a
	 * text color of -1 makes applyThemeColors derive one from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Accent is the given text color, or the contrast color of the toolbar theme color when -1 is
	 * passed; with -1 and no toolbar_theme attribute, accent keeps its previous value. Secondary
	 * starts equal to accent and is replaced by a theme-derived color when the attribute exists.
	 * Play, pause, prev, next, title and both times get the accent; shuffle and repeat get the
	 * secondary.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int color = ThemeUtils.getThemeColor(this, toolbarTheme);
				textColor = ThemeUtils.getContrastColor(color);
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(themeColor, accentColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589373_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Marks the index current in the local playlist; then, if the adapter has an item there and a
	 * service reference exists, hands the service this playlist with start position 0 and
	 * auto-resume off and sends a play intent with the index. titleView is cleared so the next
	 * title update looks it up again. When not bound, the same intent is used to bind; otherwise
	 * the UI is refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvezo.sia.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					bindingRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	int appNameResId = -1;

	/**
	 * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id picks the action that
	 * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * Info appears only for an existing item and ringtone only with phone service; an invalid
	 * position adds nothing.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dorvezo.sia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvezo.sia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Returns early unless the service holds this activity's playlist, so playback of another list
	 * leaves this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.dorvezo.sia.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.dorvezo.sia.extra.STATE");
				// A missing STATE extra makes valueOf throw NullPointerException and an unknown
				// name IllegalArgumentException.
				switch(AudioService.State.valueOf(newState)) {
					// Stopped resets seek bar and time to zero, shows play, stops blinking and
					// blanks the title unless it shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows pause at once, before audio starts, and resets the position
					// display.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and starts blinking the current time until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// Any state change redraws the rows so the list marks the current track's new
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvezo.sia.broadcast.POSITION_CHANGED".equals(action)) {
				// Only acts while seekBar is cached; after onStop it stays null until
				// updatePlaybackUi looks it up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dorvezo.sia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeUtils.formatTime(position));
				}
			} else if ("com.dorvezo.sia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. Non-empty text while the service is stopped blanks
				// the title, unless the title is null or shows no_track, in which case the new
				// text is shown.
				String status = intent.getStringExtra("com.dorvezo.sia.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}
				setTrackTitle(status);
			} else if ("com.dorvezo.sia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dorvezo.sia.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a missing message leaves it
				// unchanged.
				String errorMessage = intent.getStringExtra("com.dorvezo.sia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests this activity
	 * sends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceFollows is decided before the field is replaced: the service takes the
				// new list if it has none or holds the same list as the old local one. Saved modes
				// override the modes of the loaded copy.
				boolean serviceFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio589373_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded copy is written back through the manager right after it is shown.
					savePlaylist();
					if (serviceFollows) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// A paused track of this list resumes the time blink after the reload.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a saved copy, the playlist is expanded from the
				// resources instead.
				expandPlaylist();
			} else if ("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load but without saving, since expandPlaylist asked the manager
				// to save after expanding. The spinner stops even when no playlist came back.
				boolean serviceFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio589373_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceFollows) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the spinner; an unknown status
				// name makes valueOf throw.
				String statusString = intent.getStringExtra("com.dorvezo.sia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// Keeps the service's current track and player state when it is given a reloaded copy of its playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				// If the service's list no longer matches the local one but is the same list as
				// the new copy, the current index is carried over: the service's index is kept
				// when its item there is still the one playing, otherwise the playing item is
				// looked up in the new copy, first as an item and then by location. E.g. playing
				// item found at 2 gives index 2; -1 leaves the current index unchanged.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfLocation(currentItem.location);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached unless the service holds a list other than the new copy, which is then left
			// alone.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * saved scroll position.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589373);
			playlistView.setAdapter(adapter);
		} else {
			((AudioListAdapter) adapter).setPlaylist(playlist);
		}
		restoreListPosition();
		// With a playlist and a service, a pending auto-play track, or else track 0 when
		// autoPlayFirst is set, is started when the service is stopped, or paused on another list.
		// Either request is cleared after one attempt; without a service both are kept for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * -1 means nothing pending. Shared by the storage permission path, the write settings path and
	 * onActivityResult.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Code 50 is the write settings screen opened by requestWriteSettingsAndSet. Its result code
	 * is ignored and the grant checked again; when granted, the stored request continues through
	 * setSoundWithPermission, which may still ask for storage permission, and otherwise the
	 * pending values are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1) {
					if (pendingItemIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// audioService may be null after the binder lookup, hence the checks that follow; a paused
		// track of this list resumes the time blink.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service list takes the local one. A service already holding
				// the same list wins: the field and adapter switch to the service's object so both
				// share one instance and its current index. A different list in the service is
				// left as it is.
				if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Unlike refreshPlaylistView, plays the pending track or track 0 without checking
				// whether the service is stopped.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only serviceBound is cleared; bindingRequested stays set, so onStop still unbinds.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the service is pointed at audio_cache.dat, the file Audio589373_cache.dat is
	 * merged into it and deleted, and a new CacheSyncTask starts, which onStop cancels.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio589373_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio589373.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True when the service holds the same list as the local playlist by isSameAs, whether or not
	 * it is playing; false without a service or playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSameAs(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * Needs the cache service and a non-empty name; asks the service for the file's path and
	 * checks that the file exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while info is fetched; cancelling it
	 * cancels the task and forgets the item. Dialog 2 inflates the info layout into trackInfoView
	 * for onPrepareDialog to fill, and closing it by OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section is filled from its trackInfo field, and one whose text is null or
	 * empty has heading, rule and text hidden; a missing title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String value = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
				textView.setText(value);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					// The scroll is posted rather than run at once, so it is applied once the
					// ScrollView has been laid out; it happens only when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch for pendingTrackInfoItem; every listener path
			// ends in showTrackInfo, which swaps the progress dialog for dialog 2.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// For live streams the metadata is fetched only when the location differs from
					// the last one whose status page gave no info. Otherwise empty metadata is shown.
					if (shouldFetchStatus(audioItem.location)) {
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo result) {
								showTrackInfo(audioItem, result);
							}

							@Override
							public void onError(String location, int result) {
								// A page that is not a 7.html or a host that does
								// not answer is remembered and not fetched again.
								if (result == ShoutcastInfoTask.RESULT_NO_ANSWER || result == ShoutcastInfoTask.RESULT_NOT_STATUS_PAGE) {
									lastBadStatusLocation = location;
								}
								showTrackInfo(audioItem, null);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.location });
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					// For files, the tags read are not passed on: showTrackInfo gets null
					// metadata, so only title and description appear.
					TrackTagsListener listener = new TrackTagsListener() {
						@Override
						public void onTagsRead(TrackTags result) {
							showTrackInfo(audioItem, null);
						}
					};
					// Assets are opened as file descriptors, prefixed by the playlist's audio
					// folder when set, e.g. folder 'tracks' and location 'a.mp3' open
					// 'tracks/a.mp3'. If opening fails, the info dialog still appears with the
					// basic fields.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetFileName = audioItem.location;
							String folder = playlist != null ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFileName);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.location });
					}
				}
			} else {
				// No item to fetch: the progress dialog is removed in a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the playlist position, as
	 * onItemContextMenu sets them. An item id of -1 and unknown groups go to the superclass;
	 * handled groups return true even when their conditions fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound entries first need the write-settings grant on API 23 and later, then
					// go through setSoundWithPermission for the storage permission.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, item.getItemId());
						} else {
							requestWriteSettingsAndSet(1, item.getItemId());
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, item.getItemId());
						} else {
							requestWriteSettingsAndSet(2, item.getItemId());
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, item.getItemId());
						} else {
							requestWriteSettingsAndSet(3, item.getItemId());
						}
					}
					break;
				// Shares the row's describeNowPlaying text; a missing item or playlist shows an
				// error toast and shares nothing.
				case 4:
					if (shareMenuEnabled) {
						int position = item.getItemId();
						AudioItem audioItem = null;
						String mainText = "";
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								mainText = describeNowPlaying(audioItem);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						String shareText;
						if (audioItem != null) {
							if (mainText.length() == 0) {
								String appName = AppInfo.getAppName(this, appNameResId);
								shareText = getString(R.string.listening_to, appName);
							} else {
								shareText = mainText;
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							startActivity(shareIntent);
						}
					}
					break;
				// Download then play: builds a PLAY intent for this track and playlist, wraps it
				// and a playlist LOAD intent in PendingIntents, and hands the play PendingIntent
				// to the cache service with the download request. Without a bound cache service
				// the same request goes as a DOWNLOAD intent with AUTOPLAY set.
				case 11:
					if (playlist != null) {
						int index = item.getItemId();
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Intent intent = new Intent("com.dorvezo.sia.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dorvezo.sia.extra.TRACK_INDEX", index);
							intent.putExtra("com.dorvezo.sia.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.dorvezo.sia.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.dorvezo.sia.extra.PLAYLIST_MANAGER_PREFIX", Audio589373_PlaylistManager.getPrefix());
							String title = audioItem.title;
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.dorvezo.sia.extra.TITLE", title);
							}
							Intent loadIntent = Audio589373_PlaylistManager.loadIntent(this, "Audio589373_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							intent.putExtra("com.dorvezo.sia.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.location, false, true, pendingIntent);
								} else {
									intent = new Intent("com.dorvezo.sia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvezo.sia.extra.FROM_URI", audioItem.location);
									intent.putExtra("com.dorvezo.sia.extra.AUTOPLAY", true);
									intent.putExtra("com.dorvezo.sia.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Deletes the cached copy, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.location);
							} else {
								Intent intent = new Intent("com.dorvezo.sia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvezo.sia.extra.FROM_URI", audioItem.location);
								startService(intent);
							}
						}
					}
					break;
				// Download without playing, for downloadable items that are not live streams.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								Intent intent;
								if (audioCacheService == null) {
									intent = new Intent("com.dorvezo.sia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvezo.sia.extra.FROM_URI", audioItem.location);
									intent.putExtra("com.dorvezo.sia.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.download(audioItem.location);
								}
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(item.getItemId());
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Resets the saved playback position to 0. For the track the service is on in this
				// list it also seeks to 0; for other tracks only the cache record changes. The
				// list redraws only when something changed.
				case 18: {
					int index = item.getItemId();
					boolean changed = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getLocation(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getLocation(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Pause and stop act only on the track the service is on in this list.
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.location);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The playlist object goes to the manager through the static setLoadedPlaylist before the SAVE
	 * intent starts; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvezo.sia.Audio589373.PlaylistManager.action.SAVE", null, this, Audio589373_PlaylistManager.class);
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", "Audio589373_playlist.json");
		Audio589373_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the text for listening_to: title T, artist A and year Y with no album give 'T (A,
	 * Y)', and a remote item adds a space and its location. Without a title only the location is
	 * used; with neither, the template gets an empty string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String mainText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				mainText = title;
				if (hasAlbum || hasArtist || hasYear) {
					mainText = title + " (";
					if (hasAlbum) {
						mainText += album;
						if (hasArtist) {
							mainText += ", " + artist;
						}
						if (hasYear) {
							mainText += ", " + year;
						}
					} else if (hasArtist) {
						mainText += artist;
						if (hasYear) {
							mainText += ", " + year;
						}
					} else if (hasYear) {
						mainText += year;
					}
					mainText += ")";
				}
				if (audioItem.isRemote()) {
					if (mainText.length() > 0) {
						mainText += " ";
					}
					mainText += audioItem.location;
				}
			} else {
				String url = audioItem.location;
				if (url != null && url.length() > 0) {
					mainText = audioItem.location;
				}
			}
		}
		return getString(R.string.listening_to, mainText);
	}

	/**
	 * With a menu item the spinner layout replaces it at once; without one, refreshAnimating
	 * remembers the request for onCreateOptionsMenu and for the saved instance state.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}

	/**
	 * Sets a playlist built from path, modes and owner, without fromResources, as the manager's
	 * loaded playlist, then sends the resource array ids in an EXPAND intent with
	 * SAVE_AFTER_EXPANDING set. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvezo.sia.Audio589373.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589373_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio589373/playlist_0";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio589373_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589373_track_files);
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589373_track_titles);
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589373_track_descriptions);
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589373_track_types);
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", "Audio589373_playlist.json");
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Track index to auto-play from the launching intent; -1 when none is pending.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * maxAge in milliseconds. A saved playlist older than this is not reused. 0 or less accepts
	 * a saved playlist of any age.
	 */
	private void loadPlaylist(long maxAge) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.dorvezo.sia.Audio589373.PlaylistManager.action.LOAD", null, this, Audio589373_PlaylistManager.class);
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", "Audio589373_playlist.json");
		intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * For an expandable playlist, the manager's last status decides: EXPANDED triggers a fresh
	 * expansion and SAVED a reload of the saved file; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio589373_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The same one-day age that onCreate uses.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Runs on a background thread and reads the activity's fields through activity, which must be
	 * set before execute. Returns whether any cache record changed; onPostExecute redraws the list
	 * unless the task was cancelled, nothing changed or the list view is gone.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio589373 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
				boolean wifiEnabled = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, trackPlaying is computed against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.getTrackCount();
					for (int index = 0; index < numItems && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.location;
							boolean trackPlaying = item.isSameAs(currentTrack);
							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A record marked downloaded is unmarked when downloads are not
								// allowed or its file is missing. An unmarked record in state
								// DOWNLOADED is marked when downloads are allowed and its file
								// exists, otherwise reset to NONE.
								if (cacheItem.downloaded) {
									if (!(downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.State.NONE);
									}
									changed = true;
								}
								CacheItem.State state = cacheItem.state;
								// On Wi-Fi, QUEUED items that are downloadable and not live are
								// started. PLAYING or STREAMING records of a track the service is
								// not on in this list become STOPPED.
								if (wifiEnabled && state == CacheItem.State.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.location);
									}
								} else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!samePlaylist || !trackPlaying)) {
									activity.audioCacheService.setItemState(fromUri, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The track the service is on gets STREAMING or PLAYING while it plays
							// and PAUSED while paused.
							if (samePlaylist && trackPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(fromUri, CacheItem.State.STREAMING);
									} else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(fromUri, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flag and the DOWNLOADED state are
					// reconciled; play states are left as they are.
					int numItems = activity.playlist.getTrackCount();
					for (int index = 0; index < numItems && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fromUri = item.location;
							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									if (downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			if (isCancelled() || !changed || activity.playlistView == null) {
				return;
			}
			RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A spinner was requested while refreshItem was null; onCreateOptionsMenu starts it and
	 * onSaveInstanceState stores it.
	 */
	private boolean refreshAnimating;

	/**
	 * Looks the seek bar up on every call. When the service holds this list, it enables the bar,
	 * sets max to the duration and progress to the position, with -1 shown as 0:00, and starts the
	 * one-second progressUpdater while playing. Otherwise it disables the controls and shows
	 * no_track.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				int totalTime = -1;
				int currentTime = 0;
				if (audioService.isPrepared()) {
					totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);
					// The title is replaced only when it is unset or shows no_track, so a newer
					// status such as an error message is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingTitle());
					}
					currentTime = audioService.getCurrentPosition();
					String currentTimeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeUtils.formatTime(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					totalTime = audioService.getDuration();
					String totalTimeText;
					if (totalTime != -1) {
						totalTimeText = TimeUtils.formatTime(totalTime);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. Only user drags act: they seek when the
				// service holds this list, and the time text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeUtils.formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Play gives the service the local playlist and plays its current index. Prev and next go to
	 * the service only when it holds this list; otherwise they move the local current index and
	 * redraw rows without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playFirst = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dorvezo.sia.extra.TRACK_INDEX", playFirst);
				intent.putExtra("com.dorvezo.sia.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays, so it ends once playback pauses or
	 * stops, or when seekBar is null as after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					String currentTimeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeUtils.formatTime(currentTime);
					} else {
						seekBar.setProgress(currentTime);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible; the paused state starts
	 * it and stopBlinking stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = timeHidden ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				timeHidden = !timeHidden;
			}
		}
	});
}
