/*
 * Keeps per-uri download records in an access-ordered map capped at a size fixed at construction,
 * and saves them to or loads them from a JSON array. Every public method except the directory
 * lookup locks on the map itself, and status listeners run only after that lock is released. One
 * instance per cache file is shared by the loader, saver and updater through AudioCacheService.
 */
package com.sp.anashedsami;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri, least recently used first. Past its size the least recently used item
 * is dropped and its stored file deleted.
 */
public class AudioCacheMap {
    /**
     * Built with size 0, so any item added to it is evicted at once and it never holds entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheItemListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public volatile CacheItemListener itemListener;
    public volatile CacheServiceApi.CacheServiceListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, CacheItemListener itemListener) {
        this.itemListener = itemListener;
        // The true flag orders entries by access, so get and put move an entry to the tail and
        // iteration runs from least to most recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With size 2, a third distinct uri makes size() 3, so the
                // eldest entry goes. Only a stored item with a non-empty path gets its file
                // deleted; the entry is removed either way.
                if (size() <= size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.stored && item.filePath != null && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    CacheItemListener listener = AudioCacheMap.this.itemListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Never returns null. An unknown uri gets a fresh empty item that is not added, so changes to
     * it are lost. Unlike contains, a hit moves the entry to the most recent end.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        // Reported after the lock is released, so a slow listener does not hold up other threads
        // using the map.
        notifyStatus(uri, state);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressWithState(String uri, int progress, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized boolean isStored(String uri) {
        return getItem(uri).stored;
    }

    public void setStored(String uri, boolean stored) {
        CacheItem.CacheItemState state;
        synchronized (this) {
            CacheItem item = item(uri);
            item.stored = stored;
            state = item.state;
        }
        // Reports the item's current state, which may be unchanged, or nothing when it is null.
        notifyStatus(uri, state);
    }

    public synchronized String getFilePath(String uri) {
        String path = getItem(uri).filePath;
        return path != null ? path : "";
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    /**
     * A path in the cache directory that no file and no item has, with the uri's extension.
     */
    public synchronized String newFilePath(String uri) {
        // For a uri ending in track.mp3 the names tried are a1.mp3, then a2.mp3 if a1.mp3 exists
        // on disk or belongs to an item. Without an extension they are a1, a2 and so on.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        for (int n = 1; ; n++) {
            File file = new File(getCacheDirectory(), "a" + n + suffix);
            if (!file.exists() && !hasPath(file.getPath())) {
                return file.getPath();
            }
        }
    }

    /**
     * The file that a download goes to before it is complete.
     */
    public synchronized String getTempPath(String uri) {
        // This is the same .tmp name FileFetcher writes beside a target, or an empty string when
        // the item has no path.
        String path = getFilePath(uri);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.sp.anashedsami/audio").getPath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock and this map is locked only afterwards, so
        // the two monitors are never held together.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Items are copied so the two maps never share a mutable record. Each put may
                    // evict this map's eldest entry and delete its stored file.
                    items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
        }
    }

    public synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Entries are written least recently used first, so read re-adds them in the same
                // order. A null state or path leaves its key out.
                array.put(new JSONObject().put("uri", entry.getKey())
                        .put("state", item.state != null ? item.state.name() : null)
                        .put("progress", item.progress).put("stored", item.stored).put("path", item.filePath));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for one that holds no map.
     */
    public static AudioCacheMap read(File file, int size) throws IOException {
        // A missing file has length 0 here. The FileInputStream then throws FileNotFoundException,
        // which callers tell apart from other errors.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        try {
            AudioCacheMap map = new AudioCacheMap(size, null);
            // An empty or non-JSON file throws JSONException, and an unknown state name makes
            // valueOf throw IllegalArgumentException. Both become IOException.
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Items pass through the capped map, so a file with more entries than size keeps
                // only the last ones and deletes the stored files of those dropped.
                CacheItem item = map.item(json.getString("uri"));
                String state = json.optString("state", null);
                item.state = state != null ? CacheItem.CacheItemState.valueOf(state) : null;
                item.progress = json.optInt("progress");
                item.stored = json.optBoolean("stored");
                item.filePath = json.optString("path", null);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + file, e);
        }
    }

    /**
     * Returns the existing record or adds an empty one as the most recent entry. That add may
     * evict the eldest.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.state = item.state;
        copy.progress = item.progress;
        copy.stored = item.stored;
        copy.filePath = item.filePath;
        return copy;
    }

    private void notifyStatus(String uri, CacheItem.CacheItemState state) {
        CacheServiceApi.CacheServiceListener listener = statusListener;
        if (listener != null && state != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
