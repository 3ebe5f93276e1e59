package com.brivinex.aloa9i3a;

/** The player's side of the playlists: keeps the playlist last loaded for playback. */
final class AudioService {

    private static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist source) {
        if (playlist == source) {
            playlist = null;
        }
    }
}
