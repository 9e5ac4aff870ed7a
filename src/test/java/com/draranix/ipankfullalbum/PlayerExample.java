/*
 * Prints to the console and writes an image instead of asserting anything, using the same
 * AppHarness helpers that PlayerTest uses to save a playlist, launch the player and read the grid.
 * Native graphics mode makes views draw real pixels, which the final drawing step needs.
 */
package com.draranix.ipankfullalbum;

import static com.draranix.ipankfullalbum.AppHarness.launchPlayer;
import static com.draranix.ipankfullalbum.AppHarness.savePlayerPlaylist;
import static com.draranix.ipankfullalbum.AppHarness.titlesOnScreen;
import static com.draranix.ipankfullalbum.AppHarness.trackList;
import static com.draranix.ipankfullalbum.AppHarness.waitFor;
import static com.draranix.ipankfullalbum.AppHarness.writeTrack;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric as a user would: saves a small playlist, launches the player,
 * prints the titles on screen, taps the first track, prints its info and writes a picture of the
 * screen to target/player.png. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerExample
{
    @Test
    public void run() throws Exception
    {
        // The middle file is written with null tag fields, so the saved list mixes tagged and
        // untagged tracks.
        savePlayerPlaylist(
                new AudioItem(writeTrack("intro.mp3", "Intro", "The Band", "Full Album", "2021"), "Intro", "The album opens", "mp3"),
                new AudioItem(writeTrack("ballad.mp3", null, null, null, null), "Ballad", "A slow one", "mp3"),
                new AudioItem(writeTrack("finale.mp3", "Finale", "The Band", "Full Album", "2021"), "Finale", "The album ends", "mp3"));
        Audioplayer_1613958757_bae7c5552e player = launchPlayer().get();
        System.out.println("On screen: " + titlesOnScreen(player));

        trackList(player).getChildAt(0).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the second test is needed; without it
        // the wait could end on the progress dialog shown while the info loads.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Track info:\n" + shadowOf(info).getMessage());

        // The dialog lives in its own window, so drawing the activity's decor view alone would
        // leave it out; it is drawn onto the same canvas afterwards.
        View screen = player.getWindow().getDecorView();
        View dialog = info.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        // Shifts the canvas so the dialog sits centred: for a 1200 px wide screen and an 800 px
        // wide dialog the x offset is 200 px, and y is worked out the same way.
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        // The target directory has to exist already or opening the stream throws;
        // try-with-resources closes the file even if compressing fails.
        try (OutputStream out = new FileOutputStream("target/player.png"))
        {
            // PNG is lossless, so the quality value 100 does not change the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/player.png");
    }
}
