package com.dorvezo.sia;

/**
 * The step a playlist manager is at, stored under "STATUS" in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * LOADING, EXPANDING and SAVING name running steps; the constants after each name how it
     * ended.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
