package com.draranix.ipankfullalbum;

/**
 * Receives a track's details on the main thread; null when its tag can't be read.
 */
public interface TrackDetailsCallback
{
    /**
     * Called once per request; null also when the file can't be opened or has no tag.
     */
    void onTrackDetailsLoaded( TrackDetails trackDetails );
}
