/*
 * Wraps the MediaPlayer that Audioplayer_1602683778_a942133560 starts and later releases.
 */
package com.brivinex.aloa9i3a;

import android.media.MediaPlayer;

final class LoadedTrack {

    final MediaPlayer player;

    LoadedTrack(MediaPlayer player) {
        this.player = player;
    }
}
