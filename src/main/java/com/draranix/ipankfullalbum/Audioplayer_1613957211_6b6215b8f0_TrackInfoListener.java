/*
 * Receives the outcome of one track info lookup for the player screen. A loaded result goes to
 * Audioplayer_1613958757_bae7c5552e.onTrackInfoLoaded together with the tapped item, while an
 * error at most records its message on the player.
 */
package com.draranix.ipankfullalbum;

final class Audioplayer_1613957211_6b6215b8f0_TrackInfoListener implements TrackInfoManager.TrackListener {
	final Audioplayer_1613958757_bae7c5552e player;
	final AudioItem item;
	
	Audioplayer_1613957211_6b6215b8f0_TrackInfoListener(Audioplayer_1613958757_bae7c5552e audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)  {
		Audioplayer_1613958757_bae7c5552e.onTrackInfoLoaded(player, item, trackInfo);
	}

	@Override
	public final void onTrackInfoError(String message, int code) {
		// Only a bad uri or an unreadable track keeps its message; other errors are dropped.
		if (code == TrackInfoManager.ERROR_BAD_URI || code == TrackInfoManager.ERROR_UNREADABLE)
			player.trackInfoError = message;
	}
}
