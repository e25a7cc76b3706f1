/*
 * Follows a single download through local broadcasts and reports it to its listener exactly once.
 * start registers for the cache's broadcasts, then asks the cache to download; a refusal ends it
 * at once with progress -3. A DOWNLOADED or ALREADY_IN_CACHE broadcast for this URL ends it with
 * success, and an ERROR or CANCELLED status ends it with failure. finish unregisters the receiver,
 * so nothing arrives after the result.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one URL through the cache service and follows its broadcasts until the download ends.
 * Progress -3 tells that the cache did not queue it (offline), -1 that it failed; both end in a
 * failed result.
 */
final class Downloader extends BroadcastReceiver {
    interface DownloadListener {
        void onComplete(DownloadResult result);

        void onProgress(String url, int progress);
    }

    private static final String PREFIX = "com.dorvarel.sholawat_anak_terbaru.offline.";
    private final Context context;
    private final CacheItemManager cache;
    private final String url;
    private final DownloadListener listener;

    Downloader(Context context, CacheItemManager cache, String url, DownloadListener listener) {
        this.context = context;
        this.cache = cache;
        this.url = url;
        this.listener = listener;
    }

    void start() {
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the request means a broadcast sent while downloadFile runs is still
        // caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (!cache.downloadFile(url)) {
            listener.onProgress(url, -3);
            // Called synchronously inside start, so the listener gets its result before start
            // returns.
            finish(null, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
            // Every Downloader receives every status change, so each one keeps only those for its
            // own URL.
            if (url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                if (CacheItem.CacheItemStatus.ERROR.name().equals(status)) {
                    listener.onProgress(url, -1);
                    finish(null, false);
                } else if (CacheItem.CacheItemStatus.CANCELLED.name().equals(status)) {
                    // Any other status, such as QUEUED or DOWNLOADING, is ignored and the
                    // Downloader keeps waiting.
                    finish(null, false);
                }
            }
        } else if (url.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
            finish(intent.getStringExtra(PREFIX + "extra.TO_PATH"), true);
        }
    }

    private void finish(String path, boolean success) {
        // Unregistering before calling the listener keeps a late broadcast from reporting a second
        // result.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onComplete(new DownloadResult(url, path, success));
    }
}
