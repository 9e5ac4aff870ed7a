/*
 * Shows the current playlist's track titles in a two-column grid. When no playlist is current yet,
 * it starts the playlist manager's load and waits for its loaded broadcast. Tapping a title starts
 * a track info lookup and a timeout. The details callback and the untagged-info runnable fill the
 * info fields, call buildInfoText and set infoDialogRequested before showing dialog 2. If the
 * timeout fires first, its runnable closes dialog 3 and shows a toast instead. Those helper
 * classes share this state by writing the activity's fields directly.
 */
package com.draranix.ipankfullalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The player screen: the titles of the current playlist's tracks in a grid. Tapping a track shows
 * its track info: dialog 3 while it is looked up, then dialog 2 with the info, or a toast when
 * the lookup finds nothing in time.
 */
public class Audioplayer_1613958757_bae7c5552e extends Activity
{
    static final String PLAYLIST_FILENAME = "playlist";

    private static final int COLUMNS = 2;
    /**
     * 10000 ms, that is 10 s from a tap until the timeout closes dialog 3 and shows the toast,
     * unless a result cancels it first.
     */
    private static final long TRACK_INFO_TIME_LIMIT_MILLISECS = 10000;

    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Raised just before showDialog(2) so that onCreateDialog builds the info dialog;
     * onCreateDialog lowers it again.
     */
    boolean infoDialogRequested;

    private String infoText = "";
    /**
     * Created along with the activity, so the timeout Runnables posted here run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private Runnable trackInfoTimeout;
    private RecyclerView trackList;

    /**
     * Registered only when no playlist is current at creation; when the load finishes, it shows
     * whatever playlist is then current.
     */
    private final BroadcastReceiver playlistLoadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            showPlaylist( Audioplayer_1613958757_bae7c5552e_PlaylistManager.getCurrentPlaylist() );
        }
    };


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.audioplayer );

        trackList = findViewById( R.id.track_list );
        trackList.setLayoutManager( new ColumnGridLayoutManager( this, COLUMNS ) );

        Playlist playlist = Audioplayer_1613958757_bae7c5552e_PlaylistManager.getCurrentPlaylist();

        if ( playlist != null )
        {
            showPlaylist( playlist );
        }
        else
        {
            IntentFilter loaded = new IntentFilter( Audioplayer_1613958757_bae7c5552e_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
            loaded.addCategory( Intent.CATEGORY_DEFAULT );
            LocalBroadcastManager.getInstance( this ).registerReceiver( playlistLoadedReceiver, loaded );
            startService( Audioplayer_1613958757_bae7c5552e_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME ) );
        }
    }


    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( playlistLoadedReceiver );
        // Drops a pending timeout so that its removeDialog and toast never run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages( null );
        super.onDestroy();
    }


    private void showPlaylist( Playlist playlist )
    {
        final List<AudioItem> tracks = playlist.tracks;

        trackList.setAdapter( new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
            {
                return new RecyclerView.ViewHolder( LayoutInflater.from( parent.getContext() )
                        .inflate( android.R.layout.simple_list_item_1, parent, false ) ) {};
            }

            @Override
            public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
            {
                final AudioItem item = tracks.get( position );

                ( (TextView) holder.itemView ).setText( item.title );
                // The click handler captures this row's item, so a recycled view is rebound to the
                // track now at its position.
                holder.itemView.setOnClickListener( view -> requestTrackInfo( item ) );
            }

            @Override
            public int getItemCount()
            {
                return tracks.size();
            }
        } );
    }


    // Look the track up off the main thread, giving up when the time limit passes

    private void requestTrackInfo( AudioItem item )
    {
        // Clears the last error and shows progress dialog 3. The previous timeout is removed
        // before a new one is posted, so only the latest tap can time out.
        trackInfoError = null;
        showDialog( 3 );
        handler.removeCallbacks( trackInfoTimeout );
        trackInfoTimeout = new Audioplayer_1613958757_bae7c5552e_TrackInfoTimeout( this );
        handler.postDelayed( trackInfoTimeout, TRACK_INFO_TIME_LIMIT_MILLISECS );
        // If the lookup ends only in onTrackInfoError, nothing closes dialog 3 until the timeout
        // fires 10 s later and shows the toast.
        TrackInfoManager.getTrackInfo( item.file, new Audioplayer_1613958757_bae7c5552e_TrackInfoListener( this, item ) );
    }


    // The track info arrived: a tagged track's details are looked up, others shown as they are

    static void onTrackInfoLoaded( Audioplayer_1613958757_bae7c5552e player, AudioItem item, TrackInfo trackInfo )
    {
        // A tagged track needs a second lookup for artist, album and year, and that callback
        // closes dialog 3. An untagged track is shown straight away through runOnUiThread with
        // blank tag fields.
        if ( trackInfo.hasTag )
        {
            TrackInfoManager.getTrackDetails( item.file, new Audioplayer_1613958757_bae7c5552e_TrackDetailsCallback( player, item ) );
        }
        else
        {
            player.runOnUiThread( new Audioplayer_1613958757_bae7c5552e_UntaggedTrackInfo( player, item ) );
        }
    }


    static void cancelTrackInfoTimeout( Audioplayer_1613958757_bae7c5552e player )
    {
        player.handler.removeCallbacks( player.trackInfoTimeout );
    }


    /**
     * Starts from infoTitle, adds one formatted line per non-empty field, then adds the
     * description after a blank line. For example, title Intro, artist Ann, other fields empty and
     * description Live give: Intro, the info_artist string formatted with Ann, a blank line, Live.
     */
    static void buildInfoText( Audioplayer_1613958757_bae7c5552e player )
    {
        StringBuilder text = new StringBuilder( player.infoTitle );

        player.appendInfo( text, R.string.info_artist, player.infoArtist );
        player.appendInfo( text, R.string.info_album, player.infoAlbum );
        player.appendInfo( text, R.string.info_year, player.infoYear );
        player.appendInfo( text, R.string.info_comment, player.infoComment );
        if ( ( player.infoDescription != null ) && !player.infoDescription.isEmpty() )
        {
            text.append( "\n\n" ).append( player.infoDescription );
        }
        player.infoText = text.toString();
    }


    private void appendInfo( StringBuilder text, int labelId, String value )
    {
        if ( ( value != null ) && !value.isEmpty() )
        {
            text.append( '\n' ).append( getString( labelId, value ) );
        }
    }


    static void removeInfoDialog( Audioplayer_1613958757_bae7c5552e player )
    {
        // showDialog reuses a dialog it built earlier, so removing dialog 2 first makes
        // onCreateDialog build it again with the new infoText.
        player.removeDialog( 2 );
    }


    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Without infoDialogRequested, id 2 falls through to the superclass, so dialog 2 is built
        // only right after a result has set the info fields.
        if ( id == 2 && infoDialogRequested )
        {
            infoDialogRequested = false;
            return new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info )
                    .setMessage( infoText )
                    .setPositiveButton( android.R.string.ok, null )
                    .create();
        }
        if ( id == 3 )
        {
            ProgressDialog progress = new ProgressDialog( this );
            progress.setMessage( getString( R.string.getting_track_info ) );
            progress.setIndeterminate( true );
            return progress;
        }
        return super.onCreateDialog( id );
    }
}
