package com.dorvarel.sholawat_anak_terbaru.offline;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {

    final AudioplayerActivity audioplayer;

    Audioplayer_Activity$19(AudioplayerActivity this$0) {
        audioplayer = this$0;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
