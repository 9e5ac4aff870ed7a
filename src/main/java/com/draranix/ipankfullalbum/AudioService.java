package com.draranix.ipankfullalbum;

/**
 * Stand-in for the playback service, which is not part of this code: it only keeps the playlist
 * that the playlist managers hand it as the one that playback uses.
 */
public class AudioService
{
    /**
     * volatile so that a playlist set on one thread is seen by readers on other threads.
     */
    static volatile Playlist playlist;


    static void onPlaylistLoaded( Playlist loaded )
    {
        playlist = loaded;
    }


    static void onPlaylistExpanded( Playlist expanded )
    {
        playlist = expanded;
    }
}
