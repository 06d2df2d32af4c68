/*
 * Base for the dialog's AsyncTask loaders. A subclass computes R from parameters P in
 * doInBackground, calls fail when something goes wrong, and implements deliver. onPostExecute is
 * final here: it first reports any recorded error to the callback and then always passes the
 * result to deliver. Callers therefore see onError before the null result.
 */
package com.galdaza.slowremix.dj;

import android.os.AsyncTask;

/**
 * Looks up what the track info dialog shows about one track, off the main thread. The result, or
 * the failure, is handed to the callback on the main thread; a cancelled loader calls back nothing.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Told about the result. Each loader calls only the methods it has results for, so callers
     * override only those.
     */
    public interface Callback {

        /** Stream metadata, or null when it could not be had. */
        default void onLoadFinished(StreamMetadata metadata) {
        }

        /** A file's tags, or null when they could not be read. */
        default void onTrackInfo(TrackInfo info) {
        }

        /** Called before the null result, with the URL (null for a bundled file) and a reason. */
        default void onError(String url, int reason) {
        }
    }

    /** The server could not be reached or did not answer in time. */
    static final int ERROR_NO_ANSWER = -1;
    /** The file's tags could not be read. */
    static final int ERROR_UNREADABLE = -2;
    /** The server answered with something other than what was asked for. */
    static final int ERROR_WRONG_ANSWER = -3;

    /**
     * Shared with subclasses, which call the matching method on it from deliver.
     */
    final Callback callback;
    // Set in doInBackground on failure. AsyncTask makes them visible to onPostExecute.
    private String errorUrl;
    private int errorReason;

    TrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    /** Records a failure, to be reported from onPostExecute, and returns the null result. */
    final R fail(String url, int reason) {
        errorUrl = url;
        errorReason = reason;
        return null;
    }

    @Override
    protected final void onPostExecute(R result) {
        // 0 means no failure was recorded, because every ERROR_ code is negative. AsyncTask runs
        // an instance only once, so these fields need no reset.
        if (errorReason != 0) {
            callback.onError(errorUrl, errorReason);
        }
        deliver(result);
    }

    /** Hands the result, null after a failure, to the matching callback method. */
    abstract void deliver(R result);
}
