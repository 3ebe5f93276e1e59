/*
 * Playlist metadata and its track list, plus two helpers that produce one. PlaylistLoader reads
 * and writes a playlist as UTF-8 JSON in the app's private files and records its progress in a
 * state field that other threads can read. PlaylistExpander is itself a playlist. It fills its
 * tracks from parallel string arrays and exposes running, finished and cancelled flags, and build
 * returns the same object.
 */
package com.brivinex.aloa9i3a;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class Playlist {

    String id;
    String name;
    String description;
    String imageUrl;
    String author;
    String category;
    String folder;
    String title;
    String tag;

    final List<AudioItem> tracks = new ArrayList<>();

    // Loads and saves a playlist as JSON in the app's files
    static final class PlaylistLoader {

        enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so the is... checks called from other threads see the latest value.
         */
        volatile State state = State.IDLE;
        /**
         * Last-modified time of the file as it was at load.
         */
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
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

        boolean isFailed() {
            return state == State.FAILED;
        }

        // A CANCELLED state set from another thread stays
        private synchronized void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        void load(Context context, String filename) throws IOException {
            setState(State.LOADING);
            try {
                InputStream in = context.openFileInput(filename);
                // The whole file is buffered before parsing, since JSONObject needs the complete
                // text.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Taken after reading but before parsing, so it is updated even when the JSON
                // proves invalid.
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /**
         * Null until a playlist is passed in or a load succeeds; a failed load keeps the previous
         * value.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            setState(State.SAVING);
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // org.json drops a key whose value is null, so null fields are left out, and
                // fromJson restores them as null through optString with a null fallback.
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("url", item.url)
                        .put("description", item.description)
                        .put("trackType", item.trackType));
            }
            // The key names here and in fromJson must stay the same for a saved file to load back.
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("folder", playlist.folder)
                    .put("title", playlist.title)
                    .put("tag", playlist.tag)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.folder = json.optString("folder", null);
            playlist.title = json.optString("title", null);
            playlist.tag = json.optString("tag", null);
            // tracks is the only required key: if it is absent, or an element is not an object,
            // JSONException is thrown and the load fails.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.optString("title", null);
                item.url = track.optString("url", null);
                item.description = track.optString("description", null);
                item.trackType = track.optString("trackType", null);
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }

    // Makes a playlist's tracks from the bundled arrays
    static final class PlaylistExpander extends Playlist {

        /**
         * Volatile flags, so another thread can poll progress and request cancellation while
         * expand runs.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * True only before expand has started and while no cancel has been requested.
         */
        boolean isPending() {
            return !running && !finished && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // The arrays are parallel by index, and titles, descriptions and trackTypes must be at
            // least as long as files. A cancel stops the loop at the next item: for example, three
            // files with a cancel after the second leave two tracks. Calling expand again appends
            // to the same list.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                tracks.add(item);
            }
            running = false;
            // finished is set even after a cancel, so isPending stays false.
            finished = true;
            return this;
        }

        /**
         * The expander is itself the playlist, so build returns this object with its tracks.
         */
        Playlist build() {
            return this;
        }
    }
}
