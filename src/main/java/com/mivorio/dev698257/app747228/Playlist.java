/*
 * Keeps tracks in row order together with an order array that maps play positions to rows. next,
 * previous and shuffle move through or rearrange that array, while currentIndex names the row now
 * playing. PlaylistExpander builds instances from resource arrays and opens .m3u assets into the
 * tracks they list. PlaylistFile saves and restores a playlist, its order and its current row as
 * JSON. readM3u reads assets through the static appContext, so isExpandable, the expander's
 * context constructor or PlaylistFile.read must have run first.
 */
package com.mivorio.dev698257.app747228;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and a play order, which shuffling changes while
 * the rows keep their places. Indices are row indices; -1 means no track.
 */
public final class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a next pressed by the user; TRACK_ENDED is the player moving on by itself. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpandMode { AUTOMATIC }

    /** Asset playlists (.m3u files) are read through this, since the managers expand without one. */
    private static volatile Context appContext;

    final String id;
    final String title;
    /** Asset folder of the tracks: the storage key up to its last '/'. */
    final String folder;
    /**
     * Null unless an expander or a saved file sets it; save leaves it out when null.
     */
    ExpandMode expandMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String callingActivityClassName;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * order[p] is the row played at play position p; the array is sized to the track count once
     * and keeps that length.
     */
    private int[] order;
    /**
     * -1 means nothing is current; setCurrentIndex turns every out-of-range value into it.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        this.folder = folderOf(this.id);
        // The tracks are copied into a new list, so later changes to the caller's list do not
        // reach the playlist.
        this.items = new ArrayList<AudioItem>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
    }

    private static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // Requiring slash > 0 means a key with no slash, or only a leading one, has no folder:
        // "lists/rock.m3u" gives "lists", while "/rock.m3u" and "rock.m3u" give "".
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /** An asset's path: uri inside folder, or uri alone when there is no folder. */
    static String assetPath(String folder, String uri) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 check makes asking about index -1 false even when nothing is current.
        return currentIndex != -1 && currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    private int positionInOrder(int index) {
        // Linear search for a row's play position; -1 when the row is not found, which includes a
        // current index of -1.
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) return p;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns it. A track that ended is played again
     * under ONE_TRACK. Past the last track the list wraps unless repeat is OFF, when -1 is
     * returned and the current track stays.
     */
    int next(AdvanceReason reason) {
        if (items.isEmpty()) return currentIndex = -1;
        // Only an automatic advance replays the same track; a MANUAL next moves on even under
        // ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track the position is -1, so the step below starts at order[0]. Example:
        // with order {2,0,1}, row 0 sits at position 1 and next gives row 1. From row 1 at
        // position 2 the end is reached, giving row 2 under a repeat mode, or -1 under OFF.
        int position = positionInOrder(currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order[0];
        } else {
            return -1;
        }
        return currentIndex;
    }

    /** Moves back in play order; before the first track it wraps unless repeat is OFF. */
    int previous() {
        if (items.isEmpty()) return currentIndex = -1;
        // Example with order {2,0,1}: from row 2 at position 0, previous gives row 1 under a
        // repeat mode and stays on row 2 under OFF. Unlike next, it never returns -1 for a
        // non-empty list.
        int position = positionInOrder(currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order[order.length - 1];
        } else {
            currentIndex = order[0];
        }
        return currentIndex;
    }

    /** A new random play order, starting with the current track. */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) shuffled.add(i);
        Collections.shuffle(shuffled, new Random());
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to the current row, not the
            // element at that position. Example: four tracks, current row 2, shuffled {3,2,0,1}
            // becomes {3,0,1} and then {2,3,0,1}.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int p = 0; p < order.length; p++) order[p] = shuffled.get(p);
    }

    boolean sharesOrderWith(Playlist other) {
        // Element by element: two unshuffled playlists of the same size compare equal even when
        // their tracks differ.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same logical list, possibly another instance of it. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** This very object. */
    boolean isSameAs(Object other) {
        return this == other;
    }

    /** Playlists keep no shared state between merges, so there is nothing to reset. */
    static void prepareMerge() {
    }

    private static boolean isPlaylistFile(String type, String file) {
        // Only ASSET entries can be playlists, and the extension test ignores case, so "Mix.M3U"
        // counts.
        return AudioItem.Type.fromName(type) == AudioItem.Type.ASSET && file != null
                && file.toLowerCase().endsWith(".m3u");
    }

    /** True when an entry's file is itself a playlist (an .m3u asset). */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        // Stores the application context as a side effect, so a later expander can open .m3u
        // assets.
        appContext = context.getApplicationContext();
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Only index pairs present in both arrays are examined; extra entries in the longer array
        // are ignored.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (isPlaylistFile(types[i], files[i])) return true;
        }
        return false;
    }

    /**
     * Builds playlists from the track arrays, turning .m3u entries into the tracks they list.
     * The manager's cancel flag is polled between entries.
     */
    public static final class PlaylistExpander {
        /**
         * expand moves the state from PENDING to RUNNING and then DONE, unless cancel has set
         * CANCELLED on the way.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

        /**
         * Null after the context constructor; folderOf then yields no folder, so .m3u paths are
         * opened as given.
         */
        String storageKey;
        String title = "";
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String callingActivityClassName;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel called from another thread is seen by the loops in expand and
         * readM3u.
         */
        private volatile int state = PENDING;

        PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        PlaylistExpander(String id, String title) {
            this.storageKey = id;
            this.title = title;
        }

        PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // titles, descriptions and types must each be at least as long as files, because
            // entries are read at the same index; expand has the same requirement.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            // Cancellation is checked before each entry, so the entry in progress finishes (an
            // .m3u stops at its next line) and later entries are skipped.
            for (int i = 0; i < files.length && state != CANCELLED; i++) {
                if (isPlaylistFile(types[i], files[i])) {
                    // The .m3u is opened inside the storage key's folder. Its description goes to
                    // every track it lists, and its own title is not used.
                    readM3u(assetPath(folderOf(storageKey), files[i]), descriptions[i]);
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
                }
            }
            // Only a state still RUNNING becomes DONE, so a cancel that came during the loop stays
            // visible through isCancelled.
            if (state == RUNNING) state = DONE;
            return this;
        }

        /** Each "#EXTINF:length,title" line names the path on the line after it. */
        private void readM3u(String path, String description) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(path), "UTF-8"));
                try {
                    String line;
                    String trackTitle = null;
                    while ((line = reader.readLine()) != null && state != CANCELLED) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:215,Artist - Song" sets the pending title to "Artist -
                            // Song"; a line with no comma leaves no title.
                            trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            AudioItem.Type type = line.startsWith("http://") || line.startsWith("https://")
                                    ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
                            // Without a preceding title, the path doubles as the title. The title
                            // is then cleared so it applies to one track only.
                            tracks.add(new AudioItem(line, trackTitle != null ? trackTitle : line, description, type));
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // A read error only logs the trace; tracks added before it are kept, and expand
                // goes on with the next entry.
                e.printStackTrace();
            }
        }

        void cancel() {
            state = CANCELLED;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        boolean isCancelled() {
            return state == CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist(storageKey, title, tracks);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.callingActivityClassName = callingActivityClassName;
            // shuffle runs while no track is current, so no row is pinned to the front of the
            // random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves and loads a playlist as JSON in the app's files. loadMode is set from other threads to
     * CANCEL, and load polls it.
     */
    public static final class PlaylistFile {
        public enum LoadMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCEL }

        /**
         * CANCEL is sticky, because finish and fail never overwrite it.
         */
        volatile LoadMode loadMode = LoadMode.IDLE;
        long lastModified;
        private Playlist playlist;
        /**
         * Parsed document kept from load for read; read needs a load that has completed.
         */
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return loadMode == LoadMode.LOADING;
        }

        boolean isSaving() {
            return loadMode == LoadMode.SAVING;
        }

        boolean isCancelled() {
            return loadMode == LoadMode.CANCEL;
        }

        boolean hasFailed() {
            return loadMode == LoadMode.FAILED;
        }

        private void finish() {
            // Leaving CANCEL in place lets a caller see a cancel that arrived mid-operation, even
            // after the work itself completed.
            if (loadMode != LoadMode.CANCEL) loadMode = LoadMode.DONE;
        }

        private void fail() {
            if (loadMode != LoadMode.CANCEL) loadMode = LoadMode.FAILED;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            loadMode = LoadMode.LOADING;
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                fail();
                throw new FileNotFoundException(file.getPath());
            }
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel seen between lines returns at once, with the state still CANCEL,
                    // json unchanged and lastModified not updated.
                    if (isCancelled()) return;
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                json = new JSONObject(text.toString());
            } catch (JSONException e) {
                fail();
                // Parse errors reach callers as an IOException that carries the JSON message.
                throw new IOException(e.getMessage());
            }
            lastModified = file.lastModified();
            finish();
        }

        /** The playlist that load read. */
        Playlist read(Context context) throws IOException {
            appContext = context.getApplicationContext();
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required. A missing title or description reads as an empty
                    // string, and a missing artist, album or year stays null.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.getString("id"), json.optString("title"), items);
                if (json.has("expandMode")) p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                // id, shuffleMode, repeatMode, order and currentIndex are also required; a missing
                // key or an unknown enum name ends in an IOException.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.callingActivityClassName = json.optString("callingActivityClassName", null);
                JSONArray order = json.getJSONArray("order");
                // A saved order whose length differs from the number of tracks read is ignored,
                // leaving the sequential order from the constructor. Example: three items with a
                // two-entry order play as {0,1,2}.
                if (order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) p.order[i] = order.getInt(i);
                }
                // An out-of-range saved index becomes -1 through setCurrentIndex.
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
        }

        void save(Context context, String filename) throws IOException {
            loadMode = LoadMode.SAVING;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                // Null fields are left out, and read turns their absence back into null.
                if (playlist.expandMode != null) o.put("expandMode", playlist.expandMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                if (playlist.callingActivityClassName != null) {
                    o.put("callingActivityClassName", playlist.callingActivityClassName);
                }
                // The current row and the play order are saved, so a reload resumes on the same
                // track with the same shuffle.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) order.put(index);
                o.put("order", order);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("type", item.type.name());
                    if (item.artist != null) i.put("artist", item.artist);
                    if (item.album != null) i.put("album", item.album);
                    if (item.year != null) i.put("year", item.year);
                    array.put(i);
                }
                o.put("items", array);
                // The whole document is written at once as UTF-8, replacing any earlier file of
                // that name.
                Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try {
                    writer.write(o.toString());
                } finally {
                    writer.close();
                }
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                fail();
                throw e;
            }
        }
    }
}
