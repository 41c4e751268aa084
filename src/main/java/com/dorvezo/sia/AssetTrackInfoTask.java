/*
 * Reads the tags of one asset and hands them to the listener. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and builds TrackTags from it, then
 * releases the retriever and closes the descriptor whether or not the read worked. onPostExecute
 * passes the result to the listener.
 */
package com.dorvezo.sia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, given as its open AssetFileDescriptor, which the task closes. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackTagsListener listener;

    public AssetTrackInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to the asset's own bytes within the file the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // A failed read becomes null rather than an exception.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // Nothing is left to do with either.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // tags may be null here when the read failed, so the listener must accept null.
        listener.onTagsRead(tags);
    }
}
