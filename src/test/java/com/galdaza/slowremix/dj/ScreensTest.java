/*
 * Opens each screen through its manifest launcher entry and checks what it shows before any track
 * plays: the playlist rows, the empty controls, and the shuffle and repeat indicators restored
 * from shared preferences. It also checks that the DJ screen's playlist file is written and later
 * read back. A separate test measures AspectRatioImageView inside layouts built by hand, with a
 * reference view of known size. Every open runs the host with NOT_PLAYER, so intents bound for
 * AudioService stay undelivered and the screen is seen as it first appears.
 */
package com.galdaza.slowremix.dj;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Both screens open with their playlists; the header image is sized by its attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    // The first track's PLAY, sent once the player is bound, is held back: the screen as it opens
    private static final Predicate<Intent> NOT_PLAYER =
            intent -> !intent.getComponent().getClassName().equals(AudioService.class.getName());

    @Test
    public void slowRemixOpensWithItsTracksAndStoredModes() {
        AppHost host = new AppHost();
        // Written under the preference file and keys the screen reads, with commit so the values
        // are stored before the screen is built.
        host.app.getSharedPreferences("com.galdaza.slowremix.dj.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Activity screen = open(host, Audio566296.class).get();

        assertEquals(Arrays.asList("Slow Tone A", "Slow Tone B", "Slow Tone C"), rows(screen));
        // No track is loaded yet because the PLAY for the first track was held back, so the title
        // is the no_track string and the time 0:00.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        // A mode that is on shows in the dark toolbar theme's white (off in grey); repeating one
        // track has its own icon
        PorterDuffColorFilter on = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Both indicators are on: SHUFFLE and ONE_TRACK from the preferences above were read back.
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void djMixExpandsItsPlaylistFileThenLoadsTheSavedOne() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audio566317> first = open(host, Audio566317.class);
        // getFileStreamPath resolves the name inside the app's files directory, where the screen
        // keeps its playlist.
        File saved = host.app.getFileStreamPath("Audio566317_playlist.json");

        assertEquals(Arrays.asList("DJ Beat A", "DJ Beat B"), rows(first.get()));
        // The file exists after the very first open, so the screen writes its bundled list out
        // straight away.
        assertTrue(saved.isFile());
        // Leaving saves the list again; then a title is changed in the file, which the next open
        // can only show by loading that file
        first.pause().stop().destroy();
        // Delivers what leaving started, other than AudioService intents, so anything queued for
        // the save runs before the file is read.
        host.run(NOT_PLAYER);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), UTF_8));
        // The path playlist.items[0].title is the layout the screen writes; a title absent from
        // the bundled list can only appear through a reload.
        json.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", "Saved Beat A");
        Files.write(saved.toPath(), json.toString().getBytes(UTF_8));

        assertEquals(Arrays.asList("Saved Beat A", "DJ Beat B"), rows(open(host, Audio566317.class).get()));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void headerImageIsSizedByItsAttributes() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // In audio_main the header is driven by its width: the 640x200 placeholder gets a third
        // of the width as height, where a plain ImageView keeps its own 200
        View main = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
        main.measure(exactly(960), exactly(1600));
        // 200 / 640 of a 960 width is 300.
        assertSize(960, 300, main.findViewById(R.id.header_image));

        // A 200x100 image in views whose reference view, audio_main, is 400x1000
        FrameLayout reference = new FrameLayout(context);
        // The id is what the images' referenceView attribute names, so their search up the tree
        // stops here and takes its 400x1000 layout size.
        reference.setId(R.id.audio_main);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));

        // Fitted inside both sizes less padding, the width held to half of the reference's
        AspectRatioImageView both = image(reference, "width|height", R.attr.widthRatio, "0.5");
        both.setPadding(10, 10, 10, 10);
        both.measure(exactly(400), exactly(300));
        // Half of 400 caps the width at 200; less 10 padding on each side that leaves 180 for a
        // 2:1 image, which is then 90 high, and 20 padding makes 110.
        assertSize(200, 110, both);

        // Driven by a height held to 0.3 of the reference's: the width follows, the height is kept
        AspectRatioImageView height = image(reference, "height", R.attr.heightRatio, "0.3");
        height.measure(exactly(800), exactly(800));
        // 0.3 of the reference's 1000 is 300, and a 2:1 image 300 high is 600 wide; the exact 800
        // height stays.
        assertSize(600, 800, height);

        // An image with no size of its own leaves the given sizes as they are
        AspectRatioImageView sizeless = image(reference, "width", R.attr.heightRatio, "0.3");
        // A ColorDrawable has no intrinsic size and reports -1 for both.
        sizeless.setImageDrawable(new ColorDrawable(Color.RED));
        sizeless.measure(exactly(300), exactly(200));
        assertSize(300, 200, sizeless);

        // In a window where no ancestor is the reference view, the search ends at the top view
        // and the image is sized as without one
        FrameLayout content = new FrameLayout(context);
        // Putting content in an activity's window gives it a parent chain that ends without any
        // view carrying the audio_main id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
        AspectRatioImageView unreferenced = image(content, "width", R.attr.heightRatio, "0.3");
        unreferenced.measure(exactly(400), exactly(300));
        // With no reference found, the 400 width drives and the 2:1 image gets 200.
        assertSize(400, 200, unreferenced);
    }

    // Opens a screen as the launcher does, by the launcher entry that the manifest gives it
    private static <T extends Activity> ActivityController<T> open(AppHost host, Class<T> screen) {
        // Only an entry whose class equals the screen's full name counts; if none matches, the
        // test fails with an AssertionError rather than opening the screen by class.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                ActivityController<T> controller = Robolectric.buildActivity(screen,
                        new Intent(launcher).setClassName(host.app, screen.getName())).setup();
                // Runs what setup started except AudioService intents, so the returned screen has
                // its list but no track playing.
                host.run(NOT_PLAYER);
                return controller;
            }
        }
        throw new AssertionError("No launcher entry for " + screen.getName());
    }

    // The rows as the list binds them, also those that the small screen shows only when scrolled
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder per position, with view type 0 for all, is bound directly, so the
            // count does not depend on how many rows fit in the laid-out list.
            PlaylistAdapter.TrackViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            titles.add(row.title.getText().toString());
        }
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private static AspectRatioImageView image(ViewGroup reference, String drivenBy, int ratio, String value) {
        // The attributes are set as a layout file would set them: drivenBy, the reference id and
        // one ratio attribute with its value.
        AspectRatioImageView view = new AspectRatioImageView(reference.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenBy, drivenBy)
                .addAttribute(R.attr.referenceView, "@id/audio_main")
                .addAttribute(ratio, value)
                .build());
        // A ShapeDrawable takes its intrinsic size from these setters, giving every test image a
        // 200x100, 2:1 shape.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // Added before measuring, so the view has the parent chain its reference search walks.
        reference.addView(view);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
