/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a stored playlist and checks its age.
 * EXPAND takes the playlist that was last loaded and fills it from four string-array resources,
 * and can then save the result. SAVE writes the loaded playlist to a file. All three steps share
 * the static loadedPlaylist and write their progress to SharedPreferences, so the static status
 * queries can read it. A CANCEL intent is caught in onStartCommand and sets volatile flags that
 * the worker thread checks between steps.
 */
package com.galdaza.slowremix.dj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566317_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate; every broadcast goes through it, so receivers must be in this process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Holds the expander of the current or last EXPAND so that CANCEL and onDestroy can stop it from
   * another thread.
   */
  private volatile Playlist.Expander playlistExpander;
  /**
   * Used both for loading and for saving; savePlaylist replaces it, so a cancel acts on whichever
   * of the two ran last.
   */
  private volatile Playlist.Storage playlistLoader;
  /**
   * Static, so it is shared by every instance of the service and by the static accessors; LOAD
   * sets it, EXPAND replaces it, and SAVE and EXPAND read it.
   */
  private static Playlist loadedPlaylist;
  /**
   * In-memory copy of the last status that setStatus wrote; broadcasts send its name.
   */
  private volatile PlaylistState status = PlaylistState.UNKNOWN;
  
  public Audio566317_PlaylistManager()
  {
    super("Audio566317_PlaylistManager");
  }
  
  /**
   * The max age is set to 0, which turns off the staleness check in loadPlaylist, so a file of any
   * age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.LOAD", null, context, Audio566317_PlaylistManager.class);
    intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on every failure; only the stale, not-found and I/O-error paths set a status, so
   * a cancelled or failed load leaves the status at LOADING, as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.playlistLoader = new Playlist.Storage();
    if (this.playlistLoader == null) {
      return null;
    }
    try
    {
      // The time is taken before the load, so the age counts from when loading started, not from
      // when it ended.
      long now = System.currentTimeMillis();
      this.playlistLoader.load(this, filename);
      if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasError())) {
        return null;
      }
      // Age in ms since saving. For example, now 1000000 and timestamp 400000 give 600000, which
      // is stale under a 500000 limit.
      long age = now - this.playlistLoader.timestamp;
      // A positive maximum age rejects playlists saved too long ago or in the future
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
      {
        setStatus(PlaylistState.STALE);
        return null;
      }
      // AudioService is told about the playlist before the LOADED broadcast goes out in
      // onHandleIntent.
      Playlist playlist = this.playlistLoader.readPlaylist(this);
      setStatus(PlaylistState.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistState.NOT_FOUND);
      return null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistState.ERROR_LOADING);
    }
    return null;
  }
  
  /**
   * Reads the value that setStatus wrote, so any component can check progress without binding to
   * the service; valueOf needs the stored string to be a PlaylistState name.
   */
  static PlaylistState readStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galdaza.slowremix.dj.Audio566317.PlaylistManager", MODE_PRIVATE);
    if ((prefs == null) || (!prefs.contains("STATUS"))) {
      return PlaylistState.UNKNOWN;
    }
    return PlaylistState.valueOf(prefs.getString("STATUS", PlaylistState.UNKNOWN.name()));
  }
  
  /**
   * Lets other code replace the playlist that a later EXPAND or SAVE will use.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so the new status is stored before the broadcast that follows is
   * sent.
   */
  private void setStatus(PlaylistState status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.galdaza.slowremix.dj.Audio566317.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The action and broadcast names used here begin with this prefix; the extra keys do not.
   */
  public static String getActionPrefix()
  {
    return "com.galdaza.slowremix.dj.Audio566317.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistState.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading as well.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistState state = readStatus(contextWrapper);
    return (state == PlaylistState.LOADING) || (state == PlaylistState.EXPANDING);
  }
  
  /**
   * EXPANDING is counted here too, because an expand can end in a save.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistState state = readStatus(contextWrapper);
    return (state == PlaylistState.SAVING) || (state == PlaylistState.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A save that is in progress is not cancelled when the service is destroyed; only a load, or a
    // save started while the status was something else, gets marked cancelled.
    if ((this.status != PlaylistState.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving()))) {
      this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isLoading()) || (this.playlistExpander.isExpanding()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * IntentService runs these on one worker thread, so requests are handled in order and never
   * overlap.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistState.LOADING);
        String filename = intent.getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME");
        // When the extra is missing the limit is 86400000 ms, which is one day; createLoadIntent
        // passes 0 instead.
        long maxAge = intent.getLongExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistState.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // This check runs after a successful load as well, so a CANCEL that arrives while loading
        // leads to an ERROR broadcast with CANCELLED_LOADING instead of PLAYLIST_LOADED.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistState.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist is stored before the broadcast, so receivers that call
            // getLoadedPlaylist see it.
            loadedPlaylist = playlist;
            loadedIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the storage reported a cancel or an error.
        notLoadedIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistState.EXPANDING);
        // Expands whatever playlist the last LOAD, EXPAND or setLoadedPlaylist left behind.
        Playlist playlist = loadedPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistState.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is kept here so that the cancel and error broadcasts below can carry it.
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveToFilename = intent.getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME");
        // "".equals(null) is false, so a missing filename with the flag set still enables saving,
        // and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(saveToFilename)) && (intent.getBooleanExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistState.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            this.playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
            if (this.playlistExpander != null)
            {
              // Each of the four ids read from the extras defaults to 0 when it is absent.
              String[] filenames = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              Playlist.Expander expander = this.playlistExpander;
              // Freshness, play count, continuations, shuffle bag and owner come from the loaded playlist; id and title are
              // given to the constructor.
              expander.freshness = playlist.freshness;
              expander.playCount = playlist.playCount;
              expander.continuations = playlist.continuations;
              expander.shuffleBag = playlist.shuffleBag;
              expander.ownerClassName = playlist.ownerClassName;
              expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // The expander can be cancelled from the main thread while expand runs, so this is checked
        // before any success is reported.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistState.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistState.EXPANDED);
          // Order on success: status EXPANDED, AudioService notified, broadcast sent,
          // loadedPlaylist replaced, then the optional save of the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, saveToFilename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistState.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistState.SAVING);
        // A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
    }
  }
  
  /**
   * This runs on the main thread before the intent is queued, so a CANCEL takes effect while a
   * worker request is still running instead of waiting its turn.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued after this; onHandleIntent matches no branch for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * The status goes to SAVED or ERROR_SAVING, and the result is broadcast as PLAYLIST_SAVED or
   * ERROR.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistState.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistState.SAVING);
    // A new storage object wraps the playlist and replaces the loader field, so a CANCEL during
    // the save targets this object.
    this.playlistLoader = new Playlist.Storage(playlist);
    if (this.playlistLoader == null) {
      return;
    }
    try
    {
      this.playlistLoader.save(this, filename);
      setStatus(PlaylistState.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistState.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * The status name is always attached; the filename and playlist id only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
