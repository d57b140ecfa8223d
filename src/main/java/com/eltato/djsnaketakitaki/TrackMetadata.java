package com.eltato.djsnaketakitaki;

/** Artist, album and year of a track. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
