package com.sp.anashedsami;

/**
 * The tags of a track.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
