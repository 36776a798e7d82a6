package com.brimevio.turkiat1.sgt;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id, name, tracks and three string maps. {@link PlaylistLoader} reads and writes
 * it as JSON in a file of internal storage; {@link PlaylistExpander} builds it from track arrays.
 */
public class Playlist {

    public final String id;
    public final String name;
    /**
     * The list and maps are shared with the loader or expander that made the playlist, not copied,
     * so changes through either reach the other.
     */
    public final List<Track> content;
    public final Map<String, String> properties;
    public final Map<String, String> metadata;
    public final Map<String, String> extras;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Takes the loader's list and maps themselves.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.content, loader.properties, loader.metadata, loader.extras);
    }

    private Playlist(String id, String name, List<Track> content, Map<String, String> properties,
                     Map<String, String> metadata, Map<String, String> extras) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.properties = properties;
        this.metadata = metadata;
        this.extras = extras;
    }

    /**
     * Loads a playlist file (no-argument constructor) or saves a playlist to one. A load stops when
     * another thread sets {@link LoadState#CANCELLED}.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set by another thread is seen by the reading loops.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private String id = "";
        private String name = "";
        private List<Track> content = new ArrayList<>();
        private Map<String, String> properties = new HashMap<>();
        private Map<String, String> metadata = new HashMap<>();
        private Map<String, String> extras = new HashMap<>();

        public PlaylistLoader() {
        }

        /**
         * Shares the playlist's list and maps; save writes them as they are at that time.
         */
        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            content = playlist.content;
            properties = playlist.properties;
            metadata = playlist.metadata;
            extras = playlist.extras;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the internal-storage file. A missing file throws FileNotFoundException, content
         * that is not a playlist an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before opening, so a missing file ends in FAILED. A cancel set before this call
            // is overwritten.
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Checked once per 8 KiB chunk and once per track. A cancelled load returns
                // normally, keeps CANCELLED and leaves the fields unchanged.
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // content, timestamp, id and each track's file are required. name, the three maps
                // and each track's title, description and type default to empty.
                JSONArray tracks = json.getJSONArray("content");
                List<Track> loaded = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // Set before id is read, so a file without an id fails after the timestamp has
                // already changed.
                timestamp = json.getLong("timestamp");
                id = json.getString("id");
                name = json.optString("name");
                content = loaded;
                properties = readMap(json, "properties");
                metadata = readMap(json, "metadata");
                extras = readMap(json, "extras");
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A cancel that arrives after the last check still ends as CANCELLED, though the
            // fields are already set.
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        /** Writes the playlist to the internal-storage file, with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Set before writing, so it changes even when the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : content) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", id).put("name", name)
                        .put("timestamp", timestamp).put("content", tracks)
                        .put("properties", new JSONObject(properties))
                        .put("metadata", new JSONObject(metadata))
                        .put("extras", new JSONObject(extras));
                // MODE_PRIVATE replaces the file's content.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist file: " + filename, e);
            }
        }

        private static Map<String, String> readMap(JSONObject json, String key) throws JSONException {
            Map<String, String> map = new HashMap<>();
            // A missing key or a value that is not an object gives an empty map.
            JSONObject object = json.optJSONObject(key);
            if (object != null) {
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    // getString turns non-string values into their text.
                    map.put(name, object.getString(name));
                }
            }
            return map;
        }
    }

    /**
     * Builds a playlist from its content and maps plus the tracks of parallel arrays. A cancel
     * stops adding tracks.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that cancel from another thread stops the adding loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Public so a caller can set the base content and maps before build.
         */
        public List<Track> content = new ArrayList<>();
        public Map<String, String> properties = new HashMap<>();
        public Map<String, String> metadata = new HashMap<>();
        public Map<String, String> extras = new HashMap<>();
        private final String id;
        private final String name;
        private final List<Track> addedTracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file; a shorter array gives empty parts. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel set before this call is overwritten by RUNNING.
            state = ExpandState.RUNNING;
            // files sets the track count. The other arrays may be shorter but not null. Example: 3
            // files and 1 title give a title only to the first track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                addedTracks.add(new Track(files[i], part(titles, i), part(descriptions, i), part(trackTypes, i)));
            }
            // After a cancel the state stays CANCELLED, and the tracks added so far are still used
            // by build.
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        /** The new playlist: the content followed by the added tracks; the content itself is kept. */
        public Playlist build() {
            // A new list on each call, so the given content list is never changed. The maps are
            // shared as they are.
            List<Track> tracks = new ArrayList<>(content);
            tracks.addAll(addedTracks);
            return new Playlist(id, name, tracks, properties, metadata, extras);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private static String part(String[] parts, int i) {
            return i < parts.length ? parts[i] : "";
        }
    }
}
