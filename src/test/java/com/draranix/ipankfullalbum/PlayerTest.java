/*
 * Runs the player activity in Robolectric against a four-track playlist saved before each test,
 * then checks the grid titles and the dialogs a tap brings up. A tap first shows a progress
 * dialog; a readable track then gets an info dialog, while an unreadable one keeps the progress
 * dialog up until the time limit and ends in a toast. The controller of each launched activity is
 * kept so tearDown can destroy it.
 */
package com.draranix.ipankfullalbum;

import static com.draranix.ipankfullalbum.AppHarness.launchPlayer;
import static com.draranix.ipankfullalbum.AppHarness.savePlayerPlaylist;
import static com.draranix.ipankfullalbum.AppHarness.titlesOnScreen;
import static com.draranix.ipankfullalbum.AppHarness.trackList;
import static com.draranix.ipankfullalbum.AppHarness.waitFor;
import static com.draranix.ipankfullalbum.AppHarness.writeTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    /**
     * Set only by launch; stays null in a test that never starts the player.
     */
    private ActivityController<Audioplayer_1613958757_bae7c5552e> controller;

    @Before
    public void setUp() throws Exception
    {
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // leaking into the next.
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(null);
        // One track with a full tag, one file with no tag, one path that does not exist and one
        // empty path.
        savePlayerPlaylist(
                new AudioItem(writeTrack("one.mp3", "One", "The Band", "First Album", "1999"), "One", "The opening song", "mp3"),
                new AudioItem(writeTrack("two.mp3", null, null, null, null), "Two", "A song with no tag", "mp3"),
                new AudioItem("/no/such/track.mp3", "Three", "Missing", "mp3"),
                new AudioItem("", "Four", "No file", "mp3"));
    }

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            controller.destroy();
        }
    }

    private Audioplayer_1613958757_bae7c5552e launch() throws Exception
    {
        controller = launchPlayer();
        return controller.get();
    }

    /**
     * Returns the dialog shown last, right after the click, which is the progress dialog when the
     * tap starts loading info.
     */
    private Dialog tap(Audioplayer_1613958757_bae7c5552e player, int track)
    {
        trackList(player).getChildAt(track).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String infoShown(Audioplayer_1613958757_bae7c5552e player, int track) throws InterruptedException
    {
        Dialog progress = tap(player, track);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Polls until a dialog other than the progress one is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        // By then the managed dialog with id 3 must have been removed.
        assertNull("dialog 3 is removed", shadowOf(player).getDialogById(3));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void savedPlaylistShowsItsTitles() throws Exception
    {
        assertEquals(List.of("One", "Two", "Three", "Four"), titlesOnScreen(launch()));
    }

    @Test
    public void noSavedPlaylistShowsAnEmptyGrid() throws Exception
    {
        // With the saved file deleted there is nothing to load, and the grid comes up empty rather
        // than failing.
        AppHarness.app().deleteFile(Audioplayer_1613958757_bae7c5552e.PLAYLIST_FILENAME);
        assertEquals(List.of(), titlesOnScreen(launch()));
    }

    @Test
    public void taggedTrackShowsItsTag() throws Exception
    {
        // Tagged layout: title, then Artist, Album and Year lines, a blank line, then the
        // description.
        assertEquals("One\nArtist: The Band\nAlbum: First Album\nYear: 1999\n\nThe opening song", infoShown(launch(), 0));
    }

    @Test
    public void untaggedTrackShowsTitleAndDescription() throws Exception
    {
        // With no tag the three tag lines are left out, leaving title, blank line and description.
        assertEquals("Two\n\nA song with no tag", infoShown(launch(), 1));
    }

    @Test
    public void unreadableTrackEndsInAToastAtTheTimeLimit() throws Exception
    {
        Audioplayer_1613958757_bae7c5552e player = launch();
        // Track 2 points at a missing path and track 3 at an empty one; both must take the same
        // error route.
        for (int track : new int[] { 2, 3 })
        {
            // Reset on each pass so the checks see only this track's toast and error.
            ShadowToast.reset();
            player.trackInfoError = null;
            Dialog progress = tap(player, track);
            // The error is recorded while the progress dialog stays up; the dialog only goes once
            // the looper clock moves on.
            waitFor(() -> player.trackInfoError != null);
            assertTrue(progress.isShowing());
            // Advancing the looper clock 11 seconds runs the delayed step that ends the wait,
            // removes dialog 3 and shows the toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertNull(shadowOf(player).getDialogById(3));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
