package com.draranix.ipankfullalbum;

/**
 * One track of a playlist: its file (a path or uri), title, description and type.
 */
public class AudioItem
{
    /**
     * file is what the player hands to TrackInfoManager, and title labels the track in the grid.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String type;


    public AudioItem( String file, String title, String description, String type )
    {
        this.file        = file;
        this.title       = title;
        this.description = description;
        this.type        = type;
    }
}
