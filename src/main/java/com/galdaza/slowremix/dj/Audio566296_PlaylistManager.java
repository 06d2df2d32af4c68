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
 * IntentService that loads, expands and saves playlists in the background.
 */
public class Audio566296_PlaylistManager extends IntentService {

	/**
	 * This is volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;


	/**
	 * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX. Receivers must match
	 * each string exactly.
	 */
	private static final String ACTION_PREFIX = "com.galdaza.slowremix.dj.Audio566296.PlaylistManager.";
	// Name of the preferences store holding the last status
	private static final String PREFS_NAME = "com.galdaza.slowremix.dj.Audio566296.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.galdaza.slowremix.dj.PlaylistManager.";
	// Actions to load/expand/save playlists (all asynchronous)
	private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcasts the results of the above actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Filename is used for loading/saving PlaylistManager data.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	// Max allowable age of the loaded playlist
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// Indicator of whether to save after expanding or not
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// String array resource IDs for expanding playlist files, titles, descriptions and track types
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// ID of the playlist a broadcast refers to
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * This is static so the playlist outlives the service instance, which stops itself once its
	 * queue is empty.
	 */
	static private Playlist currentPlaylist;

	// Broadcaster for intents (not intended for use with external receivers i.e. outside of this app)
	private LocalBroadcastManager broadcastManager;

	// Worker objects, for loading/saving/expanding playlists
	private volatile Playlist.Storage loader;
	/**
	 * Both workers are volatile fields so that onStartCommand and onDestroy, running on the main
	 * thread, can cancel the work the worker thread is doing.
	 */
	private volatile Playlist.Expander expander;

	// Set when a cancel request arrives, to stop any further loading or expanding
	private volatile boolean cancelled;


	// Sets the current playlist
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	// Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio566296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero max age so the loaded playlist never counts as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


	public Audio566296_PlaylistManager() {
		super("Audio566296_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Set up broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 * 60 * 60 * 1000) applies only when the extra is
				// absent. createLoadIntent always passes 0.
				long expireAfter = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
				handleActionLoad(filename, expireAfter);
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not empty.
				// handleActionSave also rejects a null or empty filename.
				boolean saveAfterExpanding = ( (!"".equals(saveToFilename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
				handleActionExpand(filesResId, titlesResId, descriptionsResId, trackResId,
						saveToFilename, saveAfterExpanding);
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistState.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static current playlist. If none is set, the result is
				// ERROR_SAVING.
				handleActionSave(currentPlaylist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Nb onStartCommand() handles the cancellation.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel takes effect while an
			// earlier intent is still being handled. The worker sees it through cancelled and the
			// worker states.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Storage.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the storage is left running so that a save in progress is not
		// interrupted.
		if (status != PlaylistState.SAVING) {
			if ( (loader !=null) && (loader.isLoading() || loader.isSaving()) ) {
				loader.state = Playlist.Storage.State.CANCELLED;
			}
		}
		if ( (expander != null) && (expander.isLoading() || expander.isExpanding()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/* Handle load action
	 * Broadcasts whether the playlist was loaded or not.
	 */
	private void handleActionLoad(final String filename, final long expireAfter) {
		if ((filename != null) && (!"".equals(filename))) {
			Playlist pl = loadPlaylist(filename, expireAfter);

			// Don't broadcast the result if loading or expanding was cancelled
			if ( (cancelled) || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
				// A cancelled load is reported as an error broadcast with the CANCELLED_LOADING
				// status and the filename.
				setStatus(PlaylistState.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcast new playlist
			if (pl != null) {
				final Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast, so receivers calling
				// getCurrentPlaylist see the new one.
				setCurrentPlaylist(pl);
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				// Pass a reference to the playlist loaded
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				this.broadcastManager.sendBroadcast(playlistLoadedIntent);
			}
			else {
				final Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent is whatever loadPlaylist left, for example STALE or NOT_FOUND.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
		}
		else {
			setStatus(PlaylistState.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	// Loads the playlist from the given file.
	// Returns null if it is older than expireAfter (when expireAfter > 0), or if loading failed.
	private Playlist loadPlaylist(final String filename, final long expireAfter) {
		Playlist pl = null;
		loader = new Playlist.Storage();
		if (loader != null) {
			try {
				// The age is measured from before the load. A timestamp in the future gives a
				// negative age and counts as stale. For example, a playlist two days old
				// (172800000 ms) exceeds a one-day limit, so it is discarded.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Continue only if loading was neither cancelled nor failed
				if ( (!loader.isCancelled()) && (!loader.hasError()) ) {
					long millisecondsSinceLoading = now - loader.timestamp;
					if ((expireAfter > 0) && ((millisecondsSinceLoading < 0) || (millisecondsSinceLoading > expireAfter))) {
						// Playlist loaded is older than desired maximum age
						// Discard it
						setStatus(PlaylistState.STALE);
					}
					else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistState.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException e) {
				// just show error
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return pl;
	}

	// Replaces the current playlist with its expanded version
	private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId, int trackResId,
			String saveToFilename, boolean saveAfterExpanding) {
		// The static playlist is read once. The rest of this method uses pl even though the static
		// field is replaced further down.
		Playlist pl = currentPlaylist;
		Playlist savePlaylist = null;
		// Do nothing if no current playlist i.e. playlist hasn't been loaded
		if (pl != null) {
			String playlistId = pl.id;

			if (cancelled) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			}
			else {
				Resources res = getResources();
				if ((pl != null) && (res != null)) {
					// The expander is stored in the field before expand runs, so a cancel arriving
					// during expansion can reach it.
					expander = new Playlist.Expander(pl.id, pl.title);
					if (expander != null) {
						// Each resource ID must name a string array. The defaults of 0 do not, and
						// getStringArray throws for them.
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackResId);

						// Restore freshness of pre-expanded playlist
						expander.freshness = pl.freshness;
						// Restore play counter
						expander.playCount = pl.playCount;
						// Copy continuations
						expander.continuations = pl.continuations;
						// Restore current shuffle bag
						expander.shuffleBag = pl.shuffleBag;
						// Keep the owner screen
						expander.ownerClassName = pl.ownerClassName;

						savePlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Nb. if cancelled, broadcast cancelled msg
			if ( (expander != null) && (expander.isCancelled()) ) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}


			if (savePlaylist != null) {
				setStatus(PlaylistState.EXPANDED);
				// Notify the audio service with the expanded playlist
				AudioService.onPlaylistExpanded(savePlaylist);
				
				// Broadcast event to signal new playlist
				if (savePlaylist != null) {
					final Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers see the
					// expanded playlist.
					setCurrentPlaylist(savePlaylist);
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, savePlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// Save if requested
				if (saveAfterExpanding) {
					// The save runs after the expanded broadcast, so status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					handleActionSave(savePlaylist, saveToFilename);
				}
			}
			else {
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, pl.id);
			}
		}
		else {
			setStatus(PlaylistState.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	private void handleActionSave(Playlist pl, String filename) {
		if ( (pl != null) && (filename != null) && (!"".equals(filename)) ) {
			setStatus(PlaylistState.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy acts on this saving
			// storage.
			loader = new Playlist.Storage(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistState.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				// just show error
				e.printStackTrace();
			}
		}
		// This is reached for invalid arguments or an IOException. A null filename is left out of
		// the error broadcast.
		setStatus(PlaylistState.ERROR_SAVING);
		// Passing filename alone here, for user to try different file if they want
		broadcastError(filename, null);
	}

	// Updates status, and saves it in the preferences store so it can be read from other components
	private void setStatus(PlaylistState status) {
		// commit() writes synchronously, so readStatus in other components sees the new status
		// once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistState readStatus(ContextWrapper contextWrapper) {
		PlaylistState status = PlaylistState.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains("STATUS") ) {
			String savedStatus = prefs.getString("STATUS", PlaylistState.UNKNOWN.name());
			// Stored values always come from name(), so valueOf only throws if a PlaylistState
			// constant is renamed or removed.
			status = PlaylistState.valueOf(savedStatus);
		}
		return status;
	}

	/**
	 * Returns whether playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// This reads the persisted status, so it reflects the last setStatus even after the
		// service has stopped.
		PlaylistState st = readStatus(contextWrapper);
		return ( (st == PlaylistState.SAVING) || (st == PlaylistState.EXPANDING) );
	}

	/**
	 * Returns whether playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistState st = readStatus(contextWrapper);
		return ( (st == PlaylistState.LOADING) || (st == PlaylistState.EXPANDING) );
	}

	/**
	 * Returns whether the playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistState.EXPANDING);
	}

	// Extras used in broadcast messages
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


	// Broadcasts an error message, with status and current filename & playlistId, so calling activity
	// can provide informative feedback to user
	private void broadcastError(String filename, String playlistId) {
		// Broadcast
		Intent errorIntent = new Intent();
		// The status is read when this is called, so setStatus must be called before
		// broadcastError.
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is the PlaylistState name of the failure
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// filename refers to the filename that was attempted
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Playlist ID so the Activity can discard the results if its playlist has changed
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
