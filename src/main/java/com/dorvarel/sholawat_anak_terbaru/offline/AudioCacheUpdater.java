/*
 * Records one finished download in a cache file on the IntentService worker thread. The map
 * registered under the filename is updated when there is one, so live listeners see the change;
 * otherwise a temporary map is read from the file, changed and written back without being
 * registered. Either way the file is rewritten after the change, and the outcome goes out as a
 * local broadcast ending in SAVED or ERROR. The notification is posted in onCreate, before any
 * request is handled.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (in the map
 * registered under it, else in the file itself) and saves that file, then broadcasts SAVED or
 * ERROR with the request's extras. It is started with startForegroundService, so it goes into the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.dorvarel.sholawat_anak_terbaru.offline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no broadcast, so their senders get no reply.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // This map stays unregistered, so its status listener is unset and the change
                // reaches other components only through the rewritten file.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache file not saved yet starts with this item
                }
            }
            // Path and flag are set before the status so a status listener on a registered map
            // already sees the final path when it is told DOWNLOADED.
            cacheMap.setFilePath(url, intent.getStringExtra(PREFIX + "extra.PATH"));
            cacheMap.setFlag(url, true);
            cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
            // A read failure other than a missing file also lands in the catch below, so the file
            // is left as it was and ERROR is sent.
            cacheMap.writeTo(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back
        // to match the reply to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
