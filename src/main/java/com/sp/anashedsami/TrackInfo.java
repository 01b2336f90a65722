/*
 * Wraps a MediaMetadataRetriever that already has its data source and reads artist, album and
 * genre from it; readDetails always releases the retriever, so a TrackInfo can be read only once.
 */
package com.sp.anashedsami;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * An opened track, whose tags are read on demand.
 */
public class TrackInfo {
    private final MediaMetadataRetriever retriever;

    TrackInfo(MediaMetadataRetriever retriever) {
        this.retriever = retriever;
    }

    /**
     * Reads the track's tags, or null when it has none, and closes the track.
     */
    TrackDetails readDetails() {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null only when all three tags are missing; TrackDetails turns any single missing tag
            // into an empty string.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackDetails(artist, album, genre);
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release can throw IOException; it is printed and dropped so cleanup never fails the
            // caller.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
