/*
 * Holds a track's artist, album and genre, storing an empty string for any null argument so fields
 * are never null.
 */
package com.sp.anashedsami;

/**
 * The tags of a track; a missing tag is blank.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackDetails(String artist, String album, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }
}
