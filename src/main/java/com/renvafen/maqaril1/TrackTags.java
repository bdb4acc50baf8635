package com.renvafen.maqaril1;

/**
 * Tags of a track other than its title.
 */
public class TrackTags {
    public String artist;
    public String album;
    public String year;
}
