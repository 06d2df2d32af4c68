/*
 * Foreground IntentService that handles SET_DOWNLOADED intents. Given a cache file name, a track
 * key and a file path, it marks the entry as a pinned, finished download and writes the file. It
 * then sends a local broadcast of SAVED or ERROR that carries the key. Intents run one at a time
 * on the worker thread, and AudioCacheMap.write serializes these writes with the other writers.
 */
package com.galdaza.slowremix.dj;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, one at a time on a
 * worker thread.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Differs from the ids of AudioCacheService and AudioCacheSaver, so each service removes only
     * its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    private static final String ACTION_SET_DOWNLOADED = "com.galdaza.slowremix.dj.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Senders and receivers must use these same extra names.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galdaza.slowremix.dj.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.galdaza.slowremix.dj.extra.KEY";
    private static final String EXTRA_PATH = "com.galdaza.slowremix.dj.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.galdaza.slowremix.dj.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.galdaza.slowremix.dj.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started with startForegroundService, so it must enter the foreground
        // soon after every start.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast, though the service still entered the
        // foreground for it.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }
    }

    /**
     * Marks the key DOWNLOADED and pinned at its path in the cache file, and saves the file. The
     * map registered for the file is changed if there is one, so a later save of it keeps the
     * change; otherwise the file's contents are, or a new map if there is no file yet.
     */
    private void setDownloaded(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        final File file = getFileStreamPath(filename);
        Intent broadcastIntent;

        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);

            // With no registered map the file is read, and a missing file starts an empty map, so
            // the first recorded download creates the file.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(file);
                } catch (FileNotFoundException err) {
                    cache = new AudioCacheMap(null);
                }
            }

            // Path and pin are set before the status, so a status listener that reads the entry
            // finds it complete and isReady already true.
            cache.setPath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);

            // The whole map is written, not only this entry.
            cache.write(file);

            // The autoplay extras are passed on, so the receiver can start playback.
            broadcastIntent = new Intent(BROADCAST_SAVED);

            broadcastIntent.putExtra(EXTRA_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException err) {
            // An error broadcast carries only the key, without the path or autoplay extras.
            broadcastIntent = new Intent(BROADCAST_ERROR);
        }

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Both outcomes carry the key, so the receiver can tell which download the result belongs
        // to.
        broadcastIntent.putExtra(EXTRA_KEY, key);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The queue is empty once the service is destroyed, so the notification goes.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);

        super.onDestroy();
    }
}
