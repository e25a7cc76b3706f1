/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity audioplayer;
	
	TrackInfoErrorRunnable(AudioplayerActivity audioplayerAct) {
        audioplayer = audioplayerAct;
	}
	
	@Override
	public void run() {
        audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
