/*
 * Checks the track info entry of each screen's context menu. Picking it shows a ProgressDialog
 * while a background lookup runs, then an info dialog whose text views are read back as one
 * pipe-joined string. Tags come from Robolectric's metadata retriever, seeded per data source, and
 * live stream status comes from local HTTP servers. open saves the given items as the screen's
 * playlist file and keeps the ActivityController in a field, which the cancel and recreation
 * checks use; idle delivers only intents bound for a playlist manager, so nothing plays. Each
 * check runs once per screen, since the two screens wire the lookup differently.
 */
package com.galdaza.slowremix.dj;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * The context menu's "track info" entry on both screens: the progress dialog, then the info
 * dialog with a file's tags or a live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Artist, album and year in the order the info dialog shows them, used as tag seeds.
     */
    private static final String TAGS = "Tone Artist|Tone Album|1999";
    // A Shoutcast status page; the song title may hold commas
    private static final String STATUS_PAGE =
            "<html><body>12,1,40,100,30,128,Night Drive, Part 2</body></html>";
    /**
     * The six comma-separated numbers of STATUS_PAGE, set out as the info dialog shows them;
     * everything after the sixth comma is the song title.
     */
    private static final String STATUS_LINES = "Server is online\nListeners: 12 (30 unique)\n"
            + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps";

    /**
     * Collects background tasks once ShadowPausedAsyncTask hands them to this list, so a test
     * decides when a lookup actually executes.
     */
    private final List<Runnable> heldTasks = new ArrayList<>();
    private AppHost host;
    /**
     * Set by open and reused by recreate, so after a recreation controller.get() is the new
     * screen.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        host = new AppHost();
        // The host's tag reader keys a file descriptor by its identity; an asset is told apart by
        // where it starts in the package instead, so the test's descriptor and the app's agree.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    // The job as the screen runs it, on its own playlist: a bundled track's tags show beside its
    // title and description, and the next track, without tags, shows those two alone.
    @Test
    public void bundledFileTagsOnAudio566296() throws Exception {
        tagAsset(Audio566296.class, "slow_tone_a.ogg");
        Activity activity = open(Audio566296.class);

        // Tags sit between title and description; the shoutcast section is hidden for a file.
        assertEquals("Slow Tone A|" + TAGS + "|-|A low tone, slowed down", trackInfo(activity, 0));
        assertEquals("Slow Tone B|-|-|-|-|A middle tone, slowed down", trackInfo(activity, 1));
    }

    // Audio566317 hands the tags through its helpers (Audio566317_TrackInfoCallback ->
    // handleTrackInfo -> Audio566317_TrackInfoLoadedListener)
    @Test
    public void bundledFileTagsOnAudio566317() throws Exception {
        tagAsset(Audio566317.class, "dj_beat_a.ogg");
        // Audio566317 is given its two bundled tracks as a saved playlist, which it loads on
        // opening.
        Activity activity = open(Audio566317.class, asset("dj_beat_a.ogg", "DJ Beat A"),
                asset("dj_beat_b.ogg", "DJ Beat B"));

        assertEquals("DJ Beat A|" + TAGS + "|-|About DJ Beat A", trackInfo(activity, 0));
        assertEquals("DJ Beat B|-|-|-|-|About DJ Beat B", trackInfo(activity, 1));
    }

    // A bundled file that cannot be opened only takes the progress dialog away on Audio566296
    @Test
    public void remoteAndMissingFilesOnAudio566296() throws Exception {
        Activity activity = checkRemoteFiles(Audio566296.class);

        // Row 2 is missing.ogg, absent from the asset folder; the latest dialog is then not a
        // showing info dialog.
        assertEquals("none", trackInfo(activity, 2));
    }

    // ... and shows title and description on Audio566317
    @Test
    public void remoteAndMissingFilesOnAudio566317() throws Exception {
        Activity activity = checkRemoteFiles(Audio566317.class);

        assertEquals("Missing|-|-|-|-|About Missing", trackInfo(activity, 2));
    }

    @Test
    public void liveStreamsOnAudio566296() throws Exception {
        checkLiveStreams(Audio566296.class, activity -> ((Audio566296)activity).lastBadUrl);
    }

    @Test
    public void liveStreamsOnAudio566317() throws Exception {
        checkLiveStreams(Audio566317.class, activity -> ((Audio566317)activity).lastBadUrl);
    }

    @Test
    public void cancelOnAudio566296() throws Exception {
        checkCancel(Audio566296.class);
    }

    @Test
    public void cancelOnAudio566317() throws Exception {
        checkCancel(Audio566317.class, asset("dj_beat_a.ogg", "DJ Beat A"));
    }

    @Test
    public void recreationOnAudio566296() throws Exception {
        checkRecreation(Audio566296.class, "slow_tone_a.ogg",
                "Slow Tone A|" + TAGS + "|-|A low tone, slowed down");
    }

    @Test
    public void recreationOnAudio566317() throws Exception {
        checkRecreation(Audio566317.class, "dj_beat_a.ogg",
                "DJ Beat A|" + TAGS + "|-|About DJ Beat A", asset("dj_beat_a.ogg", "DJ Beat A"));
    }

    // A remote file's tags show; one that the tag reader cannot read shows title and description.
    // The host's reader does not fetch the files: it answers with what the test gave it.
    private Activity checkRemoteFiles(Class<? extends Activity> screen) throws Exception {
        // Both files are 64 zero bytes: they only need to be served, as the tags come from the
        // seeds below.
        try (LocalServer server = new LocalServer().serve("/tagged.mp3", "audio/mpeg", new byte[64])
                .serve("/broken.mp3", "audio/mpeg", new byte[64])) {
            // A data source is keyed by url plus headers; an empty header map has to equal what
            // the app passes for the two to match.
            tag(DataSource.toDataSource(server.url("/tagged.mp3"), new HashMap<>()));
            ShadowMediaMetadataRetriever.addException(
                    DataSource.toDataSource(server.url("/broken.mp3"), new HashMap<>()),
                    new IllegalArgumentException("not an audio file"));
            // Row 2 is a bundled file that the asset folder does not hold.
            Activity activity = open(screen, remote(server.url("/tagged.mp3"), "Tagged"),
                    remote(server.url("/broken.mp3"), "Broken"), asset("missing.ogg", "Missing"));

            assertEquals("Tagged|" + TAGS + "|-|About Tagged", trackInfo(activity, 0));
            assertEquals("Broken|-|-|-|-|About Broken", trackInfo(activity, 1));
            return activity;
        }
    }

    // A stream's status page (/7.html on its host and port) gives the song title under the item
    // title and the status lines. A stream that cannot be reached, or whose server answers with
    // something else, becomes the last bad one, and asking for that one again asks no server.
    private void checkLiveStreams(Class<? extends Activity> screen,
            Function<Activity, String> lastBad) throws Exception {
        AtomicInteger otherRequests = new AtomicInteger();
        HttpServer other = otherServer(otherRequests);
        LocalServer gone = new LocalServer();
        // Closed at once so its url names a port where nothing listens.
        gone.close();
        String goneUrl = gone.url("/stream");
        String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        try (LocalServer station = new LocalServer().serve("/7.html", "text/html", STATUS_PAGE)) {
            Activity activity = open(screen, stream(station.url("/stream"), "Night Radio"),
                    stream(goneUrl, "Gone Radio"), stream(otherUrl, "Other Radio"));

            // The song title, after the sixth comma, is added under the item title; the five
            // status lines fill the shoutcast section.
            assertEquals("Night Radio\n\nNight Drive, Part 2|-|-|-|" + STATUS_LINES
                    + "|About Night Radio", trackInfo(activity, 0));
            assertEquals("Gone Radio|-|-|-|-|About Gone Radio", trackInfo(activity, 1));
            assertEquals(goneUrl, lastBad.apply(activity));
            assertEquals("Other Radio|-|-|-|-|About Other Radio", trackInfo(activity, 2));
            // Only the most recent failure is kept, so the other server's url replaces the closed
            // one's.
            assertEquals(otherUrl, lastBad.apply(activity));

            // Asked again, after a recreation of the screen too (it saves it as LastBad7Html)
            controller.recreate();
            idle();
            assertEquals("Other Radio|-|-|-|-|About Other Radio", trackInfo(controller.get(), 2));
            // The first ask of Other Radio reached the server once; neither the repeat after
            // recreation nor anything later did.
            assertEquals(1, otherRequests.get());
        }
        finally {
            other.stop(0);
        }
    }

    // Cancelling the progress dialog cancels the lookup: no info dialog follows
    private void checkCancel(Class<? extends Activity> screen, AudioItem... items) throws Exception {
        Activity activity = open(screen, items);
        // From here on, lookups queue in heldTasks instead of running, so the progress dialog can
        // be cancelled first.
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
        pick(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();

        progress.cancel();
        idle();
        // Running the held lookup after cancelling must not bring up an info dialog, so the
        // progress dialog stays the latest.
        heldTasks.forEach(Runnable::run);
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    // The info dialog survives a recreation of the screen, and so does a lookup that was running:
    // the screen saves their state under its keys and the platform shows the dialogs again.
    private void checkRecreation(Class<? extends Activity> screen, String asset, String expected,
            AudioItem... items) throws Exception {
        tagAsset(screen, asset);
        Activity activity = open(screen, items);
        pick(activity, 0);
        // Lets the first lookup finish so its info dialog is open when the screen is recreated.
        idle();

        controller.recreate();
        idle();
        assertEquals(expected, shown(ShadowDialog.getLatestDialog()));

        // Closes the restored dialog, then holds the next lookup so it is still pending across the
        // second recreation.
        ShadowDialog.getLatestDialog().cancel();
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
        pick(controller.get(), 0);
        controller.recreate();
        // The held lookup runs only after the recreation, and its result still reaches the new
        // screen's dialog.
        heldTasks.forEach(Runnable::run);
        idle();
        assertEquals(expected, shown(ShadowDialog.getLatestDialog()));
    }

    /**
     * Opens the screen by its launcher intent. Given items, it first gets them as a saved playlist,
     * which Audio566317 loads on opening; Audio566296 builds its list from its resource arrays, and
     * a saved playlist reaches it through its manager's load intent, the one AudioService fires.
     */
    private Activity open(Class<? extends Activity> screen, AudioItem... items) throws Exception {
        if (items.length > 0) {
            // Saved before the screen is built, so a screen that loads its playlist file on
            // opening finds it.
            savePlaylist(screen, items);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, screen.getName());
        controller = Robolectric.buildActivity(screen, launcher).setup();
        idle();
        // Only Audio566296 needs the load intent delivered by hand; idle then runs what that load
        // starts.
        if (items.length > 0 && screen == Audio566296.class) {
            host.deliver(Audio566296_PlaylistManager.createLoadIntent(host.app,
                    "Audio566296_playlist.json"));
            idle();
        }
        return controller.get();
    }

    // Picks "track info" in the row's context menu: group 6, the row's position as item id
    private static void pick(Activity activity, int position) {
        // RoboMenuItem's constructor sets the item id, which the screens read as the row.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    // Picks "track info", checks that the progress dialog shows until the answer, and returns what
    // the info dialog then shows; then closes it, as the user does
    private String trackInfo(Activity activity, int position) {
        pick(activity, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be up before idle runs the lookup and gone after.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        String shown = shown(info);
        // Cancelled so the next pick starts with no info dialog open.
        info.cancel();
        return shown;
    }

    // The info dialog's sections, title|artist|album|year|shoutcast|description, with "-" for a
    // hidden one; "none" when no info dialog shows
    private static String shown(Dialog dialog) {
        // If the lookup showed nothing, the latest dialog is still the progress one or already
        // closed, and the result is none.
        if (dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return "none";
        }
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            text.append(text.length() > 0 ? "|" : "")
                    .append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return text.toString();
    }

    // Delivers what the screens start to their playlist managers; playback is not part of this
    private void idle() {
        // AudioService intents are rejected by this predicate and stay undelivered.
        host.run(intent -> intent.getComponent().getClassName().contains("PlaylistManager"));
    }

    private static String folder(Class<?> screen) {
        String name = screen.getSimpleName();
        // For Audio566296 this gives Audio566296/playlist_1006431_845159_566296: substring(5)
        // skips the five letters of Audio.
        return name + "/playlist_1006431_845159_" + name.substring(5);
    }

    private static AudioItem asset(String file, String title) {
        // Every helper item gets "About " plus its title as description, which the expected
        // strings rely on.
        return new AudioItem(file, title, "About " + title, AudioItem.Type.ASSET);
    }

    private static AudioItem remote(String url, String title) {
        return new AudioItem(url, title, "About " + title, AudioItem.Type.REMOTE_FILE);
    }

    private static AudioItem stream(String url, String title) {
        return new AudioItem(url, title, "About " + title, AudioItem.Type.LIVE_STREAM);
    }

    // Writes <screen>_playlist.json as Playlist.Storage saves it, with the screen's asset folder
    private void savePlaylist(Class<?> screen, AudioItem... items) throws Exception {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // Only uri, title, description and type are written; artist, album and year are left
            // out.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name()));
        }
        JSONObject playlist = new JSONObject().put("id", folder(screen)).put("title", "Saved")
                .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("currentIndex", -1)
                .put("freshness", System.currentTimeMillis()).put("playCount", 0)
                .put("continuations", new JSONObject()).put("shuffleBag", new JSONArray())
                .put("items", tracks);
        JSONObject saved = new JSONObject().put("savedAt", System.currentTimeMillis())
                .put("playlist", playlist);
        String file = screen.getSimpleName() + "_playlist.json";
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file.
        try (OutputStream out = host.app.openFileOutput(file, 0)) {
            out.write(saved.toString().getBytes(UTF_8));
        }
    }

    // Gives the host's tag reader artist, album and year for a bundled file of the screen
    private void tagAsset(Class<?> screen, String file) throws IOException {
        try (AssetFileDescriptor asset = host.app.getAssets().openFd(folder(screen) + "/" + file)) {
            // An asset inside the package is a range of the package file, given by start offset
            // and length; the transform from setUp turns it into asset@offset.
            tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength()));
        }
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    // A server that answers every request with a page that is not a status page, and counts them
    private static HttpServer otherServer(AtomicInteger requests) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before answering, so a request that reached the server is counted even
            // though its page is then rejected.
            requests.incrementAndGet();
            byte[] body = "<html><body>It works!</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange finishes the response so the client sees the whole body.
            exchange.close();
        });
        server.start();
        return server;
    }
}
