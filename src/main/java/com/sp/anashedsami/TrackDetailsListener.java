/*
 * Callback handed the tags of a track once they are read.
 */
package com.sp.anashedsami;

public interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
