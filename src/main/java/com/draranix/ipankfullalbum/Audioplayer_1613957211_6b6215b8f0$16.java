package com.draranix.ipankfullalbum;

/**
 * Forwards track info for one item to the player and records selected error messages.
 */
final class Audioplayer_1613957211_6b6215b8f0$16 implements TrackInfoManager.TrackListener {
	final Audioplayer_1613958757_bae7c5552e player;
	final AudioItem item;
	
	Audioplayer_1613957211_6b6215b8f0$16(Audioplayer_1613958757_bae7c5552e audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)  {
		Audioplayer_1613958757_bae7c5552e.access$3300(player, item, trackInfo);
	}

	@Override
	public final void onTrackInfoError(String message, int code) {
		// Only codes -3 and -1 keep their message; other errors are dropped.
		if (code == -3 || code == -1)
			player.trackInfoError = message;
	}
}
