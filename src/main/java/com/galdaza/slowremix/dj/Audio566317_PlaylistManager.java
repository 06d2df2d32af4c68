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

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. Each
 * step's state is persisted so other components can query it through readStatus, and results go
 * out as local broadcasts.
 */
public class Audio566317_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile Playlist.Expander playlistExpander;
  private volatile Playlist.Storage playlistLoader;
  /**
   * Static so the playlist outlives this service instance. EXPAND and SAVE act on whatever LOAD or
   * setLoadedPlaylist stored last.
   */
  private static Playlist loadedPlaylist;
  private volatile PlaylistState status = PlaylistState.UNKNOWN;
  
  public Audio566317_PlaylistManager()
  {
    super("Audio566317_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.LOAD", null, paramContext, Audio566317_PlaylistManager.class);
    localIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the age check in loadPlaylist.
    localIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on any failure. A cancelled or failed read leaves the status as the caller set
   * it; the other failures record their own status.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.Storage();
    if (this.playlistLoader == null) {
      return null;
    }
    try
    {
      long l1 = System.currentTimeMillis();
      this.playlistLoader.load(this, paramString);
      if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasError())) {
        return null;
      }
      long l2 = this.playlistLoader.timestamp;
      // Age in ms since saving. For example, now 1000000 and savedAt 400000 give 600000, which is
      // stale under a 500000 limit.
      long l3 = l1 - l2;
      // A positive maximum age rejects playlists saved too long ago or in the future
      if ((paramLong > 0L) && ((l3 < 0L) || (l3 > paramLong)))
      {
        setStatus(PlaylistState.STALE);
        return null;
      }
      Playlist localPlaylist = this.playlistLoader.readPlaylist(this);
      setStatus(PlaylistState.FRESH);
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // FileNotFoundException extends IOException, so this catch must stay ahead of the general
      // one.
      setStatus(PlaylistState.NOT_FOUND);
      return null;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistState.ERROR_LOADING);
    }
    return null;
  }
  
  /**
   * Reads the persisted status rather than the field, so callers without the service instance see
   * the last committed state. Returns UNKNOWN if nothing was stored. A stored name that matches no
   * enum constant makes valueOf throw.
   */
  static PlaylistState readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistState localPlaylistState = PlaylistState.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.galdaza.slowremix.dj.Audio566317.PlaylistManager", 0);
    if ((localSharedPreferences == null) || (!localSharedPreferences.contains("STATUS"))) {
      return localPlaylistState;
    }
    return PlaylistState.valueOf(localSharedPreferences.getString("STATUS", PlaylistState.UNKNOWN.name()));
  }
  
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  /**
   * commit writes synchronously, so a readStatus right after sees the new value.
   */
  private void setStatus(PlaylistState paramPlaylistState)
  {
    this.status = paramPlaylistState;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.galdaza.slowremix.dj.Audio566317.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistState.name());
        localEditor.commit();
      }
    }
  }
  
  public static String getActionPrefix()
  {
    return "com.galdaza.slowremix.dj.Audio566317.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistState.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistState localPlaylistState = readStatus(paramContextWrapper);
    return (localPlaylistState == PlaylistState.LOADING) || (localPlaylistState == PlaylistState.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistState localPlaylistState = readStatus(paramContextWrapper);
    return (localPlaylistState == PlaylistState.SAVING) || (localPlaylistState == PlaylistState.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A pending or running load is cancelled, but not while SAVING, because savePlaylist puts the
   * write task in the same playlistLoader field.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistState.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving()))) {
      this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isLoading()) || (this.playlistExpander.isExpanding()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.LOAD".equals(str1))
      {
        // Stored before validation so isLoading is already true while the file is read.
        setStatus(PlaylistState.LOADING);
        String str2 = paramIntent.getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to one day (86400000 ms).
        long l = paramIntent.getLongExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistState.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str2, l);
        // CANCEL only flips flags, so this is checked after the read. A cancel wins even if a
        // playlist was read.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistState.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        if (localPlaylist != null)
        {
          if (localPlaylist != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // Stored before broadcasting so receivers calling getLoadedPlaylist get the new
            // playlist.
            loadedPlaylist = localPlaylist;
            localIntent1.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", str2);
            localIntent1.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent1);
          }
          return;
        }
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        // Carries the status, such as STALE or NOT_FOUND, so receivers can tell why loading
        // failed.
        localIntent2.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.STATUS", this.status.name());
        localIntent2.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", str2);
        this.broadcastManager.sendBroadcast(localIntent2);
        return;
      }
      if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistState.EXPANDING);
        // Without a prior load, this ends in ERROR_EXPANDING.
        Playlist localPlaylist1 = loadedPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistState.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str3 = localPlaylist1.id;
        boolean bool = false;
        // Each extra names a string-array resource. An absent extra gives id 0, for which
        // getStringArray throws Resources.NotFoundException.
        int i = paramIntent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME");
        // A missing filename still passes this test when the flag is set; savePlaylist then
        // rejects the null with ERROR_SAVING.
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          bool = true;
        }
        Playlist localPlaylist2;
        if (this.cancelled)
        {
          setStatus(PlaylistState.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localPlaylist2 = null;
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.Expander(localPlaylist1.id, localPlaylist1.title);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.Expander localBuilder = this.playlistExpander;
              // Freshness, play count, continuations, shuffle bag and owner come from the loaded playlist; id and title are
              // given to the constructor.
              localBuilder.freshness = localPlaylist1.freshness;
              localBuilder.playCount = localPlaylist1.playCount;
              localBuilder.continuations = localPlaylist1.continuations;
              localBuilder.shuffleBag = localPlaylist1.shuffleBag;
              localBuilder.ownerClassName = localPlaylist1.ownerClassName;
              localPlaylist2 = localBuilder.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
        }
        else
        {
          localPlaylist2 = null;
        }
        // A cancel that arrives during the build wins over a built result.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistState.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistState.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist2 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            // Replaced before broadcasting, so a later SAVE writes the expanded playlist.
            loadedPlaylist = localPlaylist2;
            localIntent3.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent3);
          }
          if (bool)
          {
            // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED before
            // PLAYLIST_SAVED or an error.
            savePlaylist(localPlaylist2, str4);
            return;
          }
        }
        else
        {
          setStatus(PlaylistState.ERROR_EXPANDING);
          broadcastError(null, str3);
        }
        return;
      }
      if ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistState.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
  
  /**
   * CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one at
   * a time and would see it only after the current work ends. The flags are volatile so the worker
   * thread sees them.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename ends in ERROR_SAVING without writing anything.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistState.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistState.SAVING);
    this.playlistLoader = new Playlist.Storage(paramPlaylist);
    if (this.playlistLoader == null) {
      return;
    }
    try
    {
      this.playlistLoader.save(this, paramString);
      setStatus(PlaylistState.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", paramString);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistState.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }
  
  /**
   * Always carries the current status. Filename and playlist id are added only when not null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.galdaza.slowremix.dj.Audio566317.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
}
