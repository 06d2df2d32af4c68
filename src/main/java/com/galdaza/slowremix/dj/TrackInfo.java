/*
 * Copies three tags out of a MediaMetadataRetriever once, at construction, into final strings. The
 * retriever is not kept, so later use of it does not affect an instance.
 */
package com.galdaza.slowremix.dj;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. A missing tag is an empty string, so the dialog hides its line. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the file the retriever's data source was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for an absent tag, and that null becomes the empty string
        // here.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
