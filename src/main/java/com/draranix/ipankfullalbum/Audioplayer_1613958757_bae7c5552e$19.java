package com.draranix.ipankfullalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1613958757_bae7c5552e$19 implements Runnable {

    final Audioplayer_1613958757_bae7c5552e this$0;

    Audioplayer_1613958757_bae7c5552e$19(Audioplayer_1613958757_bae7c5552e player) {
        this.this$0 = player;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
