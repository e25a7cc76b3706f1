/*
 * One method, which receives the tag result once reading has finished.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * Called on the main thread with the tags read from a track's file.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo result);
}
