package com.dorvezo.sia;

/**
 * The audio cache as the screens hold it (their cacheHandle / cacheHelper fields).
 * AudioCacheService implements it; nothing is called through it.
 */
public interface AudioCacheApi {
}
