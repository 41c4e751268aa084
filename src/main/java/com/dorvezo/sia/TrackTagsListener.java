package com.dorvezo.sia;

/** Told on the main thread the tags a tag task read; null when they could not be read. */
public interface TrackTagsListener {
    /**
     * Also called when reading failed, so a null result must be handled.
     */
    void onTagsRead(TrackTags result);
}
