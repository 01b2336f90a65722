/*
 * Writes one registered cache map to the app's private file of the same name while running as a
 * foreground service. It then broadcasts SAVED or ERROR with the file name. The notification lasts
 * for the write and is removed before the answer goes out. AudioCacheUpdater calls startForeground
 * too, so both services use the same notification id and channel.
 */
package com.sp.anashedsami;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file of the app, and answers SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /** The id of the notification shown while a cache file is written. */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Runs the service in the foreground, with a notification on the audio cache's channel.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.sp.anashedsami.extra.FILENAME");
        String action = "com.sp.anashedsami.AudioCacheSaver.broadcast.SAVED";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            // A missing map is turned into an IOException so it reaches the same ERROR answer as a
            // failed write.
            if (cacheMap == null) {
                throw new IOException("No cache map for " + filename);
            }
            cacheMap.write(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.sp.anashedsami.AudioCacheSaver.broadcast.ERROR";
        }
        // true removes the notification as well as leaving the foreground.
        stopForeground(true);
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sp.anashedsami.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
