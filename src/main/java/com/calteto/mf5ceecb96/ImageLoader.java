/*
 * Looks each URL up in the memory cache first. A hit is shown at once; a miss shows the
 * placeholder and hands the download to one of three worker threads. The worker decodes the
 * bitmap, stores it in the cache and posts it to the main thread. There it is set only if the view
 * still maps to the same URL.
 */
package com.calteto.mf5ceecb96;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews: the placeholder at once, then the image, downloaded off the
 * main thread and kept in a MemoryCache.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view shows now; a recycled row drops the image of its earlier URL.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three downloads run at once; further requests wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderResId);
        // An empty URL keeps the placeholder and starts no download.
        if (url.isEmpty()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap downloaded = download(url);
                // A failed download leaves the placeholder and caches nothing, so the next call
                // for that URL tries again.
                if (downloaded == null) {
                    return;
                }
                memoryCache.put(url, downloaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(downloaded);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
