package com.dorvarel.sholawat_anak_terbaru.offline;

final class Audioplayer_Activity$17 implements TrackInfoCallback {
    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity this$0, AudioItem item) {
        audioplayer = this$0;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null info gives empty strings rather than
     * nulls for artist, album and year, and trackComment is always cleared.
     */
    @Override
    public final void onTrackInfoRetrieved(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(audioplayer);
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
        Audioplayer_Activity.access$5100(audioplayer);
        audioplayer.trackInfoShown = true;
        Audioplayer_Activity.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
