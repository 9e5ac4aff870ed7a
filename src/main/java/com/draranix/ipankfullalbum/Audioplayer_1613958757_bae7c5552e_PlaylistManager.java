/*
 * Runs playlist work as an IntentService, handling each queued intent in turn on its worker
 * thread. It loads a playlist from a file, expands the current playlist from string-array
 * resources, or saves it. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through the static readStatus helpers. Each load,
 * expand or save outcome is reported by a local broadcast carrying the status name, filename or
 * playlist id. The loaded or expanded playlist is held in a static field shared with callers.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * volatile flags on the service, the store and the builder.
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

public class Audioplayer_1613958757_bae7c5552e_PlaylistManager extends IntentService
{

    // Actions for PlayListManager intent filter

    public static final String ACTION_LOAD    =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE   =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.action.SAVE";

    /**
     * Cancel intents are acted on in onStartCommand before they are queued; the queued copy still
     * reaches onHandleIntent and does nothing there.
     */
    public static final String ACTION_CANCEL       =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.action.CANCEL";


    // Broadcasts for local broadcast manager

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist and without being cancelled, for example STALE,
     * NOT_FOUND or ERROR_LOADING from loadPlaylist; EXTRA_STATUS says which.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts carry EXTRA_STATUS with the status set just before them, plus the filename
     * or the playlist id when one is known.
     */
    public static final String BROADCAST_ERROR =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager.broadcast.ERROR";


    // Extras for intents and broadcasts

    public static final String EXTRA_FILENAME =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.FILENAME";

    /**
     * Private, so only createLoadIntent sets it here, and it sets 0; a load intent without it
     * falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.draranix.ipankfullalbum.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Used only when a load intent lacks the max-age extra; a max age of zero or less turns the
     * staleness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    private static final String PREFERENCE_FILE     =
            "com.draranix.ipankfullalbum.Audioplayer_1613958757_bae7c5552e.PlaylistManager";
    /**
     * Single key under which setStatus writes the enum name and readStatus reads it back.
     */
    private static final String KEY_STATUS          = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistStore   playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance; set by the loaded and expanded
     * broadcasts and by setCurrentPlaylist, and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and broadcastPlaylistNotLoaded send
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set on the main thread by a cancel intent and checked by the worker between steps of a load
     * or an expand.
     */
    private volatile boolean cancelled;


    public Audioplayer_1613958757_bae7c5552e_PlaylistManager()
    {
        // The name given to IntentService labels its worker thread.
        super( "Audioplayer_1613958757_bae7c5552e_PlaylistManager" );
    }


    // Create an intent for loading the playlist specified by a filename

    static Intent createLoadIntent( Context context,
                                    String filename )
    {
        Intent intent = new Intent( ACTION_LOAD,
                null,
                context,
                Audioplayer_1613958757_bae7c5552e_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted whatever its timestamp.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }


    // Load playlist

    private Playlist loadPlaylist( String filename,
                                   long   max_age )
    {
        Playlist playlist = null;

        // A new store for each load; it goes into the volatile field before open so a cancel
        // arriving during open can mark it.
        playlistStore = new Playlist.PlaylistStore();

        try
        {
            long current_time = System.currentTimeMillis();

            playlistStore.open( this, filename );

            // If the store was cancelled while opening, the status is left as it was and null is
            // returned. The caller then checks the store's cancelled flag. A failed store sets
            // ERROR_LOADING.
            if ( !playlistStore.isCancelled() )
            {
                if ( !playlistStore.hasFailed() )
                {
                    // Example: with max_age 86400000 and a file stamped 25 hours ago, age is
                    // 90000000, so the status becomes STALE and null is returned; a timestamp in
                    // the future gives a negative age and is stale too.
                    long age = current_time - playlistStore.timestamp;

                    if ( ( max_age > 0 ) && ( ( age < 0 ) || ( age > max_age) ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = playlistStore.read( this );
                        setStatus( PlaylistStatus.FRESH );

                        // The audio service receives the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
        }
        catch( FileNotFoundException fnfe )
        {
            // FileNotFoundException is caught before the broader IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException ioe )
        {
            ioe.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        // Null for stale, missing, failed, errored or cancelled loads; only a read within the age
        // limit returns a playlist.
        return playlist;
    }


    // Get the status of the Playlist manager from shared preferences

    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
        // Returns UNKNOWN while nothing has been stored yet, for example before the service's
        // first setStatus; otherwise the stored enum name is turned back into a value with
        // valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences
                ( PREFERENCE_FILE,
                MODE_PRIVATE );

        if ( ( preferences != null ) && preferences.contains( KEY_STATUS ) )
        {
            status = PlaylistStatus.valueOf( preferences.getString
                    ( KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }



    public static String getPreferencesName( )
    {
        return PREFERENCE_FILE + '.';
    }


    static void setCurrentPlaylist( Playlist playlist )
    {
        // Lets other classes replace the shared playlist that ACTION_EXPAND and ACTION_SAVE work
        // from.
        currentPlaylist = playlist;
    }


    private void savePlaylist( Playlist playlist, String filename )
    {
        boolean saved = false;

        // A null playlist, a null filename or an empty filename skips writing and falls through to
        // ERROR_SAVING with an error broadcast.
        if ( ( playlist != null ) && ( filename != null ) && !"".equals(
                filename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Kept in the field so onStartCommand can mark the write cancelled; onDestroy does not
            // mark it while the status is SAVING.
            playlistStore = new Playlist.PlaylistStore( playlist );

            try
            {
                playlistStore.write( this, filename );
                saved = true;
            }
            catch( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }

        // Only a write that returns without an IOException counts as saved.
        if( saved )
        {
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }


    /**
     * The field and the persisted preference are updated together, so broadcasts from this service
     * and the static readers report the same status.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        saveStatus( KEY_STATUS, status );
    }


    private void broadcastPlaylistSaved( String filename )
    {
        Intent savedIntent = new Intent();

        savedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra( EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( savedIntent );
    }


    private void saveStatus( String key, PlaylistStatus status )
    {
        SharedPreferences settings = getSharedPreferences
                ( PREFERENCE_FILE,
                        Context.MODE_PRIVATE );

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( key, status.name() );
                // commit writes synchronously; this runs on the worker thread, so the main thread
                // is not blocked.
                editor.commit();
            }
        }

    }


    private void broadcastError( String filename, String albumKey )
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Reads the status field, so each caller sets the failing status first.
        errorIntent.putExtra( EXTRA_STATUS, status.name() );

        if ( filename != null )
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if ( albumKey != null )
        {
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, albumKey );
        }

        broadcastManager.sendBroadcast( errorIntent );
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can use them without a service instance.
     */
    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        return ( readStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
    }


    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );

        return ( ( status == PlaylistStatus.LOADING ) ||
                 ( status == PlaylistStatus.EXPANDING ) );
    }


    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );

        return ( ( status == PlaylistStatus.SAVING ) ||
                 ( status == PlaylistStatus.EXPANDING ) );
    }



    @Override

    public void onCreate( )
    {
        super.onCreate();

        // Every broadcast helper relies on this manager, which exists from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }


    @Override

    public void onDestroy()
    {
        // A store still reading or writing is marked cancelled when the service is destroyed,
        // except while the status is SAVING.
        if( ( status != PlaylistStatus.SAVING ) &&
            ( playlistStore != null ) &&
            ( playlistStore.isReading() || playlistStore.isWriting() ) )
        {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // A builder still building or waiting is cancelled as well.
        if( ( playlistBuilder != null ) && ( playlistBuilder.isBuilding() || playlistBuilder.isWaiting() ) )
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) )
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus( PlaylistStatus.LOADING );

                final String filename   = intent.getStringExtra(
                        EXTRA_FILENAME );
                final long   max_age    = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS );

                if ( !( ( filename == null ) || "".equals( filename ) ) )
                {
                    Playlist playlist = loadPlaylist( filename, max_age );

                    // Cancellation wins over any result: the service flag, a cancelled store, or a
                    // builder cancelled during an earlier expand by this instance each lead to
                    // CANCELLED_LOADING, even when a playlist was read.
                    if ( cancelled ||
                            !( ( ( playlistStore == null ) || !playlistStore.isCancelled() ) &&
                                    ( ( playlistBuilder == null ) || !playlistBuilder.isCancelled() ) ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( playlist != null )
                    {
                        broadcastPlaylistLoaded( playlist, filename );
                    }
                    else
                    {
                        // The not-loaded broadcast carries the status loadPlaylist set, such as
                        // STALE or NOT_FOUND.
                        broadcastPlaylistNotLoaded( filename );
                    }
                }
                else
                {
                    // A null or empty filename is reported as an error without creating a store.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                return;
            }

            if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                Playlist expanded = null;
                // Expansion works from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; without one the result is ERROR_EXPANDING
                // with no id.
                Playlist original = currentPlaylist;

                if ( original != null )
                {
                    String albumKey = original.id;

                    // All four resource ids default to 0 and are passed to getStringArray, which
                    // throws Resources.NotFoundException for an id it cannot find, so callers must
                    // supply every one.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0 );

                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0 );

                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0 );

                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0 );

                    String filename = intent.getStringExtra(
                            EXTRA_FILENAME );

                    // A null filename passes the empty-string test, so saveAfter then follows the
                    // extra alone and the later save reports ERROR_SAVING; an empty filename never
                    // saves.
                    boolean saveAfter = ( !"".equals( filename ) &&
                            ( intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false ) ) );

                    // A cancel that arrived before building skips the resource reads entirely.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, original.id );

                        return;
                    }
                    else
                    {
                        Resources res = getResources();

                        if ( res != null )
                        {
                            // The builder goes into the field before building so onStartCommand or
                            // onDestroy can cancel it mid-build.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    original.id,
                                    original.name );

                            String[] files = res.getStringArray(
                                    filesResId );

                            String[] titles = res.getStringArray(
                                    titlesResId );

                            String[] descriptions = res.getStringArray(
                                    descriptionsResId );

                            String[] trackTypes = res.getStringArray(
                                    trackTypesResId );

                            // Carry the playlist details over to the expanded playlist
                            playlistBuilder.description = original.description;
                            playlistBuilder.category    = original.category;
                            playlistBuilder.author      = original.author;
                            playlistBuilder.artwork     = original.artwork;

                            expanded = playlistBuilder.
                                    addTracks( files, titles, descriptions, trackTypes ).
                                    build();
                        }
                    }

                    // Checked even when a playlist was built, so a cancel during the build
                    // discards the result.
                    if( ( playlistBuilder != null ) && playlistBuilder.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, albumKey );

                        return;
                    }

                    if ( expanded != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // The service is given the expanded playlist, which the broadcast that
                        // follows makes current.
                        AudioService.onPlaylistExpanded( expanded );

                        broadcastPlaylistExpanded( expanded );

                        // Saving after expanding moves the status on from EXPANDED to SAVING, then
                        // to SAVED or ERROR_SAVING.
                        if ( saveAfter )
                        {
                            savePlaylist( expanded, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, albumKey );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }

                return;
            }

            if ( ACTION_SAVE.equals( action ) )
            {
                // The status goes to SAVING even when savePlaylist then rejects its input and
                // reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                savePlaylist( currentPlaylist,
                              intent.getStringExtra( EXTRA_FILENAME ) );
                return;
            }

            if( ACTION_CANCEL.equals( action ) )
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand( Intent intent,
                               int    flags,
                               int    startId )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            // This runs on the main thread as the intent arrives, before it is queued, so it can
            // interrupt the intent the worker is handling now instead of waiting behind it.
            if ( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;

                if ( playlistStore != null )
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if ( playlistBuilder != null )
                {
                    playlistBuilder.cancel();
                }

                // stopSelf asks for the service to stop, which leads to onDestroy and its own
                // cancellation of any store or builder still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it there.
        return super.onStartCommand( intent, flags, startId );
    }


    private void broadcastPlaylistLoaded( Playlist playlist,
                                          String   filename )
    {
        Intent loadedIntent = new Intent();

        loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

        // The shared playlist is replaced before sending, so a receiver that calls
        // getCurrentPlaylist sees the one just loaded.
        currentPlaylist = playlist;

        loadedIntent.putExtra( EXTRA_FILENAME, filename );
        loadedIntent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylist.id );

        broadcastManager.sendBroadcast( loadedIntent );
    }


    private void broadcastPlaylistNotLoaded( String filename )
    {
        Intent notLoadedIntent = new Intent();

        notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
        notLoadedIntent.putExtra( EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( notLoadedIntent );
    }


    private void broadcastPlaylistExpanded( Playlist playlist )
    {
        Intent expandedIntent = new Intent();

        expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
        expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );

        // A null playlist sends nothing and leaves the current playlist unchanged.
        if ( playlist != null )
        {
            currentPlaylist = playlist;
            expandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

            broadcastManager.sendBroadcast( expandedIntent );
        }
    }


}
