package com.draranix.ipankfullalbum;

import android.app.IntentService;
import android.app.Notification;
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
    private volatile boolean cancelled;


    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }


    // The notification of the cache's foreground services, on AudioCacheService's channel

    static Notification foregroundNotification( Context context )
    {
        return new NotificationCompat.Builder( context, "audio_cache" )
                .setContentTitle( context.getString( R.string.app_name ) )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .build();
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground( R.id.audio_download_notification, foregroundNotification( this ) );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        final String filename = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.FILENAME" );
        final AudioCacheMap audioCache = AudioCacheService.getCache( filename );
        String result = "ERROR";

        if ( audioCache != null )
        {
            try ( OutputStream out = openFileOutput( filename, Context.MODE_PRIVATE ) )
            {
                audioCache.write( out );
                result = cancelled ? "CANCELLED" : "SAVED";
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }

        final Intent reply = new Intent( "com.draranix.ipankfullalbum.AudioCacheSaver.broadcast." + result );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.draranix.ipankfullalbum.extra.FILENAME", filename );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
    }


    @Override
    public void onDestroy()
    {
        cancelled = true;
        stopForeground( true );
        super.onDestroy();
    }
}
