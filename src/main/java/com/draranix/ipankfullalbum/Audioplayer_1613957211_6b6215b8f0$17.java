package com.draranix.ipankfullalbum;

/**
 * Fills the about-dialog fields for one item once track details arrive, replacing dialog 3 with
 * dialog 2.
 */
final class Audioplayer_1613957211_6b6215b8f0$17 implements TrackDetailsCallback {
	final Audioplayer_1613957211_6b6215b8f0 player;
	final AudioItem item;

	Audioplayer_1613957211_6b6215b8f0$17(Audioplayer_1613957211_6b6215b8f0 audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		player.removeDialog(3);
		Audioplayer_1613957211_6b6215b8f0.access$5300(player);
		player.aboutTitle = item.title;
		// Null details leave artist, album and year empty instead of keeping the previous track's
		// values.
		if (trackDetails != null) {
			player.aboutArtist = trackDetails.artist;
			player.aboutAlbum = trackDetails.album;
			player.aboutYear = trackDetails.year;
		}
		else {
			player.aboutArtist = "";
			player.aboutAlbum = "";
			player.aboutYear = "";
		}
		player.aboutComment = "";
		player.aboutDescription = item.description;
		Audioplayer_1613957211_6b6215b8f0.access$5100(player);
		player.aboutRequested = true;
		Audioplayer_1613957211_6b6215b8f0.access$5500(player);
		player.showDialog(2);
	}
}
