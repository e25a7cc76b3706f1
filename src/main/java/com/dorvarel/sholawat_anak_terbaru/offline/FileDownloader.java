/*
 * Runs downloads on the IntentService worker thread, one queued request after another. A CANCEL is
 * taken on the main thread in onStartCommand and put in a shared synchronized set, which the copy
 * loop checks after each buffer. onHandleIntent first checks for an existing file, then opens the
 * connection and rejects error codes and unwanted content types. It streams into the .part file
 * with a progress broadcast per buffer, then either deletes the part and reports CANCELLED or
 * renames it into place. Every broadcast copies all of the request's extras, so a listener can
 * match a result to its request by FROM_URI or any extra it added.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. The file is
 * written beside TO_PATH and takes its name only when complete, so a file at TO_PATH is whole.
 */
public class FileDownloader extends IntentService {
    /**
     * All action, broadcast and extra names share this package prefix, and a client must build its
     * requests and filters with the same strings.
     */
    private static final String PREFIX = "com.dorvarel.sholawat_anak_terbaru.offline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * Set in onCreate, so it is ready before the first onStartCommand or onHandleIntent runs.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Each URL that a CANCEL names, added on the main thread and kept until the worker thread has
     * handled its request.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, since the queue would only reach it after the running download ended.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The CANCEL still goes on to the queue, which keeps the service's start bookkeeping;
        // onHandleIntent drops it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request or a CANCEL has nothing to download, and the cancel itself was already
        // recorded in onStartCommand.
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The partial file sits beside the target, so /x/a.mp3 is written as /x/a.mp3.part and
        // renameTo stays within one folder.
        File partFile = new File(file.getPath() + ".part");
        // An existing complete file counts as downloaded unless OVERWRITE is true: no connection
        // is made and no DOWNLOADING or PROGRESS is sent.
        if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcaster.sendBroadcast(broadcast("DOWNLOADED", request));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
                // getResponseCode performs the request; any 4xx or 5xx ends in ERROR with a
                // message such as "HTTP 404 Not Found", before any part file is created.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Matching is by prefix, so an entry "text/" rejects "text/html; charset=utf-8"; a
                // missing Content-Type or a missing list skips the check.
                if ((type != null) && (unacceptableTypes != null)) {
                    for (String unacceptableType : unacceptableTypes) {
                        if (type.startsWith(unacceptableType)) {
                            throw new IOException("Unacceptable content type " + type);
                        }
                    }
                }
                broadcaster.sendBroadcast(broadcast("DOWNLOADING", request));
                // -1 when the server sends no length, and carried as-is in TOTAL_BYTES, so
                // listeners must handle an unknown total.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    // The cancel check comes after read, so one more buffer may be read but is not
                    // written; end of stream stops the copy too.
                    while (((count = in.read(buffer)) > 0) && !cancelledUris.contains(fromUri)) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // One PROGRESS per buffer of up to 64 KiB, with a running count, e.g.
                        // 65536, then 131072, then the remainder.
                        broadcaster.sendBroadcast(broadcast("PROGRESS", request)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // Runs on success and on failure, before the outcome below is decided.
                connection.disconnect();
            }
            // Checked again after the streams close, because the loop also ends at end of stream
            // when the cancel comes late; cancelled wins and the part is removed.
            if (cancelledUris.contains(fromUri)) {
                partFile.delete();
                broadcaster.sendBroadcast(broadcast("CANCELLED", request));
            } else if (partFile.renameTo(file)) {
                broadcaster.sendBroadcast(broadcast("DOWNLOADED", request));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Any failure, the rename failure included, removes the part so no half file remains,
            // and ERROR_MESSAGE carries the exception message.
            partFile.delete();
            broadcaster.sendBroadcast(broadcast("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Clearing the URL once its request is handled lets a later request for the same URL
            // download normally.
            cancelledUris.remove(fromUri);
        }
    }

    /**
     * Tags the broadcast with CATEGORY_DEFAULT, which receiving filters must list, and copies
     * every extra of the request, so results echo FROM_URI, TO_PATH and any caller extras.
     */
    private Intent broadcast(String name, Intent request) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
