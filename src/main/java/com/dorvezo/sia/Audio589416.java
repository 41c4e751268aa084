/*
 * Runs a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService, with a bound AudioCacheService holding downloaded copies. onCreate either builds
 * the list from string-array resources or asks Audio589416_PlaylistManager to load a saved JSON
 * copy. The manager answers with a local broadcast, after which the list goes to the adapter and,
 * when the service holds no list or the same list, to the audio service. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them again.
 * Playback state comes back from the service as broadcasts that drive the seek bar, times, title
 * and play/pause buttons, but only while the service plays this screen's list. Row context menus
 * set ringtones through a chain of permission steps, share a track, open a track info dialog fed
 * by background tasks, and manage cached downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the player buttons, and as the row click and row context menu
 * listener for the rows.
 */
public class Audio589416 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean isFirstRun = true;
    /**
     * One navigator shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();
    /**
     * Found in onCreate and expected to exist from then on; later code calls getAdapter on it
     * directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    private int musicControlsColor;
    /**
     * Null until the connection callback runs, and again after onDestroy; every playback path
     * checks it before use. When it shares one Playlist object with this screen, a change made
     * through either side shows on both.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called, even before the connection reports. onStart and
     * playTrack test it so the service is not bound twice, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBindRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver of this screen is registered with this in-process manager, so only broadcasts
     * sent through it reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cached view lookups, filled lazily by their setters; onStop drops some of them so that they
     * are looked up again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last title text set, kept even when the view is missing. It is saved as StatusText and
     * compared with the no_track string to decide whether a newer title may replace it.
     */
    private String statusText;
    /**
     * -1 means not looked up yet; onCreate resolves it once, and the share actions pass it to
     * AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm, -1 none) and its row,
     * carried across the write-settings screen, the permission dialog and
     * onRequestPermissionsResult. Each end of that chain resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Switches for the row context menu entries; each flag is checked again when its entry is
     * picked.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareMenuItem = true;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra of the starting intent, -1 for none. Whichever of the
     * service connection and refreshList first finds both a list and a service plays it and resets
     * it, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    /**
     * Tint for the play controls, title and times; replaced by applyThemeColors once the theme or
     * toolbar swatch is known.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; derived from accentColor in
     * applyThemeColors.
     */
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Receives the bound audio service and reconciles its playlist with this screen's list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder; the null checks that follow cover a
            // serviceRef that yields nothing.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before any playlist hand-over, so it first shows whatever the
            // service is playing.
            updatePlaybackUi();
            // The blinker is not running after a fresh bind, so a paused track of this list needs
            // it started here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (currentTimeBlinker != null) {
                    currentTimeBlinker.start();
                }
            }
            // Three cases: a service without tracks gets this list; a service holding the same
            // list keeps its Playlist object, which replaces ours so index and state changes are
            // shared; a service playing another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // From here on both sides hold one object, so the adapter must be given it too
                    // or it would keep drawing the replaced copy.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the intent wins over the plain autoplay request, which
                // starts at the first row. Both run only after the hand-over above, so the service
                // plays from the right list.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn last because the mode getters may fall back to the
            // service, which is only known now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Receives the cache service, points it at its cache files, then starts a SyncCacheTask that
     * reconciles the cache records with this list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // setCache comes before mergeAndDelete, and the sync task starts only after both
            // calls, so it reads the cache as they leave it.
            audioCacheService.setCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio589416_cache.dat");
            syncCacheTask = new SyncCacheTask();
            // The task reads the activity only through this field, so it must be set before
            // execute.
            syncCacheTask.activity = Audio589416.this;
            syncCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheHelper are reset here.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Kept so onStop can cancel a sync that is still running.
     */
    private SyncCacheTask syncCacheTask;
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer currentTimeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE, unlike GONE, keeps the view's space, so the controls do not shift while
            // the time blinks. timeHidden records which half of the blink is showing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Inflated by onCreateDialog for dialog 2; null before that, and the width helpers do nothing
     * while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text of the track info dialog. These are filled before showDialog(2) and saved in
     * onSaveInstanceState, so onPrepareDialog can refill a dialog rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 shows. It is saved as
     * GettingTrackInfo; when restored, onCreate loads the saved playlist with no age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, if any; cancelled when dialog 3 is cancelled and in onDestroy, and
     * cleared by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last stream whose status fetch ended in one of two known errors;
     * shouldFetchStatus skips a new fetch for it. volatile makes a write from another thread
     * visible to the next read.
     */
    volatile String lastBadStatusLocation;
    // The headings of the track info view, in the order of trackInfoHeadingWidths and of the
    // fields layoutLabelTexts reads.
    private static final int[] TRACK_INFO_HEADINGS = {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading};
    /**
     * Parallel to TRACK_INFO_HEADINGS; 0 for a heading that could not be found.
     */
    private final int[] trackInfoHeadingWidths = new int[TRACK_INFO_HEADINGS.length];
    /**
     * True when the resource tracks include expandable entries. Such a list goes through the
     * playlist manager: loaded in onCreate, saved in onStop, and reloaded or expanded in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The toolbar refresh item; null until onCreateOptionsMenu runs, and whenever refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu then starts
     * it. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the menu; it follows playlistIsExpandable and is saved as
     * NeedRefreshAction.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is, or should be, on screen; the dialog's OK button and its
     * cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; null until built or loaded. It may be the very object the
     * service plays.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHelper;
    private boolean timeHidden = false;
    /**
     * Refreshes the bar and the elapsed time once a second while the service plays. It stops
     * rescheduling itself once playback stops, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // Without the bar nothing is drawn and the loop is not rescheduled.
            if (progressBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the position is unknown; the bar clamps -1 to 0 and the time reads
                // 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Only the playing state schedules the next tick, so a pause or stop ends the
                    // loop after at most one more run.
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one row: the title, then album, artist and year in parentheses
     * where present, then the location for remote items. For title Song, no album, artist Ann and
     * year 1999 the label is Song (Ann, 1999). With no title only the location is used, without
     * the remote suffix, and a null item gives an empty label. The label is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.location != null && item.location.length() > 0) {
                    trackLabel = item.location;
                }
            } else {
                trackLabel = item.title;
                String alb = item.album;
                String art = item.artist;
                String yr = item.year;
                boolean gotAlbum = alb != null && alb.length() > 0;
                boolean gotArtist = art != null && art.length() > 0;
                boolean gotYear = yr != null && yr.length() > 0;
                // A comma and space go only between present values, so no comma dangles: album
                // Blue and year 1999 alone give (Blue, 1999).
                if (gotAlbum || gotArtist || gotYear) {
                    trackLabel = trackLabel + " (";
                    if (gotAlbum) {
                        trackLabel = trackLabel + alb;
                        if (gotArtist) {
                            trackLabel = trackLabel + ", " + art;
                        }
                        if (gotYear) {
                            trackLabel = trackLabel + ", " + yr;
                        }
                    } else if (gotArtist) {
                        trackLabel = trackLabel + art;
                        if (gotYear) {
                            trackLabel = trackLabel + ", " + yr;
                        }
                    } else if (gotYear) {
                        trackLabel = trackLabel + yr;
                    }
                    trackLabel = trackLabel + ")";
                }
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + item.location;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the action and row,
     * then either asks for storage permission, through a rationale dialog when the system says one
     * is due, or sets the sound at once when permission is already held.
     */
    private void requestRingtonePermission(int actionCode, int itemIndex) {
        permissionRequestCode = actionCode;
        permissionRequestTrack = itemIndex;
        // Storage permission comes before setRingtone, which also needs external storage to be
        // mounted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports a rationale as due after an earlier denial, so the user first
            // sees why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button goes on to the system permission request.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589416.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                return;
                            // Declining or dismissing ends the chain, so the stored action is
                            // dropped.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
                return;
            }
            // The action code doubles as the request code, which tells onRequestPermissionsResult
            // which kind of sound to set.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionCode);
            return;
        }
        // Codes outside 1 to 3 set nothing, but the pending action is still cleared below.
        switch (actionCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON copy, accepting one up to
     * maxAgeMillis old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver build the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvezo.sia.Audio589416.PlaylistManager.action.LOAD", null, this, Audio589416_PlaylistManager.class);
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", "Audio589416_playlist.json");
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and opens the track info dialog. The task and
     * pending item are cleared at once, so neither a cancel nor a saved state refers to the
     * finished fetch; the dialog work itself is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it anew.
                    removeDialog(3);
                    String details;
                    // A null info or the ShoutcastInfo.empty() marker leaves the status section
                    // empty, and onPrepareDialog then hides it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        details = "";
                    } else {
                        // The line separator is both the join string and, doubled, a blank line
                        // between the stream title and the current song: Radio and Tune give
                        // Radio, an empty line, then Tune.
                        details = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + details + details + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + details + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + details + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + details + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + details + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = details;
                    // A stream has no tags, so artist, album and year are emptied and their rows
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Widths are measured before layoutLabelTexts picks the widest shown heading;
                    // both do nothing until the dialog view exists.
                    calculateWidthsTrackInfo();
                    layoutLabelTexts();
                    // A new dialog starts at the top, unlike one restored after a restart.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from these fields in onPrepareDialog.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Measures the text of each heading of the track info view (padding included). Does nothing
     * before dialog 2 has made the view; onCreateDialog measures it then.
     */
    void calculateWidthsTrackInfo() {
        if (trackInfoView != null) {
            // A heading that is not found counts as width 0, so it never widens the column.
            for (int i = 0; i < TRACK_INFO_HEADINGS.length; i++) {
                TextView heading = (TextView) trackInfoView.findViewById(TRACK_INFO_HEADINGS[i]);
                trackInfoHeadingWidths[i] = heading == null ? 0 : (int) Math.ceil(heading.getPaint().measureText(heading.getText().toString()))
                        + heading.getPaddingLeft() + heading.getPaddingRight();
            }
        }
    }

    /**
     * Gives the headings of the track info view one width, that of the widest heading shown (a
     * heading shows when its field is not empty), so the texts beside them line up.
     */
    void layoutLabelTexts() {
        if (trackInfoView != null) {
            String[] fields = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            int width = 0;
            // Only headings of non-empty fields count: with artist 80 px, year 60 px and
            // description 140 px measured but an empty description, every heading gets 80 px.
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null && fields[i].length() > 0) {
                    width = Math.max(width, trackInfoHeadingWidths[i]);
                }
            }
            for (int id : TRACK_INFO_HEADINGS) {
                TextView heading = (TextView) trackInfoView.findViewById(id);
                // Width 0 means no field is shown; the headings then keep their own width.
                if (heading != null && width > 0) {
                    heading.setWidth(width);
                }
            }
        }
    }

    /** Closes the options menu, if open, while the track info dialog shows. */
    void hideOptionsMenu() {
        closeOptionsMenu();
    }

    /**
     * Applies the mode to this screen's list, then to the service's list, redraws the indicator,
     * stores the mode as PLAYLIST_MODE, and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Our list is shuffled here, once.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides hold the same object, or at least the same order, the shuffle
                // above already covers the service list; a second shuffle would change the order
                // again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The stored mode is what getShuffleMode reads first, so it outranks the playlist's own
        // field.
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editPrefs;
        if (preferences != null) {
            editPrefs = preferences.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", shuffleMode.name());
                editPrefs.commit();
            }
        }
        // The options menu passes null and stays silent; the toolbar toggle passes a message.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Draws the shuffle toggle: SHUFFLE is tinted with accentColor, while SEQUENTIAL and any other
     * mode get the default icon in toolbarIconColor. The view may be absent from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Same order as setShuffleMode: service, list, indicator, stored REPEAT_MODE, then the
     * optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editPrefs = preferences.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in toolbarIconColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; the cancel
     * listener covers back or a touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; otherwise
     * the play button shows. When both exist exactly one of the two is visible.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the location differs from the last one whose status page gave no info. A null
     * location always gives false.
     */
    private boolean shouldFetchStatus(String location) {
        return location != null && !location.equals(lastBadStatusLocation);
    }

    /**
     * First step of setting a sound when system settings may not be written: explains the need,
     * then opens the system screen for this package with request code 50. onActivityResult checks
     * access again and goes on to requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int actionCode, int itemIndex) {
        permissionRequestCode = actionCode;
        permissionRequestTrack = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.dorvezo.sia"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out accentColor and toolbarIconColor and tints the controls. textColor -1 asks for a
     * color that contrasts with the toolbar theme's color; when the theme has no such attribute,
     * accentColor keeps its value. Play, pause, previous, next, title and times take the accent;
     * shuffle and repeat take toolbarIconColor.
     */
    private void applyThemeColors(int textColor) {
        int themeRes;
        if (textColor == -1) {
            themeRes = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeRes));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        // Without a toolbar theme the icons simply use the accent; with one, getSecondaryColor
        // derives their color from the theme color and the accent.
        toolbarIconColor = accentColor;
        themeRes = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeRes), accentColor);
        }
        ImageView colorSetView = (ImageView) findViewById(R.id.play);
        if (colorSetView != null) {
            colorSetView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        colorSetView = (ImageView) findViewById(R.id.pause);
        if (colorSetView != null) {
            colorSetView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView colorSetText = (TextView) findViewById(R.id.track_title);
        if (colorSetText != null) {
            colorSetText.setTextColor(accentColor);
        }
        colorSetText = (TextView) findViewById(R.id.time_current);
        if (colorSetText != null) {
            colorSetText.setTextColor(accentColor);
        }
        colorSetView = (ImageView) findViewById(R.id.prev);
        if (colorSetView != null) {
            colorSetView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        colorSetView = (ImageView) findViewById(R.id.next);
        if (colorSetView != null) {
            colorSetView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        colorSetView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (colorSetView != null) {
            colorSetView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        colorSetView = (ImageView) findViewById(R.id.indicator_repeat);
        if (colorSetView != null) {
            colorSetView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        colorSetText = (TextView) findViewById(R.id.time_total);
        if (colorSetText != null) {
            colorSetText.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a list loaded, a valid row, not a live stream,
     * and for the ringtone type a phone radio. Each failure ends with a long toast; success hands
     * the item, the list's audio folder and the type to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    ringtoneItem = playlist.getItem(itemIndex);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone type needs one.
                    if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvezo.sia.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.dorvezo.sia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.dorvezo.sia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes a row current and, when both the row and the service exist, hands the list to the
     * service and starts playback there. The current index moves even when nothing plays, so the
     * list still remembers the choice.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter must know the row; a row it does not have, or a missing service, means
        // nothing plays.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // A start command, not the binding, carries the play request; the TRACK_INDEX extra
            // names the row.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dorvezo.sia.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached view makes updatePlaybackUi take the new track's title, since it
            // replaces the title only when this view is null or the title reads no_track.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                // Not bound yet: the bind uses the play intent, and onServiceConnected refreshes
                // the UI when it arrives.
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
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
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. setRingtone is only ever given these three types here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText keeps the text even when the view is not found yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the list again from the track resources and save it. An
     * empty list carrying path, modes and owner class is stored with setLoadedPlaylist before the
     * request is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvezo.sia.Audio589416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589416_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio589416/playlist_1";
        // Modes come from the stored preferences, so a rebuilt list keeps them.
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio589416_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589416_track_files);
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589416_track_titles);
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589416_track_descriptions);
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589416_track_types);
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", "Audio589416_playlist.json");
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // arrives.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives it the current list, restores the saved scroll
     * row, and then handles a pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589416));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll row is restored on every refresh, including after a reload or expansion.
            restoreListPosition();
            boolean samePlaylist;
            // With no list there is nothing to play, so autoplay waits for a later call.
            if (playlist == null) {
                return;
            }
            if (audioService != null) {
                // Autoplay does not interrupt: it runs only when the service is stopped, or paused
                // on another list. The request is consumed either way, so it fires at most once.
                if (autoPlayTrackIndex >= 0) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position uses the activity's own
     * preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvezo.sia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode falls back to OFF on its own, so the playlist and the service are asked
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode readSavedRepeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            readSavedRepeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return readSavedRepeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode readSavedShuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            readSavedShuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return readSavedShuffleMode;
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editPrefs = preferences.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", index);
                    if (playlist != null) {
                        // With a list, its player state and current index are stored too, under
                        // playerState and currentTrack.
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    /**
     * The common gate: true only when the service exists and its list is the same list as this
     * screen's one, as Playlist.isSameAs judges it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 write-settings access comes with installation, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        // A null TelephonyManager is treated as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps it to. It touches the disk, and SyncCacheTask calls it off the main thread.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the current track selected when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is the same list but does not match this screen's one, the
        // current track is found again in the new list: the service's own index if it still points
        // at the playing item, else the playing item itself, else its location. A playing item
        // that moved from index 4 to 5 makes 5 current. A different list leaves the service
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // An index of -1, or one that points at another item than the one playing,
                    // triggers the search below.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfLocation(currentItem.location);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // The new list's current row changes only when the search gave a valid row.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a list simply gets the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * With a menu item the spinner replaces its icon now; before the menu exists only
     * refreshAnimating is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the bar, times, title and buttons from the service. The seek bar is looked up again
     * each time because onStop drops it. When the service is missing or plays another list,
     * everything resets to 0:00 and no_track and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            progressBar.setEnabled(true);
            // Max, times and title come from the service only once its player is prepared; before
            // that the bar just sits at 0.
            if (audioService.isPrepared()) {
                progressBar.setMax(audioService.getDuration());
                // The title is replaced only when none is known yet, so a newer now-playing text
                // from a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingTitle());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // -1 means an unknown duration.
                setTotalTimeText(duration != -1 ? TimeUtils.formatTime(duration) : "0:00");
                // Starts the one-second progress loop, which ends by itself when playback stops.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                progressBar.setProgress(0);
            }
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act; progress set by code also calls this and is
                    // ignored here.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeUtils.formatTime(progress));
                    }
                }
            });
            // The final button state follows the service's playing flag.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Stores the current list in the manager's shared slot and asks the manager to write
     * Audio589416_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvezo.sia.Audio589416.PlaylistManager.action.SAVE", null, this, Audio589416_PlaylistManager.class);
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", "Audio589416_playlist.json");
        Audio589416_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time visible, so it is never left hidden mid-blink; this
     * needs the time view to have been found.
     */
    private void stopTimeBlink() {
        if (currentTimeBlinker != null && currentTimeView != null) {
            currentTimeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row plays at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * carries the row; the ringtone entry needs both its switch and a phone radio.
     */
    @Override
    public final void onItemContextMenu(ContextMenu cm, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                cm.setHeaderTitle(item.title);
                cm.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                cm.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasCellularPhone()) {
                cm.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                cm.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                cm.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                cm.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589416_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If access is now granted and an
        // action is pending, the chain goes on to the storage permission; without access the
        // pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(permissionRequestCode == -1 || permissionRequestTrack == -1)) {
                    requestRingtonePermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play and pause reach the service as start commands; previous and next move
     * the service only while it plays this list and otherwise just move this list's current row;
     * the two indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, so the button switches the
                    // service to this screen's list, starting at its current row, or row 0 without
                    // a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvezo.sia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvezo.sia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without this list playing, only the stored current row moves, and the rows
                    // are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action. See
        // onItemContextMenu, which uses groups 1 to 4 and 6.
        int rowPosition = item.getItemId();
        if (rowPosition != -1) {
            // Cases 1 to 3 set a sound: write-settings access is obtained first where needed, then
            // storage permission, then setRingtone.
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, rowPosition);
                        } else {
                            requestWriteSettingsPermission(1, rowPosition);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, rowPosition);
                        } else {
                            requestWriteSettingsPermission(2, rowPosition);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, rowPosition);
                        } else {
                            requestWriteSettingsPermission(3, rowPosition);
                        }
                    }
                    break;
                case 4:
                    // Sends the row's description as plain text with ACTION_SEND; without a list
                    // or an item only a toast appears.
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(rowPosition);
                            if (shareItem != null) {
                                String trackString = describeTrack(shareItem);
                                // An empty description falls back to the app name.
                                if (trackString.length() == 0) {
                                    trackString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(rowPosition);
                        if (infoItem != null) {
                            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                            // this item.
                            pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
                        // Download with autoplay, for downloadable items that are not live
                        // streams. A PendingIntent that plays this row in AudioService, carrying
                        // playlist id, manager prefix, title and a PendingIntent to reload the
                        // saved list, is handed to the download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent autoplayIntent;
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the two made here are not taken by the system as the same one.
                            int intentRequest = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dorvezo.sia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dorvezo.sia.extra.TRACK_INDEX", rowPosition);
                            playIntent.putExtra("com.dorvezo.sia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dorvezo.sia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dorvezo.sia.extra.PLAYLIST_MANAGER_PREFIX", Audio589416_PlaylistManager.getKeyPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.dorvezo.sia.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio589416_PlaylistManager.createLoadIntent(this, "Audio589416_playlist.json");
                            playIntent.putExtra("com.dorvezo.sia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this, intentRequest, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // The bound cache service is called directly; without it the download
                            // goes out as a start command with the same data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.location, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorvezo.sia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvezo.sia.extra.FROM_URI", audioItem.location);
                                downloadIntent.putExtra("com.dorvezo.sia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvezo.sia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(rowPosition);
                        // Download only: the bound service downloads directly, otherwise a
                        // DOWNLOAD start command without autoplay is sent.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (audioCacheService == null) {
                                downloadIntent = new Intent("com.dorvezo.sia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvezo.sia.extra.FROM_URI", downloadItem.location);
                                downloadIntent.putExtra("com.dorvezo.sia.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.download(downloadItem.location);
                                break;
                            }
                            startService(downloadIntent);
                            break;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (!(playlist == null || audioCacheService == null)) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.location);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups simply play the row.
                    playTrack(rowPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (!(audioService == null || playlist == null)) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service plays.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        boolean changed = false;
                        // Rewind: the playing row seeks to 0 and its saved cache position is
                        // reset; any other row only has its saved position reset, which needs the
                        // cache service. Rows are redrawn when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getLocation(rowPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getLocation(rowPosition), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem uncacheItem = playlist.getItem(rowPosition);
                        if (uncacheItem != null) {
                            Intent deleteIntent;
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE start command without it.
                            if (audioCacheService == null) {
                                deleteIntent = new Intent("com.dorvezo.sia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorvezo.sia.extra.FROM_URI", uncacheItem.location);
                            } else {
                                audioCacheService.deleteCached(uncacheItem.location);
                                break;
                            }
                            startService(deleteIntent);
                            break;
                        }
                    }
                    break;
                // Unknown groups and a -1 item id go to the base class; handled groups return
                // true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls, restores dialog and title state, and gets a list: it waits for a load
     * already under way, asks the manager for the saved copy when the tracks are expandable, or
     * builds the list straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589416_activity_title);
        // The music controls come from a stub; a failed inflate hides it.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id. onToolbarSwatchReady relies on
            // that by looking up R.id.music_controls.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The layout must contain the recycler: later code calls getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once; -1 means not yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean needTrackInfo = false;
        // Restores the fields written by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusLocation = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was under way, which sets the load age below
            // to 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // -1, the default, means no autoplay.
            autoPlayTrackIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // A load or expand already running is not started again; its broadcast will deliver the
        // list. Expandability is computed here only on a fresh start, since it was restored
        // otherwise, and the spinner resumes while an expansion runs.
        if (Audio589416_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio589416_track_types, R.array.Audio589416_track_files);
                refreshAvailable = playlistIsExpandable;
            }
            if (Audio589416_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio589416_track_types, R.array.Audio589416_track_files);
            if (playlistIsExpandable) {
                refreshAvailable = true;
                // The maximum age is one day (86,400,000 ms). It is 0 when a track-info dialog was
                // open or pending, so the saved copy is read regardless of age and the
                // item used by the dialog is available.
                loadPlaylist(!showingTrackInfo ? !needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L : 0L);
            } else {
                // A list without expandable tracks is built synchronously from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio589416/playlist_1";
                expander.fromResources(this, R.array.Audio589416_track_files, R.array.Audio589416_track_titles, R.array.Audio589416_track_descriptions, R.array.Audio589416_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        // The hardware volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Derives colors from the theme now; onToolbarSwatchReady may apply a real text color
        // later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and then reused, so creation only builds them, and
     * onPrepareDialog refills dialog 2 on every show. 2 is the track info dialog, 3 the progress
     * dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The headings are measured as soon as the view exists, since earlier calls found
                // no view.
                calculateWidthsTrackInfo();
                layoutLabelTexts();
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel ends showingTrackInfo, so the dialog is
                                // neither saved nor filled again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one; with no task running the dialog is
                        // only dismissed.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar with its icon or removed; the refresh item stays
     * only when refresh is available, and a spinner asked for earlier starts on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch so it does not call back into a finished activity, and drops the
     * service reference.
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
     * Options menu: shuffle and repeat choices, stop, current track, refresh and share. Repeat
     * choices need a loaded list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = false;
        int id = item.getItemId();
        // The shuffle entries leave actionTaken false, so the base class also receives them.
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                actionTaken = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                actionTaken = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                actionTaken = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            actionTaken = true;
        } else if (id == R.id.goto_current_track) {
            // This screen always answers no_current_track here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            actionTaken = true;
        } else if (id == R.id.refresh) {
            // The row is saved before the list is rebuilt, so refreshList can scroll back to it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            actionTaken = true;
        } else if (id == R.id.share) {
            // Share text: the service's prepared track first (its title, plus the location for
            // remote items), else this list's current row, else the app name.
            String msg = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingTitle();
                // A title that reads no_track is not shared as a track.
                if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                // Remote items add their location after a space.
                if (track != null && track.isRemote()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + track.location;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = describeTrack(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(share);
            actionTaken = true;
        }
        return actionTaken || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll row each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog, including the show that follows a rebuilt
        // activity. Dialog 2 is filled from the trackInfo fields; showing dialog 3 starts the
        // fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        String value;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        final ScrollView scrollView;
        switch (id) {
            case 2:
                // Each optional field hides its heading, divider and text together when the
                // value is empty. The scroll position is restored only after
                // the description is laid out, through post.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            value = trackInfoTitle;
                        } else {
                            value = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(value);
                    }
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get a status page fetch, unless the same location failed
                    // before; then the dialog opens with what the item itself holds.
                    if (item.type.isLiveStream()) {
                        if (shouldFetchStatus(item.location)) {
                            // The task is stored so a cancel of the spinner or onDestroy can stop
                            // it.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new StreamInfoListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.location});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackTagsListener taskCallback = new ItemTagsListener(this, item);
                        // Files shipped in the app's assets are read through a file descriptor;
                        // other items are read from their location.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.location;
                                // Asset paths are resolved relative to the playlist folder when
                                // one is set. After a rotation the playlist may still be loading.
                                String folder = playlist != null ? playlist.audioFolder : null;
                                // Example: folder music and location a.mp3 open music/a.mp3; an
                                // empty or missing folder uses the location as is.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new AssetInfoFallback(this, item));
                                }
                            }
                        } else {
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(taskCallback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.location});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            default:
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // Any mode but SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // OFF's entry is the default for any other mode.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made by requestRingtonePermission, whose action code is the
     * request code. An empty result array, as when the request is interrupted, counts as a denial.
     * A grant sets the sound for the stored row; every path clears the pending action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                    return;
                }
                setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                    return;
                }
                setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                    return;
                }
                setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * For expandable lists, a return to the screen follows the manager's last status: EXPANDED
     * builds the list again, SAVED loads the saved copy if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio589416_PlaylistManager.readStatus(this);
            // Other statuses leave the list as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
     * while the dialog shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusLocation);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is pending or done, binds the cache service, registers
     * the three receivers once each, then resets the player UI until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        if (!(serviceBound || serviceBindRequested)) {
            serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.dorvezo.sia.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.dorvezo.sia.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns whether a bind was made; onStop unbinds only then.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // The null checks keep a receiver from being registered twice; onStop unregisters and
        // nulls each one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.sia.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvezo.sia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvezo.sia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvezo.sia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvezo.sia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.sia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvezo.sia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio589416_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncCacheTask != null) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // A bind still waiting for its connection must be unbound too, hence the check of either
        // flag.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * primaryColor -1 means no swatch color and leaves the controls' background as it is; the text
     * color always goes to applyThemeColors, where -1 again means derive one.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            musicControlsColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvezo.sia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvezo.sia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every row with the files on disk and with the
     * service's playback state, on a background thread. It reads the activity's fields directly
     * and returns whether any record changed, which makes onPostExecute redraw the rows.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reaches the activity only through
         * it.
         */
        Audio589416 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run; a downloaded copy counts as present only when downloads are
                // allowed and its file exists.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.getTrackCount();
                    changed = false;
                    // The loop checks isCancelled, so the cancel in onStop ends it between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.location;
                            // isSameAs decides whether this row is the track the service plays.
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record flagged downloaded whose file is gone, or whose
                                // downloads are not allowed, loses the flag. A record in state
                                // DOWNLOADED but not flagged gets the flag when its file is there,
                                // and otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(downloadAllowed && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (downloadAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // On Wi-Fi a queued download starts, for downloadable items that
                                // are not streams. A record still marked playing or streaming that
                                // is not the current track of this list is set to STOPPED.
                                if (wifiConnected && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.location);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone. This applies whether or not the cache held a record for it.
                            if (samePlaylist && isCurrentTrack) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemState(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled; playback states are not touched.
                    int size = activity.playlist.getTrackCount();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.location;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (downloadAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadAllowed && activity.hasCachedFile(cacheItem.fileName)) {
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
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the player controls, but only while the service
     * plays this list; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                String nowPlaying;
                if ("com.dorvezo.sia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.dorvezo.sia.extra.STATE");
                    // Preparing resets the position and shows the pause button; Stopped resets
                    // everything and clears the title unless it reads no_track; Playing runs a
                    // full refresh, which also starts the progress loop; Paused shows play and
                    // starts the blink. Rows are redrawn after each state change.
                    switch (AudioService.State.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingTitle());
                            }
                            setPlayPauseVisibility(true);
                            stopTimeBlink();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            setPlayPauseVisibility(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            setPlayPauseVisibility(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            setPlayPauseVisibility(false);
                            if (currentTimeBlinker != null) {
                                currentTimeBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.dorvezo.sia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The position extra defaults to 0 when missing.
                        int newPosition = intent.getIntExtra("com.dorvezo.sia.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(newPosition);
                        setCurrentTimeText(TimeUtils.formatTime(newPosition));
                        return;
                    }
                    return;
                } else if ("com.dorvezo.sia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlaying = intent.getStringExtra("com.dorvezo.sia.extra.NOW_PLAYING_TEXT");
                    // An empty text reads no_track; a text arriving while stopped is blanked,
                    // unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                    return;
                } else if (!"com.dorvezo.sia.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.dorvezo.sia.broadcast.ERROR".equals(action)) {
                        // An error message, when present, replaces the title.
                        nowPlaying = intent.getStringExtra("com.dorvezo.sia.extra.ERROR_MESSAGE");
                        if (nowPlaying != null) {
                            setTrackTitle(nowPlaying);
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces this screen's
     * one, takes the stored modes and is synced to the service; a missing saved copy starts an
     * expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceFollows = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list, before it is replaced: the service follows only
                // when it has no list or holds the same list. A null service never follows, so the
                // setPlaylist call below runs only with a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceFollows = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio589416_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes win over those in the loaded copy.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back after the modes are applied.
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused track of this list needs the blink, since the UI refresh above does
                    // not start it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (currentTimeBlinker != null) {
                            currentTimeBlinker.start();
                        }
                    }
                }
            } else if ("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved copy the list is built from resources.
                expandPlaylist();
            } else if ("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceFollows = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio589416_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Same as for a loaded list minus the save, since the expand request already
                    // asked the manager to save.
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no list was delivered.
                stopRefreshAnimation();
            } else if (!"com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status names a PlaylistStatus; only ERROR_EXPANDING needs handling,
                    // because only expansion runs the spinner.
                    String statusString = intent.getStringExtra("com.dorvezo.sia.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener for the stream status fetch of one item; both of its paths end in showTrackInfo, so
     * the dialog opens either way.
     */
    static final class StreamInfoListener implements TrackInfoTask.Listener
    {
        final Audio589416 owner;

        StreamInfoListener(Audio589416 owner, final AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;

        @Override
        public final void onTrackInfo(ShoutcastInfo trackInfo)
        {
            // showTrackInfo does its dialog work through uiHandler.
            owner.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String location, int trackInfoResult)
        {
            switch (trackInfoResult)
            {
            default:
                break;
            // Only these two results keep the location; other error codes drop it.
            case ShoutcastInfoTask.RESULT_NOT_STATUS_PAGE:
            case ShoutcastInfoTask.RESULT_NO_ANSWER:
                owner.lastBadStatusLocation = location;
                break;
            }
            // The spinner closes with a toast, and the dialog still opens with what is known.
            owner.uiHandler.post(new TrackInfoErrorToast(owner));
            // Posted after the toast runnable, so the handler runs them in that order: spinner
            // removed and toast shown, then the dialog opened.
            owner.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Listener for the tag read of a file or asset item: fills title, tags and description, closes
     * the spinner and opens the info dialog.
     */
    static final class ItemTagsListener implements TrackTagsListener
    {
        final Audio589416 owner;

        ItemTagsListener(Audio589416 owner, final AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;

        @Override
        public final void onTagsRead(TrackTags result)
        {
            // The task is done: nothing is left to cancel, nor pending after a restart.
            owner.trackInfoTask = null;
            owner.pendingTrackInfoItem = null;

            // 3: progress dialog
            owner.removeDialog(3);

            // layoutLabelTexts, called once the fields below are set, needs both these widths and
            // the new field values.
            owner.calculateWidthsTrackInfo();

            owner.trackInfoTitle = item.title;

            if (result != null)
            {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            }
            else
            {
                // Blank tags hide their rows in onPrepareDialog.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.layoutLabelTexts();

            owner.showingTrackInfo = true;
            owner.hideOptionsMenu();

            // 2: track info dialog
            owner.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened: opens the info dialog with the item's title and
     * description and no tags.
     */
    static final class AssetInfoFallback implements Runnable
    {
        final Audio589416 owner;

        AssetInfoFallback(Audio589416 owner, final AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        final AudioItem item;

        @Override
        public final void run()
        {
            // 3: progress dialog
            owner.removeDialog(3);

            // Same steps as ItemTagsListener with no tags read.
            owner.calculateWidthsTrackInfo();
            owner.hideOptionsMenu();

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.layoutLabelTexts();

            owner.showingTrackInfo = true;

            // 2: track info dialog
            owner.showDialog(2);
        }
    }

    /**
     * Posted when a stream status fetch fails: closes the spinner and tells the user.
     */
    static final class TrackInfoErrorToast implements Runnable
    {
        final Audio589416 owner;

        TrackInfoErrorToast(Audio589416 owner) { this.owner = owner; }

        public final void run()
        {
            // 3: progress dialog
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
