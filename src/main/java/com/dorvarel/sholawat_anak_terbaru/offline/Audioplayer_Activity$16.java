package com.dorvarel.sholawat_anak_terbaru.offline;

final class Audioplayer_Activity$16 implements Downloader.DownloadListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    /**
     * Keeps the item this download belongs to, so the finish callback can pass it to onDownloadResult
     * with the result.
     */
    Audioplayer_Activity$16(AudioplayerActivity this$0, AudioItem item) {
        audioplayer = this$0;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        audioplayer.onDownloadResult(item, result);
    }

    @Override
    public final void onProgress(String message, int status) {
        // only the error codes -3 and -1 keep their message
        if (status == -3 || status == -1) {
            audioplayer.failedDownloadUrl = message;
        }
    }
}
