/*
 * Holds a playlist's header fields and its array of tracks, plus two jobs that produce one.
 * PlaylistFile writes a playlist, with a save time, as a JSON object to an app-private file and
 * reads it back. PlaylistExpander builds one from a header and four parallel string arrays. Both
 * extend Job, whose volatile state is shared across threads and runs from PENDING through RUNNING
 * to FINISHED or FAILED. Work proceeds only when start() succeeds, and finish() then records the
 * outcome unless a cancel has replaced RUNNING in the meantime.
 */
package com.jaldanix.storynonet;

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
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its header and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String coverImage;
    /**
     * Starts empty rather than null, so toJson can iterate a playlist that was never given tracks.
     */
    public AudioItem[] items = new AudioItem[0];

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The progress of a file or an expander, which another thread may cancel. */
    abstract static class Job {
        /**
         * Lets start and finish change state by compare-and-set against the value last seen, so a
         * concurrent write of CANCELLED is never overwritten by a stale transition.
         */
        private static final AtomicReferenceFieldUpdater<Job, PlaylistFile.FileState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(Job.class, PlaylistFile.FileState.class, "state");
        /**
         * Volatile so that a cancel written on one thread is seen by the worker's isCancelled
         * checks on another.
         */
        public volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        public boolean isPending() { return state == PlaylistFile.FileState.PENDING; }

        public boolean isRunning() { return state == PlaylistFile.FileState.RUNNING; }

        public boolean isCancelled() { return state == PlaylistFile.FileState.CANCELLED; }

        public boolean isFailed() { return state == PlaylistFile.FileState.FAILED; }

        /** Marks the job as started, unless it was cancelled. */
        boolean start() {
            PlaylistFile.FileState current = state;
            // If state turns CANCELLED between the read and the swap, compareAndSet fails and
            // start returns false. A FINISHED or FAILED job can start again, since only CANCELLED
            // is refused.
            return current != PlaylistFile.FileState.CANCELLED && STATE.compareAndSet(this, current, PlaylistFile.FileState.RUNNING);
        }

        void finish(boolean ok) {
            // Moves only from RUNNING, so a job cancelled while running stays CANCELLED instead of
            // being marked FINISHED or FAILED.
            STATE.compareAndSet(this, PlaylistFile.FileState.RUNNING, ok ? PlaylistFile.FileState.FINISHED : PlaylistFile.FileState.FAILED);
        }
    }

    /**
     * Keeps a playlist in an app file as JSON, with the time it was saved.
     */
    public static class PlaylistFile extends Job {
        public enum FileState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for saving, or replaced by open. readPlaylist returns it as is,
         * which is null after the no-argument constructor until open succeeds.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled job returns without reading and without throwing, leaving playlist and
            // timestamp as they were.
            if (!start()) return;
            boolean ok = false;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Collects the whole stream before parsing, because JSONObject needs the complete
                // text.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                ok = true;
            } catch (JSONException e) {
                // Malformed or incomplete JSON, such as a missing timestamp or items key, is
                // wrapped in an IOException, the only checked type open declares.
                throw new IOException(e);
            } finally {
                // Runs on success, on a JSON error and on an I/O error alike, so a started job
                // leaves RUNNING unless it was cancelled meanwhile.
                finish(ok);
            }
        }

        /** The playlist that was read or is to be saved. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) return;
            boolean ok = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The stamp is kept in the field as well as written, so after save the object's
                // timestamp matches the file's.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist));
                // Encoded as UTF-8 to match the decoding in open.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                ok = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(ok);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type));
            }
            // A null header or track field makes JSONObject.put remove that key, so it is left out
            // of the file. On reading, string() treats the absent key as null again.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("genre", playlist.genre).put("coverImage", playlist.coverImage).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.genre = string(json, "genre");
            playlist.coverImage = string(json, "coverImage");
            // items is required: a saved object without it makes getJSONArray throw, which open
            // turns into an IOException.
            JSONArray items = json.getJSONArray("items");
            // Sized from the JSON array, so each track keeps its saved position.
            playlist.items = new AudioItem[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                playlist.items[i] = new AudioItem(string(item, "url"), string(item, "title"),
                        string(item, "description"), string(item, "type"));
            }
            return playlist;
        }

        /**
         * isNull is true for both an absent key and a JSON null, so both become Java null instead
         * of throwing or yielding the text null.
         */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist from a header and the tracks of four string arrays.
     */
    public static class PlaylistExpander extends Job {
        public String description;
        public String author;
        public String genre;
        public String coverImage;
        /**
         * id and title are fixed at construction. The other header fields are public and may be
         * set at any time before build.
         */
        private final String id;
        private final String title;
        /**
         * Accumulates tracks across expand calls, since start succeeds again on a FINISHED
         * expander.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds a track for each file, with the title, description and type of the same index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // When cancelled, returns itself unchanged so that calls can still be chained.
            if (!start()) return this;
            // Only files bounds the loop, so each other array must be at least as long. For
            // example, 3 files with 2 titles throws ArrayIndexOutOfBoundsException at i = 2. A
            // cancel from another thread stops the loop between tracks, and tracks already added
            // remain.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Passes true even after a cancel. finish then leaves CANCELLED in place, because
            // state is no longer RUNNING.
            finish(true);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.coverImage = coverImage;
            // Copies the list, so later expand calls do not change a playlist that was already
            // built.
            playlist.items = items.toArray(new AudioItem[0]);
            return playlist;
        }

        public void cancel() {
            // A plain write rather than compareAndSet, so it replaces any state, even FINISHED. A
            // start or finish racing with it then fails its swap.
            state = PlaylistFile.FileState.CANCELLED;
        }
    }
}
