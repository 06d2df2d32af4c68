/*
 * Drives the two playlist screens under Robolectric and checks AudioService's state against what
 * the screens display. Every test opens a screen through open and then acts through click, tapRow,
 * menu or play. Each of these helpers ends with host.run(), so the app's services finish what the
 * action set off before anything is asserted. Time moves only through play, which idles the main
 * looper by a number of milliseconds. Since setUp gives every source the same length, track ends,
 * blinking and positions land at predictable moments.
 */
package com.galdaza.slowremix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Playback from both screens' starts: the screens, AudioService and the host's player as the app
 * joins them. The bundled tones play for two seconds: the host's player is told so.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The duration every source reports; the screens show it as 0:02 and use it as the seek bar's
     * maximum, so one progress unit is one millisecond.
     */
    private static final int TONE_MILLIS = 2000;
    /**
     * Prefix for the extra keys of the service's PLAY intent, so EXTRA + "TRACK_INDEX" forms the
     * full key.
     */
    private static final String EXTRA = "com.galdaza.slowremix.dj.extra.";
    /**
     * Playlist id shared by the saved playlist, the PLAY intent's PLAYLIST_ID extra and the check
     * on service.getPlaylist().id after loading.
     */
    private static final String DJ_PLAYLIST = "Audio566317/playlist_1006431_845159_566317";

    /**
     * Created fresh by setUp for each test; the screens and the service the tests inspect run
     * inside it.
     */
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source gets TONE_MILLIS of media with no preparation delay; this must be in
        // place before a screen opens, since opening already starts a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
        host = new AppHost();
        // The same service instance the screens drive, so assertions on it see their commands.
        service = host.service(AudioService.class);
    }

    // A tap on a row plays its track: the controls show its title, its length and the running
    // time, the seek bar is enabled and pause replaces play
    @Test
    public void tapOnRowPlaysThatTrack() {
        Audio566296 screen = open(Audio566296.class);
        // Row 1 is the second track; the screen had already started row 0 on opening.
        tapRow(screen, 1);

        assertEquals("Slow Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Slow Tone B", text(screen, R.id.track_title));
        // The 2000 ms length is shown as minutes and seconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(TONE_MILLIS, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second of looper time advances the running time to 0:01.
        play(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    // While paused the current time blinks every half second and the player keeps its place;
    // play resumes there, and the time stays shown
    @Test
    public void pauseBlinksTimeAndPlayResumes() {
        Audio566296 screen = open(Audio566296.class);
        // Opening plays the first track, so the pause lands one second into it.
        play(1000);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        View time = screen.findViewById(R.id.time_current);
        // Each 500 ms step flips the time's visibility: invisible, visible, invisible.
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // The position is within 100 ms of where playback paused: the 1500 ms spent paused did not
        // move the player.
        assertEquals(1000, service.getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Once playback resumes the blinking has stopped, so the time is still visible a second
        // later.
        play(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // Previous and next go to the service while it plays this screen's playlist. Once another
    // screen plays, they only move this list's cursor and leave that playback alone
    @Test
    public void previousAndNextActOnServiceOrCursor() {
        Audio566296 slow = open(Audio566296.class);
        // The service is on Slow Tone A from opening, so next moves it to B.
        click(slow, R.id.next);
        assertEquals("Slow Tone B", service.getCurrentItem().title);
        assertEquals("Slow Tone B", text(slow, R.id.track_title));
        click(slow, R.id.prev);
        assertEquals("Slow Tone A", service.getCurrentItem().title);

        Audio566317 dj = open(Audio566317.class);
        // From here on the service plays the DJ playlist, not this screen's.
        tapRow(dj, 0);
        assertEquals("DJ Beat A", service.getCurrentItem().title);
        // The slow screen's cursor was on row 0 after prev; two nexts move it to row 2, shown by
        // its bold title, without touching the service.
        click(slow, R.id.next);
        click(slow, R.id.next);
        assertTrue(isMarkedCurrent(slow, 2));
        assertFalse(isMarkedCurrent(slow, 0));
        // Prev steps the cursor back to row 1 while DJ Beat A keeps playing.
        click(slow, R.id.prev);
        assertTrue(isMarkedCurrent(slow, 1));
        assertEquals("DJ Beat A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    // Dragging the seek bar moves the player there, and the time follows
    @Test
    public void draggingSeekBarSeeks() {
        Audio566296 screen = open(Audio566296.class);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // This is three quarters of the way across the track between the paddings; 3/4 of the 2000
        // ms maximum is 1500.
        int x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight()) * 3 / 4;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x set the progress from that position, as a tap on the bar
        // does.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        host.run();

        // The 50 ms of slack covers the rounding from pixels to progress; the player is then
        // expected within 100 ms of the bar.
        assertEquals(1500, seekBar.getProgress(), 50);
        assertEquals(seekBar.getProgress(), service.getCurrentPosition(), 100);
        // 1500 ms reads as 0:01, so the display drops the partial second.
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    // At a track's end: with repeat off the next one plays and the last one stops; one track
    // plays again; all tracks wraps to the first; shuffle follows the playlist's shuffle order
    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        Audio566296 screen = open(Audio566296.class);
        // Repeat is off at first, so the end of track A after 2000 ms starts B.
        play(TONE_MILLIS);
        assertEquals("Slow Tone B", service.getCurrentItem().title);
        assertEquals("Slow Tone B", text(screen, R.id.track_title));
        // Row 2 is the last of the three tracks, so its end leaves the player stopped.
        tapRow(screen, 2);
        play(TONE_MILLIS);
        assertTrue(service.isStopped());

        menu(screen, R.id.repeat_mode_single);
        // With repeat set to one track, the end of B restarts B.
        tapRow(screen, 1);
        play(TONE_MILLIS);
        assertEquals("Slow Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        menu(screen, R.id.repeat_mode_all);
        // With all tracks repeating, the last row's end wraps to index 0, Slow Tone A.
        tapRow(screen, 2);
        play(TONE_MILLIS);
        assertEquals("Slow Tone A", service.getCurrentItem().title);

        menu(screen, R.id.shuffle_mode_on);
        // The order is read once, after shuffle turns on; the tap starts its first entry, and the
        // track end must move to its second.
        List<Integer> order = service.getPlaylist().shuffleBag;
        tapRow(screen, order.get(0));
        play(TONE_MILLIS);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    // The repeat indicator cycles off, one track, all tracks; the shuffle indicator toggles; the
    // options menu sets either. Each change reaches the service, is stored, shows on the
    // indicators, is checked in the options menu, and a screen opened later shows it
    @Test
    public void indicatorsAndMenuChangeStoreAndShowModes() {
        Audio566296 screen = open(Audio566296.class);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Each tap advances the mode from off to one track, to all tracks, and back to off, with a
        // toast naming the new mode.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The indicator's drawable is identified by the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(isChecked(screen, R.id.repeat_mode_single));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(isActive(screen, R.id.indicator_repeat));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertFalse(isActive(screen, R.id.indicator_repeat));
        assertTrue(isChecked(screen, R.id.repeat_mode_off));

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(isActive(screen, R.id.indicator_shuffle));
        assertTrue(isChecked(screen, R.id.shuffle_mode_on));
        // The menu path changes the mode just as the indicator does, and both the indicator and
        // the checked item follow it.
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertFalse(isActive(screen, R.id.indicator_shuffle));
        assertTrue(isChecked(screen, R.id.shuffle_mode_off));
        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(isChecked(screen, R.id.repeat_mode_all));

        // A second instance of the screen reads the stored modes when it opens, so nothing here
        // carries over from the first instance's views.
        Audio566296 later = open(Audio566296.class);
        assertTrue(isActive(later, R.id.indicator_shuffle));
        assertTrue(isActive(later, R.id.indicator_repeat));
        assertTrue(isChecked(later, R.id.shuffle_mode_on));
        assertTrue(isChecked(later, R.id.repeat_mode_all));
    }

    // The options menu's stop stops the player and resets the controls; "go to current track"
    // shows its toast
    @Test
    public void menuStopsAndGoesToCurrentTrack() {
        Audio566296 screen = open(Audio566296.class);
        play(1000);
        // Stopping one second in must bring the running time back to 0:00, not leave it at 0:01.
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // No foreground notification remains once playback stops.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // After stop the service has no current track, so this menu item can only show a toast.
        menu(screen, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    // The playback notification reopens its playlist's screen with fromNotification; that screen
    // shows the track that plays and does not restart playback on its first track
    @Test
    public void notificationReopensScreenWithoutRestart() {
        Audio566296 screen = open(Audio566296.class);
        // Row 1 plays for half a second, so a restart from 0 would show in the position.
        tapRow(screen, 1);
        play(500);
        // The notification's content intent is a PendingIntent, and its shadow gives back the
        // intent it wraps.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio566296.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // This screen is built from the notification's intent instead of open's launcher intent,
        // so the fromNotification extra reaches it.
        Audio566296 reopened = Robolectric.buildActivity(Audio566296.class, reopen).setup().get();
        host.run();
        assertEquals("Slow Tone B", service.getCurrentItem().title);
        // A position of at least 500 ms shows the track kept going instead of starting again on
        // the first track.
        assertTrue(service.getCurrentPosition() >= 500);
        assertEquals("Slow Tone B", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    // A PLAY intent that names a playlist the service does not hold, as a screen builds it for
    // download and play, fires its load intent first; the track plays once the playlist manager
    // has loaded the saved playlist and handed it to the service
    @Test
    public void playIntentForUnheldPlaylistLoadsItThenPlays() throws Exception {
        Resources res = host.app.getResources();
        // This is the same playlist the DJ screen expands from its resource arrays, saved under
        // the file name that the load intent names.
        Playlist saved = new Playlist.Expander(DJ_PLAYLIST, "DJ Mix").expand(
                res.getStringArray(R.array.Audio566317_track_files),
                res.getStringArray(R.array.Audio566317_track_titles),
                res.getStringArray(R.array.Audio566317_track_descriptions),
                res.getStringArray(R.array.Audio566317_track_types)).build();
        new Playlist.Storage(saved).save(host.app, "Audio566317_playlist.json");

        Intent load = Audio566317_PlaylistManager.createLoadIntent(host.app, "Audio566317_playlist.json");
        // The PLAY intent carries the track index, a playlist id the service does not yet hold,
        // the manager's action prefix and the load intent wrapped for the service.
        Intent playIntent = new Intent("com.galdaza.slowremix.dj.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", DJ_PLAYLIST)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio566317_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        host.app.startService(playIntent);
        // run takes a predicate on each intent's target component; the intents it returns for
        // AudioService must be exactly the load intent, and nothing plays yet.
        List<Intent> loads = host.run(intent -> intent.getComponent().getClassName().equals(AudioService.class.getName()));
        assertEquals(1, loads.size());
        assertTrue(loads.get(0).filterEquals(load));
        assertNull(service.getCurrentItem());

        // Handing the load intent on lets the playlist be loaded and passed to the service, which
        // then plays index 1, DJ Beat B.
        host.deliver(loads.get(0));
        host.run();
        assertEquals(DJ_PLAYLIST, service.getPlaylist().id);
        assertEquals("DJ Beat B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    // A source the player cannot open, and a player error while playing, both end in the ERROR
    // broadcast, whose message the screen shows with the player stopped
    @Test
    public void unplayableSourceShowsError() {
        // With no media info for any source, the first track fails as soon as opening starts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Audio566296 screen = open(Audio566296.class);
        assertEquals("Unable to play Slow Tone A", text(screen, R.id.track_title));
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0);
            // Sources now play but raise an unknown error 500 ms in, which the play(500) below
            // reaches.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(screen, 1);
        assertTrue(service.isPlaying());
        play(500);
        assertEquals("Unable to play Slow Tone B", text(screen, R.id.track_title));
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // The DJ Mix screen's own controls: a row plays, pause blinks, play resumes, previous and
    // next go to the service, and its expanded playlist's notification reopens this screen
    @Test
    public void djScreenPlaysThroughItsOwnControls() {
        Audio566317 screen = open(Audio566317.class);
        // Opening the DJ screen starts its first track, just as the slow screen does.
        assertEquals("DJ Beat A", service.getCurrentItem().title);
        tapRow(screen, 1);
        assertEquals("DJ Beat B", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The expanded DJ playlist's notification must target this screen's class, not the slow
        // screen's.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio566317.class.getName(), reopen.getComponent().getClassName());

        play(1000);
        click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(screen, R.id.play);
        // Playback resumes where it paused, one second in, within 100 ms.
        assertEquals(1000, service.getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.prev);
        assertEquals("DJ Beat A", service.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("DJ Beat B", service.getCurrentItem().title);
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        menu(screen, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    // The DJ Mix screen's own indicators and menu change, store and show the modes
    @Test
    public void djScreenIndicatorsAndMenuChangeModes() {
        Audio566317 screen = open(Audio566317.class);
        // This follows the same cycle as the slow screen: off, one track, all tracks, then off
        // again.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(isChecked(screen, R.id.repeat_mode_single));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(isChecked(screen, R.id.repeat_mode_all));
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertFalse(isActive(screen, R.id.indicator_repeat));

        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(isActive(screen, R.id.indicator_shuffle));
        assertTrue(isChecked(screen, R.id.shuffle_mode_on));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(isActive(screen, R.id.indicator_shuffle));

        // Menu choices made here must show up in a later instance's menu and repeat indicator.
        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Audio566317 later = open(Audio566317.class);
        assertTrue(isChecked(later, R.id.shuffle_mode_on));
        assertTrue(isChecked(later, R.id.repeat_mode_single));
        assertTrue(isActive(later, R.id.indicator_repeat));
    }

    /**
     * Opens the screen by its launcher intent and lets the app's services do their part: each
     * screen starts its first track on opening.
     */
    private <T extends Activity> T open(Class<T> screen) {
        // A launcher intent carries no fromNotification extra, so the screen starts its first
        // track as it does on a normal launch.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, screen);
        // setup takes the activity through create, start and resume until it is visible.
        T activity = Robolectric.buildActivity(screen, launcher).setup().get();
        host.run();
        return activity;
    }

    private void play(int millis) {
        // idleFor moves the main looper's clock ahead and runs the delayed tasks due in that span,
        // such as the time's blinking and the shadow player's progress and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private void click(Activity screen, int id) {
        // performClick invokes the view's click handling directly; no touch events are sent.
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(Activity screen, int row) {
        row(screen, row).performClick();
        host.run();
    }

    // The row's view, scrolled into the list and laid out as the list shows it
    private static View row(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView binds rows only during layout, so after scrolling the list is measured and
        // laid out at its current size; otherwise findViewHolderForAdapterPosition gives null for
        // a row not yet bound.
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private void menu(Activity screen, int id) {
        // This skips showing the menu: the toolbar's item goes straight to the screen's handler.
        screen.onOptionsItemSelected(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.run();
    }

    private static String text(Activity screen, int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    // The options menu as the system prepares it before showing it
    private static boolean isChecked(Activity screen, int id) {
        Menu menu = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu first updates the check marks from the current modes, as the system
        // would before showing it.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    // An indicator in its on colour is tinted like the play button
    private static boolean isActive(Activity screen, int id) {
        // On means the same colour filter as the play button, and equality of the two filters
        // decides.
        return ((ImageView)screen.findViewById(id)).getColorFilter()
                .equals(((ImageView)screen.findViewById(R.id.play)).getColorFilter());
    }

    /**
     * Reads the list's cursor through row styling: the row that holds it has a bold title.
     */
    private static boolean isMarkedCurrent(Activity screen, int row) {
        TextView title = row(screen, row).findViewById(R.id.row_title);
        // A title with no typeface set counts as not marked.
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }
}
