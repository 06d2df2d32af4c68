/*
 * Holds one reading of a Shoutcast status page as immutable fields. StreamMetadataLoader builds
 * instances from the page's six numbers and its title. empty() returns one shared instance, with
 * all numbers 0 and an empty title, for when nothing is known.
 */
package com.galdaza.slowremix.dj;

/** What a Shoutcast server's status page says about its stream. */
public class StreamMetadata {

    // Shared so callers can tell "nothing known" apart with ==.
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source is feeding the stream, 0 otherwise. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so instances come only from this package, for example from the loader's
     * parse. Values are stored as given, with no range checks.
     */
    StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server gave none. */
    public String getSongTitle() {
        return songTitle;
    }
}
