package com.draranix.ipankfullalbum;

/**
 * A track's artist, album and year from its tag.
 */
public class TrackDetails
{
    /**
     * Trimmed tag fields, which may be empty strings.
     */
    public final String artist;
    public final String album;
    public final String year;


    public TrackDetails( String artist, String album, String year )
    {
        this.artist = artist;
        this.album  = album;
        this.year   = year;
    }
}
