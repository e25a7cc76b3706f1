/*
 * Saves nothing and only reads: on the IntentService worker thread, one request at a time, it
 * fills an AudioCacheMap from a private app file and reports back by local broadcast. The map
 * comes from AudioCacheService when one is already registered under the same filename, so reading
 * merges the file into the live map rather than replacing it. The result is encoded in the
 * broadcast action's last word, so receivers register for each outcome separately and match
 * requests by the echoed FILENAME extra.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the map AudioCacheService registered under it, or into a new
 * map that it registers, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.dorvarel.sholawat_anak_terbaru.offline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            // A map made here has no delete listener, so any item evicted while the file is read
            // loses its cached file without a callback.
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        String result = "LOADED";
        try {
            cacheMap.readFrom(this, filename);
            // Registration happens only after the whole file was read; on a parse or read failure
            // a fresh map is dropped, while an already registered map keeps the items put before
            // the failure.
            AudioCacheService.registerCacheMap(filename, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is not used here; it defaults to false and is echoed so the receiver
        // knows what the requester wanted.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
