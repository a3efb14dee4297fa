/*
 * Wraps an LruCache whose size is counted in bytes, so the least recently used images are dropped
 * once their total passes the limit.
 */
package com.calteto.mf5ceecb96;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps downloaded images by URL, within an eighth of the memory the app may use.
 */
public class MemoryCache {

    /**
     * Example: a maxMemory of 256 MB gives a 32 MB budget, room for eight 1000 by 1000 ARGB_8888
     * bitmaps of 4,000,000 bytes each.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public Bitmap get(String url) {
        return cache.get(url);
    }

    /**
     * Keeps the image; an image that could not be decoded (null) is not kept.
     */
    public void put(String url, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
