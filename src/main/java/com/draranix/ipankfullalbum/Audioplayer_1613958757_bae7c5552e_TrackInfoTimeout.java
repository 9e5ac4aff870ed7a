/*
 * Runs on the player's handler when no result cancelled it within the time limit: it closes
 * progress dialog 3 and shows the unable-to-get-track-info toast.
 */
package com.draranix.ipankfullalbum;

import android.widget.Toast;

final class Audioplayer_1613958757_bae7c5552e_TrackInfoTimeout implements Runnable {

    final Audioplayer_1613958757_bae7c5552e player;

    Audioplayer_1613958757_bae7c5552e_TrackInfoTimeout(Audioplayer_1613958757_bae7c5552e player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
