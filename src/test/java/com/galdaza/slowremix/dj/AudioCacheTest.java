/*
 * Drives AudioCacheService end to end under Robolectric through AppHost and a LocalServer. State
 * is checked through the AudioCacheListener from the service's binder, through the files left on
 * disk, and through the recorded local broadcasts. Tests play the system's part with host.run or
 * host.deliver. Where a test must hold an intent back, such as the downloader's fetch or
 * AudioService's play, it filters that intent out with run's predicate and handles it itself. This
 * lets a test control when a download runs or observe that an autoplay intent was sent.
 */
package com.galdaza.slowremix.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as the app drives it: started by its intents and called through its binder,
 * with FileDownloader fetching from a server on 127.0.0.1 and the loader, saver and updater
 * writing the cache files. What it tells the screens is read from its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes that the tests join with a suffix to form the service's action, broadcast and extra
     * names, for example ACTION + "DOWNLOAD" or EXTRA + "TO_PATH".
     */
    private static final String ACTION = "com.galdaza.slowremix.dj.AudioCache.action.";
    private static final String BROADCAST = "com.galdaza.slowremix.dj.AudioCache.broadcast.";
    private static final String EXTRA = "com.galdaza.slowremix.dj.extra.";

    private AppHost host;
    private AudioCacheService service;
    private AudioCacheListener cache;
    private LocalServer server;
    /**
     * Filled by the receiver registered in setUp, in order of arrival. Tests clear it before a
     * step so that actions and last see only that step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The host must be built before the receiver is registered. Its constructor clears
        // LocalBroadcastManager's instance, so a receiver registered earlier would be dropped.
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        // The listener is taken from the binder's serviceReference, so its calls reach the same
        // service instance that delivered intents reach.
        cache = (AudioCacheListener)((ServiceBinder<?>)host.bind(AudioCacheService.class)).serviceReference.get();
        server = new LocalServer();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if the filter has every category the intent carries, so adding
        // the default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    // The job: a DOWNLOAD intent fetches the file into the cache directory, the item goes QUEUED,
    // DOWNLOADING, DOWNLOADED and is pinned with its path, and the autoplay intent is sent. Asked
    // again, the service answers from the cache.
    @Test
    public void downloadFetchesIntoCacheAndSendsAutoplayIntent() throws Exception {
        // 40000 bytes of one value, compared byte for byte with the cached file further down.
        byte[] tone = new byte[40000];
        Arrays.fill(tone, (byte)7);
        String url = server.serve("/tone.ogg", "audio/ogg", tone).url("/tone.ogg");
        // The intent is aimed at AudioService, so run's predicate holds it back instead of
        // delivering it. The test can then see that the service sent it.
        PendingIntent autoplay = PendingIntent.getService(host.app, 1,
                new Intent("test.PLAY", null, host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);

        host.deliver(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // This is checked right after delivery and before run: handling DOWNLOAD alone puts the
        // service in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Everything else, including the downloader's work and the cache updates, is delivered.
        // Only the autoplay intent comes back.
        List<Intent> played = host.run(intent -> !isFor(intent, AudioService.class));

        CacheItem item = cache.getCacheItem(url);
        File file = new File(item.fileName);
        // statuses reads the STATUS_CHANGE broadcasts for this URL in order, while actions leaves
        // them out, so the two lists check different things.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(item.pinned);
        assertTrue(cache.isReady(url));
        assertEquals(new File(host.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "audio_cache"),
                file.getParentFile());
        assertTrue(file.getName().endsWith(".ogg"));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        assertEquals(item.fileName, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, played.size());
        assertEquals("test.PLAY", played.get(0).getAction());
        // The last download's end takes the service out of the foreground
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cleared so that the assertions below see only what the second request for the same URL
        // sends.
        broadcasts.clear();
        assertTrue(cache.queueDownload(url));
        // A cached URL is answered without starting any service, so host.run below only idles the
        // looper.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertEquals(item.fileName, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing is downloaded, so the download notification does not come back
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // The downloader is told to refuse text/html (a server's error page is not a track), and an
    // HTTP error fails the download: each item ends in ERROR, with the message in the broadcast.
    @Test
    public void refusedPageAndMissingFileEndInError() throws Exception {
        // Served with an HTML content type, which the downloader refuses. missing.ogg is never
        // served, so the server answers 404 for it.
        String page = server.serve("/page", "text/html; charset=utf-8", "<html></html>").url("/page");
        String missing = server.url("/missing.ogg");

        assertTrue(cache.queueDownload(page));
        assertTrue(cache.queueDownload(missing));
        host.run();

        // For ERROR broadcasts the FILE extra carries the message text. The list keeps arrival
        // order, which is the queueing order: page first, then missing.
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "ERROR")) {
                messages.add(intent.getStringExtra(EXTRA + "FILE"));
            }
        }
        assertEquals(Arrays.asList("Unable to download " + page + ": the server sent text/html",
                "Unable to download " + missing + ": HTTP 404 Not Found"), messages);
        for (String url : new String[] {page, missing}) {
            CacheItem item = cache.getCacheItem(url);
            assertEquals(CacheItem.Status.ERROR, item.status);
            assertFalse(cache.isReady(url));
            // Neither the final file nor its .part file may be left behind after a failed
            // download.
            assertFalse(new File(item.fileName).exists());
            assertFalse(new File(item.fileName + ".part").exists());
        }
    }

    // A download held open by a slow server shows its progress in the download notification, and
    // cancelDownload stops it: the item ends CANCELLED and no file is left.
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // A server of the test's own, on port 0 so the system picks a free port. Its handler keeps
        // the response open for up to 10 s.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 100000 bytes as the content length, which the notification's progress
            // maximum must match below.
            exchange.sendResponseHeaders(200, 100 * 1000);
            // A kilobyte every 100 ms, until the client goes away or 10 s have passed
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(100);
                }
            }
            catch (Exception e) {
                // The client went away
            }
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/long.mp3";
        try {
            assertTrue(cache.queueDownload(url));
            // The downloader's worker fetches on its own thread while the test goes on
            List<Intent> fetch = host.run(intent -> !isFor(intent, FileDownloader.class));
            host.service(FileDownloader.class).onStartCommand(fetch.get(0), 0, 1);

            String path = cache.getFilePath(url);
            NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
            Notification notification = null;
            // Polls up to 100 times, 50 ms apart (about 5 s). The main looper is idled each round
            // so posted progress updates reach the notification. Polling stops at the first
            // notification showing nonzero progress.
            for (int i = 0; i < 100 && (notification == null
                    || notification.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
            assertEquals(new File(path).getName(),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(100 * 1000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(url).status);

            // Cancelling must end the transfer within 5 s, well before the 10 s the server would
            // keep sending.
            long start = System.nanoTime();
            cache.cancelDownload(url);
            host.run();
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        finally {
            // stop(0) closes the server at once, even while the handler is still writing.
            slow.stop(0);
        }
    }

    // Offline (no active network, or one that is not connected) a download is refused and nothing
    // is queued or started.
    @Test
    public void noNetworkQueuesNothing() {
        String url = server.serve("/tone.ogg", "audio/ogg", "tone").url("/tone.ogg");
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);

        // First with no active network at all, then with a Wi-Fi network reported as disconnected.
        // Both requests must be refused.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(url));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertFalse(cache.queueDownload(url));

        // A refused request leaves no item, no started service and no foreground notification.
        assertFalse(cache.hasItem(url));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    // DELETE removes a downloaded file and unpins its item; a file that cannot be deleted (here a
    // folder with a file in it at its path) is reported as an ERROR naming the path.
    @Test
    public void deleteRemovesCachedFileOrReportsError() throws Exception {
        String url = server.serve("/tone.ogg", "audio/ogg", "tone").url("/tone.ogg");
        cache.queueDownload(url);
        host.run();
        String path = cache.getFilePath(url);
        File file = new File(path);
        Intent delete = new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);

        // Replaces the downloaded file with a non-empty directory, which File.delete cannot
        // remove, to make the service's delete fail.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        broadcasts.clear();
        host.deliver(delete);
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(url, last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The failed delete leaves the item pinned.
        assertTrue(cache.getCacheItem(url).pinned);

        // Puts an ordinary empty file back at the path so that the second DELETE succeeds.
        assertTrue(new File(file, "inside").delete() && file.delete() && file.createNewFile());
        broadcasts.clear();
        host.deliver(delete);
        assertEquals(Arrays.asList("DELETED"), actions());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        CacheItem item = cache.getCacheItem(url);
        assertFalse(item.pinned);
        // isReady is false even though the status is READY, so isReady depends on more than the
        // status, here presumably the unpinned item or the missing file.
        assertEquals(CacheItem.Status.READY, item.status);
        assertFalse(cache.isReady(url));
    }

    // SAVE_CACHE writes the current map to its file and LOAD_CACHE reads it back, a download that
    // was running when the file was written coming back QUEUED; a file that is not there yet ends
    // its load in the error broadcast.
    @Test
    public void saveAndLoadCacheFile() throws Exception {
        String name = "saved_cache.dat";
        String first = server.url("/first.ogg");
        String second = server.url("/second.ogg");

        cache.selectFile(name);
        host.run();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));

        // setProgress creates the entry for first, so the saved file holds exactly one object,
        // with its key and progress.
        cache.setProgress(first, 42);
        broadcasts.clear();
        host.deliver(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        assertEquals(Arrays.asList("SAVED"), actions());
        assertEquals(name, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        File file = host.app.getFileStreamPath(name);
        JSONArray saved = readCacheFile(name);
        assertEquals(1, saved.length());
        assertEquals(first, saved.getJSONObject(0).getString("key"));
        assertEquals(42, saved.getJSONObject(0).getInt("progress"));

        // With ONLY_IF_CHANGED a cache saved since its last change is not written again
        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.deliver(onlyIfChanged);
        // No started service means the save was skipped, not just postponed.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A change made after the saver has written the file, before SAVED arrives, is still
        // unsaved: the next ONLY_IF_CHANGED writes it
        host.deliver(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        // The saver is run by hand: its intent is taken from the queue and its worker looper
        // idled. The main looper is not idled, so SAVED has not been handled when the status
        // changes.
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        shadowOf((Looper)ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // The app reads the wall clock: the change comes at a later millisecond than the save
        Thread.sleep(5);
        cache.setStatus(first, CacheItem.Status.DOWNLOADING);
        host.run();
        host.deliver(onlyIfChanged);
        host.run();
        // The file shows the status set after the earlier write, so the later ONLY_IF_CHANGED did
        // write again.
        assertEquals("DOWNLOADING", readCacheFile(name).getJSONObject(0).getString("status"));

        // Appends a second entry that was mid-download, written straight into the file, to see how
        // LOAD_CACHE restores it.
        saved.put(new JSONObject().put("key", second).put("fileName", "").put("status", "DOWNLOADING")
                .put("pinned", false).put("progress", 9));
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        host.deliver(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", name));
        host.run();
        assertEquals(Arrays.asList("LOADED"), actions());
        // The saved DOWNLOADING entry comes back QUEUED with its progress of 9. The entry already
        // in the map keeps its 42.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(second).status);
        assertEquals(9, cache.getCacheItem(second).progress);
        assertEquals(42, cache.getCacheItem(first).progress);
    }

    // As selectFile's comments say: the first selection keeps the entries collected so far; a
    // later one saves the current file and switches to the next without carrying entries over.
    @Test
    public void selectFileMergesFirstThenSwitches() throws Exception {
        String early = server.url("/early.ogg");
        String later = server.url("/later.ogg");

        // An entry made before any file is selected, which the first selectFile keeps.
        cache.setProgress(early, 5);
        cache.selectFile("select_one.dat");
        host.run();
        assertEquals(5, cache.getCacheItem(early).progress);

        cache.setProgress(later, 6);
        // The second selection writes select_one.dat with both entries, then empties the map for
        // select_two.dat.
        cache.selectFile("select_two.dat");
        host.run();
        assertFalse(cache.hasItem(early));
        assertFalse(cache.hasItem(later));
        assertTrue(actions().contains("SAVED"));
        JSONArray saved = readCacheFile("select_one.dat");
        assertEquals(2, saved.length());
        assertTrue(saved.toString().contains("early.ogg") && saved.toString().contains("later.ogg"));

        // Selecting the first file again loads what was saved in it, here later with progress 6.
        cache.selectFile("select_one.dat");
        host.run();
        assertEquals(6, cache.getCacheItem(later).progress);
    }

    // loadIfNotFound folds an older cache file into the current one and deletes it; the file is
    // then flagged, so a second call does nothing even if the file is there again.
    @Test
    public void loadIfNotFoundMergesOlderFileOnce() throws Exception {
        String old = "older_cache.dat";
        String current = "current_cache.dat";
        String oldTrack = server.url("/old.ogg");
        String newTrack = server.url("/new.ogg");

        // Selecting old, then current, writes oldTrack into older_cache.dat. The test keeps a copy
        // of that file's bytes.
        cache.selectFile(old);
        cache.setProgress(oldTrack, 11);
        cache.selectFile(current);
        host.run();
        File oldFile = host.app.getFileStreamPath(old);
        byte[] oldBytes = Files.readAllBytes(oldFile.toPath());
        // newTrack exists only in the current file's map.
        cache.setProgress(newTrack, 22);

        broadcasts.clear();
        cache.loadIfNotFound(old);
        host.run();
        assertEquals(Arrays.asList("LOADED"), actions());
        assertEquals(old, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(oldFile.exists());
        assertEquals(11, cache.getCacheItem(oldTrack).progress);
        assertEquals(22, cache.getCacheItem(newTrack).progress);
        // The merged entry is in the current cache, and findCache no longer knows the old name.
        assertTrue(AudioCacheService.findCache(current).hasItem(oldTrack));
        assertNull(AudioCacheService.findCache(old));

        // Restores the file byte for byte, so only the flag can explain why nothing is started.
        Files.write(oldFile.toPath(), oldBytes);
        cache.loadIfNotFound(old);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    // A download started for one cache file that ends after the user switched to another is
    // recorded by AudioCacheUpdater in its own file, not in the current one.
    @Test
    public void downloadEndingAfterSwitchGoesToItsOwnFile() throws Exception {
        String url = server.serve("/tone.ogg", "audio/ogg", "tone").url("/tone.ogg");
        cache.selectFile("updater_one.dat");
        host.run();
        cache.queueDownload(url);
        // The fetch is held back so that the switch below happens while the download is still
        // pending.
        List<Intent> fetch = host.run(intent -> !isFor(intent, FileDownloader.class));
        String path = cache.getFilePath(url);
        cache.selectFile("updater_two.dat");
        host.run();

        broadcasts.clear();
        // Only now does the download run, after the switch to updater_two.dat.
        host.deliver(fetch.get(0));
        host.run();
        assertTrue(actions().contains("DOWNLOADED"));
        // The current cache never sees the URL. Its record is in updater_one.dat, pinned, with the
        // path handed out before the switch.
        assertFalse(cache.hasItem(url));
        JSONObject entry = readCacheFile("updater_one.dat").getJSONObject(0);
        assertEquals(url, entry.getString("key"));
        assertEquals("DOWNLOADED", entry.getString("status"));
        assertTrue(entry.getBoolean("pinned"));
        assertEquals(path, entry.getString("fileName"));
        assertTrue(new File(path).exists());
    }

    // The screen's context menu handler, with the cache service not bound: download (12), remove
    // from cache (19) and download and play (11), whose autoplay intent plays the track through
    // AudioService with the playlist that the screen loaded from its saved file.
    @Test
    public void screenDownloadBranchesReachTheService() throws Exception {
        String url = server.serve("/remix.ogg", "audio/ogg", "remix").url("/remix.ogg");
        String id = "Audio566317/playlist_1006431_845159_566317";
        long now = System.currentTimeMillis();
        // Builds a saved playlist with one REMOTE_FILE track at the local server's URL. The
        // adapter check below shows that the screen loads it at position 0.
        JSONObject track = new JSONObject().put("uri", url).put("title", "Remix").put("type", "REMOTE_FILE");
        JSONObject playlist = new JSONObject().put("id", id).put("title", "DJ Mix").put("updateMode", "AUTOMATIC")
                .put("ownerClassName", Audio566317.class.getName()).put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("currentIndex", -1).put("freshness", now).put("playCount", 0)
                .put("continuations", new JSONObject()).put("shuffleBag", new JSONArray())
                .put("items", new JSONArray().put(track));
        String saved = new JSONObject().put("savedAt", now).put("playlist", playlist).toString();
        Files.write(host.app.getFileStreamPath("Audio566317_playlist.json").toPath(),
                saved.getBytes(StandardCharsets.UTF_8));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio566317.class);
        // setup() takes the activity through create, start and resume, so the screen has read its
        // saved playlist before the list is checked.
        Audio566317 screen = Robolectric.buildActivity(Audio566317.class, launcher).setup().get();
        // AudioService intents the screen sends at launch are held back and never delivered.
        host.run(intent -> !isFor(intent, AudioService.class));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(url, ((PlaylistAdapter)list.getAdapter()).getItem(0).uri);

        screen.onContextItemSelected(menuItem(12, 0));
        // A plain download sends nothing to AudioService.
        assertTrue(host.run(intent -> !isFor(intent, AudioService.class)).isEmpty());
        String path = cache.getFilePath(url);
        assertTrue(cache.isReady(url));
        assertTrue(new File(path).exists());

        screen.onContextItemSelected(menuItem(19, 0));
        host.run();
        assertFalse(cache.isReady(url));
        assertFalse(new File(path).exists());

        screen.onContextItemSelected(menuItem(11, 0));
        // Only the autoplay intent is held back. It must carry index 0, this playlist's id and a
        // load intent for it.
        List<Intent> played = host.run(intent -> !isFor(intent, AudioService.class));
        assertTrue(cache.isReady(url));
        assertEquals(1, played.size());
        Intent play = played.get(0);
        assertEquals("com.galdaza.slowremix.dj.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(id, play.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
    }

    private JSONArray readCacheFile(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * Requires an explicit component, as every intent the tests filter has.
     */
    private static boolean isFor(Intent intent, Class<?> serviceClass) {
        return intent.getComponent().getClassName().equals(serviceClass.getName());
    }

    /**
     * The position is passed as the item's id, and the menu action as its group id.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * The broadcasts so far, by their last name, leaving out the status changes.
     */
    private List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the shared prefix: for example, BROADCAST + "SAVED" becomes "SAVED".
            String name = intent.getAction().substring(BROADCAST.length());
            if (!name.equals("STATUS_CHANGE")) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Returns the latest broadcast of that name, or null when none was sent, since a step may send
     * several.
     */
    private Intent last(String name) {
        Intent result = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                result = intent;
            }
        }
        return result;
    }

    /**
     * Only STATUS_CHANGE broadcasts whose FILE extra names the key count, kept in order of
     * arrival.
     */
    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE")
                    && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }
}
