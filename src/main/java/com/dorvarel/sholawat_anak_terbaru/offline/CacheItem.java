/*
 * Holds one cache entry's mutable state. Every field but url and name is changed in place by
 * AudioCacheMap, so an item read from a map reflects later updates.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * One entry of an AudioCacheMap: a track's URL, its name, the file it is cached in, that file's
 * size, whether the file is in the cache (flag) and the download status.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public final String name;
    public String filePath = "";
    public int size;
    public boolean flag;
    /**
     * A new item starts as READY, not cached, with an empty path and size 0, which is also what
     * every blank item reports.
     */
    public CacheItemStatus status = CacheItemStatus.READY;

    public CacheItem(String url) {
        this.url = url;
        this.name = AudioCacheService.getFileNameOnly(url);
    }

    /**
     * Each call makes a new item, so callers may change it without affecting others.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
