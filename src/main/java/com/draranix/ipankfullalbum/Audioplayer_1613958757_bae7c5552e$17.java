package com.draranix.ipankfullalbum;

/**
 * Callback for a track details lookup: it closes dialog 3, fills the info fields from the item and
 * the details, then shows dialog 2.
 */
final class Audioplayer_1613958757_bae7c5552e$17 implements TrackDetailsCallback {

    final Audioplayer_1613958757_bae7c5552e this$0;

    final AudioItem item;

    Audioplayer_1613958757_bae7c5552e$17(Audioplayer_1613958757_bae7c5552e player, AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }

    @Override
    public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
        this.this$0.removeDialog(3);
        Audioplayer_1613958757_bae7c5552e.access$5300(this.this$0);
        this.this$0.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackDetails != null) {
            this.this$0.infoArtist = trackDetails.artist;
            this.this$0.infoAlbum = trackDetails.album;
            this.this$0.infoYear = trackDetails.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1613958757_bae7c5552e.access$5100(this.this$0);
        // The flag is set before showDialog so dialog creation sees that the info was requested.
        this.this$0.infoDialogRequested = true;
        Audioplayer_1613958757_bae7c5552e.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
