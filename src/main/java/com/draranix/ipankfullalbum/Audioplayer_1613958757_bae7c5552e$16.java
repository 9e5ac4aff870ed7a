package com.draranix.ipankfullalbum;

/**
 * Listener for track info lookups that keeps the failure message for codes -3 and -1.
 */
final class Audioplayer_1613958757_bae7c5552e$16 implements TrackInfoManager.TrackListener {

    final Audioplayer_1613958757_bae7c5552e this$0;

    final AudioItem item;

    Audioplayer_1613958757_bae7c5552e$16(Audioplayer_1613958757_bae7c5552e player, AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audioplayer_1613958757_bae7c5552e.access$3300(this.this$0, item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String s, int i) {
        // Messages with any other error code are dropped, leaving the earlier trackInfoError in
        // place.
        if (i == -3) {
            this.this$0.trackInfoError = s;
        } else if (i == -1) {
            this.this$0.trackInfoError = s;
        }
    }
}
