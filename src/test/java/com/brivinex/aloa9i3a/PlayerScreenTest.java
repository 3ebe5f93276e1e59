package com.brivinex.aloa9i3a;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private Audioplayer_1602683778_a942133560 start() {
        Audioplayer_1602683778_a942133560 activity =
                Robolectric.buildActivity(Audioplayer_1602683778_a942133560.class).setup().get();
        AudioplayerStart.runPlaylistManager();
        return activity;
    }

    private static ListView tracks(Audioplayer_1602683778_a942133560 activity) {
        return (ListView) activity.findViewById(R.id.tracks);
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
}
