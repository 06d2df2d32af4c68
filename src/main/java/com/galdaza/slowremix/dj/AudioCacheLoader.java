/*
 * IntentService that loads one cache file per intent, named by the FILENAME extra. The parsed map
 * is registered with AudioCacheService under that name, and the outcome is sent as a local
 * broadcast of LOADED, FILE_NOT_FOUND or ERROR. Intents are handled one after another on the
 * service's worker thread, so two loads never overlap. The broadcast carries the file name and the
 * request's MERGE_AND_DELETE flag, so a receiver can match it to its request.
 */
package com.galdaza.slowremix.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory into a new AudioCacheMap, one file at a time
 * on a worker thread, and registers the map with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.galdaza.slowremix.dj.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.galdaza.slowremix.dj.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as LOADED and only the catch blocks change it, so a clean read is reported as
        // loaded.
        String result = BROADCAST_LOADED;

        try {
            // The map is registered before LOADED is sent, so the receiver finds it with
            // findCache.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        } catch (FileNotFoundException err) {
            // A missing file is reported apart from other failures, and nothing is registered in
            // either case.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException err) {
            result = BROADCAST_ERROR;
        }

        final Intent broadcastIntent = new Intent(result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // MERGE_AND_DELETE is echoed, since the receiver treats each result by its mode.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
