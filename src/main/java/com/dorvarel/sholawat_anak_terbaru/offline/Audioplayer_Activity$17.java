package com.dorvarel.sholawat_anak_terbaru.offline;

final class Audioplayer_Activity$17 implements TrackInfoCallback {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    Audioplayer_Activity$17(AudioplayerActivity this$0, AudioItem item) {
        audioplayer = this$0;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null info gives empty strings rather than
     * nulls for artist, album and year, and trackComment is always cleared.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audioplayer.removeDialog(3);
        audioplayer.clearTrackInfo();
        audioplayer.trackTitle = item.title;
        if (info != null) {
            audioplayer.trackArtist = info.artist;
            audioplayer.trackAlbum = info.album;
            audioplayer.trackYear = info.year;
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
