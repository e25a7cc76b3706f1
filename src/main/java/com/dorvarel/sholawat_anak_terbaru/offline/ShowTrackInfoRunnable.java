/*
 * Runnable that fills the player activity's track-info fields from the AudioItem alone, leaving
 * artist, album, year and comment empty, then refreshes the info view, marks the info shown and
 * replaces dialog 3 with dialog 2.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(AudioplayerActivity audioplayerAct, AudioItem audioItem) {
        audioplayer = audioplayerAct;
		item = audioItem;
	}
	
	@Override
	public void run() {
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfo();
		audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackYear = "";
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.setTrackInfoSpanned();
        audioplayer.setTrackInfoView();
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
	}
}
