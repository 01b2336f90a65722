/*
 * Loads one cache file on the service's worker thread and reports the outcome by local broadcast.
 * The map is registered with AudioCacheService before the LOADED answer is sent, so a receiver can
 * fetch it at once. A missing or unreadable file registers nothing. The flag is copied from
 * request to answer unchanged, and is false when absent.
 */
package com.sp.anashedsami;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService, and answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
        String action = "com.sp.anashedsami.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.putCacheMap(filename,
                    AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.defaultCacheSize()));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be told apart from a broken file.
            action = "com.sp.anashedsami.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.sp.anashedsami.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
        broadcast.putExtra("com.sp.anashedsami.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sp.anashedsami.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
