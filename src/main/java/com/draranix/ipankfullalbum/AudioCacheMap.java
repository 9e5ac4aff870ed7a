package com.draranix.ipankfullalbum;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's table of track uri to cached file, most recently used last. Past maxSize the
 * least recently used entry is dropped and its file deleted. Status changes go to statusListener,
 * deletions to evictionListener. It is written to and read from a file by the cache's loader,
 * saver and updater services, so its methods are synchronized.
 */
public class AudioCacheMap
{
    /**
     * Told only when an evicted entry has a file name and its file exists, after the delete.
     * evicted is whether the delete succeeded.
     */
    public interface EvictionListener
    {
        void onEviction( String uri, String filePath, boolean evicted );
    }

    // The map that stands for no map
    static final AudioCacheMap NULL_VALUE = new AudioCacheMap( 0, null );

    public EvictionListener evictionListener;
    public AudioCacheController.StatusListener statusListener;

    /**
     * At 0, as NULL_VALUE has, every added entry is dropped at once: the put makes size 1, which
     * exceeds 0.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;


    public AudioCacheMap( int maxSize, EvictionListener evictionListener )
    {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // used. With maxSize 2 holding a and b, get(a) and then put(c) drops b.
        items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true )
        {
            @Override
            protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest )
            {
                if ( size() <= AudioCacheMap.this.maxSize )
                {
                    return false;
                }
                evict( eldest.getValue() );
                return true;
            }
        };
    }


    /**
     * The entry leaves the map whatever this does. A missing file or an empty file name only skips
     * the delete and the listener.
     */
    private void evict( CacheItem item )
    {
        File file = new File( getCacheDirectory(), item.filename );

        if ( !item.filename.isEmpty() && file.exists() )
        {
            boolean deleted = file.delete();

            if ( evictionListener != null )
            {
                evictionListener.onEviction( item.uri, file.getPath(), deleted );
            }
        }
    }


    /**
     * An unknown uri gets a new READY entry, and that put can evict the least recently used one.
     */
    private CacheItem itemOf( String uri )
    {
        CacheItem item = items.get( uri );

        if ( item == null )
        {
            item = new CacheItem( uri );
            items.put( uri, item );
        }
        return item;
    }


    /**
     * Called from synchronized setters, so the listener runs holding this map's lock.
     */
    private void statusChanged( String uri, CacheItem.CacheStatus status )
    {
        if ( statusListener != null )
        {
            statusListener.onStatusChange( uri, status );
        }
    }


    // Take over the entries of another map that this one lacks; the other is left empty

    public synchronized void moveFrom( AudioCacheMap other )
    {
        synchronized ( other )
        {
            for ( CacheItem item : other.items.values() )
            {
                // On a uri both maps hold, this map's entry stays and the other's is dropped.
                // Entries move as the same objects, and each insert can evict.
                items.putIfAbsent( item.uri, item );
            }
            // Cleared after the loop, because removing during iteration would throw
            // ConcurrentModificationException.
            other.items.clear();
        }
    }


    // The app's folder for downloaded tracks on external storage

    public String getCacheDirectory()
    {
        return new File( Environment.getExternalStorageDirectory(),
                "Android/data/com.draranix.ipankfullalbum/files/audio" ).getPath();
    }


    public synchronized boolean isCached( String uri )
    {
        // get counts as use and moves the entry to the most recent end.
        CacheItem item = items.get( uri );

        return ( item != null ) && item.flag;
    }


    // The uri whose cached file is at filePath, or ""

    public synchronized String getKeyFromPath( String filePath )
    {
        // A linear scan. filePath must equal the path exactly as File builds it from the cache
        // directory and the name.
        for ( CacheItem item : items.values() )
        {
            if ( !item.filename.isEmpty() &&
                    new File( getCacheDirectory(), item.filename ).getPath().equals( filePath ) )
            {
                return item.uri;
            }
        }
        return "";
    }


    // The path of the uri's cached file, or "" when it has none

    public synchronized String getCachedFilePath( String uri )
    {
        CacheItem item = items.get( uri );

        if ( ( item == null ) || item.filename.isEmpty() )
        {
            return "";
        }
        return new File( getCacheDirectory(), item.filename ).getPath();
    }


    public synchronized CacheItem getItemIfExists( String uri )
    {
        CacheItem item = items.get( uri );

        // Never null: a miss gives the one shared CacheItem.nullVal(), the same object for every
        // caller.
        return ( item != null ) ? item : CacheItem.nullVal();
    }


    public synchronized boolean hasItem( String uri )
    {
        // containsKey, unlike get, leaves the recency order alone.
        return items.containsKey( uri );
    }


    public synchronized CacheItem.CacheStatus getStatus( String uri )
    {
        CacheItem item = items.get( uri );

        // null on a miss, unlike getItemIfExists.
        return ( item != null ) ? item.status : null;
    }


    public synchronized void setStatus( String uri, CacheItem.CacheStatus status )
    {
        itemOf( uri ).status = status;
        statusChanged( uri, status );
    }


    public synchronized void setFlag( String uri, boolean flag )
    {
        itemOf( uri ).flag = flag;
    }


    public synchronized void setSize( String uri, int size )
    {
        itemOf( uri ).size = size;
    }


    public synchronized void setSizeAndStatus( String uri, int size, CacheItem.CacheStatus status )
    {
        CacheItem item = itemOf( uri );

        item.size = size;
        item.status = status;
        statusChanged( uri, status );
    }


    // A file name for the uri: the last part of its path, after a hash of the whole uri

    public String generateSuggestedFilename( String uri )
    {
        // With no '/' the whole uri is the name. Example: "x/y/a b.mp3" gives the name "a_b.mp3"
        // and the file "<hex of hashCode>_a_b.mp3". A uri ending in '/' gives only the hash and
        // '_'.
        String name = uri.substring( uri.lastIndexOf( '/' ) + 1 ).replaceAll( "[^A-Za-z0-9._-]", "_" );

        return Integer.toHexString( uri.hashCode() ) + "_" + name;
    }


    public synchronized void setCachedFilename( String uri, String filename )
    {
        itemOf( uri ).filename = filename;
    }


    /**
     * Layout: the entry count, then for each entry its uri, filename, size, status name and flag,
     * in the order read expects. Entries go least recently used first, so reading restores the
     * order. A string over 65535 encoded bytes makes writeUTF throw.
     */
    public synchronized void write( OutputStream stream ) throws IOException
    {
        DataOutputStream out = new DataOutputStream( stream );

        out.writeInt( items.size() );
        for ( CacheItem item : items.values() )
        {
            out.writeUTF( item.uri );
            out.writeUTF( item.filename );
            out.writeInt( item.size );
            out.writeUTF( item.status.name() );
            out.writeBoolean( item.flag );
        }
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }


    public static AudioCacheMap read( InputStream stream ) throws IOException
    {
        DataInputStream in = new DataInputStream( stream );
        // There is no eviction listener here. If the file holds more entries than
        // defaultCacheSize, the earliest are evicted while reading and their files deleted, with
        // no one told.
        AudioCacheMap map = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );

        for ( int count = in.readInt(); count > 0; count-- )
        {
            CacheItem item = map.itemOf( in.readUTF() );

            item.filename = in.readUTF();
            item.size = in.readInt();
            // An unknown name throws IllegalArgumentException, not IOException.
            item.status = CacheItem.CacheStatus.valueOf( in.readUTF() );
            item.flag = in.readBoolean();
        }
        return map;
    }
}
