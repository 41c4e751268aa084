package com.dorvezo.sia;

import android.media.MediaMetadataRetriever;

/** The tags of an audio item that the track info dialog shows; a tag the media lacks is null. */
public final class TrackTags {
    /**
     * Raw tag strings as the media holds them; year stays text and is not parsed.
     */
    public final String artist;
    public final String album;
    public final String year;

    public TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source. */
    static TrackTags read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the media lacks, so the fields need no default.
        return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
