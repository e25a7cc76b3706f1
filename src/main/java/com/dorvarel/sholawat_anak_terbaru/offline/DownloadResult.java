/*
 * Carries one download outcome to the listener; on a failure the path is null, since Downloader
 * has none to report.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

/**
 * How a Downloader's download ended: the URL, the file in the cache and whether it is there.
 */
final class DownloadResult {
    final String url;
    final String path;
    final boolean success;

    DownloadResult(String url, String path, boolean success) {
        this.url = url;
        this.path = path;
        this.success = success;
    }
}
