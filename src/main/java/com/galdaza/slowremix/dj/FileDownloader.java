/*
 * Handles download and cancel intents: a download carries a source URI, a target path, a timestamp
 * and an optional Accept header and list of refused MIME types. onStartCommand records cancels on
 * the main thread, while onHandleIntent runs download on the worker, which checks for a cancel,
 * fetches into a .part file and renames it. cancelTimes and the running request and connection are
 * shared by the two threads under the service's monitor. Every broadcast is local and carries the
 * URI, target path and cache file name, so receivers can match it to its request.
 */
package com.galdaza.slowremix.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a URI to a file over HTTP, one request at a time on a worker thread. Every request
 * ends in one DOWNLOADED, CANCELLED or ERROR broadcast.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.galdaza.slowremix.dj.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.galdaza.slowremix.dj.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.galdaza.slowremix.dj.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.galdaza.slowremix.dj.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.galdaza.slowremix.dj.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.galdaza.slowremix.dj.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.galdaza.slowremix.dj.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.galdaza.slowremix.dj.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.galdaza.slowremix.dj.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galdaza.slowremix.dj.extra.AUDIO_CACHE_FILENAME";
    /**
     * The time a request was made; it is compared against cancelTimes to decide whether a cancel
     * covers the request.
     */
    private static final String EXTRA_TIMESTAMP = "com.galdaza.slowremix.dj.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galdaza.slowremix.dj.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.galdaza.slowremix.dj.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.galdaza.slowremix.dj.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.galdaza.slowremix.dj.extra.ERROR_MESSAGE";

    /**
     * PROGRESS is broadcast at most this often, not for every buffer.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

    /**
     * A stalled server ends the request in ERROR instead of holding up the queue.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private LocalBroadcastManager broadcastManager;

    /**
     * The latest cancel time of each URI. A request for that URI made at or before it is
     * cancelled. This and the running fields are guarded by the service's lock, since cancels
     * arrive on the main thread.
     */
    private final Map<String, Long> cancelTimes = new HashMap<>();

    /**
     * The request the worker is handling now, or null between requests; cancel checks it to decide
     * whether to disconnect.
     */
    private Intent runningRequest;

    /**
     * Always set together with runningRequest by setRunning, so it is non-null exactly when a
     * request is running.
     */
    private HttpURLConnection runningConnection;

    public FileDownloader() {
        // The name is given to the worker thread; IntentService handles the queued intents one at
        // a time in arrival order.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is acted on here, on the main thread, before it is queued, so it reaches the running
     * download at once rather than after it. The queued cancel is then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP extra the cancel time is 0, which only covers requests stamped 0
            // or earlier.
            cancel(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
        }

        // The cancel still goes to super, which queues it; onHandleIntent then skips it, and the
        // service stops once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private synchronized void cancel(String uri, long timestamp) {
        // The latest cancel replaces any earlier one, and entries are never removed, so a later
        // request for the same URI runs only with a newer timestamp: a cancel at 100 stops
        // requests stamped 100 or earlier but lets one stamped 101 through.
        cancelTimes.put(uri, timestamp);

        // Disconnecting makes a blocked connect or read on the worker thread fail at once.
        if (runningRequest != null && isCancelled(runningRequest)) {
            runningConnection.disconnect();
        }
    }

    /**
     * The lock is reentrant, so cancel can call this while holding it; a request without TIMESTAMP
     * counts as time 0.
     */
    private synchronized boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));

        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    /**
     * Cleared in download's finally block, so a cancel that arrives after fetch has returned finds
     * no connection to disconnect.
     */
    private synchronized void setRunning(Intent request, HttpURLConnection connection) {
        runningRequest = request;
        runningConnection = connection;
    }

    /**
     * The file is written under a temporary name and renamed at the end, so a failed or cancelled
     * download leaves no partial file at TO_PATH.
     */
    private void download(Intent request) {
        // A request cancelled while it waited in the queue ends here, before any connection is
        // opened.
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_CANCELLED, request));

            return;
        }

        // DOWNLOADING goes out before connecting, so receivers learn the request has left the
        // queue even if the connection then stalls.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_DOWNLOADING, request));

        final File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Example: a TO_PATH of "/x/a.mp3" is written as "/x/a.mp3.part" until the rename.
        final File partFile = new File(file.getPath() + ".part");
        String error;

        try {
            error = fetch(request, partFile);
        } catch (IOException err) {
            // The message uses the exception's text, or its class name when it has none, such as a
            // SocketTimeoutException after 30 seconds without data.
            error = "Unable to download " + request.getStringExtra(EXTRA_FROM_URI) + ": "
                    + (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName());
        } finally {
            // In finally, so an exception thrown by fetch also clears the running request.
            setRunning(null, null);
        }

        // A cancel wins over any other outcome, since the disconnect it made shows up as an error.
        if (isCancelled(request)) {
            partFile.delete();

            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_CANCELLED, request));
        } else if (error != null || !partFile.renameTo(file)) {
            partFile.delete();

            if (error == null) {
                // Reached only when fetch succeeded and the rename failed.
                error = "Unable to save " + file.getPath();
            }

            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_ERROR, request)
                    .putExtra(EXTRA_ERROR_MESSAGE, error));
        } else {
            // The receiver passes every request extra on, for example to AudioCacheUpdater.
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_DOWNLOADED, request)
                    .putExtras(request));
        }
    }

    /**
     * Copies the response body to partFile until the end or a cancel. Returns an error message for
     * a refused response, or null.
     */
    private String fetch(Intent request, File partFile) throws IOException {
        final String uri = request.getStringExtra(EXTRA_FROM_URI);
        // openConnection does not connect; the request is sent by getResponseCode below, after the
        // timeouts, header and running fields are set.
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);

        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }

        // Registered before the first network call, so a cancel during connect can already
        // disconnect it.
        setRunning(request, connection);

        try {
            final int code = connection.getResponseCode();

            // Only 2xx is accepted; a 404, for example, returns "Unable to download" with the URI
            // and "HTTP 404" and the server's reason.
            if (code < 200 || code >= 300) {
                return "Unable to download " + uri + ": HTTP " + code + " " + connection.getResponseMessage();
            }

            // For example, "text/html; charset=utf-8" is matched as "text/html".
            final String contentType = connection.getContentType();
            final ArrayList<String> refusedTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (contentType != null && refusedTypes != null) {
                final String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);

                // The server's type is lowercased and stripped of parameters, so entries in the
                // refused list must themselves be lowercase and parameter-free to match.
                if (refusedTypes.contains(type)) {
                    return "Unable to download " + uri + ": the server sent " + type;
                }
            }

            // An unknown length is sent as 0.
            final long total = Math.max(connection.getContentLength(), 0);
            // Data is copied in reads of up to 16 KiB.
            final byte[] buffer = new byte[16384];
            long bytes = 0;
            // Timing starts before the first read, so the first PROGRESS comes at least half a
            // second in.
            long progressTime = System.nanoTime();

            // Both streams close even when a read fails; FileOutputStream creates the .part file
            // or truncates a leftover one.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int count;

                // A cancel is checked before every read, so the copy stops within one buffer even
                // if the disconnect has not yet broken a read; fetch then returns null and
                // download reports CANCELLED.
                while (!isCancelled(request) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);

                    bytes += count;

                    final long now = System.nanoTime();

                    // Example: with a buffer arriving every 100 ms, a PROGRESS goes out about
                    // every fifth buffer; total stays 0 when the length is unknown.
                    if (now - progressTime >= PROGRESS_INTERVAL_NANOS) {
                        progressTime = now;

                        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_PROGRESS, request)
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }

            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Every broadcast names the URI, the target path and the cache file, which the receiver
     * matches on.
     */
    private static Intent newBroadcast(String action, Intent request) {
        final Intent intent = new Intent(action);

        // As in the audio service, receivers' filters must list the default category for these to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));

        return intent;
    }
}
