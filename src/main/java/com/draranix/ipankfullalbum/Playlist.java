/*
 * Holds a playlist's details and tracks, and moves it to and from a JSON document in an
 * app-private file. PlaylistStore.open reads and parses the whole file and keeps the JSON object;
 * read later turns that object into a new Playlist. write builds the JSON from the playlist given
 * to the constructor and stamps it with the current time. Both nested classes keep a volatile
 * state that another thread may set to cancelled, and their loops check it before each track.
 * PlaylistBuilder collects tracks over any number of addTracks calls and copies them into a new
 * playlist on build.
 */
package com.draranix.ipankfullalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. PlaylistStore reads and writes it as a private file,
 * PlaylistBuilder makes a new one from arrays of track details.
 */
public class Playlist
{
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /**
     * Filled in place: read appends in the order of the file's tracks array, and build copies the
     * builder's list in the order the files were added.
     */
    public final List<AudioItem> tracks = new ArrayList<>();


    /**
     * Reads a playlist from a private file (open, then read) or writes one (write). Setting state
     * to CANCELLED from another thread stops it between tracks.
     */
    public static class PlaylistStore
    {
        /**
         * open moves to READING and stays there, read ends in DONE, write goes WRITING then DONE,
         * and errors end in FAILED; the class itself never sets CANCELLED.
         */
        public enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        // Time the file was written, known once it is open
        public long timestamp;

        private Playlist playlist;
        /**
         * Parsed by open and used by read, so read needs a successful open first; until then it is
         * null.
         */
        private JSONObject json;


        public PlaylistStore()
        {
        }


        public PlaylistStore( Playlist playlist )
        {
            this.playlist = playlist;
        }


        // Open the private file and read its timestamp; FileNotFoundException when it is absent

        public void open( Context context, String filename ) throws IOException
        {
            moveTo( StoreState.READING );

            try ( InputStream in = context.openFileInput( filename ) )
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[ 8192 ];
                int count;

                while ( ( count = in.read( buffer ) ) > 0 )
                {
                    bytes.write( buffer, 0, count );
                }

                // The bytes are decoded once as a whole, so a multi-byte UTF-8 character split
                // across two 8192-byte reads still decodes correctly.
                json = new JSONObject( bytes.toString( StandardCharsets.UTF_8.name() ) );
                // getLong throws when the key is missing, so a file without a timestamp fails to
                // open instead of reading as zero.
                timestamp = json.getLong( "timestamp" );
            }
            catch ( IOException | JSONException e )
            {
                moveTo( StoreState.FAILED );
                // FileNotFoundException is an IOException and is rethrown as is, so callers can
                // still tell an absent file apart; JSON errors are wrapped.
                throw ( e instanceof IOException ) ? (IOException) e : new IOException( e );
            }
        }


        // Make the playlist of the opened file; null when cancelled

        public Playlist read( Context context ) throws IOException
        {
            try
            {
                Playlist read = new Playlist();

                // An absent key gives null here; write leaves null fields out, since
                // JSONObject.put removes a key given null, so null details come back as null.
                read.id          = json.optString( "id", null );
                read.name        = json.optString( "name", null );
                read.title       = json.optString( "title", null );
                read.description = json.optString( "description", null );
                read.author      = json.optString( "author", null );
                read.category    = json.optString( "category", null );
                read.artwork     = json.optString( "artwork", null );

                // A missing tracks array is a JSONException and ends in FAILED; an empty one gives
                // a playlist with no tracks.
                JSONArray tracks = json.getJSONArray( "tracks" );

                for ( int i = 0; i < tracks.length(); i++ )
                {
                    // Checked before each track, so a cancel drops what was read so far; an empty
                    // array never reaches this check and returns its playlist even on a cancelled
                    // store.
                    if ( isCancelled() )
                    {
                        return null;
                    }

                    JSONObject track = tracks.getJSONObject( i );

                    read.tracks.add( new AudioItem( track.optString( "file", null ),
                            track.optString( "title", null ),
                            track.optString( "description", null ),
                            track.optString( "type", null ) ) );
                }

                moveTo( StoreState.DONE );

                return read;
            }
            catch ( JSONException je )
            {
                moveTo( StoreState.FAILED );
                throw new IOException( je );
            }
        }


        // Write the playlist with the time of writing to the private file

        public void write( Context context, String filename ) throws IOException
        {
            moveTo( StoreState.WRITING );

            try
            {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();

                out.put( "timestamp", System.currentTimeMillis() );
                out.put( "id", playlist.id );
                out.put( "name", playlist.name );
                out.put( "title", playlist.title );
                out.put( "description", playlist.description );
                out.put( "author", playlist.author );
                out.put( "category", playlist.category );
                out.put( "artwork", playlist.artwork );

                for ( AudioItem item : playlist.tracks )
                {
                    // The file is opened only after this loop, so returning here on cancel leaves
                    // any earlier file untouched and the state CANCELLED, not FAILED.
                    if ( isCancelled() )
                    {
                        return;
                    }

                    tracks.put( new JSONObject()
                            .put( "file", item.file )
                            .put( "title", item.title )
                            .put( "description", item.description )
                            .put( "type", item.type ) );
                }

                out.put( "tracks", tracks );

                try ( OutputStream stream = context.openFileOutput( filename, Context.MODE_PRIVATE ) )
                {
                    stream.write( out.toString().getBytes( StandardCharsets.UTF_8 ) );
                }

                moveTo( StoreState.DONE );
            }
            catch ( IOException | JSONException e )
            {
                moveTo( StoreState.FAILED );
                throw ( e instanceof IOException ) ? (IOException) e : new IOException( e );
            }
        }


        // A cancelled store stays cancelled

        private void moveTo( StoreState next )
        {
            // Every other state may be overwritten, so a DONE or FAILED store can be opened, read
            // or written again.
            if ( state != StoreState.CANCELLED )
            {
                state = next;
            }
        }


        public boolean isCancelled()
        {
            return ( state == StoreState.CANCELLED );
        }


        public boolean hasFailed()
        {
            return ( state == StoreState.FAILED );
        }


        public boolean isReading()
        {
            return ( state == StoreState.READING );
        }


        public boolean isWriting()
        {
            return ( state == StoreState.WRITING );
        }
    }


    /**
     * Makes a new playlist with the given id and name, the details set on its fields, and one
     * track per file added. cancel() from another thread stops it.
     */
    public static class PlaylistBuilder
    {
        /**
         * WAITING until the first addTracks, BUILDING after it, BUILT after a build; CANCELLED is
         * final, since neither addTracks nor build moves out of it.
         */
        private enum BuildState { WAITING, BUILDING, BUILT, CANCELLED }

        public String title;
        public String description;
        public String category;
        public String author;
        public String artwork;

        private final String id;
        private final String name;
        /**
         * Grows across addTracks calls; build copies it into the new playlist's own list, so
         * tracks added later do not reach a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread stops the loop in addTracks.
         */
        private volatile BuildState state = BuildState.WAITING;


        public PlaylistBuilder( String id, String name )
        {
            this.id   = id;
            this.name = name;
        }


        // Add one track per file, with the title, description and type at the same index

        public PlaylistBuilder addTracks( String[] files,
                                          String[] titles,
                                          String[] descriptions,
                                          String[] trackTypes )
        {
            if ( state == BuildState.WAITING )
            {
                state = BuildState.BUILDING;
            }

            // The other arrays must be at least as long as files: with three files and two titles,
            // two tracks are added and the third pass throws ArrayIndexOutOfBoundsException.
            for ( int i = 0; ( i < files.length ) && !isCancelled(); i++ )
            {
                tracks.add( new AudioItem( files[ i ], titles[ i ], descriptions[ i ], trackTypes[ i ] ) );
            }

            return this;
        }


        // The new playlist, or null once cancelled

        public Playlist build()
        {
            if ( isCancelled() )
            {
                return null;
            }

            Playlist built = new Playlist();

            built.id          = id;
            built.name        = name;
            built.title       = title;
            built.description = description;
            built.category    = category;
            built.author      = author;
            built.artwork     = artwork;
            built.tracks.addAll( tracks );
            state = BuildState.BUILT;

            return built;
        }


        public void cancel()
        {
            state = BuildState.CANCELLED;
        }


        public boolean isCancelled()
        {
            return ( state == BuildState.CANCELLED );
        }


        public boolean isWaiting()
        {
            return ( state == BuildState.WAITING );
        }


        public boolean isBuilding()
        {
            return ( state == BuildState.BUILDING );
        }
    }
}
