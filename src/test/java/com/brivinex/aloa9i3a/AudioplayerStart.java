package com.brivinex.aloa9i3a;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the player screen twice and prints the tracks it lists; run with mvn -q test -Dtest=AudioplayerStart. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {

    @Test
    public void start() {
        for (int run = 1; run <= 2; run++) {
            Audioplayer_1602683778_a942133560 activity =
                    Robolectric.buildActivity(Audioplayer_1602683778_a942133560.class).setup().get();
            runPlaylistManager();
            ListView tracks = activity.findViewById(R.id.tracks);
            System.out.println("Start " + run + ": " + tracks.getCount() + " tracks");
            for (int i = 0; i < tracks.getCount(); i++) {
                System.out.println("  " + tracks.getItemAtPosition(i));
            }
        }
    }

    // The host's part: Robolectric only records started services, so run the PlaylistManager on them
    static void runPlaylistManager() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            Robolectric.buildIntentService(Audioplayer_1602683778_a942133560_PlaylistManager.class, intent)
                    .create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
