/*
 * Fetches a remote track's tags off the main thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo back to the callback through deliver.
 */
package com.galdaza.slowremix.dj;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on a server. Executed with the file's URL; calls onTrackInfo with the
 * tags, or onError(url, reason) and then onTrackInfo(null).
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String, TrackInfo> {

    public RemoteTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is read; any further arguments are ignored.
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends the request with no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be fetched or made sense of; it does not
            // tell which.
            return fail(url, ERROR_UNREADABLE);
        } finally {
            try {
                // Runs on success and on failure alike, so the retriever's native resources are
                // always freed.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to undo.
            }
        }
    }

    @Override
    void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
