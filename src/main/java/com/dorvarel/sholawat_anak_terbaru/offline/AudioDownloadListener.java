/*
 * Bridges a Downloader to the audio player activity: each finished download goes back to the
 * activity with the AudioItem it belongs to, and certain progress codes record the URL as failed.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

final class AudioDownloadListener implements Downloader.DownloadListener {

	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	AudioDownloadListener(AudioplayerActivity audioplayerAct, AudioItem audioItem) {
		audioplayer = audioplayerAct;
        item = audioItem;
	}

	@Override
	public void onComplete(final DownloadResult result) {
		audioplayer.onDownloadResult(item, result);
	}

    @Override
	public void onProgress(final String url, final int progress) {
        // Progress -3 or -1 stores the URL in failedDownloadUrl; any other value is ignored.
        if (progress == -3 ||
            progress == -1) {
            audioplayer.failedDownloadUrl = url;
        }
    }
}
