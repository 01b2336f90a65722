/*
 * Deletes one file on AsyncTask's background thread and passes whether the delete worked to a
 * callback on the main thread.
 */
package com.sp.anashedsami;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteFileCallback {
        void onDeleted(boolean success);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any others are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
