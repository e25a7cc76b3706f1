/*
 * Saves a registered cache map to its file on the IntentService worker thread and answers by local
 * broadcast, with SAVED or ERROR as the last word of the action. Only a map that AudioCacheService
 * holds under the requested filename can be saved; there is no fallback map. The notification is
 * posted in onCreate, before any request is handled, which is how a service started as a
 * foreground service meets that requirement.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, then broadcasts
 * SAVED or ERROR with FILENAME. It is started with startForegroundService, so it goes into the
 * foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.dorvarel.sholawat_anak_terbaru.offline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // R.id.audio_cache_notification serves as the notification id, the same one
        // AudioCacheUpdater uses.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // No registered map means nothing to write and an ERROR broadcast rather than an empty
        // file.
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
