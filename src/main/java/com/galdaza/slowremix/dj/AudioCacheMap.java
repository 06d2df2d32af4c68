/*
 * Holds one cache file's entries in memory, converts them to and from the JSON file, and resolves
 * where downloaded files live. The setters create entries on demand, reads return copies, and
 * merge combines maps, handing replaced files to a background FileDeleteTask. Instance methods
 * lock on the map, while file reads and writes lock on the class, so cache files are read and
 * written one at a time. Listeners are volatile and are called outside the lock.
 */
package com.galdaza.slowremix.dj;

import android.app.Application;
import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by track URI. AudioCacheService changes them on the
 * main thread while the screens' tasks and the cache services read and change them on other
 * threads, so every method that touches the entries holds the map's lock.
 *
 * The file format is a JSON array with one object per entry:
 * {"key": URI, "fileName": path, "status": Status name, "pinned": boolean, "progress": int}.
 * read and write are the only places that handle it.
 */
public class AudioCacheMap {

    /**
     * Receives the key, the deleted path and whether the deletion succeeded.
     */
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * A shared map that stands for no cache. Nothing is ever added to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told the result of deleting a file that a merge replaced.
     */
    volatile DeleteListener deleteListener;

    /**
     * Told of every setStatus call, on the calling thread.
     */
    volatile AudioCacheListener.StatusListener statusListener;

    /**
     * Guarded by this map's lock and never handed out: only copies of entries leave.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Null is allowed, and deletions then go unreported.
     */
    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Folds the other map's entries into this one. Where both hold a key, the other entry wins,
     * since it is the newer state, but a downloaded file of this entry is not lost: it is kept if
     * the other entry has none, and deleted if the other entry has a different downloaded file.
     */
    void merge(AudioCacheMap other) {
        // The other map is copied first, so the two maps' locks are never held together.
        final Map<String, CacheItem> entries = other.copyItems();
        // Maps each key to an old path to delete once the lock is released.
        final Map<String, String> replacedFiles = new HashMap<>();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final CacheItem item = entry.getValue();
                final CacheItem old = items.get(entry.getKey());

                // Example: an old entry pinned at a.mp3 and a new QUEUED entry with no file gives
                // a new entry that takes a.mp3 and is pinned. If the new entry is DOWNLOADED at
                // b.mp3, a.mp3 is queued for deletion. If both use the same path, nothing is
                // deleted.
                if (old != null && isReady(old)) {
                    if (!isReady(item)) {
                        item.fileName = old.fileName;
                        item.pinned = true;
                    } else if (!old.fileName.equals(item.fileName)) {
                        replacedFiles.put(entry.getKey(), old.fileName);
                    }
                }

                // The stored entry is a copy, so later changes to the other map do not reach it.
                items.put(entry.getKey(), item);
            }
        }

        // Files are deleted only after all entries are in place and outside the lock.
        for (Map.Entry<String, String> file : replacedFiles.entrySet()) {
            deleteFile(file.getKey(), file.getValue());
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty entry for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);

        // Callers may change the returned entry without affecting the map.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);

        // An unknown key reads as NONE without adding an entry.
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The setters add an entry for an unknown key.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            itemFor(key).status = status;
        }

        // The listener is called without the lock, since it broadcasts.
        final AudioCacheListener.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setPinned(String key, boolean pinned) {
        itemFor(key).pinned = pinned;
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * True when the track has a downloaded file: the entry has a path and is pinned or DOWNLOADED.
     * deleteCached unpins the entry and sets it READY, so READY alone does not count, and download
     * then fetches the track again.
     */
    synchronized boolean isReady(String key) {
        final CacheItem item = items.get(key);

        return item != null && isReady(item);
    }

    /**
     * The path of a key's file, or of an entry's fileName as the screens pass it. A name that is
     * not a key and not absolute is taken to be inside the cache directory. A key without a file
     * gives an empty string.
     */
    synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        final String name = (item != null) ? item.fileName : key;

        // Keeps an empty name from resolving to the cache directory itself.
        if (name.length() == 0) {
            return "";
        }

        // Example: an entry with fileName x.mp3 gives the cache directory plus x.mp3, and an
        // absolute /sdcard/x.mp3 is returned unchanged.
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    /**
     * A new file path in the cache directory with the extension of the URI's file. The name is
     * random, so it cannot clash with a file that another download is still writing.
     */
    String createPath(String key) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: a key ending in song.mp3 gives a random name plus .mp3, and a URI with no
        // extension gives the random name alone.
        final String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");

        return new File(getDirectory(), name).getPath();
    }

    /**
     * The "audio_cache" folder in the app's external Music folder, or in its files directory when
     * external storage is not available. The folder may not exist yet.
     */
    String getDirectory() {
        final Application application = AppInfo.getApplication();
        // getExternalFilesDir returns null when shared storage is not available.
        File base = application.getExternalFilesDir(Environment.DIRECTORY_MUSIC);

        if (base == null) {
            base = application.getFilesDir();
        }

        return new File(base, "audio_cache").getPath();
    }

    /**
     * Reads a cache file into a new map with no listeners. A missing file throws
     * FileNotFoundException; a file that is not a valid cache throws JSONException.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        final byte[] data;

        // Holds the same class lock as write, so reads and writes of cache files run one at a
        // time.
        synchronized (AudioCacheMap.class) {
            data = new AtomicFile(file).readFully();
        }

        // Decoded as UTF-8, the charset write encodes with.
        final JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        final AudioCacheMap cache = new AudioCacheMap(null);

        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = new CacheItem();

            // A missing or mistyped field throws JSONException, so one bad entry rejects the whole
            // file.
            item.fileName = object.getString("fileName");
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");

            try {
                item.status = CacheItem.Status.valueOf(object.getString("status"));
            } catch (IllegalArgumentException err) {
                // Rethrown as JSONException so callers treat an unknown status as a bad file.
                throw new JSONException("Unknown status in " + file.getName());
            }

            // A download that was running when the file was written has stopped since. It is read
            // back as QUEUED, so the screens queue it again.
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }

            // When a key repeats, the last entry in the array wins.
            cache.items.put(object.getString("key"), item);
        }

        return cache;
    }

    /**
     * Writes the map to a cache file. The file is replaced whole, so a failed write leaves the old
     * contents.
     */
    void write(File file) throws IOException, JSONException {
        // Serialized under the map's lock before the class lock is taken, so the two locks are
        // never held at once here.
        final byte[] data = toJson().toString().getBytes(StandardCharsets.UTF_8);

        // Writes are serialized, since the saver and the updater may write the same file at once.
        synchronized (AudioCacheMap.class) {
            final AtomicFile atomicFile = new AtomicFile(file);
            final FileOutputStream stream = atomicFile.startWrite();

            try {
                stream.write(data);

                // finishWrite swaps the new contents in, while failWrite discards them and keeps
                // the previous file.
                atomicFile.finishWrite(stream);
            } catch (IOException err) {
                atomicFile.failWrite(stream);

                throw err;
            }
        }
    }

    private synchronized JSONArray toJson() throws JSONException {
        final JSONArray array = new JSONArray();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();

            // These field names must match the ones read uses.
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }

        return array;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        final Map<String, CacheItem> result = new HashMap<>();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.put(entry.getKey(), copy(entry.getValue()));
        }

        return result;
    }

    /**
     * The caller holds the lock.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();

            items.put(key, item);
        }

        return item;
    }

    private static boolean isReady(CacheItem item) {
        // Example: fileName a.mp3, unpinned and QUEUED is not ready, and the same entry pinned is
        // ready. An empty fileName is never ready.
        return item.fileName.length() > 0
                && (item.pinned || item.status == CacheItem.Status.DOWNLOADED);
    }

    /**
     * A new entry with the same four fields, so changing it leaves the source untouched.
     */
    private static CacheItem copy(CacheItem item) {
        final CacheItem result = new CacheItem();

        result.pinned = item.pinned;
        result.fileName = item.fileName;
        result.status = item.status;
        result.progress = item.progress;

        return result;
    }

    /**
     * Deletes a file that a merge replaced, and tells the delete listener the result on the main
     * thread.
     */
    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                // Read when the result arrives rather than when the delete starts, so a listener
                // set in between is the one told.
                final DeleteListener listener = deleteListener;

                if (listener != null) {
                    listener.onDeleteResult(key, path, result);
                }
            }
        }).execute(path);
    }
}
