/*
 * Runs a playlist screen for one bundled set of tracks: it builds or loads the playlist, binds to
 * AudioService to drive playback, and mirrors the player in a seek bar, time labels, play and
 * pause buttons and shuffle and repeat indicators. Loading, expanding and saving go to
 * Audio566296_PlaylistManager as service intents, and results return as local broadcasts caught by
 * PlaylistManagerReceiver; player changes arrive the same way through AudioServiceReceiver. Once
 * the two playlists match, activity and service hold one Playlist object. Shuffle and repeat
 * choices persist in shared preferences, and a row context menu covers sounds, sharing, caching
 * and track info.
 */
package com.galdaza.slowremix.dj;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the control buttons wired in onCreate and as the adapter's row
 * and context-menu listener, so taps on controls, taps on rows and long presses on rows all land
 * in this one instance.
 */
public class Audio566296 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    /**
     * Request codes for the storage permission prompt; each also names the sound type to set, and
     * is held in pendingRequestCode while the prompt or the settings screen is open, with -1
     * meaning nothing is pending.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int RINGTONE_PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to replay
     * the stored sound request.
     */
    private static final int MODIFY_AUDIO_SETTINGS_REQUEST_CODE = 50;

    /**
     * Preference file and keys for the shuffle and repeat modes, stored as enum constant names and
     * read back with valueOf, so renaming a constant makes an old stored value throw
     * IllegalArgumentException on load.
     */
    private final static String PREFS_NAME = "com.galdaza.slowremix.dj.AudioActivity";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context menu group ids: onContextItemSelected picks the action from the group, while the
     * item id of each entry carries the playlist position of the row.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_REMOVE_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts a track info lookup.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one navigator serves every instance; isParentReachable asks it whether
     * up-navigation has a parent to go to.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    private int controlsColor;
    private String statusText;
    /**
     * Set from the binder on connect and cleared in onDestroy; most methods test it for null
     * because the bind completes asynchronously, some time after onStart asks for it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop, so null means
     * not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a cleanup run does not continue after the screen stops.
     */
    private CacheCleanupTask cacheTask;
    /**
     * Inflated with the track info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset of the track info dialog, saved to and restored from the instance
     * bundle so an open dialog comes back with the same content after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null only while a lookup is pending, and saved
     * in the bundle so a recreated screen still knows the lookup it was waiting on.
     */
    AudioItem pendingItem;
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null; a later lookup for the same
     * stream shows what is known without querying it again.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    /**
     * True only on a fresh start not opened from the notification; the first point where both the
     * playlist and the service exist then plays track 0 once and clears it.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the options menu has created the refresh
     * item; onCreateOptionsMenu starts the animation then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for playlists that are expanded from
     * resources.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, saved across
     * restarts, and checked by onPrepareDialog before it fills the view.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves it; the share actions use it to name the app when no track
     * text is available.
     */
    int appNameResId = -1;
    /**
     * Sound request waiting on a permission prompt or the settings screen; both values are -1 when
     * nothing waits.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the controls; applyThemeColors overwrites both from the toolbar theme or
     * the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested
     * marks a bindService call not yet matched by unbindService, so onStart does not bind twice
     * and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 when absent; played once by the service
     * connection or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service's playlist is adopted when it matches ours, so both sides share one
     * object and its current index; when the service holds none or an empty one, ours is handed
     * over. A non-empty service playlist for other tracks is left in place. Auto-play then runs at
     * most once, an explicit track winning over the initial-load track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get() can yield null, which is why the later steps test audioService again before
            // using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused player on this playlist is shown as a blinking time label.
            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no usable playlist, so ours is given with start position 0
                    // and auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: opened with AutoPlayTrack 3, playTrack(3) runs and both autoPlayTrack
                // and initialLoad are cleared, so a later reconnect plays nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    playTrack(0);
                    initialLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service reference and marks it bound, then gives it two cache
     * file names in a fixed order, selectFile before loadIfNotFound. A disconnect clears the flag
     * and cacheLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio566296_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Ticks run only between startBlinking and stopBlinking, which the code calls when this
     * playlist pauses and when it resumes or stops; stopBlinking also forces the label back to
     * visible so it does not stay hidden after a pause.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle the current time display
            if (currentTimeView != null) {
                int visibility;

                // Each tick flips visibility. timeVisible holds the state the next tick will
                // apply, so the view alternates between shown and hidden.
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service for the play position and pushes it to the seek bar and time label. It
     * reposts itself after 1000 ms only while the service reports playing, so a pause or stop ends
     * the chain; updatePlayerUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                // A position of -1 means the player has none, and the label falls back to 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: title, then a bracketed list of whichever of album, artist
     * and year are non-empty, then the URI for a remote item. Example: title "Song", album "Live",
     * no artist, year "1999" gives "Song (Live, 1999)", and a remote item adds a space and its
     * URI. An item with no title uses its URI alone; either way the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // details starts as " (" and present fields are joined with ", "; the bracket is only
            // opened when at least one field is present, so a bare title gets no brackets.
            if (hasAlbum || hasArtist || hasYear) {
                String details = " (";

                if (hasAlbum) {
                    String withAlbum = details + album;

                    if (hasArtist) {
                        details = withAlbum + ", " + artist;
                    }
                    else {
                        details = withAlbum;
                    }

                    if (hasYear) {
                        details = details + ", " + year;
                    }
                }
                else if (hasArtist) {
                    details = details + artist;

                    if (hasYear) {
                        details = details + ", " + year;
                    }
                }
                else if (hasYear) {
                    details = details + year;
                }
                details = details + ")";
                nowPlaying = nowPlaying + details;
            }
            if (audioItem.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying = nowPlaying + " ";
                }
                nowPlaying = nowPlaying + audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * requestCode selects the sound type (ringtone, notification or alarm), and position
     * carries the playlist position, not a RingtoneManager type. Both are stored so the permission
     * callbacks can replay the request.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Only external storage write access is checked here; callers check write-settings access
        // with canWriteSettings before reaching this method.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request waits behind a dialog: OK
            // asks using the stored request code, while Cancel, any other button or a back-press
            // clears the pending pair so no later callback replays it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio566296.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // Without a rationale the prompt opens at once; onRequestPermissionsResult then
                // maps the code to a sound type and uses pendingPosition.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held the sound is set right away and the pending pair
            // cleared, since no callback will follow; an unknown code sets nothing.
            switch (requestCode) {
                case RINGTONE_PERMISSIONS_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_PERMISSIONS_REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the age limit
     * through unchanged; callers pass 0 or 86400000 ms (24 hours). The reply arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the second of which makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {

        Intent intent = new Intent("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.action.LOAD",
                null,
                this,
                Audio566296_PlaylistManager.class
        );

        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME",
                "Audio566296_playlist.json");
        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Clears the pending lookup first, so a late cancel of the progress dialog finds nothing to
     * cancel, then posts the dialog work to handler, which was created with the activity on its
     * main thread. Null or empty metadata shows only the item's own title and description.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With metadata, a non-empty song title goes under the item title after a
                    // blank line; "Radio" with song "Tune" gives "Radio", two separators, "Tune".
                    // Status lines follow: online when serverStatus is non-zero, then listener
                    // counts, peak, max and bitrate, each on its own line.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                audioItem.title + sep +
                                sep + metadata.getSongTitle() :
                                audioItem.title;
                        trackInfoShoutcast = getString(metadata.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline
                        ) + sep + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        ) + sep + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners)
                        ) + sep + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners)
                        ) + sep + getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate)
                        );
                    }
                    // Tag fields are emptied so values from an earlier local track do not appear
                    // beside stream data.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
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
            public final void run() {
                new TrackInfoLoadedListener(Audio566296.this, item).onTrackInfo(info);
            }
        });
    }

    /**
     * The lookup has answered: a cancel of the progress dialog no longer has anything to cancel.
     */
    void resetTrackInfoRequest() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * New texts show from their top.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * An info dialog left from an earlier track is dropped, so the next show builds it with the
     * new texts.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shuffle shows in the primary colour; sequential or any other mode uses the secondary colour
     * and resets the icon, and the chosen colour then tints the image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            int color = 0;

            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    color = secondaryColor;
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                    ));
                    break;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, reshuffling each when
     * switching to shuffle; the service's list is not reshuffled when it has the same tracks as
     * ours, so a list sharing our tracks is not shuffled twice. The mode name is committed to
     * preferences, where loadShuffleMode and the menu read it back, and a non-empty message is
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat-one has its own icon; ALL_TRACKS and OFF share the plain icon and are told apart only
     * by primary versus secondary colour, applied by the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            int color = 0;

            switch (mode) {
                case OFF:
                    color = secondaryColor;
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    break;
                case ONE_TRACK:
                    color = primaryColor;
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                    ));
                    break;
                case ALL_TRACKS:
                    color = primaryColor;
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    color = secondaryColor;
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    break;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: the service first, then our playlist, the indicator, the
     * stored preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives;
     * the cancel listener covers back-press and outside taps, which do not reach the click
     * listener.
     */
    private void showPermissionDialog(String message,
                                DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Playback of another playlist counts as not playing here, so this screen then offers play;
     * after the call exactly one of the two buttons is visible, each looked up if not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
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

    /**
     * True only for a non-null URL that differs from the last stream that returned no metadata.
     * Example: with lastBadUrl "u1", "u1" gives false, "u2" gives true and null gives false.
     */
    private boolean isDifferentFromLastBad(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Same pending-pair bookkeeping as setSoundWithPermission, but OK opens the system screen that
     * grants this package write-settings access. On return, onActivityResult replays the stored
     * request only if access was granted.
     */
    private void requestSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent modifySettingsIntent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        modifySettingsIntent.setData(Uri.parse(
                                "package:com.galdaza.slowremix.dj"));
                        startActivityForResult(modifySettingsIntent,
                                MODIFY_AUDIO_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.syncState();

                // When the service holds a different playlist object, the new one is handed over
                // only if it matches the service's; otherwise the method returns and the service
                // keeps its own list.
                if (!servicePlaylist.isEqual(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used only if it still points at the item the
                    // player has; otherwise the player's item is searched in the new list, first
                    // as an item and then by URI. Example: if that item now sits at row 5 of the
                    // reloaded list, indexOfItem returns 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1 when nothing was
                    // found, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the new playlist before it replaces the
                // service's.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is kept and its text replaced, so a rapid series of messages updates a single
     * toast instead of queuing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colour -1 means no swatch: primary then comes from the toolbar theme's control colour, and
     * keeps its current value when no theme is set. Secondary starts equal to primary and, with a
     * theme, is derived from the theme and primary. Play, pause, prev, next, title and both time
     * labels take primary; the shuffle and repeat indicators take secondary.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(
                    ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in a fixed order, each failure showing a long toast and returning: storage
     * mounted, playlist present, position valid, item not a live stream, and for ringtones a phone
     * radio. Only then does SetRingtoneService get the item, the playlist's audio folder and the
     * RingtoneManager type; its outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)
            ), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)
            ), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

        ringtoneIntent.putExtra("com.galdaza.slowremix.dj.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.galdaza.slowremix.dj.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        ringtoneIntent.putExtra("com.galdaza.slowremix.dj.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The index is set on our playlist even if nothing else can go ahead. The item comes from the
     * adapter, so position counts rows of the adapter's playlist. With an item and a service, the
     * playlist is handed over and a play intent carrying TRACK_INDEX is started; when not bound
     * yet, the same intent is also bound and the UI refresh is left to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            playIntent.putExtra("com.galdaza.slowremix.dj.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Force setTrackTitle() to look the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers pass only the ringtone, notification and alarm
     * types.
     */
    private String getSoundTypeName(int type) {
        int nameResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * statusText is kept even when the view is missing; updatePlayerUi compares it with no_track
     * to decide whether to take the service's text, and it is saved across restarts.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Describes the playlist to build (resource path, update mode, stored shuffle and repeat
     * modes, owner class) and puts it in the manager's static slot before the EXPAND intent, which
     * carries the ids of the four resource arrays and asks for a save afterwards. The manager
     * answers with PLAYLIST_EXPANDED or an ERROR broadcast; the receiver stops the refresh
     * animation started here on PLAYLIST_EXPANDED and on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio566296_PlaylistManager.class
        );
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio566296/playlist_1006431_845159_566296";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio566296_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio566296_track_files);
        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio566296_track_titles);
        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio566296_track_descriptions);
        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio566296_track_types);
        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME",
                "Audio566296_playlist.json");
        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the row saved under listIndex by savePlaybackState. Auto-play runs only when the
     * service is stopped, or paused on another playlist, so running playback is not cut off. An
     * explicit track is consumed either way; without one, track 0 plays only on an initial load,
     * and initialLoad is cleared once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio566296)
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!initialLoad) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            initialLoad = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes; the list scroll and player state go to getPreferences
     * instead, a separate file for this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF and valueOf never returns null, so with preferences present
     * the fallbacks below are not reached; they apply only when getPrefs returns null. A stored
     * name that is not a constant throws IllegalArgumentException from valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;

        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()
            ));
        }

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

    /**
     * Same lookup as loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The first fully visible row, or 0 when none is, goes to this activity's own preferences with
     * the playlist's player state name and current index; refreshList reads listIndex back.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and our playlist matches the one loaded in the service; most
     * UI updates and all service broadcasts are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist())
        );
    }

    /**
     * Before API 23 write-settings access is granted at install, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean canModify = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canModify = Settings.System.canWrite(this);
        }
        return canModify;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
     * telephony, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Without a refresh item yet, the request is remembered and replayed in onCreateOptionsMenu;
     * expanding the item's action view is the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. When this playlist is not
     * the one in the service, everything resets to a no_track state and blinking stops. Otherwise
     * the bar spans the track duration, position and duration show formatted or as 0:00 for -1,
     * and the one-second updater starts while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            String status = getString(R.string.no_track);

            setTrackTitle(status);

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text is taken only when no title is shown yet or it reads
            // no_track, so a title set by broadcasts, such as an error message, is not overwritten
            // here.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getCurrentPosition();

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalDuration = audioService.getDuration();

            if (totalDuration != -1) {
                setTotalTime(TimeFormatter.format(totalDuration));
            }
            else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            // Without a current track only the bar resets; the title and time labels keep what
            // they showed.
            seekBar.setProgress(0);
        }

        // The listener is replaced on every call; only user drags seek, and only on this playlist,
        // though the label follows the thumb whenever a service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.action.SAVE",
                null,
                this,
                Audio566296_PlaylistManager.class
        );

        intent.putExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.FILENAME",
                "Audio566296_playlist.json");
        Audio566296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping the timer and restoring visibility both wait until currentTimeView has been looked
     * up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes come from preferences, not from the playlist, so the indicators show the stored
     * choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back; track info
     * needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566296_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * parentNavigator decides, with the "material" key, whether up-navigation can reach a parent
     * screen.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: with access granted, the stored request is replayed
     * only when both pending values are set; without access they are cleared. Every request code
     * is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MODIFY_AUDIO_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                        setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on our playlist at its current index, or 0 without a playlist.
     * Prev and next go to the service when it plays this playlist; otherwise they only move our
     * playlist's cursor and redraw, so the highlighted row changes without any sound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    playIntent.putExtra("com.galdaza.slowremix.dj.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles from the stored mode rather than from the indicator: SEQUENTIAL becomes
            // SHUFFLE, anything else becomes SEQUENTIAL.
            case R.id.indicator_shuffle:
            {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu; -1 and unknown groups go to
     * the superclass, and every handled group returns true, even when its checks let nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info starts by showing the progress dialog; onPrepareDialog then launches the
            // loader for pendingItem.
            case GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
            case GROUP_SET_RINGTONE:
            // Each sound entry first needs write-settings access; without it the settings screen
            // is requested with the same code and position, and the storage permission check
            // follows once access exists.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE_PERMISSIONS_REQUEST_RINGTONE, position);
                }
                else {
                    requestSettingsPermission(RINGTONE_PERMISSIONS_REQUEST_RINGTONE, position);
                }
            }
            break;
            case GROUP_SET_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION, position);
                }
                else {
                    requestSettingsPermission(RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION, position);
                }
            }
            break;
            case GROUP_SET_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(RINGTONE_PERMISSIONS_REQUEST_ALARM, position);
                }
                else {
                    requestSettingsPermission(RINGTONE_PERMISSIONS_REQUEST_ALARM, position);
                }
            }
            break;
            // Share text comes from buildNowPlayingText, with a line naming the app as the
            // fallback for an empty result; a missing playlist or item gives an error toast
            // instead.
            case GROUP_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                int errMsgId = 0;

                if (playlist == null) {
                    errMsgId = R.string.error_no_playlist;
                }
                else {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem == null) {
                        errMsgId = R.string.error_could_not_get_selected_item;
                    }
                    else {
                        String message = buildNowPlayingText(audioItem);

                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    AppInfo.getName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                }
                if (errMsgId != 0) {
                    Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
            // Only downloadable, non-live items qualify. The play request for after the download
            // carries the track index, player type, playlist id, the manager's action prefix, the
            // title and a PendingIntent that loads the playlist file; it is wrapped in a
            // PendingIntent and handed to the cache service, directly when bound or through a
            // DOWNLOAD intent otherwise. Each PendingIntent gets a fresh id from IdGenerator as
            // its request code.
            case GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = audioItem.title;

                    Intent playIntent = new Intent("com.galdaza.slowremix.dj.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                    );
                    playIntent.putExtra("com.galdaza.slowremix.dj.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio566296_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.galdaza.slowremix.dj.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Audio566296_PlaylistManager.createLoadIntent(
                            this, "Audio566296_playlist.json");

                    playIntent.putExtra("com.galdaza.slowremix.dj.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0
                            )
                    );

                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            playIntent,
                            0
                    );

                    // A null PendingIntent aborts with an error toast before any download is asked
                    // for.
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false,
                                true, pendingIntent);
                    }
                    else {
                        Intent intent = new Intent(
                                "com.galdaza.slowremix.dj.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", true);
                        intent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            // Queues a download without playing it, with the same bound or unbound split as
            // download-and-play.
            case GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent(
                                "com.galdaza.slowremix.dj.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.galdaza.slowremix.dj.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            case GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
            case GROUP_PLAY:
            case GROUP_PLAY_NOW:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case GROUP_PAUSE:
            if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(pauseIntent);
            }
            break;
            case GROUP_STOP:
            if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(stopIntent);
            }
            break;
            // The current track of the playing list is also rewound in the player; other tracks
            // only have their stored progress, keyed by getItemKey, set to 0, and only when the
            // cache service exists. The list redraws only if something was reset.
            case GROUP_RESET_PROGRESS:
            if (audioService != null && playlist != null) {
                boolean progressReset = false;

                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    // The selected track is the current one: rewind the player as well.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getItemKey(position), 0);
                    }
                    progressReset = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(
                            playlist.getItemKey(position), 0);
                    progressReset = true;
                }

                if (progressReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case GROUP_REMOVE_CACHE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent(
                                "com.galdaza.slowremix.dj.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.galdaza.slowremix.dj.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
            default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls stub is inflated before any lookup, buttons and the list are wired, saved
     * dialog and status state is restored, and then the playlist is built from resource arrays,
     * loaded from its saved file, or left to a manager job already running. Theme colours are
     * applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566296_activity_title);

        // The controls stub is inflated before the buttons are looked up. Buttons inside it do not
        // exist until then. Passing View.NO_ID as the inflated id leaves the inflated view with the
        // id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        boolean needTrackInfo = false;

        // Restores the fields onSaveInstanceState wrote; a saved pending item marks an interrupted
        // lookup, which sets the load age limit below to 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent startupIntent = getIntent();
        boolean fromNotification = false;

        if (startupIntent != null) {
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
        }
        // A restart from saved state or from the notification must not restart playback, so only a
        // fresh launch plays the first track.
        initialLoad = (bundle == null && !fromNotification);

        // With no manager job running, a non-expandable playlist is built at once from the
        // resource arrays with the stored modes, while an expandable one is loaded from its file
        // and gets a refresh action; the age limit is 0 when a track info dialog is open or
        // pending, else 24 hours. While a job runs nothing new starts: a fresh start only
        // recomputes the refresh action, and an expand shows the animation.
        if (!Audio566296_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566296_track_types,
                    R.array.Audio566296_track_files);

            if (!playlistExpandable) {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio566296/playlist_1006431_845159_566296";
                Playlist.Builder configured = builder.fromResources(this,
                        R.array.Audio566296_track_files,
                        R.array.Audio566296_track_titles,
                        R.array.Audio566296_track_descriptions,
                        R.array.Audio566296_track_types);
                configured.updateMode = Playlist.UpdateMode.AUTOMATIC;
                configured.shuffleMode = loadShuffleMode();
                configured.repeatMode = loadRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshList();
            }
            else {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || needTrackInfo) ? 0L : 86400000L);
            }
        }
        else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566296_track_types,
                        R.array.Audio566296_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio566296_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The track info dialog's content view is kept in trackInfoView so onPrepareDialog can fill
     * it; OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels the running
     * loader, clears the request and removes the dialog, but only when a loader is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the bar when enabled and removed otherwise; refresh stays only when
     * needRefreshAction is set, and a remembered refresh animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and clears the request and the service reference before the
     * superclass tears the screen down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled is set only where an action ran, so any other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when it has a track, skipping the no_track
            // text and appending the URI for remote items; else the current item of our playlist;
            // else a line naming the app.
            case R.id.share:
            {
                String sharedText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioName = audioService.getNowPlayingText();

                    if (audioName != null && audioName.length() > 0 &&
                        !audioName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, audioName);
                    }
                    AudioItem queueItem = audioService.getCurrentItem();

                    if (queueItem != null && queueItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + queueItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For track info, each section (artist, album, year, stream status, description) shows its
     * heading, divider and text only when its value is non-empty and hides all three otherwise;
     * only the title falls back to track_has_no_title. The stored scroll offset is applied in a
     * post so it runs after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        String value = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ? trackInfoTitle : getString(
                        R.string.track_has_no_title);
                        text.setText(value);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Scroll the scrollview back into place
                            final ScrollView scrollview = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog is what starts the lookup; without a pending item the
            // dialog's removal is posted instead. Live streams use the metadata loader unless the
            // stream already failed, bundled assets open a file descriptor under the playlist's
            // audio folder, and everything else goes to the remote loader. Each loader is stored
            // in trackInfoTask so a cancel or onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem requestedItem = pendingItem;

                if (requestedItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (requestedItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(requestedItem.uri)) {
                        pendingItem = requestedItem;
                        TrackInfoLoader.Callback metadataListener = new TrackInfoLoader.Callback() {
                            @Override
                            public void onLoadFinished(StreamMetadata metadata) {
                                if (metadata == null) {
                                    // Remember the stream so it is not queried again.
                                    lastBadUrl = requestedItem.uri;
                                }
                                showTrackInfo(requestedItem, metadata);
                            }
                        };
                        // The metadata loader runs on the stream URI, and its callback records a
                        // null result in lastBadUrl before showing what it got.
                        StreamMetadataLoader newTask = new StreamMetadataLoader(metadataListener);

                        trackInfoTask = newTask;
                        newTask.execute(new String[]{requestedItem.uri});
                        break;
                    }
                    // An earlier request for this stream failed; show what is known without asking again.
                    showTrackInfo(requestedItem, StreamMetadata.empty());
                    break;
                }

                pendingItem = requestedItem;
                // On any result the request is cleared and the dialog texts are set on the
                // handler's thread; a null info leaves artist, album and year empty.
                TrackInfoLoader.Callback infoListener = new TrackInfoLoader.Callback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = requestedItem.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = requestedItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (requestedItem.isAsset()) {
                    AssetTrackInfoLoader newTask = new AssetTrackInfoLoader(infoListener);

                    trackInfoTask = newTask;

                    try {
                        String fileName = requestedItem.uri;
                        String audioFolder = playlist.audioFolder;
                        // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" from the asset root.
                        String path = audioFolder != null && !"".equals(audioFolder) ?
                                audioFolder + "/" + fileName : fileName;

                        newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened clears the request and dismisses the
                        // progress dialog, and no info is shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    break;
                }
                RemoteTrackInfoLoader newTask = new RemoteTrackInfoLoader(infoListener);

                trackInfoTask = newTask;
                newTask.execute(new String[]{requestedItem.uri});
                break;
            }
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the stored modes each
     * time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                MenuItem shuffleModeItem = null;

                switch (loadShuffleMode()) {
                    case SHUFFLE:
                        shuffleModeItem = sub.findItem(R.id.shuffle_mode_on);
                        break;
                    case SEQUENTIAL:
                    default:
                        shuffleModeItem = sub.findItem(R.id.shuffle_mode_off);
                        break;
                }

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                MenuItem repeatModeItem = null;

                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeItem = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant the sound is set for the stored position; a denial sets nothing. The pending pair
     * is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Expandable playlists only: if the manager's stored status is EXPANDED the playlist is
     * expanded again, and if it is SAVED the file is reloaded with a 24-hour age limit; other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetTimer();
            PlaylistState playlistState = Audio566296_PlaylistManager.readStatus(this);

            if (playlistState == PlaylistState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistState.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retainingConfig becomes true when the system keeps state across a configuration change;
     * onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from its view only while the dialog is open, so a reopened
     * dialog returns to where it was; all other values are copied from fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player once per start, marked by bindRequested so a repeated call waits for the
     * pending connection. The three receivers are registered only when absent, matching onStop's
     * unregister, and the UI is refreshed from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galdaza.slowremix.dj.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdaza.slowremix.dj.broadcast.STATE_CHANGED");
            filter.addAction("com.galdaza.slowremix.dj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galdaza.slowremix.dj.broadcast.POSITION_CHANGED");
            filter.addAction("com.galdaza.slowremix.dj.broadcast.TRACK_CHANGED");
            filter.addAction("com.galdaza.slowremix.dj.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdaza.slowremix.dj.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galdaza.slowremix.dj.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio566296_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even if the connection has not arrived yet, since bindService already registered
        // it.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views dropped here are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * vibrant -1 means no swatch colour, so the controls background is left alone; primaryDark
     * goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int primaryDark) {
        if (vibrant != -1) {
            controlsColor = vibrant;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout set here must contain the music_controls stub, the seek bar and the recycler that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galdaza.slowremix.dj.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galdaza.slowremix.dj.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both swap in the manager's playlist with the stored modes, sync it into
     * the service and redraw; whether the service was on our list is worked out before the swap,
     * while playlist is still the old object. LOADED also saves, refreshes the player UI and
     * blinks when paused. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as on our list when it has no playlist or its list matches
                // the old one; such a service also gets the new list directly.
                boolean isPlayingList = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist savedPlaylist = Audio566296_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist savedPlaylist = Audio566296_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            }
            else if ("com.galdaza.slowremix.dj.Audio566296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galdaza.slowremix.dj.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistState constant.
                    PlaylistState state = PlaylistState.valueOf(status);

                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. State changes set
     * buttons, time label, title and blinking to match, then redraw the rows so each row's status
     * updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galdaza.slowremix.dj.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galdaza.slowremix.dj.extra.STATE");
                intent.getIntExtra("com.galdaza.slowremix.dj.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state)) {
                    // Preparing is treated like playing for the buttons, with the position reset
                    // to zero and blinking stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless it already reads no_track, so a finished
                    // track leaves no stale title.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts the one-second position
                    // updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused keeps the position shown and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galdaza.slowremix.dj.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, and nothing updates until the seek
                // bar has been looked up.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.galdaza.slowremix.dj.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.galdaza.slowremix.dj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galdaza.slowremix.dj.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Ignore now-playing text that arrives after playback has stopped.
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.galdaza.slowremix.dj.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if ("com.galdaza.slowremix.dj.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message when one is given.
                String message = intent.getStringExtra("com.galdaza.slowremix.dj.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * activity must be set before execute. doInBackground reads its fields from the background
     * thread, and onPostExecute reads them on the main thread. changed is true when any cache entry
     * changed, and it triggers one list redraw.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {

        Audio566296 activity;

        /**
         * Walks every row and reconciles its cache entry: a pinned entry whose file is gone is
         * unpinned, and a downloaded, unpinned entry is pinned if its file exists or reset to NONE
         * if not. With a service, queued entries are queued again when a network is up, PLAYING or
         * STREAMING marks on other rows become STOPPED, and the current track takes PLAYING,
         * STREAMING or PAUSED from the player. isCancelled is checked before each row, so onStop's
         * cancel ends the loop early.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Bring the cache entries in line with the files on disk and the player state.
                boolean fileExists = false;
                boolean hasStorage = ConnectivityChecker.isStorageAvailable();
                boolean hasNetwork = ConnectivityChecker.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Only when this playlist is loaded in the service is the player's item used
                    // as the current one; otherwise each row is compared with AudioItem.empty().
                    AudioItem currentItem = isPlayingList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackNum = 0;
                    int trackCount = activity.playlist.size();

                    while (trackNum < trackCount && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackNum);

                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(mediaUrl);

                                if (cacheItem.pinned) {
                                    // Unpin the entry if its file is gone.
                                    fileExists = hasStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(mediaUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Pin the entry if its file exists, otherwise reset its status.
                                    fileExists = hasStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(mediaUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                mediaUrl, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads are resubmitted only while a network is
                                // available; a PLAYING or STREAMING mark on a row that is not the
                                // player's current track becomes STOPPED.
                                if (hasNetwork && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isPlayingList || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(mediaUrl,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status status = activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;

                                    activity.audioCacheService.setStatus(mediaUrl, status);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(mediaUrl,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        trackNum++;
                    }
                }
                else {
                    int trackNum = 0;
                    int trackCount = activity.playlist.size();

                    while (trackNum < trackCount && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackNum);

                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;

                            if (activity.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(mediaUrl);

                                if (cacheItem.pinned) {
                                    fileExists = hasStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(mediaUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileExists = hasStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(mediaUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                mediaUrl, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        trackNum++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws once, and only for an uncancelled run that changed something while the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
