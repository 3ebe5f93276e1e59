/*
 * Gets a track's tags on the main thread, or null if the source was unreadable.
 */
package com.brivinex.aloa9i3a;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
