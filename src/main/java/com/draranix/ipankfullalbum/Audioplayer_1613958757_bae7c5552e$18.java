package com.draranix.ipankfullalbum;

/**
 * Fallback that opens the info dialog with only the item's title and description, all detail
 * fields blank.
 */
final class Audioplayer_1613958757_bae7c5552e$18 implements Runnable {

    final Audioplayer_1613958757_bae7c5552e this$0;

    final AudioItem item;

    Audioplayer_1613958757_bae7c5552e$18(Audioplayer_1613958757_bae7c5552e player, AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it is not left on screen under dialog 2.
        this.this$0.removeDialog(3);
        Audioplayer_1613958757_bae7c5552e.access$5300(this.this$0);
        Audioplayer_1613958757_bae7c5552e.access$5500(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1613958757_bae7c5552e.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        this.this$0.showDialog(2);
    }
}
