/*
 * Deletes one file on a background thread and hands the outcome to the listener on the main
 * thread. Only the first path passed to execute is used; calling it with no path throws on the
 * background thread.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the listener on the main thread whether it went.
 */
final class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    CacheFileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false for a file that is missing as well as for one it could not
        // delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
