/*
 * Carries the artist, album and genre tags that TrackLoader.loadInfo reads from a source.
 */
package com.brivinex.aloa9i3a;

final class TrackInfo {
    String artist;
    String album;
    String genre;
}
