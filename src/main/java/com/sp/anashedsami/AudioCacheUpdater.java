/*
 * Marks one download finished in a named cache file and runs in the foreground while it works. It
 * prefers the map registered with AudioCacheService, so the in-memory map and a later save agree.
 * Otherwise it reads the file, or starts an empty map when there is no file. After writing, it
 * broadcasts SAVED carrying all of the request's extras, or ERROR carrying only the key.
 */
package com.sp.anashedsami;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks
 * KEY stored at PATH in the map of AUDIO_CACHE_FILENAME and writes that file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without a notification or a broadcast.
        if (!"com.sp.anashedsami.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.sp.anashedsami.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sp.anashedsami.extra.KEY");
        Intent broadcast = new Intent("com.sp.anashedsami.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(filename);
            // The registered map is the one a later save of that cache file writes.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(file, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download recorded for it creates
                    // the file on write.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cacheMap.setFilePath(key, intent.getStringExtra("com.sp.anashedsami.extra.PATH"));
            cacheMap.setStored(key, true);
            // The state is set last, so a status listener told of DOWNLOADED finds the item
            // already stored at its path.
            cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            cacheMap.write(file);
            broadcast.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.sp.anashedsami.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.sp.anashedsami.extra.KEY", key);
        }
        stopForeground(true);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
