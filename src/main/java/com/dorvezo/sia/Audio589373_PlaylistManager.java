/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, while
 * each request's progress is kept as a status name in shared preferences and its outcome is sent
 * as a local broadcast. A loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE work on and that other components reach through the static accessors. Status queries read
 * the preferences file, so callers need only a context and not a reference to the service. A
 * CANCEL intent is acted on in onStartCommand on the main thread, before it is queued, so it can
 * reach the store or expander of a request that is still running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589373_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by the static accessors; set after a successful LOAD or EXPAND,
     * and read as the input of EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Last status written, read by broadcastError for its STATUS extra; volatile because onDestroy
     * reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the latest load or save, kept in a field so onStartCommand and onDestroy can set
     * its cancelMode from the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so after one CANCEL every later LOAD or EXPAND on this instance
     * reports a cancelled status.
     */
    private volatile boolean cancelled;


    public Audio589373_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio589373_PlaylistManager");
    }

    //----------------------------------------------------------------------------------------------
    // management

    static Intent loadIntent(Context context, String filename)
    {
        // Explicit intent, so only this service receives the LOAD request.
        Intent intent = new Intent("com.dorvezo.sia.Audio589373.PlaylistManager.action.LOAD", null, context, Audio589373_PlaylistManager.class);

        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", filename);

        // Zero turns off the age check in loadPlaylist, so the stored playlist loads however old
        // it is; an intent without this extra gets a one-day limit in onHandleIntent.
        intent.putExtra("com.dorvezo.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the store opened without cancel or failure and its timestamp
     * passes the age test; any other path returns null with the status saying why, except a
     * cancel, which sets no status and is reported by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();

        if (store != null)
            try
            {
                // Age is measured from when the request started, before open spends any time.
                long startTime = System.currentTimeMillis();

                store.open(this, filename);

                if (!store.isCancelled() && !store.hasFailed())
                {
                    long ageMillisecs = startTime - store.timestamp;

                    // Example: start 10,000 and timestamp 4,000 give an age of 6,000, which is
                    // STALE with a 5,000 limit but loads with a limit of 0; a negative age, from a
                    // timestamp later than the start, fails whenever a limit is set.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException x)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x)
            {
                x.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Returns UNKNOWN until a status has been written; valueOf throws IllegalArgumentException if
     * the stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name is the prefix without its last character, and it must match the name
        // putStatus writes to.
        SharedPreferences prefs = ctx.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1) /*chop off trailing '.' */ , Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPrefix()
    {
        return "com.dorvezo.sia.Audio589373.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setLoadedPlaylist(Playlist newValue)
    {
        loadedPlaylist = newValue;
    }

    /**
     * A null or empty playlist or filename, or a failed write, ends in ERROR_SAVING and an error
     * broadcast; success returns early and skips that path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // onDestroy leaves a store alone while status is SAVING, so a write under way is not
            // cancelled there.
            store = new Playlist.PlaylistStore(playlist);

            try
            {
                store.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                return;
            }
            catch (IOException x)
            {
                x.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcasts from this instance; the preferences copy feeds the static status
     * queries.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        putStatus("STATUS", status);
    }

    //----------------------------------------------------------------------------------------------
    // overrides

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any broadcast, which onCreate ensures by running before
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a load or an expansion that has started or is running, but not a save.
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null && (store.isStarted() || store.isRunning()))
                store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }

        if (expander != null)
            if (expander.isStarted() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null)
                switch (action)
                {
                case "com.dorvezo.sia.Audio589373.PlaylistManager.action.LOAD":
                {
                    // LOADING is written before the filename is checked, so status queries see the
                    // request as soon as it starts.
                    setStatus(PlaylistStatus.LOADING);

                    String filename = intent.getStringExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME");
                    long maxAgeMillisecs = intent.getLongExtra("com.dorvezo.sia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                    if (filename == null || "".equals(filename))
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);

                        broadcastError(filename, null);
                    }
                    else
                    {
                        Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                        // loadPlaylist returns null on cancel, so cancellation is checked first or
                        // it would be reported as PLAYLIST_NOT_LOADED; a cancelled expander left
                        // from an earlier EXPAND also counts here.
                        if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);

                            broadcastError(filename, null);
                        }
                        else if (result != null)
                        {
                            if (result != null)
                            {
                                Intent i = new Intent();
                                i.setAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before sending, so a receiver that calls getLoadedPlaylist
                                // gets this playlist.
                                loadedPlaylist = result;

                                i.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.dorvezo.sia.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            Intent i = new Intent();
                            i.setAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra("com.dorvezo.sia.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(i);
                        }
                    }

                    break;
                }

                case "com.dorvezo.sia.Audio589373.PlaylistManager.action.EXPAND":
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    // A local copy keeps the input fixed even if setLoadedPlaylist runs during the
                    // expansion.
                    Playlist playlist = loadedPlaylist;

                    if (playlist != null)
                    {
                        String playlistId = playlist.id;
                        String[] files, titles, descriptions, trackTypes;
                        // A missing resource-id extra gives 0, which names no resource, so
                        // getStringArray throws Resources.NotFoundException.
                        int filesResId = intent.getIntExtra("com.dorvezo.sia.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.dorvezo.sia.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.dorvezo.sia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.dorvezo.sia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME");
                        // A null filename passes the empty-string test, and savePlaylist then
                        // rejects it with ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorvezo.sia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expanded = null;

                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlist.id);

                            break;
                        }
                        else if (playlist != null)
                        {
                            Resources res = getResources();

                            if (res != null)
                            {
                                // Kept in the field so a CANCEL or onDestroy on the main thread
                                // can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null)
                                {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);

                                    // The existing playlist's position, tracks, options and state
                                    // go into the expander before the resource arrays are added
                                    // and build() makes the expanded playlist.
                                    expander.position = playlist.position;
                                    expander.tracks = playlist.tracks;
                                    expander.options = playlist.options;
                                    expander.state = playlist.state;

                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Checked before the result so a cancelled expansion reports
                        // CANCELLED_EXPANDING rather than an error or a success.
                        if (expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                        else if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the expanded playlist, as it receives a
                            // loaded one.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null)
                            {
                                Intent i = new Intent();
                                i.setAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Later SAVE requests write the expanded playlist.
                                loadedPlaylist = expanded;

                                i.putExtra("com.dorvezo.sia.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving runs after the EXPANDED broadcast, and moves the status on to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(loadedPlaylist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                    }

                    break;
                }

                case "com.dorvezo.sia.Audio589373.PlaylistManager.action.SAVE":
                    // savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid
                    // input.
                    setStatus(PlaylistStatus.SAVING);

                    savePlaylist(loadedPlaylist, intent.getStringExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME"));

                    break;

                // By the time CANCEL gets here, onStartCommand has already acted on it.
                case "com.dorvezo.sia.Audio589373.PlaylistManager.action.CANCEL":
                    break;
                }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("com.dorvezo.sia.Audio589373.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;

                if (store != null)
                    store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();

                // Asks the service to stop; onDestroy then also cancels any running store or
                // expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step of the request
     * runs.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1) /*chop off trailing '.' */ , Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // broadcasts

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.dorvezo.sia.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            i.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.dorvezo.sia.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent only after a write that threw no exception.
     */
    private void broadcastSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.dorvezo.sia.Audio589373.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.dorvezo.sia.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    //----------------------------------------------------------------------------------------------
    // misc

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the stored status, so it reflects the last status written even when this service is
     * not running.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a LOAD or EXPAND request is in progress, judged by the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a SAVE or EXPAND request is in progress, judged by the last status written.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
