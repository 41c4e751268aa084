/*
 * Reads the artist, album and year of a remote item on a background thread with a
 * MediaMetadataRetriever, and hands the tags, or null, to the listener on the main thread.
 */
package com.dorvezo.sia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote item from its URL. */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackTags> {
    private final TrackTagsListener listener;

    public UrlTrackInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map adds no request headers.
            retriever.setDataSource(locations[0], new HashMap<String, String>());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The retriever is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // AsyncTask does not call this for a cancelled task.
        listener.onTagsRead(tags);
    }
}
