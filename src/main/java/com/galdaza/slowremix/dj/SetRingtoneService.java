package com.galdaza.slowremix.dj;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
    private static final String PREFIX = "com.galdaza.slowremix.dj.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET")
                    .putExtra(PREFIX + "RINGTONE_TYPE", type)
                    .putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR")
                    .putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_copy_track));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to make " + dir);
        }
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * A bundled track opens from the playlist's asset folder, any other by its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("Unable to add " + file + " to the media store");
        }
        return uri;
    }
}
