/*
 * Drives both screens' share and set-as-sound actions through their menu callbacks and checks the
 * outcome. For a share that is the text of the ACTION_SEND intent; for a ringtone, notification or
 * alarm choice it is the permission dialogs, the storage request and the service start that
 * follow. Setup stands up a LocalServer holding one remote track, marks external storage as
 * mounted and listens on LocalBroadcastManager for the service's RINGTONE_SET and ERROR results,
 * which land in results in the order sent. Context menu choices call onContextItemSelected with an
 * item whose group is the action and whose id is the row, and the host is run after steps so
 * started services do their work.
 */
package com.galdaza.slowremix.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Share (options menu and context menu) and the ringtone, notification sound and alarm entries
 * of both screens, through their permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest {
    /**
     * Actions and extras of SetRingtoneService are this prefix followed by a name, such as
     * RINGTONE_SET or AUDIO_ITEM.
     */
    private static final String SERVICE = "com.galdaza.slowremix.dj.SetRingtoneService.";
    // The context menu's groups: ringtone, notification sound, alarm and share
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    /**
     * Served at /remote.ogg; the alarm test expects exactly these bytes in the stored sound.
     */
    private static final byte[] REMOTE_TRACK = "remote track bytes".getBytes(StandardCharsets.UTF_8);

    private AppHost host;
    private LocalServer server;
    /**
     * Filled by the receiver registered in setUp, oldest first; assertSoundSet reads the last
     * entry and the error case reads the first after clearing.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Every media source the player is given reports a two-second length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Mounted by default; the refusal test removes storage for one step and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer().serve("/remote.ogg", "audio/ogg", REMOTE_TRACK);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // With the default category in the filter, a result broadcast that carries that category
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the server's port after each test.
        server.close();
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        Audio566296 screen = open(Audio566296.class, false);
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the real context menu of the second row, then keeps the last item in the share
        // group.
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            share = menu.getItem(i).getGroupId() == SHARE ? menu.getItem(i) : share;
        }
        // Sharing from the menu of row 1 names that row's track, Slow Tone B, even though the
        // first track is playing.
        screen.onContextItemSelected(share);
        assertEquals("Listening to Slow Tone B", sharedText(screen));

        // The screen plays its first track on opening: the options menu shares that one
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Slow Tone A", sharedText(screen));
    }

    @Test
    public void shareTextRules() throws Exception {
        // Written before the DJ screen opens, which then loads these four items instead of its
        // bundled ones.
        saveDjPlaylist();
        Audio566317 dj = open(Audio566317.class, false);
        String remote = server.url("/remote.ogg");
        // This screen puts the artist before the album
        choose(dj, SHARE, 0);
        assertEquals("Listening to Beat A (Artist, Album, 2020)", sharedText(dj));
        choose(dj, SHARE, 1);
        // A remote file adds its url after the tags; the asset above gets none.
        assertEquals("Listening to Remote (1999) " + remote, sharedText(dj));
        // No title: the uri alone
        choose(dj, SHARE, 2);
        assertEquals("Listening to " + server.url("/live"), sharedText(dj));

        // While the service plays a remote track: its now-playing text and the uri
        tapRow(dj, 1);
        shadowOf(dj).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote " + remote, sharedText(dj));
        // Stopped: the playlist's current track, with its tags
        shadowOf(dj).clickMenuItem(R.id.stop);
        // Runs the stop through to the service before sharing again.
        host.run();
        shadowOf(dj).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote (1999) " + remote, sharedText(dj));

        // Opened from the notification nothing plays and no track is current: the app's name
        Audio566296 slow = open(Audio566296.class, true);
        shadowOf(slow).clickMenuItem(R.id.share);
        assertEquals("Listening to Slow Remix DJ", sharedText(slow));
        // This screen puts the album first. Its bundled tracks carry no tags: the test gives one
        // the tags that a loaded playlist's track has.
        AudioItem item = ((PlaylistAdapter)((RecyclerView)slow.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The item is changed in place in the adapter, and the next choice of row 0 reads it
        // there.
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        choose(slow, SHARE, 0);
        assertEquals("Listening to Slow Tone A (Album, Artist, 2020)", sharedText(slow));
    }

    @Test
    public void ringtoneGoesThroughSettingsAccessAndStoragePermission() throws Exception {
        Audio566296 screen = open(Audio566296.class, false);
        // Write-settings access is denied first, so the ringtone choice starts with the
        // explanation dialog.
        setCanWrite(false);
        choose(screen, RINGTONE, 1);
        assertEquals("Setting a sound needs permission to change system settings.", clickOk());
        // OK on that dialog opens the system's manage-write-settings screen for this package,
        // under request code 50, which the test hands back later.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.galdaza.slowremix.dj"), settings.intent.getData());
        assertEquals(50, settings.requestCode);

        // Back with access: the storage permission is asked for under the ringtone's code
        setCanWrite(true);
        // Returning from settings with access granted moves on to the storage permission without
        // another choice from the menu.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(RINGTONE, request.requestCode);

        // Granting starts SetRingtoneService with the row's item, its asset folder and the sound
        // type as extras.
        grantStorage(screen, RINGTONE);
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals("Slow Tone B", ((AudioItem)started.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
        assertEquals("Audio566296/playlist_1006431_845159_566296", started.getStringExtra(SERVICE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        // Running the host lets the service copy the asset and report back, which assertSoundSet
        // then checks against the asset's own bytes.
        host.run();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Ringtones",
                readAll(host.app.getAssets().open("Audio566296/playlist_1006431_845159_566296/slow_tone_b.ogg")));
    }

    @Test
    public void djScreenSetsRemoteAlarmAfterRationaleAndHandlesDenialAndMissingFile() throws Exception {
        saveDjPlaylist();
        Audio566317 screen = open(Audio566317.class, false);
        setCanWrite(false);
        // Row 1 of the saved DJ playlist is the remote file on the local server.
        choose(screen, ALARM, 1);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // After an earlier denial the system asks for the rationale first
        setCanWrite(true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The activity result is delivered by hand, the way receiveResult does it for the other
        // screen.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        // The rationale dialog comes before the request; only its OK leads to the permission
        // request under the alarm's code.
        assertEquals("Saving the track needs access to storage.", clickOk());
        assertEquals(ALARM, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantStorage(screen, ALARM);
        host.run();
        // The alarm holds exactly the bytes the server gave for /remote.ogg, stored under Alarms.
        assertSoundSet(RingtoneManager.TYPE_ALARM, "Alarms", REMOTE_TRACK);

        // A denied request is dropped: a later return from the settings screen does nothing
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        choose(screen, NOTIFICATION, 0);
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The denial arrives under the notification's code; after it, a later OK from settings
        // with every permission granted still starts no service.
        screen.onRequestPermissionsResult(NOTIFICATION, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A remote file that the server does not have: ERROR with a message, no new default
        results.clear();
        // Row 3 is /missing.ogg, which the server was never given, so the copy fails in the
        // service.
        choose(screen, NOTIFICATION, 3);
        host.run();
        assertEquals(SERVICE + "ERROR", results.get(0).getAction());
        assertEquals("Unable to copy the track", results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // No notification default was set at any step of this test, so it is still null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void eachRefusalShowsItsToastOnceOnBothScreens() throws Exception {
        saveDjPlaylist();
        Activity dj = open(Audio566317.class, false);
        Activity slow = open(Audio566296.class, false);
        // The plain playlist holds bundled tracks only: the test makes one a live stream
        AudioItem live = ((PlaylistAdapter)((RecyclerView)slow.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        live.type = AudioItem.Type.LIVE_STREAM;
        // Both permissions are granted up front, so each refusal below comes from the checks on
        // storage, position, stream type or telephony and not from a permission step.
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        for (Activity screen : new Activity[] {dj, slow}) {
            // Storage is removed only around the first check and mounted again, since the checks
            // after it need it present.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            assertRefused(screen, ALARM, 0, "Unable to set the alarm sound: no external storage");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Position 9 is beyond either playlist, so the item cannot be found.
            assertRefused(screen, NOTIFICATION, 9, "Could not get the selected item");
            assertRefused(screen, ALARM, 2, "Unable to set a live stream as the alarm sound");
        }

        // Without telephony the ringtone entry is not offered, and a ringtone is refused
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Activity screen : new Activity[] {dj, slow}) {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                    .itemView.createContextMenu(menu);
            // The menu built for row 0 lists no ringtone entry yet still one notification entry;
            // choosing the ringtone group directly is refused with its own toast.
            assertEquals(0, countGroup(menu, RINGTONE));
            assertEquals(1, countGroup(menu, NOTIFICATION));
            assertRefused(screen, RINGTONE, 0, "Unable to set a ringtone on a device without a phone");
        }
    }

    private <T extends Activity> T open(Class<T> screen, boolean fromNotification) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, screen.getName()).putExtra("fromNotification", fromNotification);
        T activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // Every started intent is delivered here, AudioService ones included, so the screen's
        // first track is already playing when this returns.
        host.run();
        return activity;
    }

    /**
     * The DJ screen's saved playlist: a bundled track with tags, a remote file, a live stream
     * without a title and a remote file that the server does not have.
     */
    private void saveDjPlaylist() throws Exception {
        JSONArray items = new JSONArray()
                .put(track("dj_beat_a.ogg", "Beat A", "ASSET")
                        .put("artist", "Artist").put("album", "Album").put("year", "2020"))
                .put(track(server.url("/remote.ogg"), "Remote", "REMOTE_FILE").put("year", "1999"))
                .put(track(server.url("/live"), "", "LIVE_STREAM"))
                .put(track(server.url("/missing.ogg"), "Missing", "REMOTE_FILE"));
        // One time stamp serves both freshness and savedAt.
        long now = System.currentTimeMillis();
        JSONObject playlist = new JSONObject().put("id", "Audio566317/playlist_1006431_845159_566317")
                .put("title", "DJ Mix").put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("currentIndex", -1).put("freshness", now).put("playCount", 0)
                .put("continuations", new JSONObject()).put("shuffleBag", new JSONArray()).put("items", items);
        // The file name is the one the DJ screen loads on opening.
        try (FileOutputStream out = host.app.openFileOutput("Audio566317_playlist.json", Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("savedAt", now).put("playlist", playlist).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject track(String uri, String title, String type) throws Exception {
        return new JSONObject().put("uri", uri).put("title", title).put("type", type);
    }

    /**
     * Picks a context menu entry as the system hands it over: its group is the action, its id
     * the row.
     */
    private static void choose(Activity screen, int group, int position) {
        // ContextMenuBuilder.add returns the new item; its title is left empty since the screens
        // go by group and id.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, position, 0, ""));
    }

    private void tapRow(Activity screen, int position) {
        ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position)
                .itemView.performClick();
        host.run();
    }

    private static String sharedText(Activity screen) {
        // Each call consumes the next started activity, so every share is checked in the order it
        // was sent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Confirms the latest dialog and returns its message.
     */
    private static String clickOk() {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        String message = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, such as the activity start or the
        // permission request.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED stands for
        // access not given.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage(Activity screen, int requestCode) {
        // The grant comes before the callback, so a check the screen makes inside
        // onRequestPermissionsResult already sees it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /**
     * The service said RINGTONE_SET, the sound is the default of its type, and it holds the
     * track's bytes in the public folder of that type.
     */
    private void assertSoundSet(int type, String folder, byte[] track) throws Exception {
        // The newest result counts, since earlier steps of the same test may have added theirs.
        Intent result = results.get(results.size() - 1);
        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        Uri sound = Uri.parse(result.getStringExtra(SERVICE + "RINGTONE_URI"));
        // The service's uri must now be the system default for the type.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        try (Cursor cursor = host.app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // The DATA column is the file's path; the folder named for the type must appear in it,
            // and the path is the failure message.
            assertTrue(cursor.getString(0), cursor.getString(0).contains("/" + folder + "/"));
        }
        assertArrayEquals(track, readAll(host.app.getContentResolver().openInputStream(sound)));
    }

    private void assertRefused(Activity screen, int group, int position, String toast) {
        // Counting toasts before and after proves exactly one new toast for this choice, and no
        // service may have been started.
        int shown = ShadowToast.shownToastCount();
        choose(screen, group, position);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private static int countGroup(Menu menu, int group) {
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            count += menu.getItem(i).getGroupId() == group ? 1 : 0;
        }
        return count;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Closes the stream it is given even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
