/*
 * Keeps decoded images in an LRU cache keyed by string and weighted in bytes, so the least
 * recently used entries are dropped once the total passes the constructor's maxSize. getCacheSize
 * derives a budget from the screen size, and getImage and putImage adapt the cache to the
 * ImageFetcher.ImageCache contract.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.collection.LruCache;

import app.image.ImageData;
import app.image.ImageFetcher;

public class BitmapLruCache extends LruCache<String, ImageData>
        implements ImageFetcher.ImageCache
{

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Example: a 1080×1920 screen gives 1080*1920*4 = 8,294,400 bytes, so the budget is three
     * full-screen bitmaps, 24,883,200 bytes.
     */
    public static int getCacheSize(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // 4 bytes per pixel
        final int screenBytes = screenWidth * screenHeight * 4;

        return screenBytes * 3;
    }

    @Override
    public ImageData getImage(String key) {
        return get(key);
    }

    @Override
    public void putImage(String key, ImageData data) {
        put(key, data);
    }

    @Override
    protected int sizeOf(String key, ImageData data) {
        // Counts bitmap pixel memory plus the raw bytes, in the same byte unit as getCacheSize.
        // data.bytes must not be null.
        return data.bitmap.getRowBytes() * data.bitmap.getHeight() + data.bytes.length;
    }
}
