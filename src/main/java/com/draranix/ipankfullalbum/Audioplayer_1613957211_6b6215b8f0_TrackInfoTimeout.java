/*
 * Runs when track details did not arrive in time: it removes dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.draranix.ipankfullalbum;

import android.widget.Toast;

final class Audioplayer_1613957211_6b6215b8f0_TrackInfoTimeout implements Runnable {
	final Audioplayer_1613958757_bae7c5552e player;

	Audioplayer_1613957211_6b6215b8f0_TrackInfoTimeout(Audioplayer_1613958757_bae7c5552e audioplayer) {
		player = audioplayer;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
