/*
 * Opens one screen of the app in Robolectric as the launcher would, then reports it in three
 * steps: it prints the playlist rows and the player controls, draws the window into a PNG, and
 * finally lets playback begin and prints the controls again. AppHost carries the app and decides
 * which started intents run at once. Intents aimed at AudioService are held back until the
 * snapshot is taken. The app's files directory is copied in from target/app-files before the
 * screen is built and copied back out at the end.
 */
package com.galdaza.slowremix.dj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The start command (see the README): opens the screen named by -Dscreen through its launcher
 * intent under Robolectric, prints what it shows and writes a PNG of its window to target/. The
 * app's files are kept in target/app-files between starts, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {
    // The bundled tones play for two seconds: the host's player is told so
    private static final int TONE_MILLIS = 2000;

    @Test
    public void start() throws Exception {
        // Without -Dscreen the Audio566296 screen opens; the value is a simple class name, matched
        // below against the end of each launcher entry's class name.
        String screen = System.getProperty("screen", "Audio566296");
        AppHost host = new AppHost();
        File saved = new File("target/app-files");
        // Restored before the screen is built, so it reads what an earlier start left; on the
        // first start the saved folder does not exist and nothing is copied.
        copyFiles(saved, host.app.getFilesDir());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The leading dot makes the match a whole simple name, so "Audio566296" cannot match a
            // class that merely ends in those characters; if several entries matched, the last one
            // would win.
            if (info.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // The screen opens with its playlist listed, then starts its first track: what it shows
        // is printed before the player gets the track, and again once it plays.
        List<Intent> playback = host.run(started -> !started.getComponent().getClassName()
                .equals(AudioService.class.getName()));

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
        }
        System.out.println("Controls: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());

        // Set only now, before the held intents reach the service, so the player it prepares
        // reports the two-second length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
        for (Intent started : playback) {
            host.deliver(started);
        }
        host.run();
        System.out.println("Then: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        activity.finish();
        // Copied back last, so the next start sees what this run wrote, including anything written
        // while the track played.
        copyFiles(host.app.getFilesDir(), saved);
    }

    private static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * Copies only plain files at the top level of from, overwriting same-named files in to;
     * subfolders are skipped, and a from without a listing (listFiles returns null) just leaves to
     * created and untouched.
     */
    private static void copyFiles(File from, File to) throws Exception {
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
