/*
 * Holds an ordered list of audio items, a current item position, and a separate play order of
 * positions. moveNext and movePrevious walk that play order, and shuffle permutes it. Two nested
 * helpers produce Playlists. PlaylistExpander collects items from resource arrays, replaces remote
 * M3U playlists by their entries, and build copies its metadata onto a new Playlist.
 * PlaylistLoader writes a Playlist as JSON into the app's files folder and reads it back. Both
 * helpers keep a volatile state field, so another thread can poll a run in progress, and in the
 * expander's case cancel it.
 */
package com.lantevel.ilir7band;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A playlist: its tracks, the current track, the play order and the shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * When a playlist's remote entries are expanded.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the player moves to another track.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Shared by all playlists and created lazily by init, which shuffle calls itself.
     */
    private static Random random;

    public String id;
    public String title;
    public String format;
    public String creator;
    public String description;
    public String metadata;
    public String imageUrl;
    public String homepage;
    public String location;
    public String date;
    public String source;
    public String copyright;
    public String category;
    public String version;
    /**
     * Asset folder the asset tracks are relative to.
     */
    public String folder;
    public String className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither the expander nor the loader sets this field, so every new Playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is kept as it is, not copied. The order list does not
     * follow later changes to it.
     */
    private final List<AudioItem> items;
    /**
     * Play order: positions of the items, shuffled in shuffle mode.
     */
    private List<Integer> order = new ArrayList<Integer>();
    /**
     * This is an item position, not a position in order. It starts at 0 even when the list is
     * empty, and setCurrentIndex accepts any value, so getCurrentItem can return null.
     */
    private int currentIndex;

    /**
     * The folder defaults to the id. The play order starts as 0..n-1, so sequential play follows
     * the item list.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Makes sure the random source for shuffling exists.
     */
    public static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return True if any of the tracks is a remote playlist that has to be expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the track types array is read. The result is true when any entry is exactly
        // "playlist".
        return Arrays.asList(context.getResources().getStringArray(trackTypesResId)).contains("playlist");
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * Matches using AudioItem's equals and returns -1 when the item is absent.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When uris repeat, the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. After the last track it wraps to the first.
     *
     * @return False if it wrapped.
     */
    public boolean moveNext(AdvanceReason reason) {
        // Under ONE_TRACK repeat, a finished track stays current; a MANUAL skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Looks up where currentIndex sits in the play order. With order [2,0,1] and currentIndex
        // 1, position becomes 3, which wraps to order.get(0) = 2, and the method returns false. If
        // currentIndex is not in order at all, indexOf gives -1 and playback starts at the first
        // entry.
        int position = order.indexOf(currentIndex) + 1;
        // An empty order gives -1 instead of a division by zero.
        currentIndex = order.isEmpty() ? -1 : order.get(position % order.size());
        // The index wraps whatever the repeat mode is; only this return value shows that a wrap
        // happened.
        return position < order.size();
    }

    /**
     * Moves to the previous track in play order, wrapping to the last.
     */
    public void movePrevious() {
        // Moving back from order position 0 gives -1.
        int position = order.indexOf(currentIndex) - 1;
        // Adding the size before the modulo keeps the result non-negative: with 3 entries, (-1 +
        // 3) % 3 = 2, the last entry.
        currentIndex = order.isEmpty() ? -1 : order.get((position + order.size()) % order.size());
    }

    /**
     * Puts the play order in a new random order.
     */
    public void shuffle() {
        // Calls init first, so shuffling works without any earlier setup.
        init();
        // Only the play order is permuted; items and currentIndex stay as they are. The current
        // track is kept, but what follows it changes.
        Collections.shuffle(order, random);
    }

    public boolean hasSameShuffle(Playlist other) {
        // Compares the two play orders element by element, so two unshuffled playlists of the same
        // size match.
        return other != null && order.equals(other.order);
    }

    /**
     * @return True if the other playlist stands for the same playlist, whatever its tracks now.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares by id alone, so a reloaded or re-expanded copy matches even when its tracks
        // differ.
        return other != null && id.equals(other.id);
    }

    /**
     * @return True if the other is this very playlist, so it holds the same current track.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the resource arrays of a screen, expanding its remote playlists.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until expand starts, RUNNING during the loop, then DONE, FAILED or CANCELLED.
         */
        private enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String path;
        public String title;
        public String format;
        public String creator;
        public String description;
        public String metadata;
        public String imageUrl;
        public String homepage;
        public String location;
        public String date;
        public String source;
        public String copyright;
        public String category;
        public String version;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Grows with every addTracks and expand call. It is handed unchanged to each Playlist that
         * build creates, so those playlists share it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop checks in expand and
         * readM3u.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Leaves path and title null, so build then gives a Playlist whose id and folder are null.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds the tracks in the given arrays as they are.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            // The four arrays are read in parallel by index. The loop runs over files, so each of
            // the other arrays must be at least as long.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // Entries of type playlist are added as ordinary items here, not expanded, and state
            // is left unchanged.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.fromName(trackTypes[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each remote playlist by the tracks it lists (an M3U file).
         * A remote playlist that cannot be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING is what lets the loop start. A cancel during the loop ends it before the
            // next entry.
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.MediaType type = AudioItem.MediaType.fromName(trackTypes[i]);
                // A playlist entry's own title is not used, but its description is given to every
                // track the playlist lists.
                if (type == AudioItem.MediaType.PLAYLIST) {
                    try {
                        readM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // FAILED ends the loop at its next check. Later entries are skipped, and
                        // build then returns null.
                        state = ExpanderState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Only a run that was neither cancelled nor failed ends as DONE.
            if (isRunning()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private void readM3u(String uri, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                // The body is decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = "";
                String line;
                // Cancellation is checked on every line. A cancelled read stops early and keeps
                // the tracks already added.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // The text after the first comma becomes the title of the next track line, so
                    // "#EXTINF:120,Song" gives "Song".
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String track = new URL(new URL(uri), line).toString();
                        // With no pending #EXTINF title, the raw line is used as the title. The
                        // title is cleared right after, so it applies to one track only. Other
                        // lines starting with # are skipped and leave a pending title in place.
                        items.add(new AudioItem(track, title.length() > 0 ? title : line, description, AudioItem.MediaType.FILE));
                        title = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * @return The playlist, or null when the expansion failed.
         */
        public Playlist build() {
            // FAILED is the only state that gives null. A pending, cancelled or partial run still
            // builds, using whatever items were added.
            if (state == ExpanderState.FAILED) {
                return null;
            }
            // The path becomes the playlist's id, and the constructor also makes it the asset
            // folder.
            Playlist playlist = new Playlist(path, title, items);
            playlist.format = format;
            playlist.creator = creator;
            playlist.description = description;
            playlist.metadata = metadata;
            playlist.imageUrl = imageUrl;
            playlist.homepage = homepage;
            playlist.location = location;
            playlist.date = date;
            playlist.source = source;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.version = version;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public Playlist toPlaylist() {
            return build();
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Changed by load, save and toPlaylist. It is public and volatile so another thread can
         * read or set it during a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was last written.
         */
        public long timestampMillis;

        private Playlist playlist;
        /**
         * Kept by load for toPlaylist. It stays null until a load has parsed a file.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file. A file that is not valid JSON leaves the loader failed.
         *
         * @throws FileNotFoundException If there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                // A single read may return fewer bytes than requested, so this loops until the
                // array sized from the file length is full.
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
                timestampMillis = file.lastModified();
                json = new JSONObject(new String(data, "UTF-8"));
                // Another thread may have changed the state meanwhile, for example to CANCELLED.
                // That state is then kept, although json is still set.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                // Only JSONException is caught here. Any IOException, including
                // FileNotFoundException from opening the file, goes to the caller with the state
                // still RUNNING.
                e.printStackTrace();
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        /**
         * @return The loaded playlist, or null if none was loaded.
         */
        public Playlist toPlaylist(Context context) {
            // json is set only by a load that parsed successfully, so a missing or failed load
            // gives null.
            if (json == null) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs uri, title, description and type. type must be a MediaType
                    // constant name, as save writes it; any other value makes valueOf throw
                    // IllegalArgumentException, which is not caught here.
                    items.add(new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"), AudioItem.MediaType.valueOf(track.getString("type"))));
                }
                // id is required. optString with a null fallback leaves absent fields null.
                // Shuffle, repeat and expand modes are not stored, so they come back at their
                // defaults with a sequential order.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null), items);
                loaded.format = json.optString("format", null);
                loaded.creator = json.optString("creator", null);
                loaded.description = json.optString("description", null);
                loaded.metadata = json.optString("metadata", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.homepage = json.optString("homepage", null);
                loaded.location = json.optString("location", null);
                loaded.date = json.optString("date", null);
                loaded.source = json.optString("source", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.category = json.optString("category", null);
                loaded.version = json.optString("version", null);
                loaded.className = json.optString("className", null);
                // Restored without a range check; 0 when the key is absent.
                loaded.setCurrentIndex(json.optInt("currentIndex", 0));
                return loaded;
            } catch (JSONException e) {
                e.printStackTrace();
                // A file that parsed as JSON but lacks required keys also ends up FAILED here.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist.
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.getCount(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // Calling put with a null value removes the key, so null fields are left out.
                    // The top-level optString reads in toPlaylist then give null back.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.mediaType.name()));
                }
                JSONObject out = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("format", playlist.format).put("creator", playlist.creator)
                        .put("description", playlist.description).put("metadata", playlist.metadata)
                        .put("imageUrl", playlist.imageUrl).put("homepage", playlist.homepage)
                        .put("location", playlist.location).put("date", playlist.date)
                        .put("source", playlist.source).put("copyright", playlist.copyright)
                        .put("category", playlist.category).put("version", playlist.version)
                        .put("className", playlist.className).put("currentIndex", playlist.getCurrentIndex())
                        .put("tracks", tracks);
                // Replaces any earlier file with the same name. An IOException from writing
                // propagates with the state still RUNNING; only JSONException sets FAILED.
                OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Wrapped in an IOException, so callers handle a single exception type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
