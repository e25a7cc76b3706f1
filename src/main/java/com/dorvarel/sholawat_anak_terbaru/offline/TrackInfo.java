/*
 * An immutable value holding three tag strings, set once in the constructor and read directly
 * through package-private fields.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * The tags read from a cached track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
