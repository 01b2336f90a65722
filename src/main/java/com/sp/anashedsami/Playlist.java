/*
 * Keeps a playlist's string fields and tracks, stores it as one JSON object in an app-private
 * file, and assembles one from parallel arrays. PlaylistLoader holds a single Playlist: write
 * serializes the one given to its constructor, read replaces it with the file's contents, and
 * createPlaylist hands back whichever it holds. Both nested classes keep volatile flags so another
 * thread can cancel the work or poll its progress while it runs. PlaylistExpander gathers tracks
 * first and copies them, with its other fields, into a new Playlist only when build is called.
 */
package com.sp.anashedsami;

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
import java.util.List;

/**
 * A playlist and its tracks, with the loader that saves it to the app's private files and the
 * expander that builds it from string arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String settings;
    public String state;
    public String metadata;
    public String extras;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist as JSON. A cancel is seen between blocks of the file.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set from another thread to stop work: read checks it once per 8192-byte block, write
         * once per track.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file read was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set on any JSONException during read and never cleared, so it stays true for later
         * calls.
         */
        private boolean error;
        private volatile boolean reading;
        private volatile boolean writing;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that holds no playlist sets
         * hasError.
         */
        public void read(Context context, String filename) throws IOException {
            reading = true;
            // A missing file makes openFileInput throw before the body runs; the finally still
            // clears reading.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel returns before parsing, leaving playlist, timestamp and hasError as
                    // they were.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is gathered before decoding, so a UTF-8 character split across
                // blocks still decodes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp, id or tracks throws JSONException and sets error; the
                // optString fields fall back to null.
                timestamp = json.getLong("timestamp");
                // playlist is replaced before the tracks are read, so a bad track leaves a partial
                // playlist together with hasError.
                playlist = new Playlist(json.getString("id"), json.optString("title", null));
                playlist.description = json.optString("description", null);
                playlist.album = json.optString("album", null);
                playlist.artist = json.optString("artist", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.settings = json.optString("settings", null);
                playlist.state = json.optString("state", null);
                playlist.metadata = json.optString("metadata", null);
                playlist.extras = json.optString("extras", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
            } catch (JSONException e) {
                error = true;
            } finally {
                reading = false;
            }
        }

        public void write(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // Android's JSONObject.put removes the key for a null value, so null fields are
                // left out and read back as null.
                json.put("description", playlist.description);
                json.put("album", playlist.album);
                json.put("artist", playlist.artist);
                json.put("artwork", playlist.artwork);
                json.put("settings", playlist.settings);
                json.put("state", playlist.state);
                json.put("metadata", playlist.metadata);
                json.put("extras", playlist.extras);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // A cancel returns before the file is opened, so the file keeps its earlier
                    // contents.
                    if (isCancelled()) {
                        return;
                    }
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces an existing file, which is opened only after all the JSON
                // is built.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        /**
         * The last completed read's playlist, else the constructor's, else null.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }

    /**
     * Builds a playlist from the entries of four string arrays, one track per file.
     */
    public static class PlaylistExpander {
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String settings;
        public String state;
        public String metadata;
        public String extras;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, since all are
         * indexed by the file index. Repeat calls append; a cancel stops between tracks, keeping
         * those already added.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Each build returns a new Playlist with its own list of the tracks gathered so far; the
         * AudioItem objects are shared.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.settings = settings;
            playlist.state = state;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only until the first addTracks call, even when cancel came first.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isStarted() {
            return started;
        }
    }
}
