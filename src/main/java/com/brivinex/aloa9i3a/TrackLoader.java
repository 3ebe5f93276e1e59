/*
 * Opens audio sources for playback and reads their tags. load prepares a MediaPlayer synchronously
 * on the caller's thread. It then either hands the player to the listener in a LoadedTrack, or
 * releases it and reports an error code. loadInfo reads tags on a new thread and posts a
 * TrackInfo, or null, to the main looper.
 */
package com.brivinex.aloa9i3a;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

final class TrackLoader {

    interface TrackLoadListener {
        void onTrackLoaded(LoadedTrack track);
        void onTrackError(String message, int code);
    }

    private final Context context;

    TrackLoader(Context context) {
        this.context = context;
    }

    void load(AudioItem item, TrackLoadListener listener) {
        // Created before the url check so that a null or empty url also releases it, through the
        // -3 branch.
        MediaPlayer player = new MediaPlayer();
        try {
            if (item.url == null || item.url.length() == 0) {
                throw new IllegalArgumentException("No url");
            }
            player.setDataSource(item.url);
            player.prepare();
            // The player is handed over unreleased; an IllegalArgumentException or
            // IllegalStateException thrown inside onTrackLoaded is still caught below, so the
            // listener then also gets error -3 after the success callback.
            listener.onTrackLoaded(new LoadedTrack(player));
        } catch (IOException e) {
            player.release();
            listener.onTrackError(context.getString(R.string.unable_to_load_track), -1);
        } catch (IllegalArgumentException | IllegalStateException e) {
            player.release();
            listener.onTrackError(context.getString(R.string.unable_to_load_track), -3);
        }
    }

    // Reads the track's tags on a background thread; the callback runs on the main looper
    void loadInfo(final String url, final TrackInfoCallback callback) {
        // Bound to the main looper whatever thread calls loadInfo, so the callback always runs on
        // the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfo info = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());
                    info = new TrackInfo();
                    info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                } catch (RuntimeException e) {
                    // Discards a TrackInfo left partly filled when a tag read threw, so the
                    // callback gets either all three tags or null.
                    info = null;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                final TrackInfo result = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(result);
                    }
                });
            }
        }).start();
    }

    // A tag that the source lacks reads as empty, like the tags of an unreadable source
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
