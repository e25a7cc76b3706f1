/*
 * Offers the cache operations a client uses by URL. Clients such as Downloader treat a false
 * return from downloadFile as the download not being queued and report it as a failure at once.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * The audio cache as its clients see it: AudioCacheService, reached through its ServiceBinder.
 */
public interface CacheItemManager {
    void setCurrentFile(String filename);

    void loadIfNotMissing(String filename);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getItemName(String fromUri);

    String getCacheDirectory();

    void setItemSize(String fromUri, int sizeInBytes);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemFlag(String fromUri, boolean flag);
}
