/*
 * A playlist comes either from a PlaylistFile's parsed JSON through the public constructor, or
 * from PlaylistExpander.build through the private one. PlaylistFile and PlaylistExpander each keep
 * a volatile state that another thread may set to CANCELLED. They check it only at set points,
 * after parsing or between tracks, so a cancel is noticed then rather than at once. save writes
 * the same keys that the constructor reads back.
 */
package com.vallalor.nowmusicunited;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Playlist
 *
 *   A playlist's metadata and tracks. PlaylistFile loads and saves it as a JSON object in an app
 *   file; PlaylistExpander builds an expanded playlist, one track per item of its string arrays.
 */
public class Playlist {

    /**
     * Immutable once built. The constructor is package-private, so only code in this package
     * creates tracks.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id = "";
    public String name = "";
    public String description = "";
    public String tag = "";
    public String author = "";
    public String version = "";
    /**
     * The list reference is final, but tracks are added to it after construction.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    // Makes a playlist from a loaded file
    public Playlist(PlaylistFile file, Context context) {
        // file.json is set by load() and is null before that, in which case this line throws
        // NullPointerException.
        JSONObject json = file.json;
        // optString gives an empty string for a missing key, so absent fields never become null.
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        tag = json.optString("tag");
        author = json.optString("author");
        version = json.optString("version");
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the list empty, and items that are not objects are
        // skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("trackType")));
            }
        }
    }

    /**
     * PlaylistFile
     *
     *   Loads or saves a playlist in the app's private file of the given name.
     */
    public static class PlaylistFile {

        public enum FileTaskState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by load().
         */
        public volatile FileTaskState state = FileTaskState.PENDING;
        // When the loaded file was last written, in milliseconds since the epoch
        public long lastModified;
        private JSONObject json;
        private Playlist playlist;

        // For loading
        public PlaylistFile() {
        }

        // For saving
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileTaskState.CANCELLED;
        }

        // Throws FileNotFoundException when there is no such file; content that isn't a playlist
        // leaves the state ERROR
        public void load(Context context, String name) throws IOException {
            state = FileTaskState.RUNNING;
            File file = context.getFileStreamPath(name);
            // File.lastModified gives 0 for a missing file, and openFileInput then throws
            // FileNotFoundException.
            lastModified = file.lastModified();
            // The whole file is read into one array sized by its length.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
                in.readFully(bytes);
            }
            try {
                json = new JSONObject(new String(bytes, "UTF-8"));
                // A CANCELLED state set in the meantime is kept, though json is still assigned.
                if (!isCancelled()) {
                    state = FileTaskState.DONE;
                }
            }
            catch (JSONException e) {
                // No exception is thrown here, so the caller must check for ERROR.
                state = FileTaskState.ERROR;
            }
        }

        public void save(Context context, String name) throws IOException {
            state = FileTaskState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                out.write(new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("tag", playlist.tag).put("author", playlist.author)
                        .put("version", playlist.version).put("tracks", tracks).toString().getBytes("UTF-8"));
            }
            catch (JSONException e) {
                state = FileTaskState.ERROR;
                throw new IOException(e);
            }
            // Reached only after the stream has closed, so DONE means the file is fully written.
            state = FileTaskState.DONE;
        }
    }

    /**
     * PlaylistExpander
     *
     *   Builds the expanded playlist: the given id, name and metadata, and one track per item of
     *   the arrays passed to setEntries.
     */
    public static class PlaylistExpander {

        public enum ExpanderTaskState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile because cancel() may run on another thread while build() loops.
         */
        public volatile ExpanderTaskState state = ExpanderTaskState.PENDING;
        public String description = "";
        public String tag = "";
        public String author = "";
        public String version = "";
        private final String id;
        private final String name;
        /**
         * Empty by default, so build() without setEntries gives a playlist with no tracks.
         */
        private String[] files = {};
        /**
         * These stay null until setEntries is called. Each must be at least as long as files, or
         * build() throws ArrayIndexOutOfBoundsException.
         */
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderTaskState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderTaskState.CANCELLED;
        }

        /**
         * Keeps the arrays themselves and returns this, so a call can chain into build().
         */
        public PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // Returns null when cancelled
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderTaskState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.tag = tag;
            playlist.author = author;
            playlist.version = version;
            // Cancellation is checked before each track. If a cancel comes after three tracks, the
            // loop stops and the partial playlist is dropped below.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpanderTaskState.DONE;
            return playlist;
        }
    }
}
