package com.dorvezo.sia;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's location.
 */
public class CacheItem {
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Shared by every missing key; any change to it would show under all of them.
     */
    private static final CacheItem NULL_INSTANCE = new CacheItem();

    /** True when the file named fileName holds the whole track. */
    public boolean downloaded;
    public State state = State.NONE;
    /** Name of the downloaded file inside the map's directory. */
    public String fileName;
    /** Download progress; it is not saved. */
    public int progress;
    /** Where playback resumes, in milliseconds. */
    public int playbackPosition;
    /** The file a running download writes to; it is not saved. */
    String tempPath;

    /**
     * The shared item given for a key that has no record, or when there is no map. It has no file
     * name and is never marked downloaded.
     */
    public static CacheItem getNullInstance() {
        return NULL_INSTANCE;
    }

    /**
     * Field by field: a field added to CacheItem must be added here as well.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        item.tempPath = tempPath;
        return item;
    }
}
