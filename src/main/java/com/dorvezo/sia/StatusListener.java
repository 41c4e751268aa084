package com.dorvezo.sia;

/**
 * Told by AudioCacheMap when the state or the downloaded mark of an item changes.
 */
public interface StatusListener {
    /**
     * Also called when only the downloaded mark changes, so newStatus may equal the previous
     * state.
     */
    void onStatusChanged(String key, CacheItem.State newStatus);
}
