/*
 * Drives the audio cache service under Robolectric against a local HTTP server whose every reply
 * is the same 20000-byte body. Commands go in through onStartCommand or through the cache
 * controller. AppHarness then runs whatever services those commands started and collects the local
 * broadcasts. The tests check the broadcasts, the controller's answers and the files left in app
 * storage. The server sends the first 8192 bytes at once and, for paths starting with /slow, waits
 * on a latch before sending the rest, so a test can act while a download is under way. tearDown
 * opens that latch before stopping the server.
 */
package com.draranix.ipankfullalbum;

import static com.draranix.ipankfullalbum.AppHarness.app;
import static com.draranix.ipankfullalbum.AppHarness.last;
import static com.draranix.ipankfullalbum.AppHarness.listen;
import static com.draranix.ipankfullalbum.AppHarness.runStartedServices;
import static com.draranix.ipankfullalbum.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String CACHE = "com.draranix.ipankfullalbum.AudioCache.";
    private static final String EXTRA = "com.draranix.ipankfullalbum.extra.";
    /**
     * setUp fills it with (byte) i, so its bytes cycle through 256 values and a dropped, repeated
     * or misplaced chunk changes what assertArrayEquals compares.
     */
    private static final byte[] TRACK = new byte[20000];

    private HttpServer server;
    /**
     * Held at one until a test or tearDown counts it down; the slow handler gives up waiting after
     * ten seconds either way.
     */
    private final CountDownLatch slowTrackGoesOn = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheController cache;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        for (int i = 0; i < TRACK.length; i++)
        {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // An .html path gets an HTML content type, which htmlReplyIsRefused checks is refused;
            // every other path is served as audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(TRACK, 0, 8192);
                body.flush();
                if (path.startsWith("/slow"))
                {
                    slowTrackGoesOn.await(10, TimeUnit.SECONDS);
                }
                body.write(TRACK, 8192, TRACK.length - 8192);
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Most calls in the tests go through the controller this binder hands out; the rest go to
        // onStartCommand.
        cache = ((CacheServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Recording starts here, after the service is created, and keeps broadcasts of these
        // actions in the order they arrive.
        broadcasts = listen(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.ERROR");
    }

    @After
    public void tearDown()
    {
        // Released first so that a /slow handler still waiting returns before the server stops.
        slowTrackGoesOn.countDown();
        server.stop(0);
        controller.destroy();
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(String action, String uri)
    {
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
    }

    /**
     * Kept in arrival order and limited to the one URI, so a list comparison checks the exact
     * sequence of states a download went through.
     */
    private List<String> statuses(String uri)
    {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FILE")))
            {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * runStartedServices runs the downloader the command started, and anything it starts in turn,
     * before the path is looked up.
     */
    private String download(String name) throws Exception
    {
        start("DOWNLOAD", url(name));
        runStartedServices();
        return cache.getFilePath(url(name));
    }

    @Test
    public void choosingACacheFileLoadsItAndSavesThePreviousOne() throws Exception
    {
        // An entry made before any cache file is chosen; choosing "first", which does not exist
        // yet, broadcasts ERROR but keeps the entry.
        cache.setItemSizeAndStatus("track", 7, CacheItem.CacheStatus.READY);
        cache.setCurrentFilename("first");
        runStartedServices();
        assertNotNull("a missing file is an error", last(broadcasts, CACHE + "broadcast.ERROR"));
        assertTrue("entries made before any file was chosen stay", cache.hasItem("track"));

        // Switching files saves the entries under the old name and clears them, so the track is
        // gone until "first" is loaded back with its size of 7.
        cache.setCurrentFilename("second");
        runStartedServices();
        assertEquals("first", last(broadcasts, CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.hasItem("track"));

        AudioCacheService.registerCache("first", null);
        cache.setCurrentFilename("first");
        runStartedServices();
        assertEquals("first", last(broadcasts, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, cache.getItem("track").size);
    }

    @Test
    public void savedCacheLoadsBackWithTheSameEntries() throws Exception
    {
        cache.setCurrentFilename("saved");
        runStartedServices();
        // Marks a change, so the first save with ONLY_IF_CHANGED writes the file while the second,
        // with nothing changed since, broadcasts no SAVED.
        cache.setItemStatus("track", CacheItem.CacheStatus.DOWNLOADED);

        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        runStartedServices();
        assertEquals("saved", last(broadcasts, CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        broadcasts.clear();
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        runStartedServices();
        assertNull("nothing changed, nothing saved", last(broadcasts, CACHE + "broadcast.SAVED"));

        // ERROR is set in memory only; LOAD_CACHE reads the file back and the status returns to
        // the saved DOWNLOADED.
        cache.setItemStatus("track", CacheItem.CacheStatus.ERROR);
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 1);
        runStartedServices();
        assertNotNull(last(broadcasts, CACHE + "broadcast.LOADED"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem("track").status);
    }

    @Test
    public void changeMadeWhileASaveIsUnderWayIsSavedAfterIt() throws Exception
    {
        cache.setCurrentFilename("saved");
        runStartedServices();
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        // The first save is handled on the test thread by calling the saver's onHandleIntent with
        // the started intent, without idling the main looper, so the late change and second
        // request come before anything it posted back has run.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app()).getNextStartedService());
        Thread.sleep(10);

        cache.setItemStatus("late track", CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        AppHarness.idle();
        runStartedServices();

        // The file on disk must hold the entry added after the first save began.
        try (java.io.InputStream in = app().openFileInput("saved"))
        {
            assertTrue(AudioCacheMap.read(in).hasItem("late track"));
        }
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception
    {
        // Sent as a plain broadcast with action PLAY; the first broadcast the shadow application
        // records must be this one.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> shownProgress = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.draranix.ipankfullalbum.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Each PROGRESS broadcast records the progress the download notification shows at that
        // moment; the last must equal the full 20000 bytes.
        BroadcastReceiver progressShown = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                shownProgress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(progressShown, progress);
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("one.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        runStartedServices();

        String path = last(broadcasts, CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url("one.mp3")));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertTrue(cache.isCached(url("one.mp3")));
        assertEquals(path, cache.getFilePath(url("one.mp3")));
        assertEquals(url("one.mp3"), cache.getItemUri(path));
        assertEquals("PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals(TRACK.length, (int) shownProgress.get(shownProgress.size() - 1));
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(progressShown);

        // A second request for a cached URI answers ALREADY_IN_CACHE with the same path, and with
        // nothing downloading the foreground notification is stopped.
        start("DOWNLOAD", url("one.mp3"));
        AppHarness.idle();
        assertEquals(path, last(broadcasts, CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("the notification goes", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlReplyIsRefused() throws Exception
    {
        // The reply goes from QUEUED straight to ERROR, the error's FILE extra holds the content
        // type, and no file is left under the name the cache would have chosen.
        download("error.html");
        assertEquals(List.of("QUEUED", "ERROR"), statuses(url("error.html")));
        assertTrue(last(broadcasts, CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(cache.getCacheDirectory(), new AudioCacheMap(1, null).generateSuggestedFilename(url("error.html"))).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        start("DOWNLOAD", url("slow.mp3"));
        // Taken before it runs, so the test can start the downloader itself and keep the TO_PATH
        // it writes to.
        Intent request = shadowOf(app()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(request, 0, 1);
        // The server holds back all but the first 8192 bytes, so the download is in progress when
        // DOWNLOADING is seen.
        waitFor(() -> statuses(url("slow.mp3")).contains("DOWNLOADING"));

        cache.cancelDownload(url("slow.mp3"));
        // cancelDownload starts another service intent, delivered to the same downloader with
        // startId 2; the latch then lets the server finish so the read can end.
        downloader.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        slowTrackGoesOn.countDown();

        waitFor(() -> statuses(url("slow.mp3")).contains("CANCELLED"));
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deleteRemovesTheFileOnlyWhenOnline() throws Exception
    {
        String path = download("one.mp3");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, NetworkUtils.isConnected returns false, since it needs a
        // connected NetworkInfo.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, delete, download and downloadDefault each return false, the file stays and no
        // notification is left in the foreground.
        assertFalse(cache.deleteItem(url("one.mp3")));
        assertTrue(new File(path).exists());
        assertFalse(cache.download(url("two.mp3"), false, false, null));
        assertTrue("no download, no notification", shadowOf(service).isForegroundStopped());
        assertFalse(cache.downloadDefault(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        start("DELETE", url("one.mp3"));
        waitFor(() -> last(broadcasts, CACHE + "broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url("one.mp3")));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCacheFile() throws Exception
    {
        // Choosing "main" saves "other" with its one entry, so there is a file to merge.
        cache.setCurrentFilename("other");
        cache.setItemStatus("other track", CacheItem.CacheStatus.READY);
        cache.setCurrentFilename("main");
        cache.setItemStatus("main track", CacheItem.CacheStatus.READY);
        runStartedServices();
        AudioCacheService.registerCache("other", null);

        cache.mergeAndDelete("other");
        cache.mergeAndDelete("missing");
        runStartedServices();

        assertTrue(cache.hasItem("other track"));
        assertTrue(cache.hasItem("main track"));
        waitFor(() -> !app().getFileStreamPath("other").exists());
        cache.mergeAndDelete("other");
        cache.mergeAndDelete("missing");
        assertNull("neither is tried again", shadowOf(app()).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierCacheIsRecordedInItsFile() throws Exception
    {
        cache.setCurrentFilename("earlier");
        runStartedServices();
        // Both requests are taken while "earlier" is current, then "later" is chosen before either
        // runs.
        start("DOWNLOAD", url("one.mp3"));
        Intent request = shadowOf(app()).getNextStartedService();
        start("DOWNLOAD", url("error.html"));
        Intent failing = shadowOf(app()).getNextStartedService();
        cache.setCurrentFilename("later");
        runStartedServices();
        AudioCacheService.registerCache("earlier", null);

        AppHarness.handle(FileDownloader.class, request);
        runStartedServices();

        // The finished download is still recorded in the file of the cache that was current when
        // it was requested.
        assertEquals(request.getStringExtra(EXTRA + "TO_PATH"), last(broadcasts, CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        try (java.io.InputStream in = app().openFileInput("earlier"))
        {
            assertTrue(AudioCacheMap.read(in).isCached(url("one.mp3")));
        }

        // The HTML reply fails; once it ends nothing is pending, and with both downloads over the
        // notification is stopped.
        AppHarness.handle(FileDownloader.class, failing);
        assertFalse(service.isPending(url("error.html")));
        assertTrue("both downloads ended, so did the notification", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictionPastMaxSizeDeletesTheOldestFile() throws Exception
    {
        String path = download("one.mp3");
        // Adding defaultCacheSize more entries after the download must evict it as the oldest and
        // delete its file at once; the DELETED broadcast arrives only after the looper idles.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
        {
            cache.setItemStatus("track " + i, CacheItem.CacheStatus.READY);
        }
        assertFalse(cache.hasItem(url("one.mp3")));
        assertFalse(new File(path).exists());
        AppHarness.idle();
        assertEquals(url("one.mp3"), last(broadcasts, CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
