/*
 * Completes a tap on a tagged track once its details arrive. It closes progress dialog 3, cancels
 * the timeout and fills the player's info fields from the details (blank when the details are
 * null) and from the item. It then builds the info text and recreates dialog 2 so that it shows
 * the new text.
 */
package com.draranix.ipankfullalbum;

final class Audioplayer_1613958757_bae7c5552e_TrackDetailsCallback implements TrackDetailsCallback {

    final Audioplayer_1613958757_bae7c5552e player;

    final AudioItem item;

    Audioplayer_1613958757_bae7c5552e_TrackDetailsCallback(Audioplayer_1613958757_bae7c5552e player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
        this.player.removeDialog(3);
        Audioplayer_1613958757_bae7c5552e.cancelTrackInfoTimeout(this.player);
        this.player.infoTitle = this.item.title;
        if (trackDetails != null) {
            this.player.infoArtist = trackDetails.artist;
            this.player.infoAlbum = trackDetails.album;
            this.player.infoYear = trackDetails.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1613958757_bae7c5552e.buildInfoText(this.player);
        this.player.infoDialogRequested = true;
        Audioplayer_1613958757_bae7c5552e.removeInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
