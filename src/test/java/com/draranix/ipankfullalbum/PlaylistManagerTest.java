/*
 * Drives the playlist manager IntentService directly through AppHarness.handle and checks its
 * save, load, expand and cancel paths by the broadcasts it sends and the status it stores. The
 * static current playlist is the shared state: tests set it before saving or expanding, clear it
 * before loading, and compare what the manager leaves there field by field with a fresh album
 * fixture. Listeners for the five broadcasts are registered anew before each test, and the last
 * matching intent is read for filenames, ids and status strings. Two further manager classes go
 * through save, load and expand at the end.
 */
package com.draranix.ipankfullalbum;

import static com.draranix.ipankfullalbum.AppHarness.app;
import static com.draranix.ipankfullalbum.AppHarness.handle;
import static com.draranix.ipankfullalbum.AppHarness.last;
import static com.draranix.ipankfullalbum.AppHarness.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Shorthand for the class handed to handle and used as the target of explicit intents.
     */
    private static final Class<Audioplayer_1613958757_bae7c5552e_PlaylistManager> MANAGER =
            Audioplayer_1613958757_bae7c5552e_PlaylistManager.class;

    /**
     * Filled by the listeners registered in setUp; last picks the most recent intent with a given
     * action out of it.
     */
    private List<Intent> broadcasts;

    /**
     * Every field is set and there are two tracks, so a round trip that drops any field shows up.
     * Each call builds a new object, which lets a test compare a loaded playlist against an
     * untouched copy.
     */
    static Playlist album()
    {
        Playlist playlist = new Playlist();
        playlist.id = "album-1";
        playlist.name = "First album";
        playlist.title = "The first album";
        playlist.description = "Songs";
        playlist.author = "Band";
        playlist.category = "Rock";
        playlist.artwork = "cover.png";
        playlist.tracks.add(new AudioItem("/music/one.mp3", "One", "The first", "mp3"));
        playlist.tracks.add(new AudioItem("/music/two.mp3", "Two", "The second", "mp3"));
        return playlist;
    }

    /**
     * Compares field by field and track by track in order rather than by identity, because a
     * loaded playlist is a different object from the one saved.
     */
    static void assertSamePlaylist(Playlist expected, Playlist actual)
    {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.author, actual.author);
        assertEquals(expected.category, actual.category);
        assertEquals(expected.artwork, actual.artwork);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++)
        {
            AudioItem track = expected.tracks.get(i);
            assertEquals(track.file, actual.tracks.get(i).file);
            assertEquals(track.title, actual.tracks.get(i).title);
            assertEquals(track.description, actual.tracks.get(i).description);
            assertEquals(track.type, actual.tracks.get(i).type);
        }
    }

    /**
     * Explicit intent aimed at the manager class; a null filename is put in as a null extra.
     */
    private static Intent intent(String action, String filename)
    {
        return new Intent(action, null, app(), MANAGER)
                .putExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * The manager writes whatever the static current playlist is, so it has to be set before the
     * save action is handled.
     */
    private static void save(Playlist playlist, String filename)
    {
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(playlist);
        handle(MANAGER, intent(Audioplayer_1613958757_bae7c5552e_PlaylistManager.ACTION_SAVE, filename));
    }

    private static PlaylistStatus status()
    {
        return Audioplayer_1613958757_bae7c5552e_PlaylistManager.readStatus(app());
    }

    /**
     * Status extra of the most recent error broadcast, for example ERROR_SAVING or
     * CANCELLED_LOADING.
     */
    private String errorStatus()
    {
        return last(broadcasts, Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_ERROR)
                .getStringExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_STATUS);
    }

    private String notLoadedStatus()
    {
        return last(broadcasts, Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_STATUS);
    }

    @Before
    public void setUp()
    {
        // Clearing the static playlist first keeps a playlist set by an earlier test from being
        // saved or expanded here.
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = listen(Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_ERROR);
    }

    @Test
    public void saveWritesTheCurrentPlaylist()
    {
        save(album(), "albums");

        Intent saved = last(broadcasts, Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals("albums", saved.getStringExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());
        // getFileStreamPath resolves the name inside the app's private files directory.
        assertTrue(app().getFileStreamPath("albums").exists());

        // An empty filename cannot be written and is reported as ERROR_SAVING through the error
        // broadcast.
        save(album(), "");
        assertEquals("ERROR_SAVING", errorStatus());
    }

    @Test
    public void loadGivesBackTheSavedPlaylist()
    {
        save(album(), "albums");
        // Clearing the in-memory playlist makes the load read the file instead of finding the
        // playlist still in place.
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(null);

        handle(MANAGER, Audioplayer_1613958757_bae7c5552e_PlaylistManager.createLoadIntent(app(), "albums"));

        Intent loaded = last(broadcasts, Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals("albums", loaded.getStringExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_FILENAME));
        assertEquals("album-1", loaded.getStringExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1613958757_bae7c5552e_PlaylistManager.getCurrentPlaylist();
        assertSamePlaylist(album(), current);
        // The loaded playlist is handed to AudioService as the very same object, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws InterruptedException
    {
        // A name with no saved file gives NOT_FOUND through the not-loaded broadcast, not through
        // the error broadcast.
        handle(MANAGER, Audioplayer_1613958757_bae7c5552e_PlaylistManager.createLoadIntent(app(), "missing"));
        assertEquals("NOT_FOUND", notLoadedStatus());

        save(album(), "albums");
        // Sleeping 20 ms makes the file older than the 10 ms max age passed below, so the load
        // rejects it as STALE.
        Thread.sleep(20);
        handle(MANAGER, intent(Audioplayer_1613958757_bae7c5552e_PlaylistManager.ACTION_LOAD, "albums")
                .putExtra(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", notLoadedStatus());

        // An empty filename is an error while loading, unlike a name that simply has no file.
        handle(MANAGER, Audioplayer_1613958757_bae7c5552e_PlaylistManager.createLoadIntent(app(), ""));
        assertEquals("ERROR_LOADING", errorStatus());
    }

    @Test
    public void loadWithoutMaxAgeAcceptsAFileSavedToday()
    {
        // With no max age extra, a file saved moments before is accepted and the status becomes
        // FRESH.
        save(album(), "albums");
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(null);

        handle(MANAGER, intent(Audioplayer_1613958757_bae7c5552e_PlaylistManager.ACTION_LOAD, "albums"));

        assertEquals(PlaylistStatus.FRESH, status());
    }

    private static Intent expandIntent(String filename)
    {
        // The framework's phoneTypes string array stands in for all four resource arrays, so each
        // new track takes its file, title, description and type from the same entry. The save flag
        // makes the expansion also write the result to the given filename.
        int array = android.R.array.phoneTypes;
        return intent(Audioplayer_1613958757_bae7c5552e_PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_FILES_RES_ID, array)
                .putExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_TITLES_RES_ID, array)
                .putExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, array)
                .putExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, array)
                .putExtra(Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandAddsATrackPerFileAndSaves()
    {
        // Read here to know how many tracks and which strings to expect.
        String[] files = app().getResources().getStringArray(android.R.array.phoneTypes);
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(album());

        handle(MANAGER, expandIntent("expanded"));

        assertNotNull(last(broadcasts, Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        Playlist expanded = Audioplayer_1613958757_bae7c5552e_PlaylistManager.getCurrentPlaylist();
        // Id and description come from the playlist that was current before expanding.
        assertEquals("album-1", expanded.id);
        assertEquals("Songs", expanded.description);
        // The track count equals the array length, so the album's two tracks are not kept next to
        // the new ones.
        assertEquals(files.length, expanded.tracks.size());
        // Entry 1 serves as both file and title because one array backs both.
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(files[1], expanded.tracks.get(1).title);
        assertSame("playback gets the expanded playlist", expanded, AudioService.playlist);
        assertNotNull(last(broadcasts, Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_SAVED));
        assertEquals(PlaylistStatus.SAVED, status());

        // With no current playlist there is nothing to expand, which is reported as
        // ERROR_EXPANDING.
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(null);
        handle(MANAGER, expandIntent("expanded"));
        assertEquals("ERROR_EXPANDING", errorStatus());
    }

    /**
     * The cancel action reaches the service through onStartCommand before handleIntent processes
     * the load or expand intent, so that work begins already cancelled. AppHarness.idle then runs
     * before the broadcasts are checked.
     */
    private void cancelThenHandle(Intent intent)
    {
        IntentServiceController<Audioplayer_1613958757_bae7c5552e_PlaylistManager> controller =
                Robolectric.buildIntentService(MANAGER, intent).create();
        controller.get().onStartCommand(intent(Audioplayer_1613958757_bae7c5552e_PlaylistManager.ACTION_CANCEL, null), 0, 1);
        controller.handleIntent();
        AppHarness.idle();
    }

    @Test
    public void cancelEndsLoadAndExpansion()
    {
        save(album(), "albums");

        cancelThenHandle(Audioplayer_1613958757_bae7c5552e_PlaylistManager.createLoadIntent(app(), "albums"));
        assertEquals("CANCELLED_LOADING", errorStatus());

        // A null filename is enough here, since the expansion is cancelled before anything would
        // be saved.
        cancelThenHandle(expandIntent(null));
        assertEquals("CANCELLED_EXPANDING", errorStatus());
    }

    @Test
    public void statusQueriesReadTheStoredStatus()
    {
        // Each row of answers matches one stored status and gives isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding in that order. For LOADING only the middle
        // query is true; for SAVED none are.
        String[] statuses = { "EXPANDING", "LOADING", "SAVING", "SAVED" };
        boolean[][] answers = { { true, true, true }, { false, true, false }, { false, false, true }, { false, false, false } };
        for (int i = 0; i < statuses.length; i++)
        {
            // Writes STATUS straight into the manager's preferences file, so the queries are
            // checked against the stored value alone; commit writes synchronously, so the next
            // read sees it.
            app().getSharedPreferences("com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], status().name());
            assertEquals(answers[i][0], Audioplayer_1613958757_bae7c5552e_PlaylistManager.isExpanding(app()));
            assertEquals(answers[i][1], Audioplayer_1613958757_bae7c5552e_PlaylistManager.isLoadingOrExpanding(app()));
            assertEquals(answers[i][2], Audioplayer_1613958757_bae7c5552e_PlaylistManager.isSavingOrExpanding(app()));
        }
    }

    @Test
    public void olderManagersHandTheExpandedPlaylistToPlayback()
    {
        // The 1613957211 and 1613808164 manager classes must also hand the expanded playlist to
        // AudioService as the same object.
        Audioplayer_1613957211_6b6215b8f0_PlaylistManager.setCurrentPlaylist(album());
        handle(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.class,
                expandIntent("").setAction(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.ACTION_EXPAND));
        assertSame(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        Audioplayer_1613808164_2f22d1aff6_PlaylistManager.setCurrentPlaylist(album());
        handle(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.class,
                expandIntent("").setAction(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.ACTION_EXPAND));
        assertSame(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void olderManagersSaveAndLoadThePlaylist()
    {
        Audioplayer_1613957211_6b6215b8f0_PlaylistManager.setCurrentPlaylist(album());
        // A plain action intent with no component is enough, because handle is given the class to
        // run.
        handle(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.class,
                new Intent(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.ACTION_SAVE)
                        .putExtra(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.EXTRA_FILENAME, "older"));
        Audioplayer_1613957211_6b6215b8f0_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1613957211_6b6215b8f0_PlaylistManager.class,
                Audioplayer_1613957211_6b6215b8f0_PlaylistManager.createLoadIntent(app(), "older"));
        assertSamePlaylist(album(), Audioplayer_1613957211_6b6215b8f0_PlaylistManager.getCurrentPlaylist());

        Audioplayer_1613808164_2f22d1aff6_PlaylistManager.setCurrentPlaylist(album());
        handle(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.class,
                new Intent(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.ACTION_SAVE)
                        .putExtra(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.EXTRA_FILENAME, "oldest"));
        // Clearing before loading again makes the load read the file back.
        Audioplayer_1613808164_2f22d1aff6_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.class,
                Audioplayer_1613808164_2f22d1aff6_PlaylistManager.createLoadIntent(app(), "oldest"));
        assertSamePlaylist(album(), Audioplayer_1613808164_2f22d1aff6_PlaylistManager.getCurrentPlaylist());
        // After the save and the load the stored status reports neither saving nor expanding.
        assertFalse(Audioplayer_1613808164_2f22d1aff6_PlaylistManager.isSavingOrExpanding(app()));
    }
}
