package com.qualadex.vkontakte.api.cache.disk;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A size-bounded disk cache of string entries: DiskLruCache, which does the work, plus the list of
 * the keys it holds.
 */
public class DiskCache {
    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskCache(DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /**
     * Returns null when the entry is absent.
     */
    public Snapshot get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /**
     * Returns null while another edit of the entry is in progress.
     */
    public Editor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    /**
     * Closes the cache and deletes everything it stored.
     */
    public void delete() throws IOException {
        cache.delete();
    }

    /**
     * The keys of the stored entries: each has its first value in the file "<key>.0".
     */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        String[] names = cache.getDirectory().list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".0")) {
                    keys.add(name.substring(0, name.length() - 2));
                }
            }
        }
        return keys;
    }

    public static class Editor {
        private final DiskLruCache.Editor editor;

        Editor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public void set(int index, String value) throws IOException {
            editor.set(index, value);
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }

    public static class Snapshot {
        private final DiskLruCache.Snapshot snapshot;

        Snapshot(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public String getString(int index) throws IOException {
            return snapshot.getString(index);
        }

        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }
    }
}
