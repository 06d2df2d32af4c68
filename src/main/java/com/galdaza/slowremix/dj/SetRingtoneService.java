/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from the extras, stores a copy in the way the platform version allows,
 * sets that copy as the default for the type and broadcasts the outcome locally. From Android 10
 * saveToMediaStore streams straight into a new media store entry. Before that, copyTrack writes a
 * file into the public folder and addToMediaStore registers its path. Both ways share openTrack,
 * copy and getSoundValues, and any IOException ends in the ERROR broadcast instead.
 */
package com.galdaza.slowremix.dj;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder of its sound type, adds it to the media store and makes
 * it the default ringtone, notification sound or alarm. Broadcasts RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and action name starts with this prefix, so senders and receivers must build
     * their names from the same string.
     */
    private static final String PREFIX = "com.galdaza.slowremix.dj.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = saveToMediaStore(item, folder, type);
            }
            else {
                uri = addToMediaStore(copyTrack(item, folder, type), item, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The receiver gets back both the type and the stored entry's URI as a string.
            result = new Intent(PREFIX + "RINGTONE_SET")
                    .putExtra(PREFIX + "RINGTONE_TYPE", type)
                    .putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR")
                    .putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_copy_track));
        }
        // An intent matches only filters that list all of its categories, so receivers must
        // declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any type other than notification or alarm maps to the ringtones folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        // Throws only when the path is not already a directory and creating it also fails.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to make " + dir);
        }
        // The file is named after the last segment of the track's URI, e.g. tracks/song.mp3 gives
        // song.mp3, and an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        // Both streams are closed, output first, even if the copy throws.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // With a non-empty buffer, read returns -1 only at end of stream and never returns 0
        // before then, so the loop copies everything.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * A bundled track opens from the playlist's asset folder, any other by its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is joined with a slash, e.g. folder mixes and uri a.mp3 open
            // mixes/a.mp3. Otherwise the uri itself is the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        // Integer division keeps only the hundreds digit, so codes 200 to 299 pass, while a 404
        // gives 4 and throws.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        ContentValues values = getSoundValues(item, type);
        // Before Android 10, the entry points at the copied file through the DATA column.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

        // getContentUriForPath picks the internal or the external audio table from the file's
        // path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A null result means the provider did not add the row.
        if (uri == null) {
            throw new IOException("Unable to add " + file + " to the media store");
        }
        return uri;
    }

    /**
     * From Android 10 an app writes to a public folder through the media store only: the entry
     * names the folder as its relative path, and the track is copied into the entry's file.
     */
    private Uri saveToMediaStore(AudioItem item, String folder, int type) throws IOException {
        ContentValues values = getSoundValues(item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
        // The relative path is just the type's folder name, placing the entry in that public
        // folder.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));

        // The track is opened before the entry is inserted, so a track that cannot be reached
        // throws without leaving an empty entry behind.
        try (InputStream in = openTrack(item, folder)) {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Unable to add " + item.uri + " to the media store");
            }
            // The copy writes into the file that backs the new entry.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
    }

    private static ContentValues getSoundValues(AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of these flags is true, e.g. TYPE_ALARM sets only
        // IS_ALARM; any other type sets none of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The copy is never flagged as music, whatever its type.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }
}
