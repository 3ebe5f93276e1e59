package com.brivinex.aloa9i3a;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * These URLs must match the first two playlist entries, since the shadow player and metadata
     * retriever are keyed by data source, and the dialogs end with the URL.
     */
    private static final String TRACK_URL = "http://example.com/audio/first_track.mp3";
    private static final String STREAM_URL = "http://example.com/stream/radio";

    /**
     * The playlist manager is run after setup, so the track list is filled before any test reads
     * it.
     */
    private Audioplayer_1602683778_a942133560 start() {
        Audioplayer_1602683778_a942133560 activity =
                Robolectric.buildActivity(Audioplayer_1602683778_a942133560.class).setup().get();
        AudioplayerStart.runPlaylistManager();
        return activity;
    }

    private static ListView tracks(Audioplayer_1602683778_a942133560 activity) {
        return activity.findViewById(R.id.tracks);
    }

    private static String status(Audioplayer_1602683778_a942133560 activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    // Long-presses a track and waits for the track info dialog
    private static AlertDialog trackInfo(Audioplayer_1602683778_a942133560 activity, int position) throws Exception {
        ListView tracks = tracks(activity);
        // The listener is called directly with a null view and an id equal to the position, so it
        // must not depend on the view.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
        // Track info loads in the background, so a progress dialog must be showing first.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls for up to 200 × 10 ms = 2 s, idling the main looper so posted results can replace
        // the progress dialog.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the progress dialog is still the latest after polling, this cast throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsTheFile() {
        Audioplayer_1602683778_a942133560 first = start();
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1602683778_a942133560_PlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath("Audioplayer_1602683778_a942133560.playlist").exists());
        assertEquals(2, tracks(first).getCount());

        Audioplayer_1602683778_a942133560 second = start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602683778_a942133560_PlaylistManager.readStatus(second));
        assertEquals(2, tracks(second).getCount());
        assertEquals("First Track", tracks(second).getItemAtPosition(0));
        assertEquals("Example Radio", tracks(second).getItemAtPosition(1));
    }

    @Test
    public void tappedTrackPlaysInPlaceOfThePreviousOne() {
        // Duration 1000 ms and preparation delay 0; the shadow player rejects a data source with
        // no media info registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so players.get(0) belongs to the first tapped
        // track.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        Audioplayer_1602683778_a942133560 activity = start();

        shadowOf(tracks(activity)).performItemClick(0);
        assertEquals("First Track", status(activity));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        shadowOf(tracks(activity)).performItemClick(1);
        assertEquals("Example Radio", status(activity));
        // The first player must be released (END), not just stopped, once the second track starts.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void trackThatCannotLoadShowsItsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_URL), new IOException("unreachable"));
        Audioplayer_1602683778_a942133560 activity = start();

        shadowOf(tracks(activity)).performItemClick(0);
        assertEquals("Unable to load the track", status(activity));

        Audioplayer_1602683778_a942133560_PlaylistManager.getCurrentPlaylist().tracks.get(1).url = "";
        // Cleared first, so the assertion passes only if this click sets the message again.
        activity.errorMessage = null;
        shadowOf(tracks(activity)).performItemClick(1);
        assertEquals("Unable to load the track", activity.errorMessage);
    }

    @Test
    public void trackInfoShowsTheTagsAndMissingOnesEmpty() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK_URL), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");

        AlertDialog dialog = trackInfo(start(), 0);

        assertEquals("First Track", shadowOf(dialog).getTitle());
        // Unset tags still get their label with an empty value, and the URL comes last.
        assertEquals("Artist: The Artist\nAlbum: \nGenre: \n" + TRACK_URL, shadowOf(dialog).getMessage());
    }

    @Test
    public void unreadableTrackAndStreamShowTheirBasics() throws Exception {
        // The stream has no metadata registered and no exception, yet both show the same empty
        // tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_URL), new IllegalArgumentException("unreadable"));
        Audioplayer_1602683778_a942133560 activity = start();

        AlertDialog dialog = trackInfo(activity, 0);
        assertEquals("First Track", shadowOf(dialog).getTitle());
        assertEquals("Artist: \nAlbum: \nGenre: \n" + TRACK_URL, shadowOf(dialog).getMessage());

        dialog = trackInfo(activity, 1);
        assertEquals("Example Radio", shadowOf(dialog).getTitle());
        assertEquals("Artist: \nAlbum: \nGenre: \n" + STREAM_URL, shadowOf(dialog).getMessage());
    }
}
