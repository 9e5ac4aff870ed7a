package com.draranix.ipankfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the audio cache registered as FILENAME to that private file and
 * broadcasts SAVED, ERROR or, when the service is stopped first, CANCELLED, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Set by onDestroy and read by save, which AudioCacheUpdater also uses.
     */
    volatile boolean cancelled;


    public AudioCacheSaver()
    {
        this( "AudioCacheSaver" );
    }


    /**
     * Lets a subclass name its own worker thread, as AudioCacheUpdater does.
     */
    AudioCacheSaver( String name )
    {
        super( name );
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // The service stays in the foreground from creation until onDestroy removes the
        // notification. It uses the audio_cache channel.
        startForeground( R.id.audio_download_notification, new NotificationCompat.Builder( this, "audio_cache" )
                .setContentTitle( getString( R.string.app_name ) )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .build() );
    }


    // Write the cache to its private file: SAVED, CANCELLED when the service was stopped first, or ERROR

    final String save( String filename, AudioCacheMap audioCache )
    {
        // MODE_PRIVATE replaces any earlier contents, so a write that fails part-way leaves the
        // file partly written.
        try ( OutputStream out = openFileOutput( filename, Context.MODE_PRIVATE ) )
        {
            audioCache.write( out );
            // The file is written even when cancelled. CANCELLED only reports that the service was
            // stopped meanwhile.
            return cancelled ? "CANCELLED" : "SAVED";
        }
        catch ( IOException ioe )
        {
            ioe.printStackTrace();
            return "ERROR";
        }
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        final String filename = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.FILENAME" );
        // null when no cache is registered under this name. The reply is then ERROR and the file
        // is left untouched.
        final AudioCacheMap audioCache = AudioCacheService.getCache( filename );

        final Intent reply = new Intent( "com.draranix.ipankfullalbum.AudioCacheSaver.broadcast." +
                ( ( audioCache != null ) ? save( filename, audioCache ) : "ERROR" ) );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.draranix.ipankfullalbum.extra.FILENAME", filename );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
    }


    @Override
    public void onDestroy()
    {
        // Set before the parent's teardown so a save still running reports CANCELLED.
        cancelled = true;
        stopForeground( true );
        super.onDestroy();
    }
}
