package com.draranix.ipankfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download (KEY downloaded to PATH) in the audio cache
 * AUDIO_CACHE_FILENAME, registered or read from its file, and saves that cache. It broadcasts
 * SAVED, ERROR or, when the service is stopped first, CANCELLED, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;


    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground( R.id.audio_download_notification, AudioCacheSaver.foregroundNotification( this ) );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( !"com.draranix.ipankfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) )
        {
            return;
        }

        final String filename = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.AUDIO_CACHE_FILENAME" );
        final String key = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.KEY" );
        final String path = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.PATH" );
        String result = "ERROR";

        try
        {
            AudioCacheMap audioCache = AudioCacheService.getCache( filename );

            if ( audioCache == null )
            {
                audioCache = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
                if ( getFileStreamPath( filename ).exists() )
                {
                    try ( InputStream in = openFileInput( filename ) )
                    {
                        audioCache = AudioCacheMap.read( in );
                    }
                }
            }

            audioCache.setCachedFilename( key, new File( path ).getName() );
            audioCache.setFlag( key, true );
            audioCache.setStatus( key, CacheItem.CacheStatus.DOWNLOADED );

            try ( OutputStream out = openFileOutput( filename, Context.MODE_PRIVATE ) )
            {
                audioCache.write( out );
            }
            result = cancelled ? "CANCELLED" : "SAVED";
        }
        catch ( IOException ioe )
        {
            ioe.printStackTrace();
        }

        final Intent reply = new Intent( "com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast." + result );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtras( intent );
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
