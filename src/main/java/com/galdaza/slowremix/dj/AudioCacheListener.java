/*
 * Contract between the screens and the download cache, keyed by track URI. One group of calls
 * starts, cancels and deletes downloads. Another reads or writes an entry's status, progress, pin
 * and path. The rest choose which cache file in the app's files directory backs the entries.
 */
package com.galdaza.slowremix.dj;

import android.app.PendingIntent;

/**
 * What the screens ask of the download cache. Keys are track URIs.
 */
public interface AudioCacheListener {

    /**
     * Told of every status set on a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Makes the named cache file in the app's files directory the current one.
     */
    void selectFile(String filename);

    /**
     * Downloads the track into the cache, or reports it as already cached. When autoplay is set,
     * autoplayIntent is sent once the file is in place. Returns false when nothing was started.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Downloads the track without overwrite or autoplay.
     */
    boolean queueDownload(String key);

    /**
     * Cancels a queued or running download of the track.
     */
    void cancelDownload(String key);

    /**
     * Deletes the track's downloaded file. Returns true when the request was accepted.
     */
    boolean deleteCached(String key);

    /**
     * A copy of the track's entry, or an empty entry. Never null.
     */
    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    /**
     * True when the track has a downloaded file.
     */
    boolean isReady(String key);

    /**
     * The path of the track's file, given the track's key or an entry's fileName.
     */
    String getFilePath(String key);

    /**
     * With setPath-style setters absent here, status, progress and pin are the only entry fields
     * the screens write directly.
     */
    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setPinned(String key, boolean pinned);

    /**
     * Folds an older cache file into the current one, unless it was found missing before.
     */
    void loadIfNotFound(String filename);
}
