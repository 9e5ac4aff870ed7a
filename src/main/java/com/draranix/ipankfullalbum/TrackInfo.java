package com.draranix.ipankfullalbum;

/**
 * What a track's file tells of it: its length in bytes and, when it has an ID3v1 tag, the tag's
 * title, artist, album and year.
 */
public class TrackInfo
{
    public long length;
    public boolean hasTag;
    /**
     * The strings stay empty without a tag; length counts every byte read.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
