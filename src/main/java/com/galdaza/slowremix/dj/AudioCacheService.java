/*
 * Keeps one in-memory map of cached audio items for the currently selected cache file, and works
 * with separate loader, saver, downloader and updater services that it starts by intent and hears
 * back from through local broadcasts. The four inner receivers registered in onCreate take those
 * results, update the current map and the shared fields, and send this service's own AudioCache
 * broadcasts. A static registry links filenames to maps, and each save registers its map there
 * before the saver starts. Unsaved work is tracked by comparing lastChangeTime with lastSaveTime.
 * savingFilename and loadingFilename stop the same job from being started twice. activeDownloads
 * counts started downloads, and when it drops to zero the service saves if anything changed and
 * leaves the foreground.
 */
package com.galdaza.slowremix.dj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the AudioCacheListener calls on top of the field cache. That field is replaced
 * whenever another file is selected or a merge load finishes, so every query is answered from
 * whichever map is current at that moment.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static, so it is shared by every instance and outlives any one service. It stays null until
     * the first registerCache call with a non-empty name. ConcurrentHashMap does not allow null
     * values, which is why a null map is turned into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Ignores a null or empty filename. Passing a null map removes the entry for that name, and
     * passing a map adds it or replaces the one stored under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has never been created, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(filename);
            }
        }

        return cache;
    }

    /**
     * Updated on every status change of the current map, on each normal LOADED result and after a
     * merge-and-delete. Any of these makes isChanged true until a save confirms.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver confirms SAVED, to the time that save started, so a change made
     * while it ran still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Taken at the moment startSave launches the saver. The SAVED handler copies it into
     * lastSaveTime, so changes made after this moment still count as unsaved.
     */
    private long saveStartTime;

    /**
     * An empty value means no file is selected yet. selectFile then switches to the new file with
     * merge, so entries collected while nothing was selected are kept.
     */
    private String currentFilename = "";

    /**
     * Name of the save in progress, or empty when none is running. startSave refuses a second save
     * with the same name, and the saver receiver ignores results for any other name. It is null
     * until onCreate sets it to empty.
     */
    private String savingFilename;

    /**
     * Name of the normal load in progress. loadFile skips a name that is already loading, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR results are only acted on when they match this
     * name.
     */
    private String loadingFilename;

    /**
     * A load waiting for the current save to finish. Each saver outcome (SAVED, CANCELLED or
     * ERROR) loads this name when it is non-empty and then clears it.
     */
    private String pendingFilename = "";

    /**
     * Keys whose downloads this service started or saw begin. It is null whenever empty:
     * addPending creates it, and each removal sets it back to null once the last key is gone.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast on success, or an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-private and created with the service object. onCreate replaces it when it is null or
     * the shared EMPTY map, then attaches the status listener; onDestroy detaches both listeners
     * and sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Optional extra observer. When set, it receives each status change after the broadcast has
     * gone out.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * Attached to whichever map is current. Every status change stamps lastChangeTime before
     * broadcasting STATUS_CHANGE with the status name and key, so even a change such as QUEUED to
     * DOWNLOADING marks the file as needing a save.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.STATUS_CHANGE");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.FILE", key);

            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves only the current file and only when isChanged is true. startSave still ignores an
     * empty currentFilename and a save already running for that name.
     */
    private void saveIfChanged() {
        if (!isChanged()) {
            return;
        }

        startSave(currentFilename, cache);
    }

    /**
     * Writes notfound_<filename> = true to this service's private preferences, which is the flag
     * loadIfNotFound reads before starting a merge load. apply writes in the background, so a read
     * made straight afterwards from the same preferences object already sees the value.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name, a non-null map and no save already running for that name. If any of
     * these is missing, the call does nothing.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {

            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the filename, so the map has to be reachable by that
            // name through the static registry before the saver starts.
            registerCache(filename, cache);

            saveIntent.putExtra("com.galdaza.slowremix.dj.extra.FILENAME", filename);

            // Set before the saver starts, so a repeated call that arrives before the result is
            // refused by the savingFilename check above.
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            // Uses startForegroundService so that on newer Android versions the saver can be
            // started while the app is in the background.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Two routes. If the registry already holds a map for the name, that map is adopted, with the
     * current entries merged into it when merge is set. Otherwise a fresh map is created,
     * optionally seeded with the previous entries, registered, and a load of the file is started.
     * In both cases currentFilename becomes the new name afterwards.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap update = findCache(filename);

        if (update == null) {
            final AudioCacheMap previous = cache;

            cache = new AudioCacheMap(deleteListener);

            // With merge set, the entries collected so far are carried over, and the load result
            // merges them into the map read from the file.
            if (merge && previous != null) {
                cache.merge(previous);
            }

            // Attached after any merge, so status changes on this map from now on are broadcast
            // and stamp lastChangeTime.
            cache.statusListener = statusListener;

            // Registered before loadFile. When LOADED arrives for this name, the loader receiver
            // calls switchCache again; it then finds a registered map and adopts it instead of
            // starting another load.
            registerCache(filename, cache);

            loadFile(filename);
        } else {
            // A map taken from the registry may not have this service's listeners, so both are
            // attached again before it becomes current.
            update.deleteListener = deleteListener;

            update.statusListener = statusListener;

            if (merge) {
                // Skipped when the found map is already the current one, so a map is never merged
                // into itself.
                if (cache != null && update != cache) {
                    update.merge(cache);
                }
            }

            cache = update;
        }

        // Set last, so that every decision above still refers to the map that was current before
        // the switch.
        currentFilename = filename;
    }

    /**
     * Example: a status change at 2500 and a confirmed save that started at 2000 give 2500 > 2000,
     * so the result is true. Before any change or save both values are 0, so the result is false.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles loader results in two modes. An intent carrying MERGE_AND_DELETE (the kind
     * loadIfNotFound starts) folds another file's map into the current one and removes that file.
     * A normal load (started by loadFile) finishes switching to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete mode: the loaded map belongs to a file other than the
                    // selected one, and its entries are combined with the current map's.
                    if (intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteCache = false;

                        // Only a file other than the current one is merged and deleted; a result
                        // naming the current file is ignored here.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap update = findCache(filename);

                            if (update != null) {
                                update.deleteListener = deleteListener;

                                update.statusListener = statusListener;

                                // The current entries are merged into the loaded map, and that
                                // loaded map then becomes the current one.
                                if (update != cache) {
                                    if (cache != null) {
                                        update.merge(cache);
                                    }
                                }

                                cache = update;

                                // The current filename now points at the merged map. If no file is
                                // selected, currentFilename is empty and registerCache ignores the
                                // call.
                                registerCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted in the background and
                                // the result is not used.
                                final File oldFile = getFileStreamPath(filename);
                                final String oldPath = oldFile.getAbsolutePath();

                                if (oldFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    }).execute(oldPath);
                                }

                                // Flagged so that loadIfNotFound will not request this file again.
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the old name from the registry, so findCache no longer
                                // returns the merged map under that name.
                                if (findCache(filename) != null) {
                                    registerCache(filename, null);
                                }

                                deleteCache = true;
                            }
                        }

                        // Runs only when a merge actually happened. Stamping the change makes the
                        // next save write the merged entries.
                        if (deleteCache) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is used only if its file is still the selected one. A load
                        // for a file the user has since switched away from is dropped, and
                        // loadingFilename stays set.
                        if (filename.equals(currentFilename)) {
                            // merge is true, so entries gathered while the load was running are
                            // merged into the loaded map rather than lost.
                            switchCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared so that a later loadFile for the same name is not skipped as
                            // already loading.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

                // Only the load in progress is reported as cancelled; a stale result is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

                // In merge mode a missing file is only flagged, so it is not requested again. In
                // normal mode the user gets a general error, but only when the name matches the
                // load in progress.
                if (intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

                // Errors from merge loads are dropped without setting the not-found flag, so
                // loadIfNotFound may try that file again later.
                if (!intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes clears savingFilename and then starts any pending load.
     * Only SAVED moves lastSaveTime forward, so after CANCELLED or ERROR the changes still count
     * as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

                // Results for any name other than the save in progress are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.SAVED");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";

                    // loadFile clears pendingFilename itself when the name matches. The explicit
                    // clear here also covers the case where loadFile skipped the name because it
                    // was already loading.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);

                        pendingFilename = "";
                    }
                }
            } else if ("com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);

                        pendingFilename = "";
                    }
                }
            } else if ("com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Forwards downloader events for keys of the current map, or for downloads tagged with the
     * current filename. It keeps activeDownloads in step and, for a finished download tagged with
     * another filename, hands the result to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean lastDownload = false;
            String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.AUDIO_CACHE_FILENAME");

            // download() tags every intent with the filename that was current when it started.
            // After a switch, a download therefore stops being current, but it is still handled if
            // the current map has the key.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.galdaza.slowremix.dj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    final String path = intent.getStringExtra("com.galdaza.slowremix.dj.extra.TO_PATH");

                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPending(key);

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.DOWNLOADING");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.galdaza.slowremix.dj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    final String path = intent.getStringExtra("com.galdaza.slowremix.dj.extra.TO_PATH");

                    // The item stays pinned until deleteCached clears the flag, and DOWNLOADED is
                    // set only after pinning.
                    cache.setPinned(key, true);

                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // The caller's PendingIntent is fired once the file is in place. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException err) {
                                // Ignored.
                            }
                        }
                    }

                    // Decided before the key is removed from pendingDownloads below, because
                    // isPending has to still find it.
                    if (isCurrent || isPending(key)) {
                        lastDownload = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // Example: with two active downloads, one finishing leaves 1 and the
                    // notification stays. The last one brings the count to 0, which triggers a
                    // save of any changes and removes the foreground notification. The count is
                    // never allowed to drop below 0.
                    if (lastDownload) {
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Runs even if the block above also handled the key. The result belongs to another
                // cache file, so AudioCacheUpdater is asked to record it there.
                if (!isCurrent) {
                    final String path = intent.getStringExtra("com.galdaza.slowremix.dj.extra.TO_PATH");

                    if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                            && path != null && path.length() > 0) {
                        // If it's not the current cache, tell an updater service to deal with it.
                        final Intent updateIntent = new Intent("com.galdaza.slowremix.dj.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All of the downloader's extras, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied first; the cache file, key and path are
                            // then set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.galdaza.slowremix.dj.extra.AUDIO_CACHE_FILENAME", filename);

                        updateIntent.putExtra("com.galdaza.slowremix.dj.extra.KEY", key);
                        updateIntent.putExtra("com.galdaza.slowremix.dj.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.galdaza.slowremix.dj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    // Missing byte counts default to 0. Both values are cast to int for the
                    // notification's progress bar.
                    final long progress = intent.getLongExtra("com.galdaza.slowremix.dj.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.galdaza.slowremix.dj.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra("com.galdaza.slowremix.dj.extra.TO_PATH");

                    // Only the file name is shown, for example "/dir/song.mp3" becomes "song.mp3".
                    // A backslash is searched only when there is no slash, and a null path shows
                    // as empty text.
                    if (path == null) {
                        path = "";
                    } else {
                        int posn = path.lastIndexOf('/');
                        if (posn < 0) {
                            posn = path.lastIndexOf('\\');
                        }
                        if (posn >= 0) {
                            path = path.substring(posn + 1);
                        }
                    }

                    // Reuses the shared builder and the same notification id as startForeground,
                    // so each update replaces the previous progress in the one foreground
                    // notification.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.galdaza.slowremix.dj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    // The status always changes for a relevant key, but the count is lowered only
                    // for current or pending downloads, which are the ones download() counted.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }

                }
            } else if ("com.galdaza.slowremix.dj.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    // A non-empty message is sent as ERROR with the message in the FILE extra.
                    // Otherwise broadcastError sends ERROR with an empty FILE extra.
                    String message = intent.getStringExtra("com.galdaza.slowremix.dj.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.ERROR");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.FILE", message);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into another cache file. Keys
     * still pending finish their share of activeDownloads here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.galdaza.slowremix.dj.extra.PATH");

                    if (intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException err) {
                                // Ignored.
                            }
                        }
                    }

                    // A pending key completes its count, as in FileDownloaderReceiver. A key that
                    // is not pending is only announced as downloaded.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.KEY");

                // A cancel or error from the updater matters only for pending keys and sends no
                // broadcast, it only lowers the count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galdaza.slowremix.dj.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null only while its receiver is registered. onCreate creates and
     * registers it when null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate and used by every broadcast helper and receiver registration, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A general error with an empty FILE extra. Compare broadcastFileError, which carries both the
     * key and a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galdaza.slowremix.dj.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when deleting a cached file fails; the message is a formatted string resource that
     * includes the path.
     */
    final void broadcastFileError(String key, String message) {
        final Intent intent = new Intent();

        intent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galdaza.slowremix.dj.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galdaza.slowremix.dj.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for normal loads with the loaded name, and after a merge-and-delete with the name of
     * the merged-away file.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galdaza.slowremix.dj.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galdaza.slowremix.dj.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads of the current map and for results recorded by the updater into
     * another file.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", key);
        intent.putExtra("com.galdaza.slowremix.dj.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", key);
        intent.putExtra("com.galdaza.slowremix.dj.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key and whenever the set is null, which is the empty case.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Does nothing for a null or empty name, or for a name that is already loading.
     * loadingFilename is set before the loader starts, so an immediate repeat call is skipped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.galdaza.slowremix.dj.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(loadIntent);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Raised once for each download that download() actually starts. It is lowered on completion,
     * cancel or error of current or pending keys, and clamped at 0.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Built once and shared, on the "audio_cache" channel that onCreate creates on Android O and
     * later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                   .setContentTitle(getString(R.string.status_downloading))
                   .setCategory(NotificationCompat.CATEGORY_SERVICE)
                   .setSmallIcon(android.R.drawable.stat_sys_download)
                   .setTicker("")
                   .setOnlyAlertOnce(true)
                   .setOngoing(true)
                   .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each bind returns a new ServiceBinder that holds this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is obtained first because every registration below uses it. The channel is
     * created before any foreground notification can be posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // VISIBILITY_SECRET keeps download notifications off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced as well, so status changes are never attached to the shared
        // placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.galdaza.slowremix.dj.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.galdaza.slowremix.dj.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.galdaza.slowremix.dj.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galdaza.slowremix.dj.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galdaza.slowremix.dj.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.galdaza.slowremix.dj.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Set to empty rather than left null, so the equals checks in startSave and the
                // receivers compare against a real value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.galdaza.slowremix.dj.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galdaza.slowremix.dj.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives while the service is being torn down.
     * Any unsaved changes are then handed to the saver. Finally the listeners are detached,
     * because a map left in the static registry would otherwise keep calling into this destroyed
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
     * service is running. START_NOT_STICKY means the system does not restart the service after
     * killing it unless further start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.galdaza.slowremix.dj.AudioCache.action.START")) {

        } else if (action.equals("com.galdaza.slowremix.dj.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

            // Without an explicit name, the current file is used. If neither is set, startSave
            // later ignores the empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // isChanged is true.
            if (!intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.galdaza.slowremix.dj.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galdaza.slowremix.dj.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.galdaza.slowremix.dj.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.galdaza.slowremix.dj.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.galdaza.slowremix.dj.extra.FROM_URI"),
                    intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.galdaza.slowremix.dj.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.galdaza.slowremix.dj.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Always saves the map that is current at the moment of the call, under the given name.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    // Service methods.

    @Override
    public void selectFile(String filename) {
        // Selecting the current file does nothing. With nothing selected, the new file takes over
        // the existing entries through a merge. Otherwise the current map is registered and saved
        // under its own name, and the service switches to the new file without merging.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);

                    return;
                }

                registerCache(currentFilename, cache);

                saveCache(currentFilename);
            }

            // Also reached when cache is null; switchCache then either adopts a registered map or
            // creates a fresh one.
            switchCache(filename, false);
        }
    }

    /**
     * Returns true when the file is already cached, a download starts, or one is already pending.
     * Returns false for a missing key, when there is no map, or when there is no network
     * connection.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns true at once, so repeated requests neither start a second download
        // nor raise activeDownloads a second time.
        if (isPending(key)) {
            return true;
        }

        // Built before any checks. The shared builder's text is reset here, and the result is
        // posted only if a download starts.
        Notification note = getNotificationBuilder()
                .setContentText("")
                .build();

        boolean success = false;

        if (cache != null && key != null && key.length() > 0) {
            // A ready item whose file still exists is reported as ALREADY_IN_CACHE and nothing is
            // downloaded. If the file is missing, the code falls through and downloads it again;
            // overwrite skips this reuse check entirely.
            if (!overwrite && cache.isReady(key)) {
                final String path = cache.getPath(key);

                if (new File(path).exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.galdaza.slowremix.dj.AudioCache.broadcast.ALREADY_IN_CACHE");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.galdaza.slowremix.dj.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    success = true;
                }
            }

            if (!success) {
                if (ConnectivityChecker.isConnected()) {
                    // Setting QUEUED goes through the status listener, so it is broadcast and
                    // stamps lastChangeTime.
                    cache.setStatus(key, CacheItem.Status.QUEUED);

                    new File(cache.getDirectory()).mkdirs();
                    // The new path is stored in the map first, and the intent then reads it back
                    // from the map.
                    String path = cache.createPath(key);
                    cache.setPath(key, path);

                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.TO_PATH", cache.getPath(key));
                    downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file that is current now. The receivers compare
                    // this tag with currentFilename later to decide whether the result belongs to
                    // the current map.
                    downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here. The overwrite parameter only
                    // controls the reuse check above.
                    downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.galdaza.slowremix.dj.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    // Only a download that starts is counted, so each count has a completion.
                    // The count and the foreground notification use the same id that the progress
                    // updates and stopForeground refer to.
                    ++activeDownloads;

                    // Each started download posts the same notification id again, which keeps a
                    // single foreground notification.
                    startForeground(R.id.audio_download_notification, note);

                    startService(downloadIntent);

                    success = true;

                    addPending(key);
                }
            }
        }

        return success;
    }

    /**
     * A plain download request, with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status and activeDownloads change later,
     * when FileDownloaderReceiver handles the downloader's CANCELLED broadcast.
     */
    @Override
    public void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.galdaza.slowremix.dj.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", key);
                cancelIntent.putExtra("com.galdaza.slowremix.dj.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.galdaza.slowremix.dj.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Requires a connection and a ready item, and returns true as soon as the request is accepted,
     * even though the delete runs in the background. An existing file is deleted by a background
     * task. A missing file is unpinned and set to READY at once. An empty path changes nothing,
     * but the method still returns true.
     */
    @Override
    public boolean deleteCached(final String key) {
        boolean result = false;

        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected()
                && cache.isReady(key)) {
            final String path = cache.getPath(key);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            // Runs after the task finishes and reads the field cache at that time,
                            // so it updates whichever map is current then.
                            if (result) {
                                cache.setPinned(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);

                                broadcastDeleted(key, path);
                            } else {
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                } else {
                    cache.setPinned(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Returns the empty item when there is no map, for example after onDestroy.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        CacheItem item;

        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    @Override
    public boolean hasItem(String key) {
        // false when there is no map.
        boolean result = false;

        if (cache != null) {
            result = cache.hasItem(key);
        }

        return result;
    }

    @Override
    public boolean isReady(String key) {
        boolean result = false;

        if (cache != null) {
            result = cache.isReady(key);
        }

        return result;
    }

    /**
     * An empty string when there is no map.
     */
    @Override
    public String getFilePath(String key) {
        String result = "";

        if (cache != null) {
            result = cache.getPath(key);
        }

        return result;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * Starts a merge-and-delete load of another file unless that file carries the not-found flag
     * or is the current file. It does not set loadingFilename, so it neither blocks nor is blocked
     * by loadFile; its results go through the merge branch of AudioCacheLoaderReceiver.
     */
    @Override
    public void loadIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename != null && filename.length() > 0) {
                final SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.galdaza.slowremix.dj.extra.FILENAME", filename);
                loadIntent.putExtra("com.galdaza.slowremix.dj.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

}
