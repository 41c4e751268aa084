/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step's
 * PlaylistStatus is written to shared preferences, and each outcome is announced through local
 * broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through PlaylistStore
 * into the static loadedPlaylist; EXPAND builds a bigger playlist from four string-array resources
 * with PlaylistExpander and may then save it; SAVE writes loadedPlaylist to a file. EXPAND and
 * SAVE need loadedPlaylist to be filled first, by a LOAD or by setLoadedPlaylist. Cancellation
 * arrives on the main thread through onStartCommand, which sets volatile flags that the worker
 * checks after its long steps.
 */
package com.dorvezo.sia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dorvezo.sia.Playlist.PlaylistExpander;
import com.dorvezo.sia.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589416_PlaylistManager extends IntentService {

    /**
     * CANCEL is acted on in onStartCommand; the other three actions are handled one at a time in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.dorvezo.sia.Audio589416.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.dorvezo.sia.Audio589416.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvezo.sia.Audio589416.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvezo.sia.Audio589416.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILES_RES_ID = "com.dorvezo.sia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvezo.sia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvezo.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.dorvezo.sia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvezo.sia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvezo.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvezo.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.dorvezo.sia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvezo.sia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_ERROR = "com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_NOT_LOADED = "com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = "com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = "com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = "com.dorvezo.sia.Audio589416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the preferences file where the current status is kept under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.dorvezo.sia.Audio589416.PlaylistManager";

    /**
     * Static, so the playlist outlives each service instance and a later EXPAND or SAVE intent can
     * still reach it while the process lives.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander expander;

    /**
     * Starts as UNKNOWN for each new service instance; readStatus gives other components the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never reset, so once set it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * The name passed to super is used by IntentService for its worker thread.
     */
    public Audio589416_PlaylistManager() {
        super(Audio589416_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589416_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the age test, since any value <= 0 passes it.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens without cancel or failure and its age fits the
     * limit; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. On cancel it
     * leaves the status as LOADING for the caller to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL intent or onDestroy can set its cancelMode while open()
        // runs.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();

                playlistStore.open(this, filename);
                // Only read the playlist if loading was neither cancelled nor failed
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // now is read before open() runs, so the time spent reading the file does not
                    // count towards the playlist's age.
                    long age = now - playlistStore.timestamp;
                    // Example: with the default limit of 86,400,000 ms, a file stamped 2 hours ago
                    // (age 7,200,000) is read, while one stamped 30 hours ago is STALE; a
                    // timestamp in the future gives a negative age and is rejected unless the
                    // limit is <= 0.
                    if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and before the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Return null if the playlist on file has expired
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getKeyPrefix() {
        // Equals PREFS_NAME followed by a dot.
        return "com.dorvezo.sia.Audio589416.PlaylistManager.";
    }

    /**
     * The field feeds the status extra of later broadcasts; the persisted copy is what the static
     * readers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows; every caller runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; only status.name() values are ever written, so
     * valueOf gets a valid constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        // EXPANDING makes both isLoading and isSaving true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step failed; filename and id are added only
        // when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a missing playlist or a null or empty filename before any store is created,
        // reporting ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the playlist to file
        playlistStore = new PlaylistStore(playlist);
        try {
            playlistStore.write(this, filename);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            e.printStackTrace();
        }
        // Success is judged from the status field because setStatus(ERROR_SAVING) in the catch is
        // the only sign that write() failed.
        if (status != PlaylistStatus.ERROR_SAVING) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, destroy leaves the store alone so a write is not interrupted; a
        // load in progress is cancelled, and a started or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isStarted() || playlistStore.isRunning()))
                playlistStore.cancelMode = PlaylistStore.CancelMode.CANCEL;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, which handles one intent at a time and would
        // only see CANCEL after the current work ended. super still queues the intent, where it is
        // ignored.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) playlistStore.cancelMode = PlaylistStore.CancelMode.CANCEL;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, so a load intent without this extra accepts
                // only a file saved in the last 24 hours; createLoadIntent passes 0 to accept any
                // age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // If no filename has been provided then broadcast an error
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result can mean stale, missing, failed or cancelled; the branches below
                // tell these apart.
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked before the null test because a cancelled load also returns null with
                // status still LOADING, and would otherwise be reported as NOT_LOADED.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver that calls getLoadedPlaylist finds the
                    // new playlist.
                    loadedPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = loadedPlaylist;
                // Without a loaded playlist there is nothing to expand
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Missing extras default to 0; the four arrays are passed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                String[] files = null, titles = null, descriptions = null, trackTypes = null;
                // This checks only the service flag. Cancellation of the expander during build()
                // is caught by the check after this block.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field before build() so a cancel can reach it; the metadata
                        // below is copied from the loaded playlist.
                        expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.updateDate = playlist.updateDate;
                            expander.albumArtist = playlist.albumArtist;
                            expander.imageUrl = playlist.imageUrl;
                            expander.sourceUrl = playlist.sourceUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived while build() ran.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // If the playlist was expanded successfully...
                if (expandedPlaylist != null) {
                    // If saveAfterExpanding is set, the save below moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service receives the expanded playlist, as it receives a loaded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast Expanded message
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the loaded playlist means a later SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Lets other components read the playlist that the last successful load or expand produced.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND or SAVE will use without first running a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

}
