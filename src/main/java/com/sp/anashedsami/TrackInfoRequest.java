/*
 * Opens a track path with MediaMetadataRetriever on the calling thread and hands the result to a
 * Listener. Every run calls onTrackInfo exactly once, last; on failure onError comes first with
 * ERROR_NO_PATH or ERROR_OPEN, and onTrackInfo then gets null. A non-null TrackInfo carries an
 * open retriever, which the listener releases by calling readDetails.
 */
package com.sp.anashedsami;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a track to read its info. Meant to run on a worker thread.
 */
public class TrackInfoRequest implements Runnable {
    public interface Listener {
        void onTrackInfo(TrackInfo info);

        void onError(String message, int code);
    }

    /** The track has no path. */
    static final int ERROR_NO_PATH = -1;
    /** The track can't be opened. */
    static final int ERROR_OPEN = -3;

    private final String path;
    private final Listener listener;

    public TrackInfoRequest(String path, Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    /**
     * Ends with onTrackInfo, which is given null after an error.
     */
    @Override
    public void run() {
        TrackInfo info = null;
        if (path == null || path.length() == 0) {
            listener.onError("The track has no path", ERROR_NO_PATH);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The overload with headers accepts network URLs as well as file paths; a bad
                // source raises a RuntimeException, caught below.
                retriever.setDataSource(path, new HashMap<String, String>());
                info = new TrackInfo(retriever);
            } catch (RuntimeException e) {
                TrackInfo.release(retriever);
                listener.onError("Unable to open " + path + ": " + e.getMessage(), ERROR_OPEN);
            }
        }
        listener.onTrackInfo(info);
    }
}
