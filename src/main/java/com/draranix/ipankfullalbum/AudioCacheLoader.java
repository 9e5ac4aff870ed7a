/*
 * Runs on the IntentService worker thread. It opens the named private file, parses it with
 * AudioCacheMap.read and hands the result to AudioCacheService.registerCache. It then reports the
 * outcome as a local broadcast whose action ends in the result word. onDestroy runs on the main
 * thread and raises the cancelled flag, which onHandleIntent checks once, after parsing.
 */
package com.draranix.ipankfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache saved in the private file FILENAME, registers it with AudioCacheService
 * and broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when the service is stopped first, CANCELLED,
 * with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * onDestroy writes this and the worker thread reads it, hence volatile; once it is set, a
     * parsed cache is dropped instead of registered.
     */
    private volatile boolean cancelled;


    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        final String filename = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.FILENAME" );
        String result;

        try ( InputStream in = openFileInput( filename ) )
        {
            final AudioCacheMap audioCache = AudioCacheMap.read( in );

            if ( cancelled )
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache( filename, audioCache );
                result = "LOADED";
            }
        }
        catch ( FileNotFoundException fnfe )
        {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is reported apart from a read or parse failure.
            result = "FILE_NOT_FOUND";
        }
        catch ( IOException ioe )
        {
            ioe.printStackTrace();
            result = "ERROR";
        }

        // The action is the fixed prefix plus the result, for example ...broadcast.LOADED.
        // MERGE_AND_DELETE is copied from the request, and is false when it was absent.
        final Intent reply = new Intent( "com.draranix.ipankfullalbum.AudioCacheLoader.broadcast." + result );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.draranix.ipankfullalbum.extra.FILENAME", filename );
        reply.putExtra( "com.draranix.ipankfullalbum.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra( "com.draranix.ipankfullalbum.extra.MERGE_AND_DELETE", false ) );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
    }


    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
