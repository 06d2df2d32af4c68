/*
 * Runs a playlist screen that shows a track list in a RecyclerView and controls AudioService. The
 * screen and the service talk through start intents, a bound connection and local broadcasts. The
 * track list is either built directly from resource arrays or loaded and expanded by
 * Audio566317_PlaylistManager. In that second case the new list arrives through
 * PlaylistManagerReceiver and replaces the playlist field; when the service plays a matching
 * queue, its current index and player state are carried over. Context menu actions lead to
 * ringtone writes behind permission checks, cache downloads through AudioCacheService, and a
 * two-dialog track info flow. onStart binds and registers the receivers and onStop saves, unbinds
 * and unregisters them, so broadcasts reach this screen only while it is started.
 */
package com.galdaza.slowremix.dj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music controls and as the adapter's listener for row taps and
 * row context menus. Nearly all state lives in fields that the UI-thread callbacks share, so a
 * broadcast, a service connection or a menu action can each change playlist and the views.
 */
public class Audio566317 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  @SuppressWarnings("unused")
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent incomingIntent) {
      String intentAction = incomingIntent.getAction();

      // Drops every player broadcast while audioService is not yet connected, or while the service
      // queue belongs to another list, so this screen never shows another list's progress.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.galdaza.slowremix.dj.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateName = incomingIntent.getStringExtra("com.galdaza.slowremix.dj.extra.STATE");
        int playerTypeInt = incomingIntent.getIntExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the state extra is missing, so the service must always send a
        // valid State name.
        AudioService.State playerState = AudioService.State.valueOf(stateName);

        switch (playerState) {
          case Playing:
            // refreshPlaybackUi re-reads duration and position and, while playing, schedules
            // progressUpdater; resetBlink makes sure the time label is left visible.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            // While paused, the blink timer toggles the current-time label on and off to mark the
            // pause.
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            // The pause button already shows while the track is preparing, so a tap can stop the
            // buffering.
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null) {
              // onStop clears seekBar, so a Stopped broadcast after a restart looks the view up
              // again before resetting it.
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetBlink();
            // The title is blanked only when it is not already the no-track text, so that message
            // survives a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;

          default:
            break;
        }

        // Rows draw per-track state, so every state change redraws the whole list; recyclerView is
        // set in onCreate before any receiver is registered.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.galdaza.slowremix.dj.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (seekBar != null) {
          // The position uses the same units as getDuration, which refreshPlaybackUi sets as the
          // seek bar maximum, and TimeFormatter turns it into the label text.
          int seekPosition = incomingIntent.getIntExtra("com.galdaza.slowremix.dj.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.galdaza.slowremix.dj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        String nowPlayingText = incomingIntent.getStringExtra("com.galdaza.slowremix.dj.extra.NOW_PLAYING_TEXT");
        // Example: a null or empty text shows no_track. A real text arriving while the service is
        // Stopped and the title is not no_track becomes an empty title, which matches what the
        // Stopped case shows.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
          setTitleText(nowPlayingText);
      }
      else if ("com.galdaza.slowremix.dj.broadcast.TRACK_CHANGED".equals(intentAction)) {
      }
      else if ("com.galdaza.slowremix.dj.broadcast.ERROR".equals(intentAction)) {
        // An error message replaces the title until the next state or text broadcast overwrites
        // it.
        String errorMessage = incomingIntent.getStringExtra("com.galdaza.slowremix.dj.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's entries for each playlist item with the files on disk and with
   * the current player state, off the UI thread. The activity field must be set before execute,
   * because doInBackground reads it first. onPostExecute redraws the list only when some entry
   * changed.
   */
  final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {

    Audio566317 activity;

    @Override
    protected Boolean doInBackground(String... params) {
      // Set whenever an entry is pinned, unpinned or given a new status; it becomes the task
      // result.
      boolean changed = false;
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        // Storage and network are checked once per run, not once per item.
        boolean cachingEnabled = ConnectivityChecker.isStorageAvailable();
        boolean downloadEnabled = ConnectivityChecker.isNetworkAvailable();

        if (activity.audioService != null) {
          // When the service plays another list, an empty AudioItem is used in place of its
          // current item, and audioServicePlaylist also gates each status change below.
          boolean audioServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem audioServiceItem = audioServicePlaylist ? activity.audioService.getCurrentItem() :
              AudioItem.empty();
          int itemCount = activity.playlist.size();
          // The loop checks isCancelled on each item, so the cancel in onStop ends a long pass
          // early.
          for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean sameAudioServiceItem = item.isSameAs(audioServiceItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  // The cached file must still exist on disk.
                  boolean cacheItemOk = cachingEnabled &&
                      (activity.cacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0) &&
                      (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (!cacheItemOk) {
                    activity.cacheService.setPinned(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean cacheItemOk = cachingEnabled &&
                      (activity.cacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0) &&
                      (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (cacheItemOk) {
                    activity.cacheService.setPinned(uri, true);
                  }
                  else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // Queued entries are queued again only with network, and only for items that are
                // downloadable and not live streams.
                if (downloadEnabled && (status == CacheItem.Status.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING) ||
                    (status == CacheItem.Status.STREAMING)) {
                  // A PLAYING or STREAMING mark on an item the service is no longer playing from
                  // this list becomes STOPPED, so a stale row indicator is cleared.
                  if (!audioServicePlaylist || !sameAudioServiceItem) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }
              // The item the service is on gets a status from the live player: STREAMING or
              // PLAYING while playing, PAUSED while paused; any other state leaves the stored
              // status alone.
              if (audioServicePlaylist && sameAudioServiceItem) {
                CacheItem.Status status = null;
                if (activity.audioService.isPlaying()) {
                  status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING :
                      CacheItem.Status.PLAYING;
                }
                else if (activity.audioService.isPaused()) {
                  status = CacheItem.Status.PAUSED;
                }
                if (status != null) {
                  activity.cacheService.setStatus(uri, status);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service connection only the file checks run; play statuses are neither set
          // nor cleared.
          int itemCount = activity.playlist.size();
          for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  boolean cacheItemOk = cachingEnabled &&
                      (activity.cacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0) &&
                      (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (cacheItemOk) {
                    // A pinned entry whose file is fine needs nothing more, so the loop moves on
                    // to the next item.
                    continue;
                  }
                  activity.cacheService.setPinned(uri, false);
                  changed = true;
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean cacheItemOk = cachingEnabled &&
                      (activity.cacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0) &&
                      (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (cacheItemOk) {
                    activity.cacheService.setPinned(uri, true);
                  }
                  else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
      }
      return changed;
    }

    @Override
    protected void onCancelled() {}

    @Override
    protected void onPostExecute(Boolean changed) {
      // A cancelled task leaves the list untouched, because its activity may already be stopped.
      if (!isCancelled()) {
        if (changed && (activity.recyclerView != null)) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the playlist manager's broadcasts. It swaps in a loaded or expanded
   * playlist, keeps the service in step with it and drives the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @SuppressWarnings("MagicConstant")
    @Override
    public void onReceive(Context context, Intent incomingIntent) {
      Playlist audioServiceQueue = null;
      String intentAction = incomingIntent.getAction();
      if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // Computed before playlist is replaced, so it compares the service queue with the old
        // list; a service with no queue counts as a match.
        boolean isAudioServicePlaylist = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().matches(playlist));
        // The stored modes win over whatever the loaded file held, so the user's shuffle and
        // repeat choice survives a reload.
        Playlist.RepeatMode currentMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffle = getShuffleMode();
        // The manager hands the list over through a static holder rather than the intent.
        Playlist loadedPlaylist = Audio566317_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentMode;
          playlist.shuffleMode = currentShuffle;

          // Carry the service's current track over when it plays the same playlist.
          if ((loadedPlaylist != null) && (audioService != null)) {
            boolean syncService = true;
            audioServiceQueue = audioService.getPlaylist();
            if (audioServiceQueue != null) {
              Playlist.syncState();
              // When the service queue differs from the new list but still matches it, the current
              // track is looked for in three steps: first the service queue's own index, if the
              // item there is the service's current item; then the loaded list by item; then by
              // uri. Example: the service queue is at index 4 and its item there equals
              // getCurrentItem, so the loaded list's index becomes 4. If the track moved to 7 in
              // the new file, indexOfItem or indexOfUri returns 7.
              if (!audioServiceQueue.isEqual(playlist)) {
                if (audioServiceQueue.matches(loadedPlaylist)) {
                  int currentIndex = -1;
                  int currentTrack = audioServiceQueue.getCurrentIndex();
                  if ((currentTrack != -1) &&
                      AudioItem.areSame(audioServiceQueue.getItem(currentTrack), audioService.getCurrentItem())) {
                    currentIndex = currentTrack;
                  }
                  else {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                      currentIndex = loadedPlaylist.indexOfItem(playingItem);
                      if (currentIndex == -1) {
                        currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                      }
                    }
                  }
                  // An index of -1 (track not found) keeps the loaded list's own current index.
                  if (loadedPlaylist.isValidIndex(currentIndex)) {
                    loadedPlaylist.setCurrentIndex(currentIndex);
                  }
                }
                else {
                  // A service queue from a different playlist is left alone, so this load never
                  // interrupts another list's playback.
                  syncService = false;
                }
              }
              if (syncService) {
                // The player state is copied so the new list's rows show what the service is
                // doing.
                loadedPlaylist.playerState = audioService.getState();
              }
            }
            // With no service queue, syncService stays true and the loaded list becomes the
            // service queue.
            if (syncService) {
              audioService.setPlaylist(loadedPlaylist);
              audioService.startPosition = 0;
            }
          }

          refreshPlaylistAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Writes the merged list, with the modes and index it now carries, back to the playlist
          // file.
          savePlaylist();

          if (isAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();
          // The pause blink starts again for a paused service on this list, since the swap above
          // rebuilt the playback UI.
          if ((audioService != null) && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.State.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      }
      else if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        // A load that produced no playlist falls back to expanding from the resource arrays, which
        // also shows the refresh spinner.
        expandPlaylist();
      }
      else if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        // Same merge as PLAYLIST_LOADED, except that nothing is saved here because the expand
        // intent already asks the manager to save, and the playback UI is not refreshed.
        boolean isAudioServicePlaylist = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode currentMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio566317_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentMode;
          playlist.shuffleMode = currentShuffle;

          if ((loadedPlaylist != null) && (audioService != null)) {
            boolean syncService = true;
            audioServiceQueue = audioService.getPlaylist();
            if (audioServiceQueue != null) {
              Playlist.syncState();
              if (!audioServiceQueue.isEqual(playlist)) {
                if (audioServiceQueue.matches(loadedPlaylist)) {
                  int currentIndex = -1;
                  int currentTrack = audioServiceQueue.getCurrentIndex();
                  if ((currentTrack != -1) &&
                      AudioItem.areSame(audioServiceQueue.getItem(currentTrack), audioService.getCurrentItem())) {
                    currentIndex = currentTrack;
                  }
                  else {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                      currentIndex = loadedPlaylist.indexOfItem(playingItem);
                      if (currentIndex == -1) {
                        currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                      }
                    }
                  }
                  if (loadedPlaylist.isValidIndex(currentIndex)) {
                    loadedPlaylist.setCurrentIndex(currentIndex);
                  }
                }
                else {
                  syncService = false;
                }
              }
              if (syncService) {
                loadedPlaylist.playerState = audioService.getState();
              }
            }
            if (syncService) {
              audioService.setPlaylist(loadedPlaylist);
              audioService.startPosition = 0;
            }
          }

          refreshPlaylistAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when no playlist came back.
        hideRefreshAction();
      }
      else if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
      }
      else if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        String errorState = incomingIntent
            .getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.STATUS");
        if (errorState != null) {
          // An unknown status name makes valueOf throw IllegalArgumentException; a missing status
          // extra skips the switch.
          PlaylistState error = PlaylistState.valueOf(errorState);
          switch (error) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            // Only a failed expand needs the spinner that expandPlaylist showed to be hidden; load
            // and save errors change nothing on screen.
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent incomingIntent) {
      String intentAction = incomingIntent.getAction();
      if ("com.galdaza.slowremix.dj.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {}
      else if ("com.galdaza.slowremix.dj.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }

  private static boolean enabled = true;

  /**
   * One navigator is shared by all instances and is used only by isParentReachable.
   */
  private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.
   */
  int appNameResId = -1;

  /**
   * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission step is in flight, and -1
   * otherwise; it doubles as the storage permission request code.
   */
  private int permissionRequestType = -1;

  /**
   * The playlist index the pending ringtone action applies to, kept across the permission dialog
   * and the system settings round trip; -1 when none.
   */
  private int permissionTrackIndex = -1;

  /**
   * Re-read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused so that a new message replaces the one showing instead of queuing behind
   * it.
   */
  private Toast toast = null;

  /**
   * Color used as the filter for the primary controls; applyToolbarTheme replaces it.
   */
  private int iconColor = 0xDFFFFFFF;

  /**
   * Color for the inactive shuffle and repeat indicators, derived from iconColor in
   * applyToolbarTheme.
   */
  private int tintColor = 0xDFFFFFFF;

  private int toolbarColor;

  /**
   * Null until onServiceConnected and cleared in onDestroy, so every use checks it first.
   */
  private AudioService audioService;

  private boolean serviceBound = false;

  /**
   * True from the bindService call until onStop unbinds; it keeps onStart from binding a second
   * time while a bind is still pending.
   */
  private boolean serviceStarting = false;

  /**
   * Connects playback to the screen. On connect it refreshes the UI, adopts or seeds the service
   * queue, then runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder holds the service through a reference whose get result may be null, and that is
      // why later steps check audioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      refreshPlaybackUi();
      if ((audioService != null) && isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.State.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist queue = audioService.getPlaylist();
        if ((queue != null) && (queue.size() != 0)) {
          // A queue matching this list is adopted as the playlist object itself, so the screen and
          // the service share one list with the same index and state.
          if (playlist.matches(queue)) {
            playlist = queue;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(queue);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launch intent wins over the first-track autoplay, and both
        // are consumed so reconnecting does not replay.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private AudioServiceReceiver audioReceiver;

  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = true;

  private boolean shareMenuVisible = true;

  private SetRingtoneReceiver ringtoneReceiver;

  private AudioCacheService cacheService;

  private boolean cacheServiceBound;

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;

      // The shared cache file is selected first, then this screen's own cache file is loaded
      // through loadIfNotFound.
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadIfNotFound("Audio566317_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      serviceHolder = null;
    }
  };

  private LocalBroadcastManager broadcastManager;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Each tick flips the current-time label between visible and invisible; resetBlink stops the
   * timer and leaves the label visible.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Created during construction on the main thread, so posted runnables run on the UI thread,
   * where the dialog and view calls below must happen.
   */
  private Handler handler = new Handler();

  private CacheSyncTask cacheTask;

  /**
   * Root view of the info dialog, set in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;

  /**
   * The texts and scroll offset of the info dialog, kept in fields and saved in the instance state
   * so a recreated screen can show the same dialog.
   */
  int trackInfoScrollY;

  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * The track whose info is being fetched, kept in the saved state so a recreation restarts the
   * fetch.
   */
  AudioItem pendingItem;

  /**
   * The running loader; cancelling the progress dialog or destroying the screen cancels it.
   */
  TrackInfoLoader pendingTask;

  /**
   * Uri of the last live stream whose metadata came back empty. It is written inside the loader
   * callback, hence volatile.
   */
  volatile String lastBadUrl;

  /**
   * True when the resource arrays need the manager to expand them; it chooses between loading the
   * playlist file and building the list in place.
   */
  private boolean playlistExpandable;

  /**
   * Set on a fresh launch that does not come from the notification; the first track then plays
   * once both the service and the playlist are ready.
   */
  private boolean autoPlayPending;

  private boolean retainingInstance;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;

  /**
   * Records that the spinner should start as soon as onCreateOptionsMenu creates the refresh item.
   */
  private boolean progressPending;

  /**
   * Whether the options menu keeps a refresh item; set for expandable playlists.
   */
  private boolean refreshNeeded;

  boolean showingTrackInfo;

  private int rotation = -1;

  /**
   * Track index from the AutoPlayTrack launch extra, or -1; consumed by the first place that can
   * play it.
   */
  private int autoPlayTrack = -1;

  /**
   * Replaced wholesale on load and expand, and often the very same object as the service queue, so
   * changing its index or modes also affects the service.
   */
  private Playlist playlist;

  private boolean blinkOn = false;

  private AudioCacheListener serviceHolder;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private TextView titleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Posts itself again every 1000 ms while the service is playing, so pausing or stopping ends the
   * chain on the next tick.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if ((audioService == null) || (seekBar == null)) {
        return;
      }

      int seekTime = audioService.getCurrentPosition();
      // A position of -1 means the service has none yet, so the label shows 0:00.
      if (seekTime != -1) {
        seekBar.setProgress(seekTime);
        setCurrentTimeText(TimeFormatter.format(seekTime));
      }
      else {
        seekBar.setProgress(seekTime);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Mirrors the last title text even when the view is missing; it is saved across recreation and
   * compared with no_track to decide whether a new title may overwrite it.
   */
  private String statusText;

  /**
   * Builds the share text for an item. Example: title Song, artist A, album B and year 1999 give
   * Song (A, B, 1999), followed by a space and the uri when isRemote is true. Without a title, the
   * uri alone is used. The result always goes through R.string.listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String titleText = "";
    if (item != null) {
      String itemTitle = item.title;
      String artistName = item.artist;
      String albumName = item.album;
      String itemYear = item.year;
      boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
      boolean hasArtist = artistName != null && artistName.length() > 0;
      boolean hasAlbum = albumName != null && albumName.length() > 0;
      boolean hasYear = itemYear != null && itemYear.length() > 0;
      if (hasTitle) {
        titleText = itemTitle;
        // Parentheses are added only when artist, album or year is present. Example: title Song,
        // album B and year 1999 with no artist give Song (B, 1999); title Song with only year 1999
        // gives Song (1999).
        if (hasArtist || hasAlbum || hasYear) {
          titleText += " (";
          if (hasArtist) {
            titleText += artistName;
            if (hasAlbum) {
              titleText += ", " + albumName;
            }
            if (hasYear) {
              titleText += ", " + itemYear;
            }
          }
          else if (hasAlbum) {
            titleText += albumName;
            if (hasYear) {
              titleText += ", " + itemYear;
            }
          }
          else if (hasYear) {
            titleText += itemYear;
          }
          titleText += ")";
        }

        if (item.isRemote()) {
          if (titleText.length() > 0) {
            titleText += " ";
          }
          titleText += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        titleText = item.uri;
      }
    }
    // A null item still yields the template with an empty argument.
    return getString(R.string.listening_to, titleText);
  }

  /**
   * Maps type 1, 2 or 3 to a ringtone, notification or alarm write, gated on the storage
   * permission. The request is remembered in fields so onRequestPermissionsResult, whose request
   * code is the type, can finish it. When the permission is already granted the write starts at
   * once and the fields are cleared.
   */
  private void startSaveWithPermission(final int type, final int trackIndex) {
    permissionRequestType = type;
    permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, a confirm dialog explains it first and the
      // permission request is made only on OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case Dialog.BUTTON_POSITIVE:
                        // The request code is the stored type, so onRequestPermissionsResult knows
                        // which sound to set.
                        ActivityCompat.requestPermissions(Audio566317.this, new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                        break;

                      case Dialog.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;

                      default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                  }
                }
        );
        return;
      }
      String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
      ActivityCompat.requestPermissions(this, permissions, type);
      return;
    }
    // A type other than 1 to 3 writes nothing but still clears the pending request.
    switch (type) {
      case 1:
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    permissionRequestType = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the saved playlist file; the result comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 24*60*60*1000 = 86,400,000 ms as the
   * maximum file age, or 0 when a track info request must survive.
   */
  private void loadPlaylistFile(long maxFileAgeMillis) {
    Intent intent = new Intent("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.LOAD", null,
        this, Audio566317_PlaylistManager.class);
    intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", "Audio566317_playlist.json");
    intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
    startService(intent);
  }

  private void showTrackInfo(final AudioItem item,
      final StreamMetadata metadata) {
    // Clearing the pending request first means a late cancel of the progress dialog finds no task
    // to cancel.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(GET_TRACK_INFO_DIALOG);

          String shoutcastText = "";
          // The empty metadata is compared by reference, so only the shared empty() instance
          // counts as having no metadata.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            final String newline = System.getProperty("line.separator");
            int status = metadata.serverStatus;
            // A nonzero server status shows as online, zero as offline.
            String state = (status != 0) ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            // Example: item title Radio with stream song X gives Radio, two line breaks, then X;
            // an empty song title leaves just Radio.
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = state + newline;
            shoutcastText += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                metadata.uniqueListeners) + newline;
            shoutcastText += getString(R.string.metadata_peak_listeners,
                metadata.peakListeners) + newline;
            shoutcastText += getString(R.string.metadata_max_listeners,
                metadata.maxListeners) + newline;
            shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastText;
          // Stream metadata carries no artist, album or year here, so those sections are cleared
          // and hidden by onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO_DIALOG);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Shows the tags that a loader read for a bundled or remote file. Loaders call back on any
   * thread, so the dialog work is posted to the screen's handler.
   */
  void handleTrackInfo(final AudioItem item, final TrackInfo info) {
    handler.post(new Runnable() {

      @Override
      public void run() {
        new Audio566317_TrackInfoLoadedListener(Audio566317.this, item).onTrackInfo(info);
      }
    });
  }

  /**
   * The load has answered: a cancel of the progress dialog no longer has anything to cancel.
   */
  void resetTrackInfoRequest() {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * New texts show from their top.
   */
  void updateTrackInfoText() {
    trackInfoScrollY = 0;
  }

  /**
   * An info dialog left from an earlier track is dropped, so the next show builds it with the new
   * texts.
   */
  void prepareTrackInfoDialog() {
    removeDialog(SHOW_TRACK_INFO_DIALOG);
  }

  /**
   * Shuffle on uses the strong iconColor and shuffle off the secondary tintColor, so the indicator
   * looks lit only while shuffling.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int colorFilter;
      switch (shuffleMode) {
        case SEQUENTIAL:
          Drawable shuffleIcon = getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp);
          shuffleButton.setImageDrawable(shuffleIcon);
          colorFilter = tintColor;
          break;

        case SHUFFLE:
          colorFilter = iconColor;
          break;
        default:
          shuffleIcon = getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp);
          shuffleButton.setImageDrawable(shuffleIcon);
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Stores the shuffle mode on the screen's list and on the service queue, shuffling each as
   * needed, then updates the icon, saves the mode and shows an optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioQueue = null;
    if (audioService != null) {
      audioQueue = audioService.getPlaylist();
    }
    if (audioQueue != null) {
      audioQueue.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service queue is shuffled only when it holds other tracks than our list, so a queue
        // that is the same list is not shuffled a second time.
        boolean newPlaylist = playlist == null || !audioQueue.hasSameTracks(playlist);
        if (newPlaylist) {
          audioQueue.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(EXTRA_PLAYLIST_MODE, shuffleMode.name());
        // commit writes synchronously, so the mode is stored before any later read through
        // getShuffleMode.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Repeat-one and repeat-all end with the strong iconColor and repeat-off with tintColor; only
   * repeat-one changes the drawable to the single-track icon.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      int colorFilter;
      switch (repeatMode) {
        case ALL_TRACKS:
          Drawable repeatDrawable = getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatIcon.setImageDrawable(repeatDrawable);
          int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIcon.setColorFilter(primaryColor);
          colorFilter = iconColor;
          break;

        case ONE_TRACK:
          repeatDrawable = getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp);
          repeatIcon.setImageDrawable(repeatDrawable);
          colorFilter = iconColor;
          break;

        case OFF:
          repeatDrawable = getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatIcon.setImageDrawable(repeatDrawable);
          colorFilter = tintColor;
          break;
        default:
          repeatDrawable = getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatIcon.setImageDrawable(repeatDrawable);
          repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is updated first so its running queue honours the new mode, then the screen's
   * list, the icon and the stored preference follow.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(EXTRA_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one click listener, which tells them apart by the which value; back or a
    // tap outside goes to the cancel listener instead.
    AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create();
    dialog.show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {

    // The pause button shows only while the service plays this list, so another list's playback
    // leaves the play button here.
    if (isPlaying && !isPlayingCurrentPlaylist()) {
      isPlaying = false;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    // Exactly one of play and pause is visible at a time.
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean hasNewHtml(String uri) {
    // True unless the uri equals the last one whose metadata came back empty; a null uri is always
    // false.
    return (uri != null) && !uri.equals(lastBadUrl);
  }

  /**
   * Opens the system screen for modifying system settings, with request code 50; onActivityResult
   * picks up the remembered type and index and moves on to the storage permission step.
   */
  private void requestWriteSettingsPermission(final int type, final int trackIndex) {
    permissionRequestType = type;
    permissionTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The uri names this app's own package, so the settings screen opens on its entry.
                intent.setData(Uri.parse("package:com.galdaza.slowremix.dj"));
                startActivityForResult(intent, 50);
                break;

              case Dialog.BUTTON_NEGATIVE:
                permissionRequestType = -1;
                permissionTrackIndex = -1;
                break;

              default:
                permissionRequestType = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionTrackIndex = -1;
          }
        }
    );
  }

  private void showToast(String message) {
    // Empty or null messages are ignored rather than shown as a blank toast.
    if ((message == null) || (message.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  private void applyToolbarTheme(int color) {
    // A color of -1 means the control color is taken from the toolbar theme; when no theme
    // resolves, iconColor keeps its previous value.
    if (color == -1) {
      int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        Context themedContext = ThemeUtils.createThemedContext(this, themeResId);
        color = ThemeUtils.getControlColor(themedContext);
        iconColor = color;
      }
    }
    else {
      iconColor = color;
    }
    // tintColor starts equal to iconColor and becomes the theme's secondary shade of it when a
    // toolbar theme exists.
    tintColor = iconColor;
    int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      Context themedContext = ThemeUtils.createThemedContext(this, themeResId);
      tintColor = ThemeUtils.getSecondaryControlColor(themedContext, iconColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    // The indicators start with tintColor; updateShuffleIcon and updateRepeatIcon later raise the
    // active one to iconColor.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
  }

  /**
   * Checks run in this order: external storage mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and a phone device for ringtones; each failure shows a toast and
   * stops. The write itself is done by SetRingtoneService.
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String errorMessage = getString(R.string.unable_to_set_no_external_storage,
          getTypeLabel(ringtoneType));
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      return;
    }

    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      String errorMessage = getString(R.string.unable_to_set_live_stream,
          getTypeLabel(ringtoneType));
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      return;
    }

    boolean canWriteRingtone = isPhoneDevice();
    // Only a ringtone needs telephony; notification and alarm sounds may still be set on devices
    // without it.
    if (!canWriteRingtone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
          .show();
      return;
    }

    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    setRingtoneIntent.putExtra("com.galdaza.slowremix.dj.SetRingtoneService.AUDIO_ITEM", item);
    // The playlist folder goes along so the service can find bundled asset files.
    setRingtoneIntent.putExtra("com.galdaza.slowremix.dj.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
    setRingtoneIntent.putExtra("com.galdaza.slowremix.dj.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(setRingtoneIntent);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Starts playback of the track at this index: it sets the index on the list, gives the service
   * the whole list, then sends PLAY with the track index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter item is used only to check that the index exists; the adapter holds the same
    // list through setPlaylist.
    AudioItem item = adapter == null ? null : adapter.getItem(index);
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.galdaza.slowremix.dj.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes refreshPlaybackUi take the title from the service instead of
      // keeping the old text.
      titleView = null;

      // When the connection was lost, binding again lets onServiceConnected refresh the screen;
      // otherwise it is refreshed at once.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Always returns audio_event, the lower-cased type name plus a suffix.
   */
  private static String buildEventName() {
    String activityType = "Audio";
    activityType = activityType.toLowerCase();
    return activityType + "_event";
  }

  private String getTypeLabel(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        // Only the three RingtoneManager types have labels; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private void setTitleText(String text) {
    // statusText is stored before the view lookup, so the text survives even while the view is not
    // there.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * The template playlist is handed over through setLoadedPlaylist before the service starts. Its
   * path, update mode and owner class match the playlist built in onCreate. The spinner shown here is
   * hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio566317_PlaylistManager.class);
    Playlist.Builder defaultBuilder = new Playlist.Builder(this);
    defaultBuilder.path = "Audio566317/playlist_1006431_845159_566317";
    defaultBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    defaultBuilder.shuffleMode = getShuffleMode();
    defaultBuilder.repeatMode = getRepeatMode();
    defaultBuilder.ownerClassName = getClass().getName();
    Playlist defaultPlaylist =  defaultBuilder.build();
    Audio566317_PlaylistManager.setLoadedPlaylist(defaultPlaylist);
    // The manager builds the tracks from these four resource arrays, the same ones onCreate uses
    // for a list that needs no expansion.
    expandIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio566317_track_files);
    expandIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio566317_track_titles);
    expandIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio566317_track_descriptions);
    expandIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio566317_track_types);
    expandIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME",
        "Audio566317_playlist.json");
    // Saving after expanding lets the next launch load the file instead of expanding again.
    expandIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * Puts playlist into the list view, restores the scroll position and runs any pending autoplay.
   * The first call creates the adapter; later calls swap the list into it.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter recyclerViewAdapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566317);
      recyclerView.setAdapter(recyclerViewAdapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // The scroll index comes from the screen's own preferences, where savePlaybackState writes it,
    // not from PREFS_FILE.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        Playlist audioServiceQueue = audioService.getPlaylist();
        boolean playingCorrectQueue = playlist.matches(audioServiceQueue);
        // && binds tighter than ||, so play starts when the service is stopped, or paused on
        // another list. A pause on this list keeps the user's place, and playback of another list
        // is never cut off.
        if (audioService.isStopped() ||
            audioService.isPaused() && !playingCorrectQueue) {
          playTrack(autoPlayTrack);
        }
        // The explicit track is consumed even when it did not play, so a later refresh does not
        // start it by surprise.
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          // No pending autoplay returns early without clearing anything.
          return;
        }
        Playlist audioServiceQueue = audioService.getPlaylist();
        boolean playingCorrectQueue = playlist.matches(audioServiceQueue);
        if (audioService.isStopped() ||
            audioService.isPaused() && !playingCorrectQueue) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @SuppressLint("CommitPrefEdits")
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // The stored name falls back to OFF, so the chain below runs only when no preferences object
    // is returned; a stored name that is not a RepeatMode makes valueOf throw.
    String modeName = prefs != null ? prefs
        .getString(EXTRA_REPEAT_MODE, Playlist.RepeatMode.OFF.name()) : null;
    Playlist.RepeatMode mode = modeName != null ? Playlist.RepeatMode.valueOf(modeName) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
    String shuffleName = prefs != null ? prefs.getString(EXTRA_PLAYLIST_MODE,
        Playlist.ShuffleMode.SEQUENTIAL.name()) : null;
    Playlist.ShuffleMode shuffleMode = shuffleName != null ?
        Playlist.ShuffleMode.valueOf(shuffleName) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }
    // The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
    int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (visiblePosition == -1) {
      visiblePosition = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt(EXTRA_LIST_INDEX, visiblePosition);
        // Player state and index are stored only when a list exists; commit writes them
        // synchronously.
        if (playlist != null) {
          editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
          editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * False while either the service or the playlist is missing; otherwise the result of
   * matches against the service queue.
   */
  private boolean isPlayingCurrentPlaylist() {
    if ((audioService == null) || (playlist == null)) {
      return false;
    }
    Playlist audioServicePlaylist = audioService.getPlaylist();
    return playlist.matches(audioServicePlaylist);
  }

  private boolean canWriteSettings() {
    // Before Android 6.0 the system settings permission is granted at install, so this is always
    // true there.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      return android.provider.Settings.System.canWrite(this);
    }
    return true;
  }

  @SuppressWarnings("SameReturnValue")
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private boolean isPhoneDevice() {
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on devices without
    // telephony, returns false.
    return (telManager == null) ||
        (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Without the menu item yet, progressPending records that onCreateOptionsMenu should start the
   * spinner later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clears the pending flag even without a menu item, so a later menu creation does not start
    // the spinner.
    progressPending = false;
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio566317_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @SuppressLint("SwitchIntDef")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          // Back from the system settings screen: with the permission granted and a request
          // remembered, the storage permission step runs next; otherwise the request is dropped.
          if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
            startSaveWithPermission(permissionRequestType, permissionTrackIndex);
          }
        }
        else {
          permissionRequestType = -1;
          permissionTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    Intent intent;
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play gives the service our list and plays its current index, or 0 without a list.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
        intent.putExtra("com.galdaza.slowremix.dj.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);
        startService(intent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // While the service plays this list, previous and next go to the service; otherwise only the
      // list's own cursor moves and the rows are redrawn, and nothing plays.
      boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
      if (playingCurrentPlaylist) {
        intent = new Intent(audioService.getPrevAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    }
    else if (id == R.id.next) {
      boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
      if (playingCurrentPlaylist) {
        intent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between sequential and shuffled, each with a confirming toast.
      Playlist.ShuffleMode currentShuffle = getShuffleMode();
      if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode currentMode = getRepeatMode();
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
      switch (currentMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
      }
    }
  }

  @SuppressWarnings("SwitchIntDef")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id carries the track index and the group id the action, matching
    // onCreateTrackContextMenu. An id of -1 is left to the superclass.
    int selectedItemIndex = item.getItemId();
    if (selectedItemIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int option = item.getGroupId();
    switch (option) {
      // Groups 1 to 3 first need the system settings permission, then the storage permission
      // inside startSaveWithPermission.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            startSaveWithPermission(1, selectedItemIndex);
          }
          else {
            requestWriteSettingsPermission(1, selectedItemIndex);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            startSaveWithPermission(2, selectedItemIndex);
          }
          else {
            requestWriteSettingsPermission(2, selectedItemIndex);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            startSaveWithPermission(3, selectedItemIndex);
          }
          else {
            requestWriteSettingsPermission(3, selectedItemIndex);
          }
        }
        break;
      case 4: {
        if (!shareEnabled) {
          break;
        }
        Intent intent = null;
        AudioItem shareItem = null;
        if (playlist != null) {
          // The share text is built from the chosen row, not from the track that is playing.
          shareItem = playlist.getItem(selectedItemIndex);
          if (shareItem != null) {
            String shareText = buildNowPlayingText(shareItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to,
                  AppInfo.getName(this, appNameResId));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG)
                .show();
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
        if (intent != null) {
          Audio566317.this.startActivity(intent);
        }
        break;
      }
      case 6: {
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(selectedItemIndex);
          if (infoItem != null) {
            // The fetch itself starts in onPrepareDialog when the progress dialog is shown for
            // pendingItem.
            pendingItem = infoItem;
            showDialog(GET_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      case 11: {
        if (playlist == null) {
          break;
        }
        AudioItem trackItem = playlist.getItem(selectedItemIndex);
        if ((trackItem == null) || !trackItem.isDownloadable() ||
            (trackItem.type.isLiveStream())) {
          break;
        }
        // A fresh request id keeps this PendingIntent apart from earlier ones, since
        // PendingIntents with the same intent and request code match regardless of extras.
        int requestId = IdGenerator.nextId();
        Playlist queue = playlist;
        String title = trackItem.title;
        Intent playIntent = new Intent("com.galdaza.slowremix.dj.audio.action.PLAY", null,
            Audio566317.this, AudioService.class);
        playIntent.putExtra("com.galdaza.slowremix.dj.extra.TRACK_INDEX", selectedItemIndex);
        playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);
        if (queue != null) {
          playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYLIST_ID", queue.id);
        }
        playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYLIST_MANAGER_PREFIX",
            Audio566317_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
          playIntent.putExtra("com.galdaza.slowremix.dj.extra.TITLE", title);
        }
        // A load intent for the playlist file goes along, so the service can rebuild the queue
        // when the download finishes.
        Intent loaderIntent =
            Audio566317_PlaylistManager.createLoadIntent(this,
                "Audio566317_playlist.json");
        playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, IdGenerator.nextId(), loaderIntent, 0));
        PendingIntent pendingIntent =
            PendingIntent.getService(this, requestId, playIntent, 0);
        if (pendingIntent != null) {
          // With a connected cache service the download is asked for directly; otherwise the same
          // request goes out as a start intent with autoplay on.
          if (cacheService != null) {
            cacheService.download(trackItem.uri, false, true, pendingIntent);
          }
          else {
            Intent downloadIntent = new Intent("com.galdaza.slowremix.dj.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(downloadIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 12: {
        if (playlist == null) {
          break;
        }
        AudioItem trackItem = playlist.getItem(selectedItemIndex);
        if ((trackItem == null) || !trackItem.isDownloadable() ||
            trackItem.type.isLiveStream()) {
          break;
        }
        // Queues a download without autoplay, directly or through a start intent.
        if (cacheService != null) {
          cacheService.queueDownload(trackItem.uri);
        }
        else {
          Intent intent = new Intent("com.galdaza.slowremix.dj.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", trackItem.uri);
          intent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      }
      case 13: {
        if ((playlist == null) || (cacheService == null)) {
          break;
        }
        AudioItem trackItem = playlist.getItem(selectedItemIndex);
        if (trackItem != null) {
          cacheService.cancelDownload(trackItem.uri);
        }
        break;
      }
      case 14:
      case 15:
        playTrack(selectedItemIndex);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: {
        // Pause and stop apply only when this row is the current track of the list the service is
        // playing.
        if ((audioService == null) || (playlist == null) ||
            !playlist.matches(audioService.getPlaylist()) ||
            !playlist.isCurrentIndex(selectedItemIndex)) {
          break;
        }

        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPauseAction(), null,
            Audio566317.this, audioService.getClass());
        startService(intent);
        break;
      }
      case 17: {
        if ((audioService == null) || (playlist == null) ||
            !playlist.matches(audioService.getPlaylist()) ||
            !playlist.isCurrentIndex(selectedItemIndex)) {
          break;
        }

        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getStopAction(), null,
            Audio566317.this, audioService.getClass());
        startService(intent);
        break;
      }
      case 18: {
        if ((audioService == null) || (playlist == null)) {
          break;
        }
        // For the current track the player seeks to 0 and the saved progress is cleared; for any
        // other row only the saved progress in the cache is cleared.
        boolean handled = false;
        if (playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(selectedItemIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getItemKey(selectedItemIndex), 0);
          }
          handled = true;
        }
        else if (cacheService != null) {
          cacheService.setProgress(playlist.getItemKey(selectedItemIndex), 0);
          handled = true;
        }
        if (handled) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(selectedItemIndex);
          if (trackItem != null) {
            // Deletes the cached file, directly or through a DELETE start intent.
            if (cacheService != null) {
              cacheService.deleteCached(trackItem.uri);
            }
            else {
              Intent intent = new Intent("com.galdaza.slowremix.dj.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", trackItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Sets up the screen in order: controls and listeners, the list view, restored state, launch
   * extras, then the choice of playlist source. Playback is not touched here, because the service
   * connects later in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean trackInfoPending = false;
    Display display;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio566317_activity_title);

    // The music controls layout is inflated into the stub; if inflation returns nothing the stub
    // is hidden.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    View view = findViewById(R.id.prev);
    if (view != null) {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.next);
    if (view != null) {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = AppInfo.getNameResId(this);
    }
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
      lastBadUrl = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
      pendingItem = savedInstanceState.getParcelable(EXTRA_PENDING_ITEM);
      trackInfoPending = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
      progressPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
      refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
      statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
      if (statusText != null) {
        setTitleText(statusText);
      }
    }

    Intent initIntent = this.getIntent();
    boolean resumePlayback = false;
    if (initIntent != null) {
      autoPlayTrack = initIntent.getIntExtra("AutoPlayTrack", -1);
      resumePlayback = initIntent.getBooleanExtra("fromNotification",
          false);
    }
    // Autoplay is armed only on a fresh launch that does not come from the notification, so
    // rotation or returning from the notification never restarts playback.
    autoPlayPending = (savedInstanceState == null) && !resumePlayback;
    // When the manager is already working, no new load starts and the result arrives through
    // PlaylistManagerReceiver.
    if (!Audio566317_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio566317_track_types,
          R.array.Audio566317_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // A pending or open track info dialog passes an age of 0; otherwise one day, 86,400,000
        // ms.
        long fileAgeMillis = (showingTrackInfo || (trackInfoPending)) ?
                0 : 24 * 60 * 60 * 1000;
        loadPlaylistFile(fileAgeMillis);
      }
      else {
        // A list that needs no expansion is built straight from the resource arrays and shown at
        // once.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio566317/playlist_1006431_845159_566317";
        builder = builder.fromResources(this,
            R.array.Audio566317_track_files,
            R.array.Audio566317_track_titles,
            R.array.Audio566317_track_descriptions,
            R.array.Audio566317_track_types);
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();

        refreshPlaylistAdapter();
      }
    }
    else {
      // After a recreation these flags come from the saved state; only a fresh start computes them
      // again.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio566317_track_types,
            R.array.Audio566317_track_files);
        refreshNeeded = playlistExpandable;
      }
      // A running expand shows the spinner now, or as soon as the menu exists.
      if (Audio566317_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout linearLayout =
        (LinearLayout) findViewById(
            R.id.contentAdLayout);
    AdManager.loadContentAd(this, linearLayout);
    WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
    display = windowMgr.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    applyToolbarTheme(-1);
  }

  /**
   * Builds the two track info dialogs: an indeterminate progress dialog while info loads, and the
   * result dialog, whose view is kept in trackInfoView for onPrepareDialog.
   */
  @Override protected Dialog onCreateDialog(int id) {
    switch (id) {
      case GET_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the loader and removes the dialog, so the next request builds a
            // fresh one.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        return progressDialog;

      case SHOW_TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog,
                  int which) {
                // Closing the result dialog either way clears showingTrackInfo, so a recreation
                // does not bring it back.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only for lists that can be refreshed; a spinner requested before the
    // menu existed starts here.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout linearLayout =
        (LinearLayout) findViewById(
            R.id.contentAdLayout);
    AdManager.loadContentAd(this, linearLayout);
  }

  @Override protected void onDestroy() {
    // Cancels a running info loader; unbinding and unregistering already happened in onStop.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }

  @SuppressWarnings("MagicConstant")
  @Override
  public boolean onOptionsItemSelected(
      MenuItem item) {
    boolean selectionHandled = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.refresh:
        // The list position and player state are saved before the list is replaced by the expand.
        savePlaybackState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        selectionHandled = true;
        break;

      case R.id.share: {
        String nowPlayingText = "";
        AudioItem audioItem;
        // With a current track, the service's own text is used unless it is the no-track text, and
        // a remote uri is appended. Otherwise the list's current item goes through
        // buildNowPlayingText, and the app name is the last fallback.
        if ((audioService != null) && audioService.hasCurrentTrack()) {
          String serviceText = audioService.getNowPlayingText();
          if ((serviceText != null) && (serviceText.length() > 0) &&
              !serviceText.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, serviceText);
          }
          audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          audioItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(audioItem);
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              AppInfo.getName(this, appNameResId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            nowPlayingText);
        startActivity(shareIntent);
        selectionHandled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat choices apply only while a list exists; without one the item falls through to the
      // superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          selectionHandled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          selectionHandled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          selectionHandled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        selectionHandled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        selectionHandled = true;
        break;
    }
    if (!selectionHandled) {
      boolean handled = super.onOptionsItemSelected(item);
      if (handled) {
        return true;
      }
      return false;
    }
    else return true;
  }

  @Override protected void onPause() {
    super.onPause();
    // Saved on each pause so refreshPlaylistAdapter can scroll back after a restart.
    savePlaybackState();
    retainingInstance = false;
  }

  @SuppressLint("SwitchIntDef")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case SHOW_TRACK_INFO_DIALOG:
        // Fills the result dialog only while it is meant to show and its view exists.
        if (!showingTrackInfo || (trackInfoView == null)) {
          break;
        }
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title = null;
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title = trackInfoTitle;
          }
          else {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text together when its text is non-empty, and hides all three otherwise.
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; a scroll
              // before layout would be clamped to the old height.
              scrollView.post(new Runnable() {

                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        break;
      case GET_TRACK_INFO_DIALOG:
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          // Live streams fetch metadata unless the previous fetch for the same uri came back
          // empty. An empty or null result records the uri in lastBadUrl, so the next request
          // goes straight to the plain dialog.
          if (item.type.isLiveStream()) {
            if (hasNewHtml(item.uri)) {
              pendingItem = item;
              TrackInfoLoader.Callback callback =
                  new TrackInfoLoader.Callback() {

                    @Override
                    public void onLoadFinished(StreamMetadata metadata) {
                      if ((metadata == null) ||
                          (metadata == StreamMetadata.empty())) {
                        lastBadUrl = item.uri;
                      }
                      showTrackInfo(item, metadata);
                    }
                  };
              StreamMetadataLoader loader = new StreamMetadataLoader(callback);
              pendingTask = loader;
              loader.execute(item.uri);
            }
            else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else {
            // Files get their tags from an asset loader or a remote loader, both answering through
            // the shared callback.
            pendingItem = item;
            TrackInfoLoader.Callback callback = new Audio566317_TrackInfoCallback(this, item);

            if (item.isAsset()) {
              AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
              pendingTask = loader;
              try {
                String itemPath = item.uri;
                // After a recreation the playlist may still be loading; its folder is the one it
                // is built with
                String folder = (playlist != null) ? playlist.audioFolder :
                    "Audio566317/playlist_1006431_845159_566317";
                if ((folder != null) && !"".equals(folder)) {
                  // Example: folder F and uri a.mp3 open the asset F/a.mp3; an empty or null
                  // folder uses the uri alone.
                  itemPath = folder + "/" + itemPath;
                }
                loader.execute(getAssets().openFd(itemPath));
              }
              catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {

                    @Override
                    public void run() {
                      // An asset that cannot be opened still shows the dialog, with the item's own
                      // title and description.
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            }
            else {
              RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
              pendingTask = loader;
              loader.execute(item.uri);
            }
          }
        }
        else {
          // Without a pending item, as after a recreation that saved none, the progress dialog is
          // removed on the next loop turn instead of spinning forever.
          if (handler == null) {
            break;
          }
          handler.post(new Runnable() {

            @Override
            public void run() {
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          });
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
    // agrees with the indicators.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu = menuItem != null ? menuItem.getSubMenu() : null;
    if (subMenu != null) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;
      menuItem = subMenu.findItem(itemId);
      if (menuItem != null) {
        menuItem.setChecked(true);
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    subMenu = menuItem != null ? menuItem.getSubMenu() : null;
    if (subMenu != null) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      int itemId = R.id.repeat_mode_off;
      switch (repeatMode) {
        case OFF:
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
      }
      menuItem = subMenu.findItem(itemId);
      if (menuItem != null) {
        menuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Request codes are the types set in startSaveWithPermission, and the index comes from the
    // remembered field; a denial does nothing. The pending request is cleared in every case.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestType = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return, an expandable list is brought up to date from the manager's last status: expanded
    // lists are expanded again and saved ones reloaded if under a day old.
    if (playlistExpandable) {
      AdManager.resetTimer();
      PlaylistState currentState = Audio566317_PlaylistManager.readStatus(this);
      if (currentState == PlaylistState.EXPANDED) {
        expandPlaylist();
      }
      else if (currentState == PlaylistState.SAVED) {
        long maxFileAgeMillis = 24 * 60 * 60 * 1000;
        loadPlaylistFile(maxFileAgeMillis);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(EXTRA_PENDING_ITEM, pendingItem);
    }
    outState.putString(EXTRA_LAST_BAD_HTML, lastBadUrl);
    outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read only while the result dialog shows; otherwise the last stored
    // value is saved.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        int scrollY = scrollView.getScrollY();
        trackInfoScrollY = scrollY;
        outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, scrollY);
      }
    }
    outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressPending);
    outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(EXTRA_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // BIND_AUTO_CREATE creates the service if needed, and the START action tells it how it was
    // started.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent startIntent = new Intent("com.galdaza.slowremix.dj.audio.action.START",
          null, this, AudioService.class);
      startIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop clears the fields, so a
    // receiver is never registered twice.
    if (audioReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.galdaza.slowremix.dj.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.galdaza.slowremix.dj.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.galdaza.slowremix.dj.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.galdaza.slowremix.dj.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.galdaza.slowremix.dj.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter(
              "com.galdaza.slowremix.dj.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.galdaza.slowremix.dj.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The list is saved only when the manager is not already saving or expanding, so two writes of
    // the same file do not overlap.
    boolean saveAlreadyPending = Audio566317_PlaylistManager.isSavingOrExpanding(this);
    if (playlistExpandable && !saveAlreadyPending) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A bind still in flight is released too. Unbinding resets both flags so the next onStart binds
    // again.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped, so the next refresh looks them up again and rewrites the title
    // from the service.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @SuppressWarnings("SameParameterValue")
  @Override
  protected void onToolbarSwatchReady(int backgroundColor,
      int defaultBackgroundColor) {
    // A background color of -1 means the swatch gave none, and the music controls bar keeps its
    // color.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout =
          (LinearLayout) findViewById(
              R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // The default color is passed through, where -1 makes applyToolbarTheme take the control color
    // from the theme.
    applyToolbarTheme(defaultBackgroundColor);
  }

  @SuppressWarnings("EmptyMethod")
  @Override
  protected void onUserLeaveHint() {
  }

  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // Without a service, or while it plays another list, the bar is disabled and every label is
      // reset to the empty state.
      if ((audioService == null) || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      seekBar.setEnabled(true);
      if (audioService.hasCurrentTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The service title replaces the current one only when no title view is cached, no text is
        // stored, or it still shows no-track, so an error or blank title set by a broadcast is not
        // overwritten.
        if ((titleView == null) || (statusText == null) ||
            statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getNowPlayingText());
        }

        String timeString;
        int seekTime = audioService.getCurrentPosition();
        if (seekTime != -1) {
          seekBar.setProgress(seekTime);
          timeString = TimeFormatter.format(seekTime);
        }
        else {
          seekBar.setProgress(0);
          timeString = "0:00";
        }
        setCurrentTimeText(timeString);

        int duration = audioService.getDuration();
        // A duration of -1 shows 0:00.
        String durationString = duration != -1 ?
            TimeFormatter.format(duration) : "0:00";
        setTotalTimeText(durationString);

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
              if (fromUser && (audioService != null)) {
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                // A drag seeks the service only while it plays this list, but the label always
                // follows the drag.
                if (playingCurrentPlaylist) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
      );
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is handed over through setLoadedPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.SAVE",
        null, this, Audio566317_PlaylistManager.class);
    intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", "Audio566317_playlist.json");
    Audio566317_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void resetBlink() {
    if ((blinkTask != null) && (currentTimeView != null)) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative indexes, such as a row with no position, are ignored.
   */
  @Override
  public void onTrackSelected(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu,
      int index) {
    // Builds the long-press menu for a row: the item id carries the track index and the group id
    // the action that onContextItemSelected runs.
    if ((playlist == null) || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0,
          R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry appears only on phone devices, since setRingtoneFromItem refuses
    // ringtones elsewhere.
    if (ringtoneEnabled && isPhoneDevice()) {
      menu.add(1, index, 0,
          R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, index, 0,
          R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, index, 0,
          R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, index, 0,
          R.string.audio_context_menu_share);
    }

  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Shared preferences file holding the shuffle and repeat modes; the list position and player
   * state go to the screen's own preferences instead.
   */
  private static final String PREFS_FILE  =
      "com.galdaza.slowremix.dj.AudioActivity";

  private static final String EXTRA_PLAYLIST_MODE = "PLAYLIST_MODE";

  private static final String EXTRA_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Keys used by savePlaybackState and refreshPlaylistAdapter in the screen's own preferences.
   */
  private static final String EXTRA_PLAYER_STATE = "playerState";

  private static final String EXTRA_LIST_INDEX = "listIndex";

  private static final String EXTRA_CURRENT_TRACK = "currentTrack";

  /**
   * Keys for the instance state Bundle written in onSaveInstanceState and read in onCreate.
   */
  private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY  =
      "StartProgressWhenActionReady";

  private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

  private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";

  private static final String EXTRA_PENDING_ITEM  = "GettingTrackInfo";

  private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";

  private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";

  private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";

  private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";

  private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

  private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

  private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static final String EXTRA_STATUS_TEXT = "StatusText";

  /**
   * Dialog ids for showDialog and removeDialog; the two must differ, as onCreateDialog and
   * onPrepareDialog switch on them.
   */
  static final int GET_TRACK_INFO_DIALOG  = 3;

  static final int SHOW_TRACK_INFO_DIALOG = 2;
}
