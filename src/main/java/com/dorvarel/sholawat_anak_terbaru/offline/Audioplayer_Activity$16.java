package com.dorvarel.sholawat_anak_terbaru.offline;

final class Audioplayer_Activity$16 implements Downloader.Listener {
    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    /**
     * Keeps the item this download belongs to, so the finish callback can pass it to access$3300
     * with the result.
     */
    Audioplayer_Activity$16(Audioplayer_Activity this$0, AudioItem item) {
        audioplayer = this$0;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Audioplayer_Activity.access$3300(audioplayer, item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int status) {
        // only the error codes -3 and -1 keep their message
        if (status == -3 || status == -1) {
            audioplayer.downloadError = message;
        }
    }
}
