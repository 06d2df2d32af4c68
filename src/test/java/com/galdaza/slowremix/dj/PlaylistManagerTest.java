/*
 * Runs the DJ Mix and Slow Remix screens, the audio service and the playlist manager service
 * together under Robolectric. It checks which intents the screens send the manager, what the
 * manager broadcasts back, what the list shows and what JSON lands in the saved file. Tests open
 * screens with open, then pump the host's started intents with run or runForManager, which deliver
 * them and return what was sent. The recorder receiver logs each broadcast as its action suffix
 * plus status, so the order of broadcasts compares as a plain list. The stored status and the
 * manager's loaded playlist outlive a single screen, so tests set them directly to stage other
 * components' work.
 */
package com.galdaza.slowremix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playlists loaded, expanded and saved through the PlaylistManager, from the screens and from
 * the manager's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist file, resolved by savedFile through getFileStreamPath and carried
     * as FILENAME by LOAD, SAVE and EXPAND.
     */
    private static final String FILE = "Audio566317_playlist.json";
    /**
     * Path of the DJ Mix playlist, used as its id; PLAY names the playlist by it in PLAYLIST_ID.
     */
    private static final String ID = "Audio566317/playlist_1006431_845159_566317";
    /**
     * Prefix of the manager's actions; actions() strips it so sent intents compare as "LOAD",
     * "SAVE" or "EXPAND".
     */
    private static final String ACTION = "com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.";
    /**
     * Prefix of the manager's broadcasts, stripped by the recorder.
     */
    private static final String BROADCAST = "com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.";
    /**
     * Prefix shared by every extra; unlike the action and broadcast prefixes it holds no screen
     * segment.
     */
    private static final String EXTRA = "com.galdaza.slowremix.dj.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000: the MAX_AGE_MILLISECS the DJ Mix screen sends with
     * LOAD.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    // The bundled tracks play for two seconds: the host's player is told so
    private static final int TRACK_MILLIS = 2000;
    // The DJ Mix playlist's bundled .m3u expands into these
    private static final List<String> MIX = Arrays.asList("DJ Beat A", "DJ Beat B");

    /**
     * Built afresh for each test; host.app is the context for files, preferences and broadcasts,
     * and run and deliver hand intents to their services.
     */
    private AppHost host;
    /**
     * Ordered log of manager broadcasts; tests clear it before the step whose broadcasts they
     * check.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every controller opened through open, so tearDown can take each one down; a test that
     * destroys a screen itself removes it here first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS is present only on some broadcasts, so the status part is added only when it
            // is there.
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, BROADCAST + "ERROR" with STATUS "ERROR_EXPANDING" is logged as "ERROR
            // ERROR_EXPANDING", and PLAYLIST_EXPANDED with no status as "PLAYLIST_EXPANDED".
            broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        // Every media source reports a length of TRACK_MILLIS, so idling the main looper past 2000
        // ms lets a track end and the service move to the next.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        host = new AppHost();
        // The manager's playlist is static: start each test without one
        Audio566317_PlaylistManager.setLoadedPlaylist(null);
        // The filter names each broadcast the manager sends, so all of them reach the recorder and
        // nothing else does.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches only if the filter holds every category the intent carries, so DEFAULT
        // is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any screen opens, so broadcasts caused by the screens' first requests
        // are recorded too.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistered first, so broadcasts sent while screens shut down are not logged.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        for (ActivityController<?> screen : screens) {
            // Screens are taken down in the order they were opened; one destroyed twice would
            // fail, which is why tests that close a screen remove it from the list.
            screen.pause().stop().destroy();
        }
    }

    // Opening the DJ Mix screen with no saved file: LOAD with a one-day limit finds nothing
    // (NOT_FOUND), so the playlist is expanded from the four arrays (the bundled .m3u's entries
    // become its tracks, titled by #EXTINF), listed and saved.
    @Test
    public void openingWithoutSavedFileExpandsListsAndSaves() throws Exception {
        Activity screen = open(Audio566317.class).get();
        List<Intent> sent = runForManager();

        // LOAD comes first, and EXPAND follows only because the load found nothing.
        Intent load = sent.get(0);
        assertEquals(ACTION + "LOAD", load.getAction());
        assertEquals(FILE, load.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(DAY, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", -1));
        Intent expand = sent.get(1);
        assertEquals(ACTION + "EXPAND", expand.getAction());
        // EXPAND names the array of track files; its entry here is the bundled .m3u, which the
        // manager opens and replaces with its entries.
        assertEquals(R.array.Audio566317_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts);

        assertEquals(MIX, rows(screen));
        // The saved items are the .m3u's entries, each an ASSET, not the .m3u entry itself.
        assertEquals(Arrays.asList("dj_beat_a.ogg ASSET", "dj_beat_b.ogg ASSET"), savedTracks());
        // readStatus reads the status the manager stored on the device, which outlives the
        // service.
        assertEquals(PlaylistState.SAVED, Audio566317_PlaylistManager.readStatus(host.app));
    }

    // A fresh saved file is listed as it was saved, takes the modes stored on the device rather
    // than its own, and is saved back with them; nothing is expanded.
    @Test
    public void freshSavedFileIsListedWithStoredModesAndSavedBack() throws Exception {
        // Dated a minute ago, well inside the one-day limit, so LOAD accepts it.
        save(playlist(ID, "saved_one.ogg", "saved_two.ogg", "saved_three.ogg"), System.currentTimeMillis() - 60000);
        // The screens' preferences hold the modes; the file was written with the playlist's own
        // defaults, so a saved SHUFFLE and ONE_TRACK can only come from here.
        host.app.getSharedPreferences("com.galdaza.slowremix.dj.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();

        Activity screen = open(Audio566317.class).get();
        // A successful load is followed only by SAVE: no EXPAND is sent.
        assertEquals(Arrays.asList("LOAD", "SAVE"), actions(runForManager()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("saved_one.ogg", "saved_two.ogg", "saved_three.ogg"), rows(screen));
        JSONObject saved = savedPlaylist();
        assertEquals("SHUFFLE", saved.getString("shuffleMode"));
        assertEquals("ONE_TRACK", saved.getString("repeatMode"));
    }

    // A saved file that is older than a day, dated in the future or not a playlist at all is
    // not listed: the playlist is expanded again, listed and saved over it. A corrupt file is
    // reported with the status the manager had set, LOADING.
    @Test
    public void staleFutureOrCorruptSavedFileIsExpandedAgain() throws Exception {
        long now = System.currentTimeMillis();
        String[] files = {"stale", "future", "corrupt"};
        // Indexed in step with files: a savedAt in the future is reported as STALE just as an old
        // one is.
        String[] statuses = {"STALE", "STALE", "LOADING"};
        for (int i = 0; i < files.length; i++) {
            if (files[i].equals("corrupt")) {
                // JSON cut off inside the playlist array, so parsing fails after the manager has
                // begun loading.
                Files.write(savedFile().toPath(), "{\"savedAt\": 1, \"playlist\": [".getBytes(StandardCharsets.UTF_8));
            }
            else {
                // The stale file is a day and a minute old; the future one is dated an hour ahead.
                save(playlist(ID, "old_one.ogg"), files[i].equals("stale") ? now - DAY - 60000 : now + 3600000);
            }
            // Drops broadcasts from the previous pass so each pass checks only its own three.
            broadcasts.clear();

            ActivityController<Audio566317> controller = open(Audio566317.class);
            run();

            assertEquals(files[i], Arrays.asList("PLAYLIST_NOT_LOADED " + statuses[i], "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED"), broadcasts);
            assertEquals(files[i], MIX, rows(controller.get()));
            assertEquals(files[i], Arrays.asList("dj_beat_a.ogg ASSET", "dj_beat_b.ogg ASSET"), savedTracks());
            // Destroyed here so the next pass opens a new screen; removed from screens so tearDown
            // does not destroy it again.
            controller.pause().stop().destroy();
            screens.remove(controller);
            // Delivers what leaving the screen sent, so it is not counted in the next pass.
            run();
        }
    }

    // The Slow Remix playlist holds no playlist file: it is built from the arrays, and no
    // playlist manager is asked for anything.
    @Test
    public void plainPlaylistIsBuiltWithoutManager() {
        Activity screen = open(Audio566296.class).get();
        // run returns every started intent, including those for the audio service, so the loop
        // below checks all of them.
        List<Intent> sent = run();

        assertEquals(Arrays.asList("Slow Tone A", "Slow Tone B", "Slow Tone C"), rows(screen));
        for (Intent intent : sent) {
            // The class name is the assertion message, so a failure shows which component was
            // asked.
            assertFalse(intent.getComponent().getClassName(), intent.getComponent().getClassName().contains("PlaylistManager"));
        }
        assertTrue(broadcasts.isEmpty());
    }

    // Refresh expands again with the refresh item's progress action expanded; PLAYLIST_EXPANDED
    // collapses it, and so does ERROR_EXPANDING when the playlist file cannot be read.
    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() throws Exception {
        Activity screen = open(Audio566317.class).get();
        run();
        // Before any refresh the item's action view is collapsed.
        MenuItem refresh = refreshItem(screen);
        assertFalse(refresh.isActionViewExpanded());

        // The item is handled by the screen, which returns true and at once expands the progress
        // bar.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded() && refresh.getActionView() instanceof ProgressBar);
        broadcasts.clear();
        // Refresh sends only EXPAND: no LOAD comes first.
        assertEquals(Arrays.asList("EXPAND"), actions(runForManager()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(MIX, rows(screen));

        // The manager is handed a playlist whose folder holds no dj_mix.m3u, as if it were missing
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Set before run, so the queued EXPAND works from a playlist at a path with no dj_mix.m3u
        // in it.
        Audio566317_PlaylistManager.setLoadedPlaylist(playlist("Audio566317/missing"));
        broadcasts.clear();
        run();
        // Only ERROR with ERROR_EXPANDING comes back: no PLAYLIST_EXPANDED and no SAVE.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
        // The rows from the earlier expansion stay listed.
        assertEquals(MIX, rows(screen));
    }

    // Leaving the screen saves the playlist unless the stored status says the manager is saving
    // or expanding (in whatever component asked it); coming back reloads a SAVED playlist with
    // the one-day limit and expands an EXPANDED one again.
    @Test
    public void leavingSavesUnlessBusyAndComingBackReloadsOrExpands() throws Exception {
        ActivityController<Audio566317> controller = open(Audio566317.class);
        run();

        // Leaving a screen whose status is SAVED sends SAVE, and the status ends SAVED again.
        controller.pause().stop();
        assertEquals(Arrays.asList("SAVE"), actions(runForManager()));
        assertEquals(PlaylistState.SAVED, Audio566317_PlaylistManager.readStatus(host.app));
        controller.restart().resume();
        List<Intent> sent = runForManager();
        // Coming back sends LOAD, which reads the file just saved, then SAVE.
        assertEquals(Arrays.asList("LOAD", "SAVE"), actions(sent));
        assertEquals(DAY, sent.get(0).getLongExtra(EXTRA + "MAX_AGE_MILLISECS", -1));
        assertEquals(MIX, rows(controller.get()));

        // Each busy status is stored while the screen is resumed, then checked on both leaving and
        // coming back.
        for (PlaylistState busy : new PlaylistState[] {PlaylistState.SAVING, PlaylistState.EXPANDING}) {
            storeStatus(busy);
            controller.pause().stop();
            // With the manager busy, leaving sends nothing at all.
            assertTrue(busy.name(), runForManager().isEmpty());
            controller.restart().resume();
            assertTrue(busy.name(), runForManager().isEmpty());
        }

        // The last busy status, EXPANDING, still holds, so this leave sends nothing; it only puts
        // the screen in the stopped state before EXPANDED is stored.
        controller.pause().stop();
        run();
        storeStatus(PlaylistState.EXPANDED);
        broadcasts.clear();
        controller.restart().resume();
        // An EXPANDED status on return sends EXPAND instead of LOAD.
        assertEquals(Arrays.asList("EXPAND"), actions(runForManager()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(MIX, rows(controller.get()));
    }

    // A screen opened while the stored status says the manager is expanding sends no second
    // LOAD, and shows the refresh progress until the running expansion answers.
    @Test
    public void screenOpenedWhileExpandingWaitsForManager() throws Exception {
        storeStatus(PlaylistState.EXPANDING);
        Activity screen = open(Audio566317.class).get();
        // No LOAD is sent while the stored status is EXPANDING.
        assertTrue(runForManager().isEmpty());
        assertTrue(refreshItem(screen).isActionViewExpanded());

        // The expansion that some other component started ends
        Audio566317_PlaylistManager.setLoadedPlaylist(playlist(ID));
        // Delivered straight to the manager, as if the other component's request had been queued
        // there.
        host.deliver(expandIntent());
        // Lets the screen act on the manager's answer.
        run();
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(MIX, rows(screen));
    }

    // The track that the service plays goes on across a reload: coming back after it has moved
    // on to the next track, the loaded copy takes the service's current track and state and the
    // service keeps playing it.
    @Test
    public void playingTrackKeepsPlayingAcrossReload() throws Exception {
        ActivityController<Audio566317> controller = open(Audio566317.class);
        run();
        // The audio service instance that the screen started; it begins on the first track.
        AudioService audio = host.service(AudioService.class);
        assertEquals("DJ Beat A", audio.getCurrentItem().title);

        controller.pause().stop();
        run();
        // Idles 2100 ms, just past the 2000 ms a track lasts, so the first track ends while the
        // screen is stopped and the service moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        assertEquals("DJ Beat B", audio.getCurrentItem().title);
        controller.restart().resume();
        run();

        Playlist loaded = Audio566317_PlaylistManager.getLoadedPlaylist();
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        // The service now holds the very playlist object that LOAD produced, not its old copy.
        assertSame(loaded, audio.getPlaylist());
        assertEquals("DJ Beat B", loaded.getCurrentItem().title);
        // The loaded copy takes the service's player state as well as its current track.
        assertEquals(AudioService.State.Playing, loaded.playerState);
        assertTrue(audio.isPlaying());
        // The row for the playing track is the one the list marks.
        assertEquals("DJ Beat B", currentRow(controller.get()));
    }

    // EXPAND carries the old playlist's freshness, play count, continuations and shuffle bag
    // over to the expanded one, which is saved with them.
    @Test
    public void expansionCarriesPlayStateOver() throws Exception {
        // The old playlist's only track, gone.ogg, is not in the expansion, so only the carried
        // state, not its tracks, can reach the result.
        Playlist old = playlist(ID, "gone.ogg");
        old.freshness = 1234;
        old.playCount = 7;
        // Keyed by a file that the expansion does contain.
        old.continuations.put("dj_beat_b.ogg", 1500);
        old.shuffleBag = new ArrayList<>(Arrays.asList(1, 0));
        Audio566317_PlaylistManager.setLoadedPlaylist(old);

        // Delivered with no screen open, so the manager does the work alone.
        host.deliver(expandIntent());

        Playlist expanded = Audio566317_PlaylistManager.getLoadedPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The two .m3u entries; gone.ogg is dropped.
        assertEquals(2, expanded.size());
        JSONObject saved = savedPlaylist();
        assertEquals(1234, saved.getLong("freshness"));
        assertEquals(7, saved.getInt("playCount"));
        assertEquals(1500, saved.getJSONObject("continuations").getInt("dj_beat_b.ogg"));
        // Compared as JSON text, so the bag's order [1,0] must survive too.
        assertEquals("[1,0]", saved.getJSONArray("shuffleBag").toString());
    }

    // A PLAY that waits for the DJ Mix playlist plays from the playlist that EXPAND builds: a
    // track of the bundled .m3u, not the entry that it was expanded from. The playback
    // notification reopens the screen that the listed playlist came from.
    @Test
    public void waitingPlayTakesExpandedPlaylist() {
        // Built from the raw arrays, so its only entry is the .m3u itself rather than its tracks.
        Playlist.Builder listed = new Playlist.Builder(host.app).fromResources(host.app,
                R.array.Audio566317_track_files, R.array.Audio566317_track_titles,
                R.array.Audio566317_track_descriptions, R.array.Audio566317_track_types);
        listed.path = ID;
        // The screen the notification should reopen, taken from the listed playlist.
        listed.ownerClassName = Audio566317.class.getName();
        Audio566317_PlaylistManager.setLoadedPlaylist(listed.build());
        // PLAY asks for track 1 of the DJ Mix playlist before it has been expanded.
        host.app.startService(new Intent("com.galdaza.slowremix.dj.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.galdaza.slowremix.dj.extra.TRACK_INDEX", 1)
                .putExtra("com.galdaza.slowremix.dj.extra.PLAYLIST_ID", ID));
        run();

        // The expansion the PLAY waits on; afterwards track 1 is the .m3u's second entry.
        host.deliver(expandIntent());
        run();
        AudioService service = host.service(AudioService.class);
        assertSame(Audio566317_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals("DJ Beat B", service.getCurrentItem().title);
        // The notification's content intent is a PendingIntent; its saved intent names the screen
        // to open.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio566317.class.getName(), reopen.getComponent().getClassName());
    }

    // CANCEL is acted on as it arrives, ahead of the queued work: a LOAD of a good file then
    // ends in CANCELLED_LOADING and an EXPAND in CANCELLED_EXPANDING, each stored and reported
    // once, with nothing loaded, expanded or saved.
    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        // A fresh, good file, so the failure can only come from the cancel.
        save(playlist(ID, "saved_one.ogg"), System.currentTimeMillis());
        Audio566317_PlaylistManager manager = host.service(Audio566317_PlaylistManager.class);
        host.deliver(new Intent(ACTION + "CANCEL", null, host.app, Audio566317_PlaylistManager.class));
        // CANCEL stops the manager on arrival, before any queued request runs.
        assertTrue(shadowOf(manager).isStoppedBySelf());

        host.deliver(loadIntent());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistState.CANCELLED_LOADING, Audio566317_PlaylistManager.readStatus(host.app));
        // Nothing was loaded: the playlist is still the null that setUp set.
        assertNull(Audio566317_PlaylistManager.getLoadedPlaylist());

        broadcasts.clear();
        Playlist template = playlist(ID);
        Audio566317_PlaylistManager.setLoadedPlaylist(template);
        host.deliver(expandIntent());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio566317_PlaylistManager.readStatus(host.app));
        // The template is left in place, not replaced by an expansion.
        assertSame(template, Audio566317_PlaylistManager.getLoadedPlaylist());
        // The file still holds the one track saved above, so nothing was written.
        assertEquals(Arrays.asList("saved_one.ogg ASSET"), savedTracks());
    }

    // A saved file that cannot be read ends in ERROR_LOADING (reported as not loaded, so the
    // screen expands); one that cannot be written ends in ERROR_SAVING.
    @Test
    public void unreadableOrUnwritableFileEndsInError() throws Exception {
        // Reading /proc/self/mem from its start fails with an I/O error, while opening it works
        Files.createSymbolicLink(savedFile().toPath(), new File("/proc/self/mem").toPath());
        // The link opens, so the file is found, but reading it fails.
        host.deliver(loadIntent());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
        assertEquals(PlaylistState.ERROR_LOADING, Audio566317_PlaylistManager.readStatus(host.app));

        // The link is replaced by a directory of the same name, which opening for writing cannot
        // succeed on.
        savedFile().delete();
        assertTrue(savedFile().mkdir());
        broadcasts.clear();
        // SAVE writes the loaded playlist, so one must be set first.
        Audio566317_PlaylistManager.setLoadedPlaylist(playlist(ID, "saved_one.ogg"));
        host.deliver(new Intent(ACTION + "SAVE", null, host.app, Audio566317_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts);
        assertEquals(PlaylistState.ERROR_SAVING, Audio566317_PlaylistManager.readStatus(host.app));
    }

    // Expansion rules: a remote .m3u's entries become remote files titled by #EXTINF (by their
    // location without one), a length of -1 makes a live stream; a .pls's FileN/TitleN/LengthN
    // do the same; entries that are not playlist files stay as they are. A list that cannot be
    // read gives no playlist.
    @Test
    public void remotePlaylistFilesExpandIntoTracks() throws Exception {
        // The server is closed by try-with-resources even when an assertion fails.
        try (LocalServer server = new LocalServer()) {
            String song = server.url("/song.mp3");
            String radio = server.url("/radio");
            // The first entry has length 120, the second -1; a blank line follows, then an entry
            // with no #EXTINF, titled by its URL.
            server.serve("/mix.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Remote Song\n" + song
                    + "\n#EXTINF:-1,Live Radio\n" + radio + "\n\n" + server.url("/untitled.mp3") + "\n");
            // The .pls lists the same two locations as the .m3u, by FileN, TitleN and LengthN.
            server.serve("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=" + song
                    + "\nTitle1=Pls Song\nLength1=200\nFile2=" + radio + "\nTitle2=Pls Radio\nLength2=-1\n");

            // Titles go by position, so "Beat" belongs to dj_beat_a.ogg; the lists' tracks take
            // their titles from inside the lists, and with no type given the plain file becomes an
            // ASSET.
            Playlist expanded = new Playlist.Expander(ID, "Mix")
                    .expand(new String[] {server.url("/mix.m3u"), "dj_beat_a.ogg", server.url("/radio.pls")},
                            new String[] {"List", "Beat"}, new String[0], new String[0])
                    .build();

            List<String> tracks = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++) {
                AudioItem item = expanded.getItem(i);
                // Each track as title, type and the last path segment of its URI.
                tracks.add(item.title + " " + item.type + " " + item.uri.substring(item.uri.lastIndexOf('/') + 1));
            }
            // Each list's tracks take its place in the order of the files, so the asset sits
            // between the .m3u's tracks and the .pls's.
            assertEquals(Arrays.asList("Remote Song REMOTE_FILE song.mp3", "Live Radio LIVE_STREAM radio",
                    server.url("/untitled.mp3") + " REMOTE_FILE untitled.mp3", "Beat ASSET dj_beat_a.ogg",
                    "Pls Song REMOTE_FILE song.mp3", "Pls Radio LIVE_STREAM radio"), tracks);

            // The server does not serve /none.m3u, so the list cannot be read and build gives
            // null.
            assertNull(new Playlist.Expander(ID, "Mix").expand(new String[] {server.url("/none.m3u")},
                    new String[0], new String[0], new String[0]).build());
        }
    }

    // A cancel that lands while a remote list is being fetched stops the expansion: no playlist
    // comes out of it.
    @Test
    public void cancelDuringFetchStopsExpansion() throws Exception {
        // Shared with the handler so the handler can cancel it in the middle of the fetch.
        Playlist.Expander expander = new Playlist.Expander(ID, "Mix");
        // Port 0 lets the system pick a free loopback port, read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            // Cancelled before the response is sent, so the cancel lands while the fetch is in
            // progress.
            expander.cancel();
            byte[] body = "#EXTM3U\nsong.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
            // null even though dj_beat_a.ogg needs no fetch: the cancel stops the whole expansion.
            assertNull(expander.expand(new String[] {list, "dj_beat_a.ogg"}, new String[0], new String[0],
                    new String[0]).build());
            assertTrue(expander.isCancelled());
        }
        finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screenClass) {
        // setup takes the screen through create, start and resume, so its first requests are
        // queued before this returns.
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, launcher(screenClass)).setup();
        screens.add(controller);
        return controller;
    }

    private Intent launcher(Class<? extends Activity> screenClass) {
        // The intent a launcher sends, so the screen starts as it does on an icon tap.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, screenClass.getName());
    }

    private List<Intent> run() {
        List<Intent> sent = new ArrayList<>();
        // host.run hands each intent it delivers to the callback, in the order sent.
        host.run(sent::add);
        return sent;
    }

    // Delivers every started intent, and returns those sent to the DJ Mix playlist manager.
    private List<Intent> runForManager() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : run()) {
            // Only intents for the DJ Mix manager class are kept; intents for the audio service
            // are dropped.
            if (intent.getComponent().getClassName().equals(Audio566317_PlaylistManager.class.getName())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Every intent passed in must carry an action starting with ACTION.
            actions.add(intent.getAction().substring(ACTION.length()));
        }
        return actions;
    }

    private Intent loadIntent() {
        // The LOAD the DJ Mix screen sends: the saved file with the one-day limit.
        return new Intent(ACTION + "LOAD", null, host.app, Audio566317_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    // The EXPAND that the DJ Mix screen sends.
    private Intent expandIntent() {
        return new Intent(ACTION + "EXPAND", null, host.app, Audio566317_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio566317_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio566317_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio566317_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio566317_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // A playlist of bundled tracks, each titled by its file name.
    private static Playlist playlist(String id, String... files) {
        // Every file is typed ASSET, and each file name doubles as its title; descriptions are
        // left empty.
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        return new Playlist.Expander(id, "DJ Mix").expand(files, files, new String[0], types).build();
    }

    // Saves the playlist as the manager does, then dates the file savedAt.
    private void save(Playlist playlist, long savedAt) throws Exception {
        // The manager's own storage writes the file, then the JSON is read back so only savedAt is
        // changed.
        new Playlist.Storage(playlist).save(host.app, FILE);
        JSONObject json = savedJson().put("savedAt", savedAt);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File savedFile() {
        // The file in the app's private files directory, where the manager keeps it.
        return host.app.getFileStreamPath(FILE);
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject savedPlaylist() throws Exception {
        // The playlist object that sits beside savedAt in the file.
        return savedJson().getJSONObject("playlist");
    }

    private List<String> savedTracks() throws Exception {
        JSONArray items = savedPlaylist().getJSONArray("items");
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Each saved item as "uri type", for example "dj_beat_a.ogg ASSET".
            tracks.add(items.getJSONObject(i).getString("uri") + " " + items.getJSONObject(i).getString("type"));
        }
        return tracks;
    }

    // Stores the manager's status as a manager at work in another component would.
    private void storeStatus(PlaylistState status) {
        // The manager's preferences file and STATUS key, read back by readStatus; commit writes
        // before the test goes on.
        host.app.getSharedPreferences("com.galdaza.slowremix.dj.Audio566317.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    // The titles that the list's rows show.
    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rowViews(screen)) {
            // Each row's R.id.row_title text, in the order the list lays the rows out.
            titles.add(((TextView)row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    // The title of the row that the list marks as the current track by its background color.
    private static String currentRow(Activity screen) {
        List<View> rows = rowViews(screen);
        for (int i = 0; i < rows.size(); i++) {
            // Rows carry a ColorDrawable background, and a color of 0 marks a row as not current.
            if (((ColorDrawable)rows.get(i).getBackground()).getColor() != 0) {
                // rows lays the list out again, so its index i names the same row.
                return rows(screen).get(i);
            }
        }
        // null when no row is marked.
        return null;
    }

    private static List<View> rowViews(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1080 by 1920 makes the list create its rows; only rows that
        // fit in that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    // The refresh item of the options menu in the screen's toolbar.
    private static MenuItem refreshItem(Activity screen) {
        // Lets posted main-looper work run first, so the toolbar's menu and the item's expanded
        // state are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.refresh);
    }
}
