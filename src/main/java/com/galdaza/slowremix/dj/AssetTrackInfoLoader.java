/*
 * Background loader that reads a bundled asset's bytes with MediaMetadataRetriever and wraps the
 * tags in a TrackInfo. The result goes to the Callback given at construction. Only the first
 * descriptor passed to execute is read, and the retriever and that descriptor are released in the
 * finally block whether or not reading succeeded.
 */
package com.galdaza.slowremix.dj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file. Executed with the file's descriptor, which it closes; calls
 * onTrackInfo with the tags, or onError(null, reason) and then onTrackInfo(null).
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    public AssetTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the package file, so the offset and length pick it out.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when it cannot make sense of the file.
            return fail(null, ERROR_UNREADABLE);
        } finally {
            try {
                // Runs on both the success and the failure path, after the TrackInfo or failure
                // value has been built.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to undo.
            }
            try {
                file.close();
            } catch (IOException e) {
                // Nothing is left to undo.
            }
        }
    }

    @Override
    void deliver(TrackInfo info) {
        // The result is passed to the callback as is, null included.
        callback.onTrackInfo(info);
    }
}
