/*
 * Holds a playlist's fields and its track list, plus two helpers that produce one. PlaylistStore
 * parses or writes the JSON form, and PlaylistExpander builds tracks from parallel arrays before
 * toPlaylist copies them into a new Playlist. Both helpers keep a volatile state that another
 * thread may set to CANCELLED, and their loops check it between steps, leaving the result unset or
 * partial. id and title are fixed at construction; the other fields and the track list stay
 * mutable.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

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
 * A playlist and its tracks. PlaylistStore reads and writes it as a JSON file in the app's files
 * folder, and PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String author;
    public String category;
    public String trackType;
    /**
     * Changed in place: open fills it while parsing, toPlaylist adds into it and save reads from
     * it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads or writes one playlist file. The state is volatile, so a CANCELLED set from another
     * thread stops a read or a write that has not finished.
     */
    public static class PlaylistStore {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException, one that can't be read
         * or parsed an IOException.
         */
        public void open(Context context, String filename) throws IOException {
            // Overwrites any earlier state, so a CANCELLED set before open is called does not stop
            // it.
            state = State.LOADING;
            // openFileInput reads from the app's private files folder, so filename is a bare name,
            // not a path.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A cancel seen mid-read returns quietly: the state stays CANCELLED, playlist
                    // and timestamp keep their old values, and nothing is thrown.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The bytes are decoded as UTF-8 only once the whole file is read, so a multibyte
                // character split across two buffers stays intact.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // id, tracks, each track's url and timestamp are required, and a missing one fails
                // the load with FAILED; the other fields become null when absent.
                Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                read.trackType = json.optString("trackType", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                // A cancel that comes after the read loop still lets the parsed playlist be
                // stored, but the state stays CANCELLED instead of becoming DONE.
                if (state == State.LOADING) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist from the last successful open or from the constructor, or null if a
         * store made with no argument has not yet loaded one. The context is not used.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the named file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                // The timestamp is taken before writing, and it is kept even if the save is then
                // cancelled or fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                // save needs a playlist; the no-argument constructor leaves it null until an open
                // succeeds.
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put drops a key whose value is null, and open reads an absent
                    // optional field back as null.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("trackType", playlist.trackType)
                        .put("tracks", tracks);
                // The only cancel point is here, after the JSON is built and before the file is
                // opened, so a cancel never leaves a half-written file.
                if (state == State.CANCELLED) {
                    return;
                }
                // MODE_PRIVATE replaces any existing file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Unlike open, this DONE overwrites a CANCELLED that was set during the write.
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays, one track for each index. stopExpanding,
     * from any thread, stops it between two tracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        public String description;
        public String author;
        public String category;
        public String trackType;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so the loop in expand sees a stopExpanding made on another thread.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Values are read at each index of files, so titles, descriptions and trackTypes must be
         * at least as long; a shorter one throws ArrayIndexOutOfBoundsException after the earlier
         * tracks were added. Returns this so toPlaylist can be chained.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Locked together with stopExpanding so a cancel made before expand starts is not
            // overwritten by RUNNING; an expander cancelled this way adds no tracks.
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = State.RUNNING;
                }
            }
            for (int i = 0; i < files.length; i++) {
                if (state == State.CANCELLED) {
                    return this;
                }
                // Tracks build up across calls, so a second expand appends a second set.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Only a run that was not cancelled ends DONE; a cancelled one stays CANCELLED and
            // keeps the tracks added so far.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Builds a new Playlist on each call with a copy of the current tracks, which may be
         * partial if expansion was cancelled.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.trackType = trackType;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public synchronized void stopExpanding() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
