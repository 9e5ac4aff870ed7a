/*
 * Shows dialog 2 for a track without tag data, using only the item's title and description and
 * leaving artist, album, year and comment blank. It takes the same steps as the details callback,
 * except that the old info dialog is removed before the fields are filled.
 */
package com.draranix.ipankfullalbum;

final class Audioplayer_1613957211_6b6215b8f0_UntaggedTrackInfo implements Runnable {
	final Audioplayer_1613958757_bae7c5552e player;
	final AudioItem item;

	Audioplayer_1613957211_6b6215b8f0_UntaggedTrackInfo(Audioplayer_1613958757_bae7c5552e audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1613958757_bae7c5552e.cancelTrackInfoTimeout(player);
		Audioplayer_1613958757_bae7c5552e.removeInfoDialog(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1613958757_bae7c5552e.buildInfoText(player);
		player.infoDialogRequested = true;
		player.showDialog(2);
	}
}
