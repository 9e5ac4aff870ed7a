package com.draranix.ipankfullalbum;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks tracks up off the main thread: opens a track's file (a path) or URL, and reads its length
 * and its ID3v1 tag, the last 128 bytes of the file.
 */
final class TrackInfoManager
{
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_BAD_URI    = -3;

    private static final int TAG_SIZE = 128;

    /**
     * A single worker thread, so lookups run one at a time in the order asked.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();


    interface TrackListener
    {
        void onTrackInfoLoaded( TrackInfo trackInfo );

        void onTrackInfoError( String message, int code );
    }


    private TrackInfoManager()
    {
    }


    // Tell the listener, on a worker thread, the track's info or why it can't be had

    static void getTrackInfo( final String uri, final TrackListener listener )
    {
        executor.execute( () ->
        {
            try
            {
                listener.onTrackInfoLoaded( readTrackInfo( uri ) );
            }
            catch ( MalformedURLException mue )
            {
                // Caught before IOException, which it extends, so null, empty and unparsable URIs
                // report ERROR_BAD_URI.
                listener.onTrackInfoError( mue.getMessage(), ERROR_BAD_URI );
            }
            catch ( IOException ioe )
            {
                listener.onTrackInfoError( ioe.getMessage(), ERROR_UNREADABLE );
            }
        } );
    }


    // Hand the track's details to the callback on the main thread, null when its tag can't be read

    static void getTrackDetails( final String uri, final TrackDetailsCallback callback )
    {
        executor.execute( () ->
        {
            TrackDetails details = null;

            try
            {
                TrackInfo info = readTrackInfo( uri );

                if ( info.hasTag )
                {
                    details = new TrackDetails( info.artist, info.album, info.year );
                }
            }
            catch ( IOException ioe )
            {
                // no details
            }

            final TrackDetails result = details;
            // The callback always runs, with null on any failure.
            new Handler( Looper.getMainLooper() ).post( () -> callback.onTrackDetailsLoaded( result ) );
        } );
    }


    static TrackInfo readTrackInfo( String uri ) throws IOException
    {
        if ( ( uri == null ) || uri.isEmpty() )
        {
            throw new MalformedURLException( "No uri" );
        }

        TrackInfo info = new TrackInfo();
        // The last TAG_SIZE bytes read, in a ring
        byte[] last = new byte[ TAG_SIZE ];

        // A leading slash means a local path; anything else must parse as a URL.
        try ( InputStream in = uri.startsWith( "/" ) ? new FileInputStream( uri ) : new URL( uri ).openStream() )
        {
            byte[] buffer = new byte[ 8192 ];
            int count;

            while ( ( count = in.read( buffer ) ) != -1 )
            {
                for ( int i = 0; i < count; i++ )
                {
                    // Byte number n lands at n % 128, so the ring ends up holding the last 128
                    // bytes.
                    last[ (int) ( ( info.length + i ) % TAG_SIZE ) ] = buffer[ i ];
                }
                info.length += count;
            }
        }

        // Shorter files cannot hold a tag and keep hasTag false.
        if ( info.length >= TAG_SIZE )
        {
            byte[] tag = new byte[ TAG_SIZE ];

            for ( int i = 0; i < TAG_SIZE; i++ )
            {
                // The oldest byte kept sits at length % 128: for a 1128-byte file, tag[0] is
                // last[104].
                tag[ i ] = last[ (int) ( ( info.length + i ) % TAG_SIZE ) ];
            }

            info.hasTag = ( tag[ 0 ] == 'T' ) && ( tag[ 1 ] == 'A' ) && ( tag[ 2 ] == 'G' );
            if ( info.hasTag )
            {
                // These are the fixed ID3v1 offsets: title, artist and album at 3, 33 and 63 for
                // 30 bytes each, and year at 93 for 4.
                info.title  = field( tag, 3, 30 );
                info.artist = field( tag, 33, 30 );
                info.album  = field( tag, 63, 30 );
                info.year   = field( tag, 93, 4 );
            }
        }
        return info;
    }


    // A tag field: Latin-1, padded with NULs or spaces

    private static String field( byte[] tag, int offset, int length )
    {
        return new String( tag, offset, length, StandardCharsets.ISO_8859_1 ).replace( '\0', ' ' ).trim();
    }
}
