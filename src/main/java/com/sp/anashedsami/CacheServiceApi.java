/*
 * Holds the callback that AudioCacheMap calls with a uri's new non-null state.
 */
package com.sp.anashedsami;

/**
 * What the audio cache offers its clients.
 */
public interface CacheServiceApi {
    interface CacheServiceListener {
        void onStatusChanged(String uri, CacheItem.CacheItemState state);
    }
}
