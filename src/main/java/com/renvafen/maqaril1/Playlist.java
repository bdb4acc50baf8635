/*
 * Models a playlist: metadata, the track list, shuffle and repeat modes and a current index, where
 * -1 means nothing is selected. advance and previous walk the play order, which is either the
 * items' own order or a lazily built shuffle permutation, and change only currentIndex. Loader
 * turns a playlist into one JSON object and back, while Expander turns parallel track arrays into
 * AudioItems that build copies into a new Playlist. Loader and Expander states are volatile, and
 * an Expander's CANCELLED state is never replaced, so a cancel from another thread stops its track
 * loop.
 */
package com.renvafen.maqaril1;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with its play modes and current position. Built by an Expander from
 * the track resources, or read back from its saved JSON file by a Loader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC }
    /**
     * advance lets MANUAL skip past ONE_TRACK and always wrap at the end; only AUTOMATIC obeys the
     * repeat mode.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * These fields are copied by the copy constructor, Loader.write, readPlaylist and
     * Expander.build; a new field must be added to each to survive copying and saving.
     */
    public String id, name, key, title, folder, className, baseUrl, defaultArtist, defaultAlbum, defaultImage;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    /**
     * size() treats a null list as empty, so the index helpers stay safe if this is set to null.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, or null. */
    public List<Integer> shuffleOrder;
    /**
     * Neither copied nor saved, so a copied or reloaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track: getCurrentItem returns null and advance starts at the head of the
     * play order.
     */
    private int currentIndex = -1;

    /**
     * Package-private: playlists come from an Expander, a Loader or the copy constructor.
     */
    Playlist() {
    }

    /**
     * Copies the playlist a finished loader has read.
     */
    Playlist(Loader loader, Context context) {
        // Both lists are copied so later changes to the loader's playlist do not reach this one;
        // the AudioItem objects themselves are shared.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        key = p.key;
        title = p.title;
        folder = p.folder;
        className = p.className;
        baseUrl = p.baseUrl;
        defaultArtist = p.defaultArtist;
        defaultAlbum = p.defaultAlbum;
        defaultImage = p.defaultImage;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandMode = p.expandMode;
        items = new ArrayList<>(p.items);
        shuffleOrder = p.shuffleOrder != null ? new ArrayList<>(p.shuffleOrder) : null;
        currentIndex = p.currentIndex;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // Valid indexes run from 0 to size() - 1; an empty or null list has none.
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null for an out-of-range index as well as for an item without a url.
     */
    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an index outside the list makes getCurrentItem return null and
        // advance restart at the first track in play order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Identity is the id alone, so two playlists whose ids are both null count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    public void reshuffle() {
        // Always a fresh permutation of 0 to size() - 1, replacing any earlier order.
        List<Integer> order = itemOrder();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The item indexes in list order. */
    private List<Integer> itemOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Item indexes in play order: the shuffle order in SHUFFLE mode (made anew when it does not
     * cover the items), else the items' own order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order of another length no longer matches the items, e.g. 4 entries after a fifth
            // item was added, so it is rebuilt; the returned list is the live field.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        return itemOrder();
    }

    /**
     * Moves to the next track in play order. A track that ended (AUTOMATIC) is repeated in
     * ONE_TRACK mode and stops the list at its end in OFF mode (returns false); otherwise the
     * list wraps. Returns true if a track is to be played.
     */
    public boolean advance(Advance how) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // -1 when currentIndex is not in the order, such as the initial -1, so play starts at the
        // first entry of the order.
        int pos = order.indexOf(currentIndex);
        if (pos < 0) {
            currentIndex = order.get(0);
            return true;
        }
        // ONE_TRACK keeps currentIndex and returns true so the ended track plays again.
        if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With order [2, 0, 1] and currentIndex 0, pos is 1 and the next index is 1; from index 1
        // (the last position) AUTOMATIC with OFF returns false, while MANUAL wraps to 2.
        if (pos + 1 < order.size()) {
            currentIndex = order.get(pos + 1);
            return true;
        }
        // A null repeatMode, possible after loading a file without one, ends the list like OFF.
        if (how == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    public void previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        int pos = order.indexOf(currentIndex);
        // A first position or an index not in the order wraps to the last entry: with order [2, 0,
        // 1], previous from 2 or from -1 gives 1.
        currentIndex = order.get(pos > 0 ? pos - 1 : order.size() - 1);
    }

    public boolean isPlayable(int index) {
        // Only the current index counts as playable, whatever the other items hold.
        return isValidIndex(index) && index == currentIndex;
    }

    public static void prepareSync() {
        // The sync compares playlists as they are; nothing needs preparing in this app.
    }

    public static boolean hasSavedPlaylist(Context ctx) {
        // The file name follows the context's class simple name, so each activity class has its
        // own file; this checks only that the file exists, not that it parses.
        return ctx.getFileStreamPath(ctx.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Reads a playlist from its JSON file, or (made with a playlist) writes one.
     */
    public static class Loader {

        /**
         * The constructors start in LOADING or SAVING; load moves to COMPLETED or FAILED unless
         * CANCELLED was set meanwhile.
         */
        public enum State { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so a state written on one thread is seen by another polling it.
         */
        public volatile State state;
        /** When the file was written. */
        public long timestamp;
        /**
         * Set by load only after the whole file parsed, so a failed load leaves it unchanged.
         */
        public Playlist playlist;

        public Loader() {
            state = State.LOADING;
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
            state = State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; unreadable content sets FAILED and throws
         * IOException.
         */
        public void load(Context ctx, String filename) throws IOException {
            // The whole file is read into memory before decoding it as UTF-8 text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = ctx.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                // The stream is closed even when a read fails; a missing file leaves state at
                // LOADING.
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = readPlaylist(json);
                // timestamp is required: a file without it throws JSONException and ends as
                // FAILED.
                timestamp = json.getLong("timestamp");
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // A cancel made while loading is kept; the playlist is still filled in.
            if (state != State.CANCELLED) {
                state = State.COMPLETED;
            }
        }

        /**
         * Writes the playlist and the current time as one JSON object in UTF-8.
         */
        public void write(DataOutputStream out) throws IOException {
            // Writing does not change state. org.json drops a key whose value is null, so null
            // fields are absent from the file and read back as null through optString.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("key", p.key);
                json.put("title", p.title);
                json.put("folder", p.folder);
                json.put("className", p.className);
                json.put("baseUrl", p.baseUrl);
                json.put("defaultArtist", p.defaultArtist);
                json.put("defaultAlbum", p.defaultAlbum);
                json.put("defaultImage", p.defaultImage);
                json.put("shuffleMode", nameOf(p.shuffleMode));
                json.put("repeatMode", nameOf(p.repeatMode));
                json.put("expandMode", nameOf(p.expandMode));
                // Saved as is, so -1 round-trips and restores no selection.
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("source", nameOf(item.source));
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    // Left out when null, so a reloaded sequential playlist keeps a null order.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // Raw UTF-8 bytes with no length prefix, matching load, which reads the whole file
                // as one JSON text.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Only currentIndex and items are required; every other key is optional and becomes null
         * when absent, including the modes, which do not fall back to SEQUENTIAL and OFF here.
         */
        private static Playlist readPlaylist(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.key = json.optString("key", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.className = json.optString("className", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.defaultArtist = json.optString("defaultArtist", null);
            p.defaultAlbum = json.optString("defaultAlbum", null);
            p.defaultImage = json.optString("defaultImage", null);
            p.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
            p.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
            p.expandMode = enumOf(ExpandMode.class, json, "expandMode");
            p.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), enumOf(AudioItem.Source.class, o, "source"));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    // Entries must be numbers, or getInt throws; the list is not checked to be a
                    // permutation, and playOrder only rebuilds it when its length differs.
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String name) {
            String value = json.optString(name, null);
            // A missing key gives null; an unknown name throws IllegalArgumentException, which
            // load turns into FAILED.
            return value != null ? Enum.valueOf(type, value) : null;
        }
    }

    /**
     * Builds a playlist from the track arrays. PENDING until expand runs; A marks an expander it
     * fills synchronously with setTracks as RESOURCES.
     */
    public static class Expander {

        /**
         * The constructors start in PENDING, expand moves to RUNNING then COMPLETED, and cancel
         * sets CANCELLED at any time.
         */
        public enum State { PENDING, RUNNING, RESOURCES, COMPLETED, CANCELLED }

        public String id, name, key, title, folder, className, baseUrl, defaultArtist, defaultAlbum, defaultImage;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * Volatile so a cancel from another thread stops the setTracks loop at its next check.
         */
        public volatile State state = State.PENDING;
        /**
         * Private and copied by build, so a later setTracks does not change a playlist already
         * built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /** The playlist of an activity: its assets are in the folder named after its class. */
        public Expander(Context ctx) {
            // id and key stay null here, so build gives the playlist a null id unless one is set
            // first.
            name = ctx.getClass().getSimpleName();
            title = name;
            folder = name;
        }

        /**
         * key mirrors id, so build's id fallback to key changes nothing for this constructor.
         */
        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
            key = id;
            title = name;
            folder = name;
        }

        /**
         * Makes the items from the track arrays, stopping early when cancelled.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are parallel: the loop runs over files, so every other array must be at
            // least as long or indexing throws. A cancel keeps the items made so far.
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(makeItem(files[i], titles[i], descriptions[i], types[i]));
            }
        }

        /**
         * setTracks as a job that can be cancelled. Returns this expander for build().
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // When cancel came first, moveTo leaves CANCELLED in place, setTracks adds nothing and
            // the expander is still returned.
            moveTo(State.RUNNING);
            setTracks(files, titles, descriptions, types);
            moveTo(State.COMPLETED);
            return this;
        }

        /** A cancel is never overwritten by a later state. */
        private synchronized void moveTo(State next) {
            // Synchronized with cancel, so a cancel cannot slip in between this check and the
            // write and then be overwritten.
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private AudioItem makeItem(String file, String title, String description, String type) {
            AudioItem.Source source = AudioItem.Source.fromType(type);
            String url = file;
            // Only relative, non-asset urls get baseUrl, joined without a separator: baseUrl
            // "media/" and file "a.mp3" give "media/a.mp3", while a url with a scheme is left
            // alone.
            if (source != AudioItem.Source.ASSET && baseUrl != null && url != null && Uri.parse(url).isRelative()) {
                url = baseUrl + url;
            }
            AudioItem item = new AudioItem(url, title, description, source);
            // Every item gets the default artist and album; defaultImage is left on the playlist
            // only.
            item.artist = defaultArtist;
            item.album = defaultAlbum;
            return item;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // id falls back to key, and unset modes fall back to AUTOMATIC, SEQUENTIAL and OFF.
            p.id = id != null ? id : key;
            p.name = name;
            p.key = key;
            p.title = title;
            p.folder = folder;
            p.className = className;
            p.baseUrl = baseUrl;
            p.defaultArtist = defaultArtist;
            p.defaultAlbum = defaultAlbum;
            p.defaultImage = defaultImage;
            p.expandMode = expandMode != null ? expandMode : ExpandMode.AUTOMATIC;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.items = new ArrayList<>(items);
            // A shuffled playlist gets its permutation now; currentIndex stays -1, so the first
            // advance starts at its head.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.reshuffle();
            }
            return p;
        }
    }
}
