package com.dorvarel.sholawat_anak_terbaru.offline;

final class Audioplayer_Activity$18 implements Runnable {

    final AudioplayerActivity audioplayer;

    final AudioItem item;

    Audioplayer_Activity$18(AudioplayerActivity this$0, AudioItem item) {
        audioplayer = this$0;
        this.item = item;
    }

    /**
     * This is the fallback without track info. It fills the same fields as the info callback,
     * using the item's title and description and blanking the rest, and then shows dialog 2.
     */
    @Override
    public final void run() {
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
