/*
 * Keeps cache entries keyed by URL in insertion order and bounds their count: each put that pushes
 * the size past maxItems drops the oldest entry and deletes its file when that entry is flagged as
 * cached. The setters create an entry on first use, while the getters never create one and answer
 * with a blank item instead. writeTo and readFrom store the entries as a JSON array in a private
 * app file, and both wrap JSON errors as IOException so callers handle a single failure type.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URL, in the order they were added. It holds at most maxItems: the oldest
 * item past that is dropped and its cached file deleted. The map can be written to and read from a
 * file in the app's files folder.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String url, String filename, boolean success);
    }

    /**
     * With maxItems 0 every put is evicted right after it is added, so this map never keeps an
     * item and its setters change objects nobody can read back.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile FileDeleteListener fileDeleteListener;
    /**
     * The synchronized wrapper is its own lock, so blocks that synchronize on items make several
     * calls atomic together with the wrapper's own methods.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
        items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put; with maxItems 2, a third new URL makes
                // size 3 and removes the first URL added, so at most one entry goes per put. A put
                // that replaces an existing URL keeps its old position in the order.
                if (size() <= maxItems) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                // Only items marked as cached lose their file; an unflagged entry, or a path that
                // is not a regular file, is dropped from the map alone.
                if (eldest.getValue().flag && file.isFile()) {
                    boolean success = file.delete();
                    // The listener runs on the thread doing the put, while the map's lock is held.
                    FileDeleteListener listener = AudioCacheMap.this.fileDeleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        });
    }

    /**
     * The item for the URL, added when it is new.
     */
    private CacheItem item(String url) {
        // Get and put under one lock so two threads setting the same new URL end up sharing one
        // item.
        synchronized (items) {
            CacheItem item = items.get(url);
            if (item == null) {
                item = new CacheItem(url);
                items.put(url, item);
            }
            return item;
        }
    }

    public void setStatus(String url, CacheItem.CacheItemStatus status) {
        item(url).status = status;
        // Read once into a local so a listener cleared by another thread between the check and the
        // call can't cause a null dereference.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setSize(String url, int size) {
        item(url).size = size;
    }

    public void setSizeAndStatus(String url, int size, CacheItem.CacheItemStatus status) {
        setSize(url, size);
        setStatus(url, status);
    }

    public void setFlag(String url, boolean flag) {
        item(url).flag = flag;
    }

    public void setFilePath(String url, String path) {
        item(url).filePath = path;
    }

    /**
     * @return The item, or CacheItem.empty() for a URL that the map doesn't hold.
     */
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A new blank item each call, so a caller that changes it never alters the map or other
        // callers' results.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemStatus getStatus(String url) {
        return getItem(url).status;
    }

    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    public String getItemName(String url) {
        return getItem(url).name;
    }

    public boolean isCached(String url) {
        return getItem(url).flag;
    }

    public boolean isDownloaded(String url) {
        return getItem(url).status == CacheItem.CacheItemStatus.DOWNLOADED;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in the cache folder for the URL's file, named after the URL.
     */
    public String getTempFilePath(String url) {
        // Integer.toHexString treats the hash as unsigned: a hash of 255 gives the prefix "ff_", a
        // hash of -1 gives "ffffffff_". The prefix keeps two URLs ending in the same file name
        // apart unless their hashes collide.
        String name = Integer.toHexString(url.hashCode()) + "_" + AudioCacheService.getFileNameOnly(url);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds the other map's items, replacing those with the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Locking the source keeps it from changing while putAll iterates it. The item objects are
        // shared between both maps afterwards, and every put may evict, so merging past maxItems
        // deletes the oldest flagged files.
        synchronized (other.items) {
            items.putAll(other.items);
        }
    }

    public void writeTo(Context context, String filename) throws IOException {
        try {
            JSONArray json = new JSONArray();
            synchronized (items) {
                for (CacheItem item : items.values()) {
                    // The name is not written; readFrom derives it again from the URL.
                    json.put(new JSONObject().put("url", item.url).put("filePath", item.filePath)
                            .put("size", item.size).put("flag", item.flag).put("status", item.status.name()));
                }
            }
            // MODE_PRIVATE replaces any previous content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items of the named file. A missing file throws FileNotFoundException.
     */
    public void readFrom(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which callers treat apart
        // from other read errors.
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // The buffer is sized from the file's length on disk and readFully fills all of it, so
            // the whole JSON text is read in one go.
            byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
            in.readFully(bytes);
            JSONArray json = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("url"));
                item.filePath = entry.getString("filePath");
                item.size = entry.getInt("size");
                item.flag = entry.getBoolean("flag");
                item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
                // Plain puts merge the file into the current entries: equal URLs are replaced and
                // the size bound applies, so a file longer than maxItems keeps only its last
                // entries.
                items.put(item.url, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
