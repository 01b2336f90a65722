/*
 * A mutable record of one uri's download, kept by AudioCacheMap and saved field by field to its
 * JSON file.
 */
package com.sp.anashedsami;

/**
 * The cache's record of one uri.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheItemState state;
    public int progress;
    public boolean stored;
    public String filePath;

    /**
     * An item with no state, progress, flag or path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
