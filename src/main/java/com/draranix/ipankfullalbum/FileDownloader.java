/*
 * Runs queued download requests one at a time on the IntentService worker thread. onStartCommand
 * runs on the main thread before an intent is queued, so a cancel takes effect at once by adding
 * its FROM_URI to cancelledUris. The copy loop checks that set before each read. The cancel
 * intent, queued behind the download, later clears the entry. Every broadcast copies the request's
 * extras, so receivers can tell downloads apart by FROM_URI or TO_PATH.
 */
package com.draranix.ipankfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, asking for ACCEPT_HEADER and
 * refusing a reply of a type in UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL action, handled on
 * the main thread, stops the download of its FROM_URI and removes the partial file.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.draranix.ipankfullalbum.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.draranix.ipankfullalbum.extra.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();


    public FileDownloader()
    {
        super( "FileDownloader" );
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelledUris.add( intent.getStringExtra( EXTRA + "FROM_URI" ) );
        }
        return super.onStartCommand( intent, flags, startId );
    }


    private Intent broadcast( String result, Intent request )
    {
        final Intent reply = new Intent( "com.draranix.ipankfullalbum.FileDownloader.broadcast." + result );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtras( request );
        return reply;
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        final String fromUri = intent.getStringExtra( EXTRA + "FROM_URI" );
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance( this );

        // Any intent with an action counts as a cancel here. Removing its uri when the cancel is
        // dequeued keeps a later download of the same uri from being cancelled as well.
        if ( intent.getAction() != null )
        {
            // A cancel reaches the queue after the work it cancels
            cancelledUris.remove( fromUri );
            return;
        }

        final File file = new File( intent.getStringExtra( EXTRA + "TO_PATH" ) );

        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL( fromUri ).openConnection();
            connection.setRequestProperty( "Accept", intent.getStringExtra( EXTRA + "ACCEPT_HEADER" ) );

            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra( EXTRA + "UNACCEPTABLE_MIME_TYPES" );

            // Any code from 300 up fails the download before a byte is written.
            if ( code >= 300 )
            {
                throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() );
            }
            // Parameters after ';' are dropped before the lookup, so text/html; charset=utf-8 is
            // compared as text/html. The match is exact and case-sensitive.
            if ( ( type != null ) && ( unacceptable != null ) && unacceptable.contains( type.split( ";" )[ 0 ].trim() ) )
            {
                throw new IOException( "Unacceptable content type " + type );
            }

            broadcastManager.sendBroadcast( broadcast( "DOWNLOADING", intent ) );

            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReport = System.currentTimeMillis();

            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) )
            {
                final byte[] buffer = new byte[ 8192 ];
                int count;

                // The cancel is checked before each read of up to 8192 bytes, so the copy stops
                // after at most one more buffer. A uri cancelled while still queued still
                // connects, but copies no bytes.
                while ( !cancelledUris.contains( fromUri ) && ( ( count = in.read( buffer ) ) != -1 ) )
                {
                    out.write( buffer, 0, count );
                    progress += count;

                    // Throttles progress to one broadcast per 500 ms: reads before 500 ms send
                    // nothing, and the first read at or after 500 ms sends one and restarts the
                    // interval.
                    if ( System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLISECS )
                    {
                        lastReport = System.currentTimeMillis();
                        broadcastManager.sendBroadcast( broadcast( "PROGRESS", intent )
                                .putExtra( EXTRA + "PROGRESS_BYTES", progress )
                                .putExtra( EXTRA + "TOTAL_BYTES", total ) );
                    }
                }
            }

            if ( cancelledUris.contains( fromUri ) )
            {
                file.delete();
                broadcastManager.sendBroadcast( broadcast( "CANCELLED", intent ) );
                return;
            }

            // A final PROGRESS always comes before DOWNLOADED, so receivers see the full byte
            // count.
            broadcastManager.sendBroadcast( broadcast( "PROGRESS", intent )
                    .putExtra( EXTRA + "PROGRESS_BYTES", progress )
                    .putExtra( EXTRA + "TOTAL_BYTES", total ) );
            broadcastManager.sendBroadcast( broadcast( "DOWNLOADED", intent ) );
        }
        catch ( IOException ioe )
        {
            // The partial or empty file is removed on any I/O failure. ERROR_MESSAGE may be null.
            file.delete();
            broadcastManager.sendBroadcast( broadcast( "ERROR", intent )
                    .putExtra( EXTRA + "ERROR_MESSAGE", ioe.getMessage() ) );
        }
    }
}
