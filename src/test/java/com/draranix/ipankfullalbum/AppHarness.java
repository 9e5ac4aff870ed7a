package com.draranix.ipankfullalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: records local broadcasts, runs the services that the app
 * started, one after the other, and runs the main looper until something happens.
 */
final class AppHarness
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The local broadcasts of these actions, as they arrive. */
    static List<Intent> listen(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
        {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent last(List<Intent> received, String action)
    {
        // The latest match, or null when none arrived.
        Intent found = null;
        for (Intent intent : received)
        {
            if (action.equals(intent.getAction()))
            {
                found = intent;
            }
        }
        return found;
    }

    /** Handles the intent as Android hands it to an IntentService, then delivers the broadcasts. */
    static <T extends IntentService> T handle(Class<T> service, Intent intent)
    {
        T handled = Robolectric.buildIntentService(service, intent).create().handleIntent().destroy().get();
        // Local broadcasts reach receivers through the main looper, so they arrive only after
        // idling.
        idle();
        return handled;
    }

    /** Runs the services started so far, and those they start, in turn. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException
    {
        Intent intent;
        // Services started while handling are picked up in later rounds. Started services that are
        // not IntentServices are taken off the queue unhandled.
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
        {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service))
            {
                handle((Class<? extends IntentService>) service, intent);
            }
        }
    }

    /** Writes a track file of 1000 silent bytes, with an ID3v1 tag when an artist is given. */
    static String writeTrack(String name, String title, String artist, String album, String year) throws IOException
    {
        File track = new File(app().getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(track))
        {
            // 1000 bytes come before the tag, so a tagged file is 1128 bytes long.
            out.write(new byte[1000]);
            if (artist != null)
            {
                // Unfilled bytes stay NUL, the padding the reader trims. Each field must fit its
                // width, and title, album and year must be non-null once artist is given.
                byte[] tag = new byte[128];
                String[] fields = { "TAG", title, artist, album, year };
                int[] offsets = { 0, 3, 33, 63, 93 };
                for (int i = 0; i < fields.length; i++)
                {
                    byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
                    System.arraycopy(field, 0, tag, offsets[i], field.length);
                }
                out.write(tag);
            }
        }
        return track.getPath();
    }

    /** Saves the player's playlist through the playlist manager, leaving no playlist current. */
    static void savePlayerPlaylist(AudioItem... tracks)
    {
        Playlist playlist = new Playlist();
        playlist.id = "album";
        playlist.name = "Album";
        playlist.tracks.addAll(Arrays.asList(tracks));
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(playlist);
        handle(Audioplayer_1613958757_bae7c5552e_PlaylistManager.class,
                new Intent(Audioplayer_1613958757_bae7c5552e_PlaylistManager.ACTION_SAVE).putExtra(
                        Audioplayer_1613958757_bae7c5552e_PlaylistManager.EXTRA_FILENAME, Audioplayer_1613958757_bae7c5552e.PLAYLIST_FILENAME));
        Audioplayer_1613958757_bae7c5552e_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the app as its launcher does and runs the load it starts. */
    static ActivityController<Audioplayer_1613958757_bae7c5552e> launchPlayer() throws ClassNotFoundException
    {
        ActivityController<Audioplayer_1613958757_bae7c5552e> player =
                Robolectric.buildActivity(Audioplayer_1613958757_bae7c5552e.class).setup();
        runStartedServices();
        idle();
        return player;
    }

    static RecyclerView trackList(Activity player)
    {
        return player.findViewById(R.id.track_list);
    }

    static List<String> titlesOnScreen(Activity player)
    {
        List<String> titles = new ArrayList<>();
        RecyclerView list = trackList(player);
        // Only rows laid out on screen count, not every item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        idle();
        // Polls every 10 ms, idling the looper so posted work and broadcasts run.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
            idle();
        }
        // A condition still false after ten seconds fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
