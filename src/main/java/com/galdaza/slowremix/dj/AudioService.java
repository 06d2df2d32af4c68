/*
 * Plays a playlist as a bound and started service. Start commands go from onStartCommand through
 * play to startTrack, which builds a fresh MediaPlayer per track; onPrepared starts the audio and
 * enters the foreground, onCompletion asks the Playlist for the next track, and every error goes
 * through fail. Each state change is copied into the playlist's playerState and broadcast locally.
 * A PLAY that names a playlist other than the held one waits in pendingPlaylistId until
 * onPlaylistLoaded posts that playlist back on the main thread. Only instance is read from other
 * threads; the other fields are used on the main thread.
 */
package com.galdaza.slowremix.dj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, one track after another, and tells the screens about it by
 * local broadcast. Screens bind to it to read its state, and start it with the PLAY, PAUSE, STOP,
 * PREV and NEXT actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.galdaza.slowremix.dj.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.galdaza.slowremix.dj.extra.";
    private static final String BROADCAST_PREFIX = "com.galdaza.slowremix.dj.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist managers' calls, which come from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in milliseconds.
     */
    int startPosition;

    /**
     * When set, the next playlist handed to the service starts playing at its current track.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Id of a playlist that a PLAY asked for and that has not yet arrived; null when nothing is
     * waiting.
     */
    private String pendingPlaylistId;
    /**
     * Track to select once the pending playlist arrives; -1 lets play pick the first track in play
     * order.
     */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager when it has loaded a playlist. A PLAY request that was waiting
     * for this playlist plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Managers call this from their worker threads, so the hand-over is posted to the main
        // looper, the thread that runs the service's other methods and MediaPlayer callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;

                // A playlist whose id differs from the pending one is ignored, so a late load for
                // an earlier request cannot replace the current playlist; a missing service drops
                // it too.
                if (service != null && loaded != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    loaded.setCurrentIndex(service.pendingTrack);
                    // autoPlay is set just before setPlaylist so that setPlaylist starts the track
                    // at once and clears the flag again.
                    service.setAutoPlay(true);
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with a playlist that it has just expanded. As for a loaded one,
     * a PLAY request that was waiting for this playlist plays now.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so playlist managers reach the service as soon as it exists; onDestroy clears
        // it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so no MediaPlayer outlives the
        // service.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the current track is used, or -1 when no playlist is
            // held, which play turns into the first track in play order.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            // Only a named playlist that differs from the held one is fetched; naming the held
            // playlist, or naming none, plays from the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index,
                        (PendingIntent)intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // previous and next move the cursor themselves, so startTrack gets the new current
            // index; when they return false nothing is restarted.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after the system kills the service it is not recreated just to receive
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The named playlist is not the one held: its manager is asked to load it, and the track
     * plays when onPlaylistLoaded hands it over.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // Both values are recorded before send, since onPlaylistLoaded can run at any moment after
        // the load starts.
        pendingPlaylistId = playlistId;
        pendingTrack = index;

        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means no load will arrive, so the wait is dropped;
                // pendingTrack is only read when a loaded id matches, so it can stay.
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Plays the track at index, or the first in play order when index is not a track. The paused
     * current track resumes, and the one already playing goes on.
     */
    private void play(int index) {
        // With no playlist or an empty one a PLAY does nothing, and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 on a sequential list of three resets the cursor, and next finds -1 at
        // position -1 of [0, 1, 2], so the index becomes 0; when shuffling it becomes the first
        // entry of the shuffle bag.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // The identity test on the item keeps a newly loaded playlist whose cursor happens to
        // match from being taken for the track already in the player; a different object means a
        // restart.
        boolean isCurrent = playlist.isCurrentIndex(index) && playlist.getItem(index) == currentItem;

        // Paused is only set by pause while a player exists, so player is non-null here.
        if (isCurrent && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
        else if (!isCurrent || state == State.Stopped) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Each track gets a new MediaPlayer; the old one is released first so only one player
        // holds audio resources.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                // Bundled tracks are read from the app's assets under the playlist folder: folder
                // "jazz" with uri "a.mp3" opens "jazz/a.mp3", while a null or empty folder opens
                // the uri alone.
                String folder = playlist.audioFolder;
                try (AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ?
                        folder + "/" + currentItem.uri : currentItem.uri)) {
                    // The offset and length are needed because an asset sits inside the package
                    // file; the descriptor is closed by try-with-resources once setDataSource
                    // returns, and the player no longer needs it then.
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast and the new title and index announced before prepareAsync, so
            // screens show the new track while it buffers.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
                    .putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A stored start position is applied once and reset to 0, so later tracks start from their
        // beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        playlist.playCount++;
        setState(State.Playing);
        // The service enters the foreground only once audio plays; calling it again for each track
        // replaces the notification with the new title.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets ONE_TRACK repeat the same index; when next returns false at the end of
        // the list, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance to another track.
        return true;
    }

    private void fail() {
        // With no current item the message carries an empty title rather than the no_track text.
        String title = currentItem != null ? getNowPlayingText() : "";
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    private void pause() {
        // Only a playing track pauses; a pause while Preparing is ignored, and the track still
        // starts once prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            // Setting player to null makes hasCurrentTrack false until startTrack creates a new
            // one.
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The state is copied into the playlist so whoever holds it can read it without binding;
        // PLAYER_TYPE is always sent as 0.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every category on an intent must be in a receiver's filter for it to match, so receivers
        // must list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification reopens the playlist's screen without restarting playback.
     */
    private Notification buildNotification() {
        // setOngoing keeps the notification from being swiped away while the service is in the
        // foreground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setOngoing(true);

        // Without an owner class the notification has no tap action. NEW_TASK is required to start
        // an activity from a service, SINGLE_TOP reuses the screen when it is on top, and request
        // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras.
        if (playlist.ownerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;

        // The flag is consumed by the first non-null playlist only; a null playlist leaves it set
        // for the next one.
        if (autoPlay && playlist != null) {
            autoPlay = false;
            play(playlist.getCurrentIndex());
        }
    }

    void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track plays or pauses from the network rather than from the app.
     */
    boolean isStreaming() {
        // Remote files and live streams count; bundled tracks never do, and neither does a track
        // still preparing.
        return currentItem != null && currentItem.isRemote() && hasCurrentTrack();
    }

    /**
     * True when a track is loaded in the player: playing or paused.
     */
    boolean hasCurrentTrack() {
        // Preparing is left out, so position and duration report -1 while the track buffers.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    int getCurrentPosition() {
        // -1 means no track is loaded in the player.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not where the player actually lands.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /**
     * The current track's title, or no_track when there is none.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri, so a remote track without a title shows its
        // URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * With no playlist the mode is dropped rather than kept for the next one.
     */
    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings are handed out so screens can build start intents without knowing the
     * prefix.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
