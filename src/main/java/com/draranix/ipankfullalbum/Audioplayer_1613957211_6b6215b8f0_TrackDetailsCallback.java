/*
 * Fills the player's info fields once track details arrive, then replaces dialog 3 with dialog 2.
 * The track info timeout is cancelled first, so it is not left pending after the details have been
 * shown.
 */
package com.draranix.ipankfullalbum;

final class Audioplayer_1613957211_6b6215b8f0_TrackDetailsCallback implements TrackDetailsCallback {
	final Audioplayer_1613958757_bae7c5552e player;
	final AudioItem item;

	Audioplayer_1613957211_6b6215b8f0_TrackDetailsCallback(Audioplayer_1613958757_bae7c5552e audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
		player.removeDialog(3);
		Audioplayer_1613958757_bae7c5552e.cancelTrackInfoTimeout(player);
		player.infoTitle = item.title;
		// Null details still open the dialog, with artist, album and year left blank.
		if (trackDetails != null) {
			player.infoArtist = trackDetails.artist;
			player.infoAlbum = trackDetails.album;
			player.infoYear = trackDetails.year;
		}
		else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1613958757_bae7c5552e.buildInfoText(player);
		player.infoDialogRequested = true;
		Audioplayer_1613958757_bae7c5552e.removeInfoDialog(player);
		player.showDialog(2);
	}
}
