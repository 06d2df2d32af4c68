/*
 * Holds one track's cache record: whether its downloaded file is kept, the file's path, its
 * download or playback status and a stored playback position. empty() gives a fresh record for a
 * track the cache does not hold.
 */
package com.galdaza.slowremix.dj;

/**
 * One track's entry in an AudioCacheMap. AudioCacheMap hands out copies, so a screen's background
 * task can read the fields without holding the map's lock.
 */
public class CacheItem {

    /**
     * NONE to DOWNLOADED follow a download. READY means the track can be played, from its file if
     * it is pinned. The playback states mirror the player for the track.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * True while the downloaded file is kept for this track. The screens unpin an entry whose file
     * is gone.
     */
    boolean pinned;

    /**
     * Full path of the track's file, as set by AudioCacheMap.setPath. Empty until a download
     * assigns one.
     */
    String fileName = "";

    /**
     * NONE, with the empty file name and a false pin, is what marks a track with no cache entry.
     */
    Status status = Status.NONE;

    /**
     * Stored playback progress of the track, as set by setProgress. 0 is the start.
     */
    int progress;

    /**
     * An entry with no file, no pin and status NONE, for a track the cache does not hold.
     */
    static CacheItem empty() {
        // A new object on every call, so a caller can change it without affecting anyone else's
        // record.
        return new CacheItem();
    }
}
