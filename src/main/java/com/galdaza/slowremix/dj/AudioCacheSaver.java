/*
 * Foreground IntentService that saves one cache map per intent. It finds the map with
 * AudioCacheService.findCache by the FILENAME extra, writes it with AudioCacheMap.write, and sends
 * a local broadcast of SAVED or ERROR carrying the file name. Each start puts the service in the
 * foreground with the shared download notification. Intents run one after another on the worker
 * thread, and when the queue drains, onDestroy removes the notification.
 */
package com.galdaza.slowremix.dj;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file in the app's
 * files directory, one file at a time on a worker thread.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheService's notification id, so stopping this service's foreground
     * notification does not remove the download notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private static final String EXTRA_FILENAME = "com.galdaza.slowremix.dj.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache services show while they run in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The channel id must name a channel that already exists, or platforms with notification
        // channels do not show the notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started with startForegroundService, so it must enter the foreground
        // soon after every start.
        startForeground(NOTIFICATION_ID, createNotification(this));

        // The parent queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        // Starts as ERROR, so a file name with no registered map is reported as a failure and
        // nothing is written.
        String result = BROADCAST_ERROR;

        if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));

                result = BROADCAST_SAVED;
            } catch (IOException | JSONException err) {
                // Reported as ERROR below.
            }
        }

        final Intent broadcastIntent = new Intent(result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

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
