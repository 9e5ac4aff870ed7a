package com.draranix.ipankfullalbum;

/**
 * One track of the audio cache: its uri, the name of its file in the cache directory, its size,
 * its download status and its flag (true once the file is downloaded).
 */
public class CacheItem
{
    /**
     * Saved by name and read back with valueOf, so renaming a constant breaks saved caches.
     */
    public enum CacheStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem NULL_ITEM = new CacheItem( "" );

    public final String uri;
    /**
     * Empty means no file; path lookups and eviction skip it.
     */
    public String filename = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean flag;


    public CacheItem( String uri )
    {
        this.uri = uri;
    }


    // The item that stands for no item

    public static CacheItem nullVal()
    {
        return NULL_ITEM;
    }
}
