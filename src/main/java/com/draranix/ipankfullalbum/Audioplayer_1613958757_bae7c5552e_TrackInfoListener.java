package com.draranix.ipankfullalbum;

/**
 * Listener for track info lookups that keeps the failure message for a bad uri or an unreadable
 * track.
 */
final class Audioplayer_1613958757_bae7c5552e_TrackInfoListener implements TrackInfoManager.TrackListener {

    final Audioplayer_1613958757_bae7c5552e player;

    final AudioItem item;

    Audioplayer_1613958757_bae7c5552e_TrackInfoListener(Audioplayer_1613958757_bae7c5552e player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Neither callback closes dialog 3; after an error it stays up until the timeout fires.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Uses the item this listener was made for, not whichever track was tapped last.
        Audioplayer_1613958757_bae7c5552e.onTrackInfoLoaded(this.player, item, trackInfo);
    }

    @Override
    public final void onTrackInfoError(String message, int code) {
        // Messages with any other error code are dropped, leaving the earlier trackInfoError in
        // place.
        if (code == TrackInfoManager.ERROR_BAD_URI || code == TrackInfoManager.ERROR_UNREADABLE) {
            this.player.trackInfoError = message;
        }
    }
}
