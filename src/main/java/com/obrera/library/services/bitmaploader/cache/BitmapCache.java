/*
 * Hands out bitmaps for loading, reusing a kept one of exactly the same width and height, and
 * takes them back through release. used holds every bitmap handed out, by identity; free holds
 * released ones newest first, with freeBytes as their total size. All access goes through the
 * instance lock.
 */
package com.obrera.library.services.bitmaploader.cache;

import android.graphics.Bitmap;

import com.obrera.library.services.Image;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Pool of ARGB_8888 bitmaps that loaded images are copied into. A released bitmap is kept for
 * the next load of the same size; the oldest kept ones are recycled once they take more than
 * maxBytes.
 */
public class BitmapCache {

    private final long maxBytes;
    private final LinkedList<Bitmap> free = new LinkedList<>();
    private final Map<Bitmap, Boolean> used = new IdentityHashMap<>();
    private long freeBytes = 0;

    public BitmapCache(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * A kept bitmap of the size, or a new one; null when there is no memory for it.
     */
    public synchronized Bitmap createForLoading(int width, int height) {
        for (Bitmap bitmap : free) {
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                // Removing inside the for-each is fine only because the method returns right away.
                free.remove(bitmap);
                freeBytes -= bitmap.getByteCount();
                used.put(bitmap, Boolean.TRUE);
                return bitmap;
            }
        }
        Bitmap bitmap = Image.createBitmapQuiet(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null && !free.isEmpty()) {
            // On failure every kept bitmap is recycled to free memory, and creation is tried once
            // more.
            trim(0);
            bitmap = Image.createBitmapQuiet(width, height, Bitmap.Config.ARGB_8888);
        }
        if (bitmap != null) {
            used.put(bitmap, Boolean.TRUE);
        }
        return bitmap;
    }

    /**
     * Takes back a bitmap from createForLoading that is no longer shown or read. Others, and a
     * second release, are ignored.
     */
    public synchronized void release(Bitmap bitmap) {
        if (used.remove(bitmap) == null || bitmap.isRecycled()) {
            return;
        }
        free.addFirst(bitmap);
        freeBytes += bitmap.getByteCount();
        // trim recycles from the oldest end: with maxBytes 10,000,000 and three released 1000x1000
        // ARGB_8888 bitmaps of 4,000,000 bytes each, the oldest goes, leaving 8,000,000.
        trim(maxBytes);
    }

    private void trim(long bytes) {
        while (freeBytes > bytes && !free.isEmpty()) {
            final Bitmap bitmap = free.removeLast();
            freeBytes -= bitmap.getByteCount();
            bitmap.recycle();
        }
    }
}
