/*
 * Interface for querying and changing the audio cache: whether a track uri is cached, the mapping
 * between uris and file paths, each item's status, flag and size, and requests to download, cancel
 * or delete. Clients learn of status changes through StatusListener.
 */
package com.draranix.ipankfullalbum;

import android.app.PendingIntent;

/**
 * What the audio cache offers its bound clients.
 */
public interface AudioCacheController
{
    interface StatusListener
    {
        /**
         * AudioCacheMap calls this from setStatus and setSizeAndStatus, passing the item's uri as
         * audioFile.
         */
        void onStatusChange( String audioFile, CacheItem.CacheStatus newStatus );
    }

    void setCurrentFilename( String filenameIn );

    void mergeAndDelete( String filenameIn );

    String getCacheDirectory();

    boolean isCached( String uri );

    String getItemUri( String filePath );

    String getFilePath( String uri );

    CacheItem getItem( String uri );

    boolean hasItem( String uri );

    void setItemStatus( String uri, CacheItem.CacheStatus status );

    void setItemFlag( String uri, boolean flag );

    void setItemSize( String uri, int size );

    void setItemSizeAndStatus( String uri, int size, CacheItem.CacheStatus status );

    boolean downloadDefault( String uri );

    boolean download( String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction );

    void cancelDownload( String uri );

    boolean deleteItem( String uri );
}
