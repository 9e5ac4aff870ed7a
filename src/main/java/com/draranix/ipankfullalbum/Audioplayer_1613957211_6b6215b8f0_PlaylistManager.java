/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread and reports
 * each outcome through local broadcasts. onHandleIntent picks loadPlaylist, expandPlaylist or
 * savePlaylist from the intent action. Each job updates a status that is kept both in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * readers. A loaded or expanded playlist becomes the static current playlist, which expand and
 * save then work on, so a load must come first. Cancel intents are caught on the main thread in
 * onStartCommand, which flags the active store and builder; the worker checks those flags after
 * each step.
 */
package com.draranix.ipankfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613957211_6b6215b8f0_PlaylistManager extends IntentService {
    /**
     * The action string selects the job in onHandleIntent; ACTION_CANCEL is also acted on in
     * onStartCommand, before the intent is queued.
     */
    static final String ACTION_LOAD = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.action.CANCEL";

    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.draranix.ipankfullalbum.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draranix.ipankfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name at the moment an error or not-loaded broadcast is sent.
     */
    static final String EXTRA_STATUS = "com.draranix.ipankfullalbum.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.draranix.ipankfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String STATUS = "STATUS";
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read
     * this copy, while other components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613957211_6b6215b8f0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
        // this helper accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so callers see the last status written, whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1613957211_6b6215b8f0_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audioplayer_1613957211_6b6215b8f0_PlaylistManager");
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus status) {
        // Updates both copies: the field for this instance's broadcasts and onDestroy, the
        // preferences for readStatus callers.
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    public static String getPreferencePrefix() {
        // Same name as the preferences file used by putStatus and readStatus, with a trailing dot.
        return "com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager.";
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.draranix.ipankfullalbum.Audioplayer_1613957211_6b6215b8f0.PlaylistManager", Context.MODE_PRIVATE);
        // Gives UNKNOWN when no status has been stored yet; a stored value is an enum name as
        // written by putStatus.
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent reaches onHandleIntent, which uses it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a job is
        // still running on the worker. The cancel intent is still passed to super, so it is queued
        // too and reaches the empty branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any store or builder still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so a write already under way is not marked
        // cancelled; in any other status, a reading or writing store is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isWaiting() || playlistBuilder.isBuilding()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after loadPlaylist returns, whichever of the three flags caught the
                // cancel. It takes priority over any result, so a playlist read just before the
                // cancel is dropped and CANCELLED_LOADING is reported.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Indicate that playlist is loaded.
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // Indicate that playlist is not loaded
                    // i.e. was not loaded from specified file and playlist null.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why, for example NOT_FOUND, STALE or
                    // ERROR_LOADING as set inside loadPlaylist.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);

                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static current playlist, so an earlier load or expand
                // must have set it; the local copy keeps the same object for the checks and the
                // build even if setCurrentPlaylist runs meanwhile.
                final Playlist loPlaylist = currentPlaylist;
                if (loPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = loPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives save false; a null filename with the flag set
                // gives save true, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expandedList;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    expandedList = expandPlaylist(loPlaylist, filesResId, titlesResId, descResId, trackTypesResId);
                }

                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first, then broadcastPlaylistExpanded installs the
                    // expanded list as current. Saving comes last, so the EXPANDED broadcast goes
                    // out first; the save then replaces the status with SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expandedList);
                    broadcastPlaylistExpanded(expandedList);

                    if (save) {
                        savePlaylist(expandedList, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the current playlist is; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // A fresh store for each load, assigned to the field before open so a cancel can reach it
        // while the file is opening.
        playlistStore = new Playlist.PlaylistStore();
        try {
            long now = System.currentTimeMillis();
            playlistStore.open(this, filename);
            // A cancelled store returns null with the status still LOADING; the cancellation check
            // in onHandleIntent then reports it.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // Playlist load operation was abandoned.
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long fileAgeMilliSecs = now - playlistStore.timestamp;
            // Example: with a max age of 86400000, a timestamp 1000 ms in the future gives an age
            // of -1000, which counts as stale. A file written 90000000 ms ago is also stale, while
            // one written 1000 ms ago is read.
            if (maxAgeMilliSecs > 0
                    && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                // File is stale and so playlist is discarded.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Create playlist from loaded data.
            playlist = playlistStore.read(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent broadcasts it and makes
            // it current.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is reported as
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descResId, int trackTypesResId) {
        Playlist expandedList = null;

        Resources r = getResources();
        if (r != null) {
            if (playlist != null) {
                // Create builder.
                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);

                // Expand playlist.
                playlistBuilder.description = playlist.description;
                playlistBuilder.artwork = playlist.artwork;
                playlistBuilder.author = playlist.author;
                playlistBuilder.category = playlist.category;

                expandedList = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedList;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no playlist, ends the save with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the playlistStore field so onDestroy can see the store, although it skips
        // cancelling it while the status is SAVING.
        playlistStore = new Playlist.PlaylistStore(playlist);
        try {
            // If write throws, the status becomes ERROR_SAVING and the filename is sent with the
            // error broadcast.
            playlistStore.write(this, filename);

            // Playlist saved. Broadcast its filename so it can be added to
            // the list of playlists, if not already there.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the last status set, which tells receivers which job failed or was cancelled. The
        // filename and playlist id are added only when non-null, so receivers must treat both as
        // optional.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

}
