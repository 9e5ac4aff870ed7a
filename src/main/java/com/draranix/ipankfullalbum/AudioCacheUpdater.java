package com.draranix.ipankfullalbum;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Foreground service, run as AudioCacheSaver is, that records a finished download (KEY
 * downloaded to PATH) in the audio cache AUDIO_CACHE_FILENAME, registered or read from its file,
 * and saves that cache. It broadcasts SAVED, ERROR or, when the service is stopped first,
 * CANCELLED, with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Any other action is ignored, and no broadcast is sent.
        if ( !"com.draranix.ipankfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) )
        {
            return;
        }

        final String filename = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.AUDIO_CACHE_FILENAME" );
        final String key = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.KEY" );
        final String path = intent.getStringExtra( "com.draranix.ipankfullalbum.extra.PATH" );
        // Stays ERROR when reading the saved cache throws.
        String result = "ERROR";

        try
        {
            // A registered cache wins over the file. The file is read only when no cache is
            // registered and the file exists.
            AudioCacheMap audioCache = AudioCacheService.getCache( filename );

            if ( ( audioCache == null ) && getFileStreamPath( filename ).exists() )
            {
                try ( InputStream in = openFileInput( filename ) )
                {
                    audioCache = AudioCacheMap.read( in );
                }
            }
            // When neither is found, start from an empty cache; the save below writes it out as
            // the file.
            if ( audioCache == null )
            {
                audioCache = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
            }

            // Only the file name is kept, because the map always looks in its cache directory:
            // "/any/dir/a.mp3" is stored as "a.mp3".
            audioCache.setCachedFilename( key, new File( path ).getName() );
            audioCache.setFlag( key, true );
            // Status goes last, so a status listener already sees the new file name and flag.
            audioCache.setStatus( key, CacheItem.CacheStatus.DOWNLOADED );
            result = save( filename, audioCache );
        }
        catch ( IOException ioe )
        {
            ioe.printStackTrace();
        }

        final Intent reply = new Intent( "com.draranix.ipankfullalbum.AudioCacheUpdater.broadcast." + result );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        // Every extra of the request goes back, KEY and PATH included.
        reply.putExtras( intent );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
    }
}
