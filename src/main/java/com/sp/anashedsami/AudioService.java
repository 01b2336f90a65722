/*
 * Keeps the most recent playlist reported as loaded or expanded in a volatile static, so any
 * thread reads the latest one.
 */
package com.sp.anashedsami;

/**
 * Told by the playlist managers of each playlist they load or expand. It keeps the last one.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
