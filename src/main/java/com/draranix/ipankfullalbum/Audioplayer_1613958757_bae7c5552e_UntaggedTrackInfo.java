/*
 * Run on the UI thread for a track without a tag. It closes progress dialog 3, cancels the timeout
 * and discards the old info dialog. It then fills the info fields from the item alone, with
 * artist, album, year and comment empty, and shows dialog 2 with the rebuilt text.
 */
package com.draranix.ipankfullalbum;

final class Audioplayer_1613958757_bae7c5552e_UntaggedTrackInfo implements Runnable {

    final Audioplayer_1613958757_bae7c5552e player;

    final AudioItem item;

    Audioplayer_1613958757_bae7c5552e_UntaggedTrackInfo(Audioplayer_1613958757_bae7c5552e player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1613958757_bae7c5552e.cancelTrackInfoTimeout(this.player);
        Audioplayer_1613958757_bae7c5552e.removeInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1613958757_bae7c5552e.buildInfoText(this.player);
        this.player.infoDialogRequested = true;
        this.player.showDialog(2);
    }
}
