/*
 * A single callback, invoked with the item URL and its new status.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * Told of each status change in an AudioCacheMap; filename is the item's URL.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
}
