/*
 * Callback that receives TrackInfo for an AudioItem and fills the player activity's track-info
 * fields, taking title and description from the item and artist, album and year from the result,
 * then refreshes the view and shows dialog 2 in place of dialog 3.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

final class TrackInfoLoadListener implements TrackInfoCallback {

	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	TrackInfoLoadListener(AudioplayerActivity audioplayerAct, AudioItem audioItem) {
        audioplayer = audioplayerAct;
		item = audioItem;
	}
	
	@Override
	public void onTrackInfoLoaded(final TrackInfo result) {
        audioplayer.removeDialog(3);
        audioplayer.clearTrackInfo();
        audioplayer.trackTitle = item.title;
        // A null result leaves artist, album and year empty instead of failing.
        if (result != null) {
            audioplayer.trackArtist = result.artist;
            audioplayer.trackAlbum = result.album;
            audioplayer.trackYear = result.year;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.setTrackInfoSpanned();
        audioplayer.trackInfoShown = true;
        audioplayer.setTrackInfoView();
        audioplayer.showDialog(2);
	}
}
