/*
 * A plain mutable record of one track: the list shows its title and description, and the info
 * request reads its path.
 */
package com.sp.anashedsami;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String path;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
