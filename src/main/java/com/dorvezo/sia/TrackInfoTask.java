package com.dorvezo.sia;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows: a live stream's Shoutcast status
 * (ShoutcastInfoTask) or an item's tags (AssetTrackInfoTask, UrlTrackInfoTask). The screens hold
 * the running one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told on the main thread how a status fetch ended; not told when the task is cancelled. */
    public interface Listener {
        /**
         * Only called with a non-null info; every failure goes to onError.
         */
        void onTrackInfo(ShoutcastInfo trackInfo);

        /**
         * location is the one whose status page gave no info (the screens remember it so they
         * do not fetch it again); trackInfoResult is one of ShoutcastInfoTask's RESULT_ codes.
         */
        void onError(String location, int trackInfoResult);
    }
}
