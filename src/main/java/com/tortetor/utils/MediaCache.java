/*
 * Wraps an in-memory LRU map of bitmaps and a lookup of files in the app cache directory, with one
 * enabled flag gating both. While the cache is disabled, reads return null and puts are skipped,
 * but removeBitmap and clear still act. Several methods are aliases of get, put and getFile.
 */
package com.tortetor.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import app.crypto.CryptoUtil;

import java.io.File;

/**
 * The app's cache of loaded images (in memory, sized in kilobytes) and of downloaded files (in the
 * cache directory, named by the MD5 of their request path, as downloadFile saves them).
 */
public class MediaCache {
    private final LruCache<String, Bitmap> bitmaps;
    private boolean enabled = true;

    public MediaCache(int maxSizeKb) {
        // maxSizeKb is the LRU budget because sizeOf reports each bitmap in kilobytes; for
        // example, a 1024×1024 ARGB_8888 bitmap takes 4 MB and counts as 4096.
        bitmaps = new LruCache<String, Bitmap>(maxSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division rounds down, so a bitmap under 1 KB counts as 0 and uses none
                // of the budget.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(String key) {
        return enabled && key != null ? bitmaps.get(key) : null;
    }

    public Bitmap getBitmap(String key) {
        return get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (enabled && key != null && bitmap != null) bitmaps.put(key, bitmap);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    public void saveBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }

    public void removeBitmap(String key) {
        if (key != null) bitmaps.remove(key);
    }

    /** The downloaded file for this request path, or null when there is none. */
    public File getFile(String path) {
        if (!enabled || path == null) return null;
        File file = new File(TorteTor.getInstance().getCacheDir(), CryptoUtil.md5(path));
        return file.exists() ? file : null;
    }

    public File getCachedFile(String path) {
        return getFile(path);
    }

    /** Empties the memory cache and, with files, deletes the downloaded files too. */
    public void clear(boolean files) {
        // With files set, every plain file in the cache directory is deleted, not only the ones
        // this class names; subdirectories are left alone.
        bitmaps.evictAll();
        if (!files) return;
        File[] cached = TorteTor.getInstance().getCacheDir().listFiles();
        // listFiles returns null when the directory cannot be read, and clearing stops there.
        if (cached == null) return;
        for (File file : cached) {
            if (file.isFile()) file.delete();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
