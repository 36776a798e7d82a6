package com.brimevio.turkiat1.sgt;

/**
 * Keeps the playlist that playback uses, as the playlist manager hands it on.
 */
public class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen on others. It is null until the first load
     * or expand.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
