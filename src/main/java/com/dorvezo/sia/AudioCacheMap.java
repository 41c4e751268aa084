package com.dorvezo.sia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track location. A record is made by the first
 * setter that names its key, and its file name is made from the key, so every map finds the same
 * download under the same path. Past its capacity the least recently used record is dropped, and
 * its downloaded file is deleted and reported through the DeleteCallback. Methods may be called
 * from any thread; listeners are called outside the map's lock.
 *
 * Save format (UTF-8 JSON, written by AudioCacheSaver and AudioCacheUpdater, read by
 * AudioCacheLoader): {"version":1,"items":[{"key":..., "fileName":..., "downloaded":...,
 * "state":..., "playbackPosition":...}, ...]}, eldest record first.
 */
public class AudioCacheMap {
    /**
     * Called once a trimmed record's file deletion ends; success is the delete task's result.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** Stands for "no map"; AudioCacheService never keeps it as its current map. */
    public static final AudioCacheMap NULL_CACHE = new AudioCacheMap(0, null);

    /** A download is written to its file path plus this, and renamed when it is whole. */
    static final String TEMP_SUFFIX = ".part";
    private static final int FORMAT_VERSION = 1;
    /**
     * Longer names are shortened to exactly this length; TEMP_SUFFIX is added on top of it.
     */
    private static final int MAX_FILE_NAME = 120;

    /** Directory of the downloaded files of every map; AudioCacheService sets it in onCreate. */
    private static volatile String directory = "";

    /**
     * Volatile, and read once into a local before each call, so a listener set or cleared from
     * another thread is seen without the lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;
    /** In access order, so the eldest entry is the least recently used record. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    /** A capacity of 0 or less means no limit. */
    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The key with every character but letters, digits, '.', '_' and '-' turned into '_', a long
     * one shortened to its tail behind a hash of the key. A name so made gives itself again, so a
     * record's fileName given as key resolves to the same file.
     */
    static String makeFileName(String key) {
        if (key == null) {
            return "";
        }
        String name = key.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > MAX_FILE_NAME) {
            // The hash is of the original key, so long keys with the same tail get different
            // names. Total length is always 120: hash (1 to 8 hex digits) + "_" + 120 - hash
            // length - 1 tail characters.
            String hash = Integer.toHexString(key.hashCode());
            name = hash + "_" + name.substring(name.length() - (MAX_FILE_NAME - hash.length() - 1));
        }
        return name;
    }

    public synchronized boolean contains(String key) {
        // containsKey leaves the access order alone; get, used by the other readers, marks the
        // record most recently used.
        return items.containsKey(key);
    }

    /** The live record of key, or CacheItem.getNullInstance() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The stored record itself, not a copy; fields read from it later are read without the
        // map's lock.
        return (item != null) ? item : CacheItem.getNullInstance();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.State.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    /** The file of key's record, or of the name made from key when there is no record. */
    public String getFilePath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            // An empty stored fileName falls back to the name made from the key.
            name = ((item != null) && (item.fileName != null) && (item.fileName.length() > 0))
                    ? item.fileName : makeFileName(key);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String newTempPath(String key) {
        return getFilePath(key) + TEMP_SUFFIX;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && (item.tempPath != null)) ? item.tempPath : "";
    }

    public void setTempPath(String key, String path) {
        synchronized (this) {
            // Any setter on an unknown key creates a record, which can push the eldest past
            // capacity.
            CacheItem item = obtain(key);
            if (item != null) {
                item.tempPath = path;
            }
        }
        // Trimmed after the lock is released, because trim starts deletions and callbacks outside
        // it.
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) {
                item.progress = progress;
            }
        }
        trim();
    }

    /** Tells the status listener, with the item's state, when the position changes. */
    public void setPlaybackPosition(String key, int ms) {
        CacheItem.State state = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if ((item != null) && (item.playbackPosition != ms)) {
                item.playbackPosition = ms;
                // State taken under the lock, so the listener gets the value at the moment of the
                // change.
                state = item.state;
            }
        }
        trim();
        if (state != null) {
            // Outside the lock, so a listener that calls back into this map or takes its own locks
            // cannot deadlock against it.
            notifyStatus(key, state);
        }
    }

    /** Tells the status listener when the state changes. */
    public void setState(String key, CacheItem.State state) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if ((item != null) && (item.state != state)) {
                item.state = state;
                changed = true;
            }
        }
        trim();
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Two separately locked steps: another thread may see the new progress with the old state.
     * Only a state change is reported.
     */
    public void setProgressState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** Tells the status listener, with the item's state, when the mark changes. */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.State state = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if ((item != null) && (item.downloaded != downloaded)) {
                item.downloaded = downloaded;
                state = item.state;
            }
        }
        trim();
        if (state != null) {
            notifyStatus(key, state);
        }
    }

    /**
     * Puts a copy of every record of other into this map, replacing records under the same key.
     * The listeners are not told.
     */
    public void copyFrom(AudioCacheMap other) {
        // Never holds both maps' locks at once, so two maps copying from each other cannot
        // deadlock.
        Map<String, CacheItem> records = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Copied, so the two maps never share a record.
                records.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // In access order a put counts as use, so copied records become the most recent, in
            // other's order.
            items.putAll(records);
        }
        trim();
    }

    /** The record of key, made if missing; null for a null key. Called with the lock held. */
    private CacheItem obtain(String key) {
        // A null key makes no record, so every setter ignores it.
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = makeFileName(key);
            items.put(key, item);
        }
        return item;
    }

    /** Drops the least recently used records past the capacity and deletes their files. */
    private void trim() {
        List<String> keys = new ArrayList<String>();
        List<String> paths = new ArrayList<String>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // The iterator starts at the least recently used record. Example: capacity 3 with 5
            // records drops the 2 eldest; capacity 0 or less drops nothing.
            while ((capacity > 0) && (items.size() > capacity)) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                iterator.remove();
                CacheItem item = eldest.getValue();
                // Records not marked downloaded are dropped without touching any file.
                if (item.downloaded) {
                    keys.add(eldest.getKey());
                    // Built from the record's own fileName, because the record is already gone and
                    // getFilePath would fall back to the made name.
                    paths.add(new File(getDirectory(), item.fileName).getAbsolutePath());
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            final String path = paths.get(i);
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean success) {
                    // Read when the result arrives, so a callback set after the trim still gets
                    // it.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDelete(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private void notifyStatus(String key, CacheItem.State state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Writes the records to file through a temporary file beside it. */
    void save(File file) throws IOException, JSONException {
        // Records are snapshotted under the lock; the disk is written after it is released.
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("key", entry.getKey());
                record.put("fileName", item.fileName);
                record.put("downloaded", item.downloaded);
                record.put("state", item.state.name());
                // progress and tempPath are not saved; a loaded record starts with their defaults.
                record.put("playbackPosition", item.playbackPosition);
                array.put(record);
            }
        }
        JSONObject root = new JSONObject();
        root.put("version", FORMAT_VERSION);
        root.put("items", array);

        // Written beside the target and renamed over it, so a failed write leaves the previous
        // file in place.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // On a failed rename the temporary file is removed and IOException thrown.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map written by save. An unknown state name throws IllegalArgumentException. */
    static AudioCacheMap load(File file, int capacity) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Malformed JSON or a missing "items" throws JSONException; "version" is not checked.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // A loaded map has no delete callback until a caller sets one.
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            // "key" is required: a record without it throws JSONException and fails the whole
            // load.
            String key = record.getString("key");
            CacheItem item = new CacheItem();
            item.fileName = record.optString("fileName", makeFileName(key));
            item.downloaded = record.optBoolean("downloaded");
            item.state = CacheItem.State.valueOf(record.optString("state", CacheItem.State.NONE.name()));
            item.playbackPosition = record.optInt("playbackPosition");
            // Put straight into the map, skipping obtain and trim, so records load in file order
            // (eldest first) even past capacity; the next setter trims them.
            cache.items.put(key, item);
        }
        return cache;
    }
}
