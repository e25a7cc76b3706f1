package com.dorvarel.sholawat_anak_terbaru.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvarel.sholawat_anak_terbaru.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bound and started service that owns the current AudioCacheMap. It starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and turns their results into AudioCache
 * broadcast intents. Exactly one map is current at a time, and it is tied to currentFilename.
 */
public class AudioCacheService extends Service implements CacheItemManager {
    private static final String NOT_FOUND_PREFERENCES = "AudioCacheService";
    static final String NOTIFICATION_CHANNEL = "audio_cache";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Counts showForegroundNotification calls. Each download result that counts (DOWNLOADED,
     * CANCELLED or ERROR, current file or pending URL) lowers it by one. It is clamped at 0 so
     * extra results cannot drive it negative. Reaching 0 saves the map if it changed and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * lastSaveTime is set when the saver reports SAVED. lastChangeTime is set by the status
     * listener and after each load or merge. A save is only needed while the change time is newer.
     * For example, a change at 1000 ms and a save at 1200 ms means nothing to save; a change at
     * 1300 ms means a save is due again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private String currentFilename = "";
    /**
     * savingFilename and loadingFilename block a second save or load of the same file. They are
     * null until onCreate registers the receivers, and "" when idle. equals(null) is false, so the
     * null state blocks nothing.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * A non-empty value here is loaded as soon as the running save finishes, whether the save
     * succeeds, is cancelled or fails.
     */
    private String pendingFilename = "";
    /**
     * Holds URLs queued by enqueueDownload or reported as DOWNLOADING. It is null when empty,
     * which isPendingDownload allows for.
     */
    private Set<String> pendingDownloads;
    /**
     * A static registry from cache file name to map, shared with the saver and loader services,
     * which find maps by name. It is created lazily on first registration, so readers must accept
     * null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;
    private AudioCacheMap.FileDeleteListener cacheFileListener = (url, filename, success) -> {
        // Report cache deletes
        if (success) {
            broadcastDeleted(url, filename);
        } else {
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * The field initializer gives the service a map before onCreate. onCreate replaces it if it is
     * null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheFileListener);

    private StatusListener listener;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Every call must be matched by exactly one decrement when a counted download ends, or the
     * service never leaves the foreground.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passing a null map removes the registration. A null or empty file name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, cacheMap);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Writes the key "notfound_" plus the file name into the preferences file named by
     * NOT_FOUND_PREFERENCES. loadIfNotMissing reads the same key, so once a file is marked, it is never
     * merge-loaded again. An empty or null name is ignored.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(NOT_FOUND_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Every status change stamps lastChangeTime, so the next saveCacheIfChanged writes the map.
     * The status travels as its enum name in the STATUS extra.
     */
    private StatusListener statusListener = ((filename, status) -> {
        // Notify UI
        this.lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.STATUS", status.name());
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
        // Notify status listener, if any
        if (listener != null) {
            listener.onStatusChanged(filename, status);
        }
    });

    /**
     * The map must be registered before the saver starts, because the saver looks it up by file
     * name. On Android 8 and later, a service started with startForegroundService must call
     * startForeground soon after, so AudioCacheSaver has to do that. If the name is empty, the map
     * is null, or the same file is already being saved, nothing is started.
     */
    private void startSavingCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        // A second request for the same file while its save is running is dropped. savingFilename
        // is cleared once the saver reports back.
        if (filename.equals(this.savingFilename)) {
            // Already in progress
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Register the map so the saver can find it by file name
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map for the given file current. If no map is registered for that file yet, a new
     * map, holding the old current map's entries when merging, is made current and registered,
     * and a load is started. Otherwise the registered map gets this service's listeners,
     * optionally absorbs the old current map, and becomes current. currentFilename is updated in
     * both cases.
     */
    private void switchCacheFile(String filename, boolean merge) {
        // Switch in an empty map or merge?
        AudioCacheMap audioCacheMap = getCacheMap(filename);

        // No map registered for the file yet: start with a new one and load it
        if (audioCacheMap == null) {
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheFileListener);
            cacheMap.statusListener = statusListener;
            // Keep the entries of the old map; the load adds the file's entries to them
            if (merge && (oldCacheMap != null)) {
                cacheMap.mergeFrom(oldCacheMap);
            }
            // Register the map so the loader can find it by file name
            registerCacheMap(filename, cacheMap);

            // Start loading the new cache
            startLoading(filename);
        } else {
            // Connect to the listeners from outside world
            audioCacheMap.fileDeleteListener = cacheFileListener;
            audioCacheMap.statusListener = statusListener;

            // Merge currently loaded with the new map?
            if (merge) {
                // A map is never merged into itself, and a null current map has nothing to
                // contribute.
                if ((cacheMap != null) && (audioCacheMap != cacheMap)){
                    audioCacheMap.mergeFrom(cacheMap);
                }
            }

            // Loaded map is now 'current'
            cacheMap = audioCacheMap;
        }

        // Set active file
        currentFilename = filename;
    }

    private void saveCacheIfChanged() {
        if (!isChangedSinceSave()) {
            return;
        }
        startSavingCache(currentFilename, cacheMap);
    }



    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A forward slash is preferred, and a backslash is searched for only when there is no forward
     * slash. For example, "dir/song.mp3" gives "song.mp3" and "C:\x\y.mp3" gives "y.mp3". A null
     * input gives "".
     */
    static String getFileNameOnly(String fileNameAndPath) {
        if (fileNameAndPath == null) {
            return "";
        }
        int sepPos = fileNameAndPath.lastIndexOf('/');
        if (sepPos < 0) {
            sepPos = fileNameAndPath.lastIndexOf('\\');
        }
        if (sepPos >= 0) {
            fileNameAndPath = fileNameAndPath.substring(sepPos + 1);
        }
        return fileNameAndPath;
    }

    /**
     * Save map to disk
     * @param filename Disk file name
     */
    private void saveCache(String filename) {
        startSavingCache(filename, cacheMap);
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }


    /**
     * Starts loading a previously saved map from the given cache file.
     * @param filename Disk file name
     */
    final void startLoading(String filename) {
        // A repeat request for the file already loading is dropped. The loader is started as an
        // ordinary service, unlike the saver.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // The pending file is being loaded now
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Updates item's cached file size.
     * @param fromUri item's URL
     * @param sizeInBytes size in bytes
     */
    public final void setItemSize(String fromUri, int sizeInBytes) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setSize(fromUri, sizeInBytes);
    }

    /**
     * Updates item's cached file size and status.
     * @param fromUri item's URL
     * @param sizeInBytes size in bytes
     * @param status new status
     */
    public final void setItemSizeAndStatus(String fromUri, int sizeInBytes, CacheItem.CacheItemStatus status) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setSizeAndStatus(fromUri, sizeInBytes, status);
    }

    /**
     * Updates item's status in the cache.
     * @param fromUri item's URL
     * @param status new status
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setStatus(fromUri, status);
    }

    /**
     * Sends out a broadcast about the completed download.
     * @param fromUri item's URL
     * @param path path in the cache
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setFlag(fromUri, flag);
    }

    /**
     * Enqueue a download if it doesn't exist in the cache yet.
     * @param fromUri item's URL
     * @param forceDownload True if want to download the item even if it is already added, false to return from cache, if it is already in cache
     * @return True if item was added to the queue or was in cache.
     */
    public final boolean enqueueDownload(String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent postDownloadIntent) {
        if (isPendingDownload(fromUri)) {
            // Duplicate download, just return true to indicate that it is already in the queue
            return true;
        }

        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (!forceDownload) {
                    // The map can say cached while the file is gone. In that case the code falls
                    // through and downloads the item again.
                    if (cacheMap.isCached(fromUri)) {
                        String path = cacheMap.getFilePath(fromUri);
                        // Actually got file in the cache?
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                            broadcastAlreadyInCache(fromUri, path);
                            return true;
                        }
                    }
                }

                // Without a network connection, nothing is queued and false is returned.
                if (NetworkChecker.isConnected()) {
                    // Mark the item queued
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                    // Design filename for item download
                    (new File(cacheMap.getDirectory())).mkdirs();
                    String path = cacheMap.getTempFilePath(fromUri);

                    /*
                     * Start new download
                     */
                    // Design new intent for service call
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                    // Source URL
                    intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI", fromUri);

                    // Specify where the file is saved to, when it is a complete download
                    cacheMap.setFilePath(fromUri, path);
                    intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH", cacheMap.getFilePath(fromUri));

                    // Require an audio file
                    intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.ACCEPT_HEADER", "audio/*");

                    // Autoplay at the end of the download
                    intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY", autoPlay);

                    // Cache file the download belongs to
                    intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    // Add timestamp
                    intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TIMESTAMP", System.currentTimeMillis());

                    // Post download intent
                    if (postDownloadIntent != null) {
                        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY_INTENT", postDownloadIntent);
                    }

                    // Don't overwrite, and reject HTML responses
                    intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // The foreground notification is shown and activeDownloads is raised only here,
                    // where a download starts, so that its result lowers the counter again.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());

                    // Start downloading
                    startService(intent);

                    // Mark item pending
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        // Reached when the map is null, the URL is null or empty, or there is no network
        // connection.
        return false;
    }

    /**
     * Cached audio files & metadata resides in the subdirectory indicated here.
     * @return Folder where the downloads go to
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Broadcasts an item deleted message.
     * @param fromUri item's URL
     * @param path path in the cache
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a generic error message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the given cache file to merge it into the current map, unless it was marked as not found.
     * @param filename Disk file name
     */
    public final void loadIfNotMissing(String filename) {
        // Skips files marked by markFileNotFound, and the current file, which would otherwise be
        // merged into itself. MERGE_AND_DELETE makes the loader receiver merge the current map
        // into the loaded one, delete the file, and mark it as not found.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(NOT_FOUND_PREFERENCES, Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        if ((!notFound) && (!filename.equals(currentFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME", filename);
            intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Broadcasts an appropriate error message.
     * @param url URL
     * @param message Error message
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Switches to a new cache map.
     * @param filename Disk file name
     */
    public final void setCurrentFile(String filename) {
        // If the same file is requested again, nothing happens. If no file is current yet, the
        // in-memory map (entries added before any file was chosen) is merged into the target.
        // Otherwise the current map is saved under its own name, and the switch happens without a
        // merge. With a null map, the switch happens with no save.
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            // No point switching in, when the same is already loaded
            if (filename.equals(currentFilename)) {
                return;
            }
            // No current file yet: merge the current map into the new one
            if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                switchCacheFile(filename, true);
                return;
            }
            // Save the current map before switching away from it
            registerCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        switchCacheFile(filename, false);
    }

    /**
     * Checks if there's a pending download for the given item.
     * @param fromUri item's URL
     * @return True if the download is queued or running.
     */
    final boolean isPendingDownload(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    /**
     * Download an item, unless it already is in cache.
     * @param fromUri item's URL
     * @return True if item was added to the queue or was in cache.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Cancels a pending download.
     * @param fromUri item's URL
     */
    public final void cancelDownload(String fromUri) {
        // Only items that are QUEUED or DOWNLOADING are cancelled. The counter and the pending set
        // are adjusted later, when the downloader reports CANCELLED.
        if (cacheMap == null) {
            return;
        }
        if ((fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
            if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Remove item from the cache.
     * @param fromUri URL
     * @return True on success
     */
    public final boolean deleteCache(String fromUri) {
        // Needs no network. It returns true for any cached item before the asynchronous delete
        // has finished; the outcome arrives as a DELETED or ERROR
        // broadcast. When the file is already gone, the flag and status are reset with no
        // broadcast.
        if (cacheMap == null) {
            return false;
        }
        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        // Delete the file, if it's in cache
        if (cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if ((filePath != null) && (filePath.length() > 0)) {
                File fileToDelete = new File(filePath);
                if (fileToDelete.exists()) {
                    new CacheFileDeleter(success -> {
                        if (success) {
                            // Clear the item's flag
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // Clear the item's flag
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gets cache item metadata.
     * @param fromUri URL
     * @return Cache item, if exists
     */
    public final CacheItem getCacheItem(String fromUri) {
        // Without a map, CacheItem.empty() is returned instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Get item's download status.
     * @param fromUri URL
     * @return True if the cache map reports the item as downloaded
     */
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Checks the item's cache status given the URL.
     * @param fromUri URL
     * @return True if the cache map reports the item as cached
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Gets the full file path for the item with the given URL.
     * @param fromUri URL
     * @return Full path
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Get a name for given URL.
     * @param fromUri URL
     * @return Item's name
     */
    public final String getItemName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemName(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind, not onBind, is called when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before anything else here, because every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on Android 8 and later. It uses low importance, stays hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API level 26 requires a notification channel
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure a usable cache map exists
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheFileListener);
        }
        cacheMap.statusListener = statusListener;

        // Register the audio file download receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register cache save receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting to "" while registering makes sure no old name blocks the first save.
                savingFilename = "";
            }
        }

        // Register cache load receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Register updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.action.SAVE_CACHE")) {
            String saveFilename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
            // An empty FILENAME falls back to the current file, if there is one.
            if (((saveFilename == null) || (saveFilename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                saveFilename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(saveFilename);
            }
        } else if (action.equals("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
            if (((loadFilename == null) || (loadFilename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                loadFilename = currentFilename;
            }
            startLoading(loadFilename);
        } else if (action.equals("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, force, autoPlay, autoPlayIntent);
        } else if (action.equals("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // The service is not restarted after being killed unless there are pending start intents.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver =  null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver =  null;
            savingFilename =  "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver =  null;
            loadingFilename =  "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver =  null;
        }

        // This runs after the receivers are unregistered, so no SAVED, CANCELLED or ERROR result
        // from this save reaches this instance.
        saveCacheIfChanged();

        // The map may still be held by the static registry, so its listeners are detached to stop
        // callbacks into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
            cacheMap = null;
        }

        super.onDestroy();
    }


    /**
     * Only results for savingFilename are acted on. Any final result (SAVED, CANCELLED or ERROR)
     * clears it, so a new save can start. It also starts a load that was waiting in
     * pendingFilename, so the load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Only react to the save in progress
                String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Mark the save done
                    lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    // No more saving
                    savingFilename = "";

                    // Is there a pending file to be loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Notify UI
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Is there a pending file to be loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Notify UI
                    broadcastError();
                    savingFilename = "";
                    // Is there a pending file to be loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Check if we're loading the correct map
                String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Never merge the active file into itself
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap audioCacheMap = getCacheMap(filename);
                            if (audioCacheMap != null) {
                                // Connect the listeners and merge the current map into the loaded one
                                audioCacheMap.fileDeleteListener = cacheFileListener;
                                audioCacheMap.statusListener = statusListener;
                                if ((audioCacheMap != cacheMap) && (cacheMap != null)) {
                                    audioCacheMap.mergeFrom(cacheMap);
                                }
                                // The merged map becomes current and is registered under
                                // currentFilename, not under the file that was loaded.
                                cacheMap = audioCacheMap;
                                // Register the merged map under the current file name
                                registerCacheMap(currentFilename, cacheMap);
                                // Don't need the file that was used to build the new cache database
                                File fileToDelete = getFileStreamPath(filename);
                                final String absolutePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // The result of the delete is ignored
                                    new CacheFileDeleter(success -> {
                                    }).execute(absolutePath);
                                }
                                // Don't try to merge this file again
                                markFileNotFound(AudioCacheService.this, filename);
                                // The loaded file's entry is dropped from the registry, because
                                // its contents now live in the current map.
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Set the cache map active
                        if (filename.equals(currentFilename)) {
                            // Passing true keeps entries added to the in-memory map while the load
                            // was running. If the loader filled the very map that is already
                            // current, the identity check in switchCacheFile skips the merge.
                            switchCacheFile(filename, true);
                            // The pending file is loaded now
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // No more loading
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // Loaded a file that is not current: no more loading either
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    // Notify UI
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge load is marked, so loadIfNotMissing stops retrying
                // it. A missing file during a plain load is reported only if it is the load in
                // progress.
                if (mergeAndDelete) {
                    // We don't have a file to merge - mark it so we don't keep on trying to load over and over again
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        // Notify UI
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are not reported.
                if (!mergeAndDelete) {
                    // Notify UI
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Receives results from AudioCacheUpdater, which is started for downloads that belong to
     * another cache file. KEY holds the URL and PATH holds the file path.
     */
    public class AudioCacheUpdaterReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    String filename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.PATH");

                    // Launch Autoplay on Downloaded files, if requested
                    boolean autoPlay = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cancelledException) {
                            }
                        }
                    }

                    // Only downloads started by this service are counted
                    if (isPendingDownload(url)) {
                        // Clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                // The set is reset to null when empty, and addPendingDownload
                                // creates it again on demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, filename);
                        // Stop foreground notification when no more downloads, if started
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, filename);
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    // Only downloads started by this service are counted
                    if (isPendingDownload(url)) {
                        // Clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Stop foreground notification when no more downloads, if started
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    // Only downloads started by this service are counted
                    if (isPendingDownload(url)) {
                        // Clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Stop foreground notification when no more downloads, if started
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean atCurrent = true;
            String cacheFilename = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUDIO_CACHE_FILENAME");
            // A download started for a different cache file is only applied to the current map if
            // that map already reports the URL as downloaded, or, for CANCELLED and ERROR, if this
            // service queued it. Otherwise a DOWNLOADED is handed to AudioCacheUpdater below.
            if ((cacheFilename == null) || (!cacheFilename.equals(currentFilename))) {
                atCurrent = false;
            }
            if ("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (atCurrent || cacheMap.isDownloaded(url)) {
                        String filePath = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH");
                        // Map current status
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                        // A DOWNLOADING report also marks the URL as pending, so its later results
                        // are handled as this service's own downloads.
                        addPendingDownload(url);
                        // Broadcast download start
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI", url);
                        downloadIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadIntent);
                    }
                }
            }
            if ("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Source URL
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (atCurrent || cacheMap.isDownloaded(url)) {
                        String filePath = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH");

                        // Map current status
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);

                        // Launch Autoplay on Downloaded files, if requested
                        boolean autoPlay = intent.getBooleanExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cancelledException) {
                                }
                            }
                        }

                        // Count only downloads for the current file or started by this service
                        boolean foregroundCounterActive = atCurrent || isPendingDownload(url);
                        // This flag must be worked out before the pending entry is removed just
                        // below. After that removal, isPendingDownload(url) would be false and the
                        // counter would not be lowered.
                        // Clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Notify UI
                        broadcastDownloaded(url, filePath);
                        // Downloads for another cache file that this service did not queue do not
                        // lower the counter.
                        if (foregroundCounterActive) {
                            // Stop foreground notification when no more downloads, if started
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Update the cache file the download belongs to
                    if (!atCurrent) {
                        String filePath = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH");
                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (url != null) && (!url.isEmpty()) && (filePath != null) && (!filePath.isEmpty())) {
                            Intent markIntent = new Intent("com.dorvarel.sholawat_anak_terbaru.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                markIntent.putExtras(intent.getExtras());
                            }
                            markIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            markIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.KEY", url);
                            markIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, markIntent);
                        }
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (atCurrent || cacheMap.isDownloaded(url)) {
                        long byteCountDownloaded = intent.getLongExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.PROGRESS_BYTES", 0L);
                        long byteCountTotal = intent.getLongExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.TO_PATH");
                        // Only the file name is shown in the notification, not the full cache
                        // path.
                        filePath = getFileNameOnly(filePath);
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) byteCountTotal, (int) byteCountDownloaded, false).build();
                        // When TOTAL_BYTES is missing, both values are 0, which the notification
                        // API shows as no progress bar.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (atCurrent || cacheMap.isDownloaded(url) || isPendingDownload(url)) {
                        // Map current status
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                        // For a cancelled download, the pending entry is cleared only when it
                        // counted toward activeDownloads. Otherwise it stays in pendingDownloads.
                        boolean foregroundCounterActive = atCurrent || isPendingDownload(url);
                        if (foregroundCounterActive) {
                            // Clear pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                // Stop foreground notification when no more downloads, if started
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dorvarel.sholawat_anak_terbaru.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (atCurrent || cacheMap.isDownloaded(url) || isPendingDownload(url)) {
                        // Map current status
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);

                        // A non-empty message from the downloader is forwarded. Otherwise the
                        // generic error broadcast is sent.
                        String message = intent.getStringExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dorvarel.sholawat_anak_terbaru.offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.dorvarel.sholawat_anak_terbaru.offline.extra.FILE", url);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean foregroundCounterActive = atCurrent || isPendingDownload(url);
                        if (foregroundCounterActive) {
                            // Clear pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                // Stop foreground notification when no more downloads, if started
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
