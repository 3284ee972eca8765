/*
 * Holds a playlist's tracks, its metadata and its playback position, with a separate play order of
 * item indexes. The order list decides previous, advance and isAtEnd, while items keep their
 * positions, so an index stays valid for getItem after shuffle. PlaylistBuilder fills a Playlist
 * from resource arrays, downloading M3U lists for playlist entries, and can be polled and
 * cancelled from another thread. PlaylistFile saves the whole state, including a shuffled order,
 * as JSON in a private file and reads it back.
 */
package com.pelririx.ostspidermansongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current track, play order and modes. It is handed between
 * the screen, the playlist manager and the playback service in-process.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String folder;
    public String description, author, image, source, info, genre, version, notes, extras;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * May hold any value; getCurrentIndex reports -1 when it is outside 0..size()-1.
     */
    public int currentIndex;
    /**
     * Copied through builder and JSON unchanged; nothing here reads it.
     */
    public int position;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Indexes of items in play order: sequential, or shuffled. */
    private final List<Integer> order = new ArrayList<Integer>();

    /** Whether the track list holds entries that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        for (String type : context.getResources().getStringArray(typesArr)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; nothing needs preparing. */
    public static void prepare() {
    }

    /**
     * The order entry is taken before the item is appended, so it equals the new item's index:
     * adding to a 3-item list appends 3, at the end of play order even after a shuffle.
     */
    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public int getCurrentIndex() {
        // Returns -1 for an empty list or an out-of-range stored index.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int i) {
        // No range check here; an invalid value makes getCurrentIndex return -1 and getCurrentItem
        // null.
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first item whose uri matches exactly wins; -1 when none does.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Playlists whose ids are both null never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        // Reference identity only, with no field comparison.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares play orders element by element, so two shuffles of the same items differ unless
        // their orders match.
        return other != null && order.equals(other.order);
    }

    public void shuffle() {
        // Only the play order moves, and currentIndex still names the same item.
        Collections.shuffle(order);
    }

    /** Moves the current index to the track before it in play order, wrapping at the start. */
    public void previous() {
        int n = order.size();
        if (n > 0) {
            // The current index's place in order steps back one with wraparound. With order
            // [2,0,1] and current 2, its place is 0, (0-1+3)%3 is 2, and order[2] gives 1.
            currentIndex = order.get((order.indexOf(getCurrentIndex()) - 1 + n) % n);
        }
    }

    /** Moves the current index to the next track in play order, wrapping at the end. */
    public void advance(AdvanceReason reason) {
        int n = order.size();
        if (n > 0) {
            // With order [2,0,1] and current 1, its place is 2, (2+1)%3 is 0, and the new current
            // is 2. An invalid current gives indexOf -1 and so the first track in play order.
            currentIndex = order.get((order.indexOf(getCurrentIndex()) + 1) % n);
        }
    }

    /** Whether the current track is the last one in play order. */
    boolean isAtEnd() {
        // True for an empty list, and false whenever the current index is invalid in a non-empty
        // one.
        return order.isEmpty() || order.indexOf(getCurrentIndex()) == order.size() - 1;
    }

    /**
     * Builds a playlist: on a screen from its four resource arrays, in a playlist manager from
     * the same arrays already read, where "playlist" entries are expanded into their tracks.
     */
    public static class PlaylistBuilder {
        /**
         * These fields are copied into the Playlist by build.
         */
        public String playlistId;
        public String title;
        public String description, author, image, source, info, genre, version, notes, extras;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int currentIndex;
        public int position;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The flags are volatile so another thread can poll progress and set cancelled while
         * addTracks runs. pending is true only until addTracks starts.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Leaves id and title null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            // titles, descs and types are indexed by the files index, so each needs at least as
            // many entries as files.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descs), res.getStringArray(types));
        }

        /** Adds one track per entry; a "playlist" entry adds each address of the M3U list at its URL. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Order matters here: pending clears before running sets, so a poller never sees both
            // false before work starts.
            pending = false;
            running = true;
            try {
                // Cancellation is checked between entries and between lines of a downloaded list,
                // not during a read.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(files[i], titles[i], descs[i], type));
                        continue;
                    }
                    InputStream in = new URL(files[i]).openStream();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                            line = line.trim();
                            if (line.length() > 0 && !line.startsWith("#")) {
                                items.add(new AudioItem(line, titles[i], descs[i], AudioItem.TrackType.FILE));
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                // Tracks added before the error stay in items, but build will return null.
                failed = true;
            } finally {
                // Cleared on success, on an IOException and on any other exception leaving the
                // method.
                running = false;
            }
            return this;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Playlist build() {
            // A failed or cancelled build yields null rather than a partial playlist.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            // The folder is always the playlist id.
            playlist.folder = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.source = source;
            playlist.info = info;
            playlist.genre = genre;
            playlist.version = version;
            playlist.notes = notes;
            playlist.extras = extras;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.currentIndex = currentIndex;
            playlist.position = position;
            for (AudioItem item : items) {
                // add gives a sequential play order 0..n-1 whatever shuffleMode says.
                playlist.add(item);
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was written, in a private file.
     */
    public static class PlaylistFile {

        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED, which load checks between chunks.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch at the moment of save, as read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the whole file into memory before parsing. A cancel during reading returns with
         * state CANCELLED and leaves playlist and timestamp as they were, while a JSON error sets
         * FAILED and rethrows as IOException.
         */
        public void load(Context context, String file) throws IOException {
            state = LoadState.LOADING;
            InputStream in = context.openFileInput(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp key throws JSONException, so the load fails.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the timestamp of the moment of saving, and MODE_PRIVATE replaces any earlier file
         * of that name.
         */
        public void save(Context context, String file) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", System.currentTimeMillis());
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null until a load completes, unless the playlist was given to the constructor.
            return playlist;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // Null fields leave no key, since put with a null value removes the mapping, and
            // fromJson reads a missing key back as null. Enums are stored by constant name.
            json.put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("description", p.description).put("author", p.author).put("image", p.image)
                    .put("source", p.source).put("info", p.info).put("genre", p.genre)
                    .put("version", p.version).put("notes", p.notes).put("extras", p.extras)
                    .put("loadMode", p.loadMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("ownerClassName", p.ownerClassName)
                    .put("currentIndex", p.currentIndex).put("position", p.position)
                    .put("order", new JSONArray(p.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.image = json.optString("image", null);
            p.source = json.optString("source", null);
            p.info = json.optString("info", null);
            p.genre = json.optString("genre", null);
            p.version = json.optString("version", null);
            p.notes = json.optString("notes", null);
            p.extras = json.optString("extras", null);
            // The three modes are required keys, and valueOf needs a value that exactly matches a
            // constant's name.
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.ownerClassName = json.optString("ownerClassName", null);
            p.currentIndex = json.getInt("currentIndex");
            p.position = json.getInt("position");
            JSONArray items = json.getJSONArray("items");
            // Items go straight into the list rather than through add, so play order comes only
            // from the saved order array and a shuffle survives the round trip.
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            return p;
        }
    }
}
