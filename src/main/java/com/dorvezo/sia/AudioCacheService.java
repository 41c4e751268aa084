/*
 * Keeps one current audio cache map for the app, starts downloads, loads and saves through
 * separate services, and relays every outcome as a local broadcast. Bound clients, or intents sent
 * to onStartCommand, call methods such as startDownload, setCache and deleteCached; these update
 * currentCache and start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater.
 * Their results return as local broadcasts to four inner receivers, which update the map,
 * pendingDownloads, foregroundCount and the in-flight save and load names, then rebroadcast under
 * AudioCache actions. Maps reach the saver by name through the static cacheRegistry. Each download
 * handed on raises foregroundCount, and each end lowers it; at zero the service saves if changed
 * and leaves the foreground.
 */
package com.dorvezo.sia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity given to every AudioCacheMap this service creates, read through getDefaultCapacity.
     */
    private static int DEFAULT_CAPACITY = 1024;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy, so a non-null field means it is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file that the current map belongs to, or empty until setCache picks one.
     * Downloads carry it as AUDIO_CACHE_FILENAME, and the download receiver compares it with that
     * tag to tell whether a result concerns the loaded map.
     */
    private String currentCacheName = "";
    /**
     * Name of a cache to load once the pending save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it starts that same name.
     */
    private String queuedCacheName = "";

    /**
     * Name whose load is in flight, or empty. loadCache ignores a second request for the same
     * name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only when
     * their filename matches it.
     */
    private String loadingFilename;
    /**
     * Name whose save is in flight, or empty. startSaver refuses a second save of that name, and
     * saver results count only when their filename matches it. Only the most recently started name
     * is tracked.
     */
    private String savingFilename;

    /**
     * Set in onCreate. All broadcasts this service sends and receives go through it, so they stay
     * inside the app's process.
     */
    LocalBroadcastManager localBroadcast;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so the foreground notification and
     * the progress updates share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * hasChangedSinceSave compares these two wall-clock times. lastSaveTime is set only when the
     * saver reports SAVED for savingFilename, to the time that save started (saveStartTime), so a
     * change made while it runs still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by cacheStatusCallback on every item status change, and by the loader receiver after
     * a load or merge.
     */
    private long lastChangeTime;
    /**
     * Set in startSaver just before the saver service starts.
     */
    private long saveStartTime;

    /**
     * Downloads started with the foreground notification whose end has not yet been seen.
     * startForegroundNotification raises it, and the receivers lower it on each end. At zero or
     * below they reset it to zero, save if changed and stop the foreground. Example: two downloads
     * give 2; the first DOWNLOADED gives 1 and keeps the notification; the second gives 0 and
     * removes it.
     */
    private int foregroundCount;

    /**
     * Optional listener, called after the STATUS_CHANGE broadcast when it is not null.
     */
    private StatusListener externalListener;
    /**
     * Keys whose downloads this service is waiting on. addPendingDownload creates the set lazily,
     * and the receivers set it back to null when the last key leaves, so null means nothing is
     * pending. startDownload returns at once for a key already in the set.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map the service creates or adopts, so deletions made by a map turn into
     * DELETED broadcasts, or into an ERROR broadcast that names the path.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public final void onDelete(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * The field initializer makes a map before onCreate, so the field is not null from
     * construction until onDestroy clears it. The status listener is attached later, in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), cacheDeleteCallback);
    /**
     * Becomes the statusListener of the current map. Each status change stamps lastChangeTime,
     * which makes hasChangedSinceSave true, and is rebroadcast as STATUS_CHANGE. The state goes
     * out as its enum constant name, together with the key.
     */
    private StatusListener cacheStatusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State newStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dorvezo.sia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorvezo.sia.extra.STATUS", newStatus.name());
            intent.putExtra("com.dorvezo.sia.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, newStatus);
            }
        }
    };

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Raises the count before posting. Every call uses the same notification id, so only one
     * notification is shown and later calls update it, while foregroundCount records how many
     * download ends must arrive before stopForeground.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder built on this instance, so bound clients call the public
        // methods, such as startDownload and setCache, directly on the service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below register and before any request arrives, since
        // every broadcast method uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NetworkUtils and the maps' download directory need the app's context.
        NetworkUtils.setContext(this);
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio_cache").getAbsolutePath());

        // From Android O a notification needs a channel. getNotificationBuilder uses the same
        // "audio_cache" id. The channel has low importance, no badge, lights or vibration, and is
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map made by the field initializer only if it is null or the shared
        // NULL_CACHE. The status listener is attached in either case, because the constructor call
        // does not take one.
        if ((currentCache == null) || (currentCache == AudioCacheMap.NULL_CACHE))
        {
            currentCache = new AudioCacheMap(getDefaultCapacity(), cacheDeleteCallback);
        }
        currentCache.statusListener = cacheStatusCallback;

        // The filter lists exactly the actions that FileDownloaderReceiver.onReceive tests, each
        // with the default category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.sia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvezo.sia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvezo.sia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvezo.sia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.sia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.sia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvezo.sia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.sia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, filter);
            // Reset together with registration, so no save counts as in flight when the service
            // starts. The same holds for loadingFilename below.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.sia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvezo.sia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvezo.sia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.sia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.sia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvezo.sia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.sia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no late result changes state while the service shuts
        // down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above, so this final save of a changed map is not skipped as
        // a duplicate of a save already running. The saver runs as its own service, outside this
        // one.
        saveIfChanged();

        // The map may still be held in cacheRegistry for the saver. Detaching the callbacks stops
        // it from calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START needs nothing beyond the setup done in onCreate. Every
        // path returns START_NOT_STICKY, so the system does not recreate the service to redeliver
        // an intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.dorvezo.sia.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.dorvezo.sia.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentCacheName. When both are empty,
            // filename becomes null and startSaver ignores it.
            String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
            if (
                (filename == null)
                || (filename.length() == 0)
            )
            {
                if (
                    (currentCacheName == null)
                    || (currentCacheName.length() <= 0)
                )
                {
                    filename = null;
                }
                else
                {
                    filename = currentCacheName;
                }
            }

            // With ONLY_IF_CHANGED set, a save starts only if some status change is newer than the
            // start of the last completed save. Without it a save always starts, unless startSaver
            // rejects it as a duplicate.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorvezo.sia.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);  // NOTE: This can be executed when an existing audio cache save is pending.
            }
        }
        else if (action.equals("com.dorvezo.sia.AudioCache.action.LOAD_CACHE"))
        {
            // Uses the same fallback as SAVE_CACHE. A null result makes loadCache return without
            // starting the loader.
            String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
            if (
                (filename == null)
                || (filename.length() == 0)
            )
            {
                if (
                    (currentCacheName == null)
                    || (currentCacheName.length() <= 0)
                )
                {
                    filename = null;
                }
                else
                {
                    filename = currentCacheName;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.dorvezo.sia.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.dorvezo.sia.AudioCache.action.DOWNLOAD"))
        {
            // The key is the source URI. The optional PendingIntent goes along with the download,
            // and a receiver sends it when the file arrives with AUTOPLAY set.
            String key = intent.getStringExtra("com.dorvezo.sia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvezo.sia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvezo.sia.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvezo.sia.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dorvezo.sia.AudioCache.action.DELETE"))
        {
            // Nothing is returned to the sender. The outcome arrives only as DELETED or ERROR
            // broadcasts, or as no broadcast when the file was already gone.
            String key = intent.getStringExtra("com.dorvezo.sia.extra.FROM_URI");
            deleteCached(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Sent instead of a download when the file is already on disk. It carries the same FROM_URI
     * and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyCached(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.FROM_URI", key);
        intent.putExtra("com.dorvezo.sia.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }
    
    /**
     * putCache runs even when startSaver skips a duplicate name, so the registry keeps this map
     * under its own name after setCache moves currentCache to another map.
     */
    private void saveCurrentCache() {
        putCache(currentCacheName, currentCache);
        saveCache(currentCacheName);
    }

    /**
     * Both values are wall-clock milliseconds and the test is strict. A change stamped at 1000
     * with a save started at 1000 counts as saved, while one stamped at 1001 counts as unsaved.
     */
    private boolean hasChangedSinceSave() { return (lastChangeTime > lastSaveTime); }

    /**
     * Built once. Callers change only the content text and progress before build(), so the title,
     * icon, category and ongoing flag stay fixed. setOnlyAlertOnce keeps repeated progress updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/' or, when there is none, after the last backslash. A path
     * with neither comes back whole, and null gives "". Example: "/cache/audio/a.mp3" gives
     * "a.mp3".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String filename = path;
        int index = filename.lastIndexOf('/');
        if (index < 0) index = filename.lastIndexOf('\\');
        if (index >= 0) filename = filename.substring(index + 1);
        return filename;
    }

    /**
     * Static map from cache file name to map, shared across the process. It stays null until the
     * first putCache and is read through getCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Ignores a null or empty name. A null cache removes the entry for that name; any other cache
     * replaces whatever is stored under it.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null)
            {
                if (cache == null)
                {
                    cacheRegistry.remove(filename);
                }
                else
                {
                    cacheRegistry.put(filename, cache);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (
            (filename != null)
            && (filename.length() > 0)
            && (cacheRegistry != null)
        )
        {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }
    /**
     * Records in this service's private preferences that filename was not found, under the key
     * "notfound_" plus the name, for example "notfound_a.cache". apply writes to disk in the
     * background, but the in-memory value changes at once, so isNotFound sees it right away.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns false for a null or empty name, or when the name has never been marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                String key = "notfound_" + filename;
                notFound = sp.getBoolean(key, false);
            }
        }
        return notFound;
    }
    /**
     * Skips a null or empty name, a null map, or a name already being saved. Only the name travels
     * in the intent; the map reaches AudioCacheSaver through cacheRegistry, so putCache must run
     * before the service starts. ContextCompat starts it as a foreground service on Android O and
     * later, and as a plain service before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (
            (filename == null)
            || (filename.length() <= 0)
            || (cache == null)
            || filename.equals(savingFilename)
        )
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.dorvezo.sia.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Always saves the current map. Given a name other than currentCacheName, it also registers
     * the current map under that name and writes it there.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }
    /**
     * Saves under currentCacheName. An empty name makes startSaver skip the save, so a map that
     * was never named is not saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentCacheName, currentCache);
        }
    }
    private void addPendingDownload(String key) {
        if (pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * Skips a null or empty name and a name already loading. The map is not replaced here. The
     * loader's LOADED broadcast does that in AudioCacheLoaderReceiver, and only if the name still
     * equals currentCacheName.
     */
    final void loadCache(String filename) {
        if (
            (filename == null)
            || (filename.length() == 0)
            || (filename.equals(loadingFilename))
        )
        {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvezo.sia.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedCacheName))
        {
            queuedCacheName = "";
        }
    }
    /**
     * With no map registered under the name, installs a fresh empty map, registers it and starts
     * the loader. The loader's LOADED then calls this again with merge, adopting whatever map is
     * registered under the name. With a registered map, it reattaches this service's callbacks
     * and, when merge is set, copies the current map's records into it. Either way
     * currentCacheName becomes filename.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(getDefaultCapacity(), cacheDeleteCallback);
            currentCache.statusListener = cacheStatusCallback;
            putCache(filename, currentCache);
            loadCache(filename);
        }
        else
        {
            cache.deleteCallback = cacheDeleteCallback;
            cache.statusListener = cacheStatusCallback;
            if (
                merge
                && (currentCache != null)
                && (cache != currentCache)
            )
            {
                cache.copyFrom(currentCache); // copy records from current cache
            }
            currentCache = cache;
        }
        currentCacheName = filename;
    }
    
    /**
     * Handles four cases. With no map, it switches without merging. With the same name, it does
     * nothing. With no name yet, it switches with merge, so items recorded before any cache was
     * named move into the new one. With another name, it first saves the current map under its own
     * name, then switches without merging. Example: with "a" current, setCache("b") saves "a" and
     * then loads or adopts "b".
     */
    public final void setCache(String filename) {
        if (filename.length() <= 0)
        {
            return;
        }
        
        if (currentCache == null)
        {
            switchCache(filename, false);
        }
        else if (filename.equals(currentCacheName))
        {
            // already loaded
        }
        else if ((currentCacheName == null) || (currentCacheName.length() <= 0))
        {
            switchCache(filename, true);
        }
        else
        {
            saveCurrentCache();
            switchCache(filename, false);
        }
    }
    
    /**
     * Returns the map's directory, not currentCacheName, or "" once onDestroy has cleared the map.
     */
    public final String getCacheName() {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }
        else
        {
            return "";
        }
    }
    
    /**
     * currentCache is null only after onDestroy. This getter and those below then answer false, ""
     * or CacheItem's null instance, instead of reaching the map.
     */
    public final boolean hasFile(String key) {
        if (currentCache != null)
        {
            return currentCache.isDownloaded(key);
        }
        else
        {
            return false;
        }
    }

    public final boolean containsItem(String key) {
        if (currentCache != null)
        {
            return currentCache.contains(key);
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the shared null instance rather than null when the map is gone.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null)
        {
            return currentCache.getItem(key);
        }
        else
        {
            return CacheItem.getNullInstance();
        }
    }

    /**
     * Like the getters, each setter does nothing once onDestroy has cleared the map.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null)
        {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.State state) {
        if (currentCache != null)
        {
            currentCache.setProgressState(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheItem.State state) {
        if (currentCache != null)
        {
            currentCache.setState(key, state);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null)
        {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Keeps where playback of key resumes on its item; the map tells cacheStatusCallback of a
     * changed position, which marks the cache changed so the position is saved.
     */
    public final void setPlaybackPosition(String key, int ms) {
        if (currentCache != null)
        {
            currentCache.setPlaybackPosition(key, ms);
        }
    }

    /**
     * The final file location that startDownload passes to the downloader as TO_PATH.
     */
    public final String getFilePath(String key) {
        if (currentCache != null)
        {
            return currentCache.getFilePath(key);
        }
        else
        {
            return "";
        }
    }

    /**
     * The temporary path that startDownload assigns through newTempPath before the download
     * starts.
     */
    public final String getTempPath(String key) {
        if (currentCache != null)
        {
            return currentCache.getTempPath(key);
        }
        else
        {
            return "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE and no message. The saver and loader receivers use it for cache-file
     * failures, and the download receiver uses it when no message came with the error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorvezo.sia.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.FROM_URI", key);
        intent.putExtra("com.dorvezo.sia.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.FROM_URI", key);
        intent.putExtra("com.dorvezo.sia.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. FileDownloader gets the key, a timestamp and
     * the cache name, and its CANCELLED broadcast comes back to FileDownloaderReceiver, which sets
     * the state and lowers the foreground count.
     */
    public final void cancelDownload(String key)
    {
        if (
            (currentCache != null)
            && (key != null)
            && (key.length() > 0)
        )
        {
            CacheItem.State state = currentCache.getState(key);
            if (
                (state == CacheItem.State.QUEUED)
                || (state == CacheItem.State.DOWNLOADING)
            ) {
                Intent intent = new Intent("com.dorvezo.sia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorvezo.sia.extra.FROM_URI", key);
                intent.putExtra("com.dorvezo.sia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dorvezo.sia.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is already pending, the file is already on disk, or the download
     * was handed on. It returns false for an empty key, a missing map or no network. The item is
     * marked QUEUED and given a temp path before FileDownloader starts. The key is added to
     * pendingDownloads, which the receivers check before lowering foregroundCount.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (
            (currentCache == null)
            || (key == null)
            || (key.length() <= 0)
        )
        {
            return false;
        }
        // An item marked downloaded whose file still exists is set to READY and reported as
        // ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it again.
        if (!overwrite && currentCache.isDownloaded(key)) {
            String path = currentCache.getFilePath(key);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setState(key, CacheItem.State.READY);
                broadcastAlreadyCached(key, path);
                return true;
            }
        }
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        currentCache.setState(key, CacheItem.State.QUEUED);
        // The target directory is created before the downloader runs; mkdirs does nothing when it
        // already exists.
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();
        String tempFilePath = currentCache.newTempPath(key);
        currentCache.setTempPath(key, tempFilePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dorvezo.sia.extra.FROM_URI", key);
        intent.putExtra("com.dorvezo.sia.extra.TO_PATH", currentCache.getFilePath(key));
        intent.putExtra("com.dorvezo.sia.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dorvezo.sia.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.dorvezo.sia.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("com.dorvezo.sia.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.dorvezo.sia.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.dorvezo.sia.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dorvezo.sia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The service goes to the foreground only for a download handed on, whose end the
        // receivers count down; the early returns above leave no notification up.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);
        addPendingDownload(key);
        return true;
    }

    /**
     * Downloads without overwrite or autoplay, with the same return values as startDownload.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns false without any change for an empty key, a missing map, no network, or an item not
     * marked downloaded. Otherwise it returns true before any deletion finishes, and also when the
     * path is empty, in which case nothing happens.
     */
    public final boolean deleteCached(final String key) {
        if (
                (currentCache == null)
                || (key == null)
                || (key.length() <= 0)
                || !NetworkUtils.isAvailable()
                || !currentCache.isDownloaded(key)
        )
        {
            return false;
        }

        final String path = currentCache.getFilePath(key);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                // FileDeleteTask deletes the file off the caller's thread. Only a successful
                // deletion resets the item to not downloaded and READY and broadcasts DELETED; a
                // failure leaves the item as it was.
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            currentCache.setDownloaded(key, false);
                            currentCache.setState(key, CacheItem.State.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the item is reset directly and no broadcast is
                // sent.
                currentCache.setDownloaded(key, false);
                currentCache.setState(key, CacheItem.State.READY);
            }
        }
        return true;
    }
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache that is not loaded. SAVED sends the autoplay intent if requested and
     * reports DOWNLOADED. Each of the three results releases a pending key and its foreground
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.sia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dorvezo.sia.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorvezo.sia.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvezo.sia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the pending key is
                                // still released and DOWNLOADED is still broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key that is still pending lowers foregroundCount. A key that
                    // FileDownloaderReceiver already removed on DOWNLOADED is therefore not
                    // counted twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dorvezo.sia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorvezo.sia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates FileDownloader broadcasts. isCurrentCache is true when the download was started
     * for the cache now loaded. Otherwise it is handled only if the current map happens to contain
     * the key. currentCache must not be null here, because it is used without a check.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.dorvezo.sia.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so such broadcasts are handled only when the current map
            // contains the key. Example: a download started under "a" while "b" is loaded gives
            // false.
            boolean isCurrentCache = ((cacheFilename != null) && cacheFilename.equals(currentCacheName));

            // Adds the key to pendingDownloads, which has no effect if startDownload already added
            // it. The event is rebroadcast as AudioCache DOWNLOADING with the same key and path.
            if ("com.dorvezo.sia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.FROM_URI");
                if (
                        (key != null)
                                && (key.length() > 0)
                                && (isCurrentCache || currentCache.contains(key))
                        ) {
                    String path = intent.getStringExtra("com.dorvezo.sia.extra.TO_PATH");

                    currentCache.setState(key, CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dorvezo.sia.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dorvezo.sia.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.dorvezo.sia.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.dorvezo.sia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Marks the item downloaded and sets its state to DOWNLOADED, then sends the
                    // autoplay intent when requested.
                    if (isCurrentCache || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.dorvezo.sia.extra.TO_PATH");

                        currentCache.setDownloaded(key, true);
                        currentCache.setState(key, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvezo.sia.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvezo.sia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Captured before the key is removed below, because isPending would be
                        // false afterwards. For the current cache the count is lowered even when
                        // the key was not pending.
                        boolean foreground = (isCurrentCache || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (foreground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache must also be recorded in that cache's
                    // own file. AudioCacheUpdater receives every downloader extra plus the cache
                    // name, key and path, and its result comes back to AudioCacheUpdaterReceiver.
                    // This runs even when the loaded map also held the key.
                    if (!isCurrentCache)
                    {
                        String path = intent.getStringExtra("com.dorvezo.sia.extra.TO_PATH");
                        if (
                            (cacheFilename != null)
                            && !cacheFilename.isEmpty()
                            && (key != null)
                            && !key.isEmpty()
                            && (path != null)
                            && !path.isEmpty()
                        )
                        {
                            // update DOWNLOADED status in not-loaded cache map
                            Intent updateIntent = new Intent("com.dorvezo.sia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dorvezo.sia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.dorvezo.sia.extra.KEY", key);
                            updateIntent.putExtra("com.dorvezo.sia.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the shared notification with the file name and byte counts, cast to int for
            // setProgress. Example: 512000 of 1024000 bytes shows a half-full bar. Missing extras
            // default to 0.
            if ("com.dorvezo.sia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.FROM_URI");
                if (
                        (key != null)
                                && (key.length() > 0)
                                && (isCurrentCache || currentCache.contains(key))
                        ) {
                    long bytes = intent.getLongExtra("com.dorvezo.sia.extra.PROGRESS_BYTES", 0);
                    long len = intent.getLongExtra("com.dorvezo.sia.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dorvezo.sia.extra.TO_PATH");
                    String filename = AudioCacheService.getFileName(path);
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) len, (int) bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets the state to CANCELLED, then releases the key and the foreground count under
            // the same rule as DOWNLOADED.
            if ("com.dorvezo.sia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.FROM_URI");
                if (
                        (key != null)
                                && (key.length() > 0)
                                && (isCurrentCache || currentCache.contains(key))
                        ) {
                    currentCache.setState(key, CacheItem.State.CANCELLED);

                    if (isCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // Sets the state to ERROR and relays the downloader's message when there is one.
            // Otherwise it sends broadcastError, which has no key.
            if ("com.dorvezo.sia.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvezo.sia.extra.FROM_URI");
                if (
                        (key != null)
                                && (key.length() > 0)
                                && (isCurrentCache || currentCache.contains(key))
                        ) {
                    currentCache.setState(key, CacheItem.State.ERROR);
                    String msg = intent.getStringExtra("com.dorvezo.sia.extra.ERROR_MESSAGE");
                    if ((msg != null) && (msg.length() > 0)) {
                        broadcastErrorMessage(key, msg);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only results for savingFilename count. Every end, whether saved, cancelled or failed, clears
     * it so the name can be saved again, then starts any queued load. Only SAVED moves
     * lastSaveTime, so after CANCELLED or ERROR the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.sia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
                if (
                    (filename != null)
                    && filename.equals(savingFilename)
                )
                {
                    lastSaveTime = saveStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    if (
                        (queuedCacheName != null)
                        && (queuedCacheName.length() > 0)
                    )
                    {
                        loadCache(queuedCacheName);
                        // loadCache clears the queued name itself when it starts that name. This
                        // assignment also clears it when loadCache returned early because the name
                        // was already loading.
                        queuedCacheName = "";
                    }
                }
            } else if ("com.dorvezo.sia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
                if (
                    (filename != null)
                    && filename.equals(savingFilename)
                )
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (
                        (queuedCacheName != null)
                        && (queuedCacheName.length() > 0)
                    )
                    {
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            } else if ("com.dorvezo.sia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
                if (
                    (filename != null)
                    && filename.equals(savingFilename)
                )
                {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (
                        (queuedCacheName != null)
                        && (queuedCacheName.length() > 0)
                    )
                    {
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            }
        }
    }
    
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.sia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.sia.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }
    
    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. The loader
     * receiver then copies the current map's records into the loaded map, makes it current and
     * deletes that file. It is skipped for an empty name, the current cache, or a name already
     * marked not found.
     */
    public final void mergeAndDelete(String filename) {
        if (
            (filename.length() <= 0)
            || isNotFound(this, filename)
            || filename.equals(currentCacheName)
        )
        {
            return;
        }
        
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvezo.sia.extra.FILENAME", filename);
        intent.putExtra("com.dorvezo.sia.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.sia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
                // A result without a filename is ignored.
                if (
                    (filename == null)
                    || (filename.length() <= 0)
                )
                {
                }
                else if (intent.getBooleanExtra("com.dorvezo.sia.extra.MERGE_AND_DELETE", false))
                {
                    boolean merged = false;
                    
                    // A result named like the current cache gives null, so a map is never merged
                    // into itself.
                    AudioCacheMap cache = filename.equals(currentCacheName) ? null : getCache(filename);
                    if (cache != null)
                    {
                        cache.deleteCallback = cacheDeleteCallback;
                        cache.statusListener = cacheStatusCallback;
                        
                        if (
                            (cache != currentCache)
                            && (currentCache != null)
                        )
                        {
                            cache.copyFrom(currentCache); // copy records from current cache
                        }
                        
                        currentCache = cache;
                        // Registered under currentCacheName, not filename. The merged map now is
                        // the current cache, and the next save writes it to the current cache's
                        // file.
                        putCache(currentCacheName, currentCache);
                        
                        // The source cache file lives in the app's private files directory. It is
                        // deleted, marked not found so mergeAndDelete skips it from now on, and
                        // dropped from the registry.
                        File cacheFile = getFileStreamPath(filename);
                        String cachePath = cacheFile.getAbsolutePath();
                        if (cacheFile.exists())
                        {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback(){
                                @Override
                                public final void onResult(boolean result)
                                { // the result is ignored
                                }
                            });
                            deleteTask.execute(cachePath);
                        }
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        if (cacheRegistry != null)
                        {
                            cacheRegistry.remove(filename);
                        }
                        
                        merged = true;
                    }
                    
                    if (merged)
                    {
                        // Stamping the change time makes saveIfChanged write the merged records.
                        // LOADED is broadcast with the merged file's name.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                }
                else
                {
                    // A plain load counts only while its name is still the current cache. A load
                    // for a name that setCache has since moved away from is dropped.
                    if (filename.equals(currentCacheName))
                    {
                        // Adopts the map registered under the name and copies the current map's
                        // records into it, so items recorded while the load ran are kept.
                        switchCache(filename, true);
                        if (filename.equals(queuedCacheName))
                        {
                            queuedCacheName = "";
                        }
                        // Marks the cache changed so that the copied records are saved later.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dorvezo.sia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
                if (
                    (filename != null)
                    && filename.equals(loadingFilename)
                )
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dorvezo.sia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
                // For a merge, the name is marked not found so mergeAndDelete stops asking for it.
                // For a normal load, a matching name is reported as a plain error.
                if (intent.getBooleanExtra("com.dorvezo.sia.extra.MERGE_AND_DELETE", false))
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (
                    (filename != null)
                    && filename.equals(loadingFilename)
                )
                {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dorvezo.sia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorvezo.sia.extra.FILENAME");
                // Merge errors are ignored. mergeAndDelete never sets loadingFilename, so only
                // normal loads clear it here.
                if (
                    !intent.getBooleanExtra("com.dorvezo.sia.extra.MERGE_AND_DELETE", false)
                    && (filename != null)
                    && filename.equals(loadingFilename)
                )
                {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
