package com.brivinex.aloa9i3a;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Both PlaylistManagers take the same paths; each test runs on both
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share one prefix for both managers, while actions and broadcasts carry the manager's
     * name.
     */
    private static final String EXTRA = "com.brivinex.aloa9i3a.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each name labels the run and picks the manager class and its action prefix.
        return Arrays.asList(new Object[][] {{"Audioplayer_1602683778_a942133560"}, {"Audioplayer_1602671327_3dc71d96a3"}});
    }

    private final boolean first;
    private final String prefix;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String name) {
        first = name.equals("Audioplayer_1602683778_a942133560");
        prefix = "com.brivinex.aloa9i3a." + name + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // A broadcast carrying a category matches only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private IntentServiceController<? extends IntentService> manager(Intent intent) {
        return first ? Robolectric.buildIntentService(Audioplayer_1602683778_a942133560_PlaylistManager.class, intent).create()
                : Robolectric.buildIntentService(Audioplayer_1602671327_3dc71d96a3_PlaylistManager.class, intent).create();
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    // Runs the manager on the intent and gives the last broadcast's action and status
    private String run(Intent intent) {
        received.clear();
        // handleIntent runs the work on the test thread; LocalBroadcastManager posts deliveries to
        // the main looper, so it must be idled before reading.
        manager(intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the manager sent no broadcast.
        Intent last = received.get(received.size() - 1);
        // For example "PLAYLIST_SAVED null" when the broadcast has no STATUS extra.
        return last.getAction().substring((prefix + "broadcast.").length()) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus status() {
        return first ? Audioplayer_1602683778_a942133560_PlaylistManager.readStatus(context)
                : Audioplayer_1602671327_3dc71d96a3_PlaylistManager.readStatus(context);
    }

    private void setCurrent(Playlist playlist) {
        if (first) {
            Audioplayer_1602683778_a942133560_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audioplayer_1602671327_3dc71d96a3_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        return first ? Audioplayer_1602683778_a942133560_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1602671327_3dc71d96a3_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFresh() {
        // Nothing has run yet in this test, so the status starts UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        Playlist shell = new Playlist();
        shell.id = "list";
        shell.name = "Sample";
        shell.description = "described";
        // The first manager keeps author, category and imageUrl, the second folder, title and tag;
        // all are set so one check fits both.
        shell.author = shell.category = shell.imageUrl = shell.folder = shell.title = shell.tag = "meta";
        setCurrent(shell);
        Intent expand = intent("EXPAND", "list.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // Saving after expanding sends EXPANDED, then SAVED; run() returns only the last, so the
        // first is checked separately.
        assertEquals("PLAYLIST_SAVED null", run(expand));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so every loaded field must come from the file.
        setCurrent(null);
        Intent load = first ? Audioplayer_1602683778_a942133560_PlaylistManager.createLoadIntent(context, "list.playlist")
                : Audioplayer_1602671327_3dc71d96a3_PlaylistManager.createLoadIntent(context, "list.playlist");
        assertEquals("PLAYLIST_LOADED null", run(load));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertEquals("list", loaded.id);
        assertEquals("Sample", loaded.name);
        assertEquals("described", loaded.description);
        assertEquals("meta meta meta", first ? loaded.author + " " + loaded.category + " " + loaded.imageUrl
                : loaded.folder + " " + loaded.title + " " + loaded.tag);
        assertEquals(2, loaded.tracks.size());
        assertEquals("Example Radio", loaded.tracks.get(1).title);
        assertEquals("http://example.com/stream/radio", loaded.tracks.get(1).url);
        assertEquals("stream", loaded.tracks.get(1).trackType);

        File file = context.getFileStreamPath("list.playlist");
        // The file is made 3,600,000 ms old, well beyond the 1000 ms maximum age, so the load must
        // report STALE.
        file.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "list.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)));
    }

    @Test
    public void loadOfMissingOrUnnamedFile() {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", "missing.playlist")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", "")));
        // A failed load must leave neither loading nor expanding flagged.
        assertFalse(first ? Audioplayer_1602683778_a942133560_PlaylistManager.isLoadingOrExpanding(context)
                : Audioplayer_1602671327_3dc71d96a3_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void saveWithoutPlaylistAndExpandWithoutShellAreErrors() {
        setCurrent(null);
        // With no current playlist there is nothing to save and no shell to expand.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "list.playlist")));
        assertEquals("ERROR ERROR_EXPANDING", run(intent("EXPAND", "list.playlist")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelDuringLoadGivesCancelledLoading() {
        received.clear();
        IntentServiceController<? extends IntentService> controller = manager(intent("LOAD", "list.playlist"));
        // CANCEL goes through onStartCommand before handleIntent runs the load, so the load starts
        // already cancelled.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Only one broadcast: a cancelled load reports neither LOADED nor NOT_LOADED, only ERROR.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertTrue(received.get(0).getAction().endsWith("broadcast.ERROR"));
    }
}
