/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome by local broadcast. Each job records its progress through setStatus, which
 * also persists the status to SharedPreferences, so the static helpers can read it from any
 * component without a service instance. The loaded or expanded playlist is held in the static
 * currentPlaylist, and later expand and save jobs read it, so something must set it before those
 * jobs have anything to work on. Cancel requests arrive through onStartCommand on the main thread
 * and flag the store and builder that the worker is using.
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

public class Audioplayer_1613808164_2f22d1aff6_PlaylistManager extends IntentService {
    static final String PACKAGE_PREFIX = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.";
    static final String PREFS_NAME = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager";
    static final String ACTION_LOAD = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.draranix.ipankfullalbum.Audioplayer_1613808164_2f22d1aff6.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.draranix.ipankfullalbum.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.draranix.ipankfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draranix.ipankfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.draranix.ipankfullalbum.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.draranix.ipankfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These are replaced per job on the worker thread but read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL and never cleared here, so every later load or expand that this
     * service instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; load and expand replace it, while save and
     * expand read it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1613808164_2f22d1aff6_PlaylistManager() {
        super("Audioplayer_1613808164_2f22d1aff6_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * read however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613808164_2f22d1aff6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null without touching the status when the store reports cancelled; the caller then
     * turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        try {
            // Taken before open, so the age is measured from the moment the load started.
            long now = System.currentTimeMillis();
            playlistStore.open(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long age = now - playlistStore.timestamp;
                // Example: with the 86,400,000 ms default, a timestamp 25 hours old gives an age
                // of 90,000,000 and is STALE. A timestamp ahead of the clock gives a negative age
                // and is also STALE. A stale file returns null, so the caller broadcasts
                // PLAYLIST_NOT_LOADED carrying STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service learns of the playlist before the caller sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistStore.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException because it is a subclass; in the other order the general
            // handler would take it and NOT_FOUND would never be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers see the last state any instance
     * recorded, or UNKNOWN if none was stored. The stored text must be a PlaylistStatus constant
     * name, which is what saveStatus writes.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other code install the playlist that later expand and save jobs operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist, a null or empty filename,
     * or an IOException from write. The return inside try keeps the success path from reaching the
     * error lines below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcast extras, and the preference copy feeds loadStatus and the is...
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the job sends its
                // broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so receivers can tell which failure happened.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component that holds a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast sent from this class has
        // a manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise an active read or write is marked
        // CANCELLED, and a waiting or building expander is cancelled.
        if (status != PlaylistStatus.SAVING)
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        if (expander != null && (expander.isWaiting() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 hours (86,400,000 ms), while createLoadIntent
                // puts 0, which turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, so a playlist read just before a
                    // cancel is dropped, and currentPlaylist keeps its old value.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        // Reached when loading produced no playlist, for example STALE, NOT_FOUND
                        // or ERROR_LOADING, and the status extra says which.
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    // Null or empty file name was passed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set even when no playlist is loaded; the else branch at the end
                // then replaces it with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id must name a string-array resource; a missing extra yields 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist receives
                    // null and reports ERROR_SAVING; only an empty name turns saving off.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Builds a playlist with the loaded one's id, name, title, author,
                            // description and artwork plus the tracks from the four arrays.
                            // Holding the builder in the field lets onStartCommand and onDestroy
                            // cancel it. If resources is null, newPlaylist stays null and the job
                            // ends as ERROR_EXPANDING.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the new playlist before receivers are told, and
                        // any requested save runs only after the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later ACTION_SAVE writes the
                        // expanded version.
                        currentPlaylist = newPlaylist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(bcast);
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded that could be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which saves whatever
                // currentPlaylist holds and reports ERROR_SAVING if that is still null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it, so a cancel reaches a running job at once instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which again cancels any store or
                // builder that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still handed on, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
