/*
 * Keeps JSON objects keyed by a long id in two levels: a 256-entry in-memory LRU map in front of a
 * DiskCache directory under the app cache dir, named and versioned by the subclass. Writes go to
 * memory and then to disk, and reads try memory first, then disk.
 */
package com.qualadex.vkontakte.api.cache;

import android.util.LruCache;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.disk.DiskCache;

import java.io.File;

import org.json.JSONObject;

public abstract class BaseCache {
    private LruCache<Long, String> memoryCache;
    private DiskCache diskCache;

    /**
     * If opening throws, diskCache stays null and the cache runs from memory only.
     */
    public BaseCache() {
        try {
            memoryCache = new LruCache<>(256);
            diskCache = DiskCache.open(new File(Session.getContext().getCacheDir(), getCacheName()), getCacheVersion(), 1, 8 * 1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected synchronized void saveObject(long objectId, JSONObject obj) {
        try {
            String data = obj.toString();
            memoryCache.put(objectId, data);
            if (diskCache != null) {
                // Disk keys are the decimal id, so 42 becomes "42"; a null editor skips the disk
                // write, though memory already holds the data.
                DiskCache.Editor editor = diskCache.edit(Long.toString(objectId));
                if (editor == null) {
                    return;
                }
                try {
                    editor.set(0, data);
                    editor.commit();
                } catch (Exception e) {
                    // Discards the partial entry; the rethrow lands in the outer catch, which only
                    // logs it.
                    editor.abort();
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearDisk() {
        try {
            diskCache.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected synchronized JSONObject loadObject(long objectId) {
        try {
            String data = memoryCache.get(objectId);
            // A disk hit is not copied back into memory, and any read or parse error returns null.
            if (data == null) {
                if (diskCache != null) {
                    DiskCache.Snapshot snapshot = diskCache.get(Long.toString(objectId));
                    if (snapshot != null) {
                        data = snapshot.getString(0);
                    }
                }
                if (data == null) {
                    return null;
                }
            }
            return new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected abstract String getCacheName();

    protected abstract int getCacheVersion();
}
