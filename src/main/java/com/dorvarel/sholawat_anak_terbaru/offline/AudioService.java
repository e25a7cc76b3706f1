/*
 * Holds the one shared current playlist; whichever of the two callbacks came last wins, and
 * volatile lets other threads read it.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * Keeps the playlist that the PlaylistManager services last loaded or expanded. It plays nothing.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
