/*
 * Holds the tracks and cursor that AudioService plays, with three ways to produce a playlist:
 * Builder from resource arrays, Expander from playlist files read over HTTP or from assets, and
 * Storage from a saved JSON file. next and previous walk either the natural order or the shuffle
 * bag and follow the repeat mode. Playlists built or loaded on worker threads are created inside a
 * lock on Playlist.class, and a reader on another thread calls syncState, which takes the same
 * lock, to see their fields. The cursor and modes are volatile because the service and the screens
 * read them on different threads.
 */
package com.galdaza.slowremix.dj;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A screen's list of tracks, with its play cursor, shuffle order and modes. The id is the
 * playlist's path, which is also the asset folder that its bundled tracks live in.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ONE_TRACK only holds the cursor when a track ends by itself; ALL_TRACKS makes both next and
     * previous wrap around.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        // The playlist is expanded again from its playlist files when they change
        AUTOMATIC
    }

    public enum AdvanceMode {
        // The user asked for the next track
        MANUAL,
        // The current track ended
        AUTOMATIC
    }

    /**
     * Compared by matches and isEqual, and also used as the asset folder that Expander reads
     * bundled playlist files from.
     */
    final String id;
    final String title;
    final String audioFolder;
    /**
     * Stays null for a Builder whose updateMode was not set; expanded playlists always get
     * AUTOMATIC.
     */
    UpdateMode updateMode;
    /**
     * Class name of the screen the playback notification reopens; null gives a notification
     * without a tap action.
     */
    String ownerClassName;
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState on every state change, so it reads Stopped until a track
     * first starts.
     */
    volatile AudioService.State playerState = AudioService.State.Stopped;
    // When the tracks were last built from their sources
    long freshness;
    // How many tracks have been started from this playlist
    int playCount;
    // Where to go on with a track, by its uri, in milliseconds
    Map<String, Integer> continuations = new HashMap<>();
    // The play order while shuffling: a permutation of the track indexes
    List<Integer> shuffleBag = new ArrayList<>();
    /**
     * No method here changes this list after construction; the build methods pass in a copy of
     * their own list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex only ever stores -1 or a valid index.
     */
    private volatile int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The asset folder is the id itself, so AudioService opens bundled tracks as id + "/" +
        // uri.
        this.audioFolder = id;
        this.items = items;
    }

    /**
     * A playlist built on one thread and handed to another (the managers build on their worker
     * thread) is published under the class lock. Calling this before reading such a playlist
     * makes everything written to it before it was handed over visible.
     */
    static synchronized void syncState() {
    }

    /**
     * True when any track entry is a playlist file that expands into tracks.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);

        // The files array sets the count; a types array longer than it is ignored, and a shorter
        // one falls back to inference.
        for (int i = 0; i < files.length; i++) {
            if (entryType(types, i, files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        String name = file.toLowerCase(Locale.US);
        return name.endsWith(".m3u") || name.endsWith(".m3u8") || name.endsWith(".pls");
    }

    /**
     * The type that the types array gives an entry, or for a missing one: a playlist file, a
     * remote file for a URL, else a bundled file.
     */
    private static AudioItem.Type entryType(String[] types, int index, String file) {
        // An explicit type wins and must be an exact enum name such as LIVE_STREAM, or valueOf
        // throws IllegalArgumentException; an empty string falls through to inference.
        if (index < types.length && types[index].length() > 0) {
            return AudioItem.Type.valueOf(types[index]);
        }
        if (isPlaylistFile(file)) {
            return AudioItem.Type.PLAYLIST;
        }
        return file.contains("://") ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.ASSET;
    }

    private static String entry(String[] values, int index) {
        // A missing title or description becomes an empty string rather than an index error.
        return index < values.length ? values[index] : "";
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // An out-of-range index returns null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The track's key in the download cache: its uri.
     */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any index outside the list, such as 5 in a three-track list, is stored as -1 rather than
        // kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when the cursor itself is -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches on type, uri and title; with duplicates the first one wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches on uri alone, so entries that differ only in title or type are not told
            // apart; the first wins.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever its tracks are now.
     */
    boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Same playlist with the same tracks in the same order, on the same track.
     */
    boolean isEqual(Playlist other) {
        // The cursor is compared too, so the same tracks on a different current track are not
        // equal; modes and shuffle bag are not compared.
        if (!matches(other) || other.items.size() != items.size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal, and in the same shuffle order, so one shuffle serves both.
     */
    boolean hasSameTracks(Playlist other) {
        // The same object always counts, even before any shuffle bag exists.
        return this == other || (isEqual(other) && shuffleBag.equals(other.shuffleBag));
    }

    /**
     * Makes a new random play order. The current track stays current.
     */
    void shuffle() {
        // Example: three tracks give [0, 1, 2], shuffled to, say, [2, 0, 1]; the cursor does not
        // move, so next goes on from the current track's place in the new order.
        List<Integer> order = indexes();
        Collections.shuffle(order);
        shuffleBag = order;
    }

    private List<Integer> indexes() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A bag whose size differs from the track count, such as an empty one or one left from
            // a different track list, is rebuilt; a bag of the right size is kept.
            if (shuffleBag.size() != items.size()) {
                shuffle();
            }
            return shuffleBag;
        }
        // The sequential order is built anew on each call, so it always covers the current tracks.
        return indexes();
    }

    /**
     * Moves to the next track in play order. At a track's end, repeating one track stays on it.
     * Past the last track the cursor wraps only when repeating all tracks; otherwise it stays and
     * false is returned.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance with a valid current track stays put; MANUAL moves on even in
        // ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // Example: with order [2, 0, 1] and current 0, indexOf gives 1, so position 2 selects
        // track 1; a cursor of -1 gives indexOf -1 and position 0, the first track in order.
        int position = order.indexOf(currentIndex) + 1;

        // Example: at the end of [2, 0, 1] with current 1 the position is 3; without ALL_TRACKS
        // the cursor stays on 1 and false ends playback, while ALL_TRACKS goes back to track 2.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track the cursor wraps only
     * when repeating all tracks; otherwise it goes to the first.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // Example: with order [2, 0, 1] and current 1, indexOf gives 2, so position 1 selects
        // track 0.
        int position = order.indexOf(currentIndex) - 1;

        if (position < 0) {
            // From the first track ALL_TRACKS wraps to the last; otherwise the cursor stays on the
            // first and true is returned, so PREV restarts it. A cursor of -1 gives position -2
            // and always lands on the first.
            position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ?
                    order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the screen's resource arrays.
     */
    static class Builder {
        /**
         * Becomes the playlist's id and asset folder; matches calls equals on the id, so path must
         * be set before build.
         */
        String path;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The playlist takes the screen's title.
         */
        Builder(Context context) {
            // A context that is not an activity gives an empty title.
            title = (context instanceof Activity) ? String.valueOf(((Activity)context).getTitle()) : "";
        }

        Builder fromResources(Context context, int filesResId, int titlesResId,
                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);

            // The files array sets the track count; shorter title or description arrays give empty
            // strings for the missing entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entryType(types, i, files[i])));
            }
            return this;
        }

        Playlist build() {
            // Creating the playlist under the class lock pairs with syncState, so a thread that
            // calls it afterwards sees every field set here.
            synchronized (Playlist.class) {
                // Copied, so later fromResources calls on this builder do not change a playlist
                // already built.
                Playlist playlist = new Playlist(path, title, new ArrayList<>(items));
                playlist.updateMode = updateMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.ownerClassName = ownerClassName;
                // Freshness is the build time, in milliseconds since the epoch.
                playlist.freshness = System.currentTimeMillis();
                return playlist;
            }
        }
    }

    /**
     * Expands a playlist's entries: each playlist file (a bundled .m3u, or a remote .m3u or .pls)
     * becomes its tracks, other entries stay as they are. Runs on a worker thread and can be
     * cancelled from another.
     */
    static class Expander {
        enum State { IDLE, LOADING, EXPANDING, DONE, ERROR, CANCELLED }

        /**
         * These are copied into the built playlist, so the caller sets them before build to carry
         * play count, continuations, shuffle bag and owner over.
         */
        long freshness;
        int playCount;
        Map<String, Integer> continuations = new HashMap<>();
        List<Integer> shuffleBag = new ArrayList<>();
        String ownerClassName;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so a cancel from another thread is seen by the reading and expanding loops.
         */
        private volatile State state = State.IDLE;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }

        private void setState(State newState) {
            // CANCELLED is final: no later step can overwrite it, which keeps build returning
            // null.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(State.EXPANDING);
            try {
                // A cancel is checked between entries and between lines read; afterwards the state
                // stays CANCELLED and build gives null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = entryType(types, i, files[i]);

                    if (type == AudioItem.Type.PLAYLIST) {
                        // LOADING covers only the reading of the file, so isLoading tells fetching
                        // apart from parsing.
                        setState(State.LOADING);
                        List<String> lines = readLines(files[i]);
                        setState(State.EXPANDING);
                        addTracks(files[i], lines);
                    }
                    else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                setState(State.DONE);
            }
            catch (IOException e) {
                // One unreadable file ends the whole expansion in ERROR, and build then returns
                // null, dropping the tracks already collected.
                e.printStackTrace();
                setState(State.ERROR);
            }
            return this;
        }

        /**
         * The expanded playlist, or null when expanding failed or was cancelled.
         */
        Playlist build() {
            // Only a completed expansion builds; IDLE, ERROR and CANCELLED all give null.
            if (state != State.DONE) {
                return null;
            }
            synchronized (Playlist.class) {
                // The track list is copied, but the continuations map and shuffle bag are handed
                // over as they are.
                Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
                playlist.updateMode = UpdateMode.AUTOMATIC;
                playlist.freshness = freshness;
                playlist.playCount = playCount;
                playlist.continuations = continuations;
                playlist.shuffleBag = shuffleBag;
                playlist.ownerClassName = ownerClassName;
                return playlist;
            }
        }

        private List<String> readLines(String file) throws IOException {
            InputStream in;
            // A location with "://" is fetched over HTTP; anything else is opened from the assets
            // under this playlist's folder.
            if (file.contains("://")) {
                HttpURLConnection connection = (HttpURLConnection)new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status outside 200 to 299, such as 301 or 404, throws and so ends the
                // expansion in ERROR.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            }
            else {
                in = AppInfo.getApplication().getAssets().open(id + "/" + file);
            }
            List<String> lines = new ArrayList<>();
            // The text is read as UTF-8, and the reader closes the stream when done.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // Lines are trimmed so keys, markers and locations match despite stray spaces.
                    lines.add(line.trim());
                }
            }
            return lines;
        }

        /**
         * An .m3u lists one location a line, each after an optional "#EXTINF:seconds,title" line;
         * a .pls has FileN=, TitleN= and LengthN= keys. A length of -1 marks a live stream.
         * Locations relative to a bundled playlist are bundled files in the same folder; those in
         * a remote one are resolved against its URL.
         */
        private void addTracks(String file, List<String> lines) {
            boolean remote = file.contains("://");
            boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
            Map<String, String> keys = new HashMap<>();
            String title = "";
            boolean live = false;

            for (String line : lines) {
                if (pls) {
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        keys.put(line.substring(0, equals).toLowerCase(Locale.US), line.substring(equals + 1).trim());
                    }
                }
                else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:-1,Radio" gives seconds "-1", so the next location is live
                    // and titled "Radio"; "#EXTINF:215" gives no title.
                    String seconds = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                    live = seconds.startsWith("-");
                    title = comma > 0 ? line.substring(comma + 1).trim() : "";
                }
                else if (line.length() > 0 && !line.startsWith("#")) {
                    addTrack(remote ? URI.create(file).resolve(line).toString() : line, title, live, remote);
                    title = "";
                    live = false;
                }
            }
            // Numbering starts at 1 and stops at the first gap, so File1, File2 and File4 give two
            // tracks; each location is resolved against the playlist file's own location.
            for (int n = 1; keys.containsKey("file" + n); n++) {
                String length = keys.get("length" + n);
                addTrack(URI.create(file).resolve(keys.get("file" + n)).toString(),
                        keys.containsKey("title" + n) ? keys.get("title" + n) : "",
                        length != null && length.startsWith("-"), remote);
            }
        }

        private void addTrack(String location, String title, boolean live, boolean remoteList) {
            AudioItem.Type type;
            if (live) {
                type = AudioItem.Type.LIVE_STREAM;
            }
            else {
                // Every location from a remote list is a remote file; from a bundled list a URL is
                // remote and anything else is an asset in the same folder.
                type = remoteList || location.contains("://") ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.ASSET;
            }
            // A track without a title shows its location instead.
            items.add(new AudioItem(location, title.length() > 0 ? title : location, "", type));
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory, with the time it
     * was saved. The state can be set to CANCELLED from another thread.
     */
    static class Storage {
        enum State { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

        /**
         * volatile so a cancel from another thread is seen by the reading loop.
         */
        volatile State state = State.IDLE;
        // When the playlist was saved, in milliseconds since the epoch
        long timestamp;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * True when the file was read but does not hold a playlist.
         */
        boolean hasError() {
            return state == State.ERROR;
        }

        private void setState(State newState) {
            // Once CANCELLED, no later step changes the state.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it
         * cannot be read. A file that is not a saved playlist sets the error state.
         */
        void load(Context context, String filename) throws IOException {
            setState(State.LOADING);
            StringBuilder text = new StringBuilder();
            // Any read failure, a missing file included, sets ERROR before the exception is passed
            // on.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // A cancel stops reading, and the text read so far is then discarded.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
            }
            catch (IOException e) {
                setState(State.ERROR);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // Created under the class lock so another thread that calls syncState sees the
                // loaded fields.
                synchronized (Playlist.class) {
                    playlist = fromJson(json.getJSONObject("playlist"));
                }
                timestamp = json.getLong("savedAt");
                setState(State.DONE);
            }
            catch (JSONException e) {
                setState(State.ERROR);
            }
        }

        Playlist readPlaylist(Context context) {
            // The playlist given to the constructor or set by load; null when there was neither.
            return playlist;
        }

        /**
         * Writes a new file beside the old one and then renames it, so an interrupted save
         * leaves the last saved playlist in place.
         */
        void save(Context context, String filename) throws IOException {
            setState(State.SAVING);
            File file = context.getFileStreamPath(filename);
            // Example: "lists.json" is first written as "lists.json.tmp" beside it.
            File temp = new File(file.getPath() + ".tmp");
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAt", now);
                json.put("playlist", toJson(playlist));

                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A failed rename counts as a failed save, and the old file stays as it was.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                timestamp = now;
                setState(State.DONE);
            }
            catch (JSONException | IOException e) {
                temp.delete();
                setState(State.ERROR);
                // A JSONException is wrapped, so callers only handle IOException.
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            // org.json drops a key whose value is null, and fromJson's optString with a null
            // default reads it back as null; ownerClassName and the track tags round-trip the same
            // way.
            json.put("updateMode", playlist.updateMode != null ? playlist.updateMode.name() : null);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // A cursor of -1 is saved as -1 and restored as no current track.
            json.put("currentIndex", playlist.currentIndex);
            json.put("freshness", playlist.freshness);
            json.put("playCount", playlist.playCount);
            json.put("continuations", new JSONObject(playlist.continuations));
            json.put("shuffleBag", new JSONArray(playlist.shuffleBag));

            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required and a missing one throws; a missing title or
                // description becomes an empty string, while artist, album and year default to
                // null.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("title"), items);
            String updateMode = json.optString("updateMode", null);
            playlist.updateMode = updateMode != null ? UpdateMode.valueOf(updateMode) : null;
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // setCurrentIndex turns a saved cursor outside the restored list into -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            playlist.freshness = json.getLong("freshness");
            playlist.playCount = json.getInt("playCount");

            JSONObject continuations = json.getJSONObject("continuations");
            for (java.util.Iterator<String> keys = continuations.keys(); keys.hasNext(); ) {
                String key = keys.next();
                playlist.continuations.put(key, continuations.getInt(key));
            }
            // The shuffle bag is restored as saved; playOrder rebuilds it if its size does not
            // match the tracks.
            JSONArray shuffleBag = json.getJSONArray("shuffleBag");
            for (int i = 0; i < shuffleBag.length(); i++) {
                playlist.shuffleBag.add(shuffleBag.getInt(i));
            }
            return playlist;
        }
    }
}
