/*
 * Holds one load's outcome for a consumer. setResult records it under the instance lock unless the
 * target is disposed, then runs the callback outside the lock. dispose marks the target, clears
 * the bitmap references and hands a pooled bitmap back. The volatile fields let the getters read
 * without locking, and owner is kept only so that dispose knows where the bitmap goes.
 */
package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;

import com.obrera.library.services.bitmaploader.cache.BitmapCache;

import java.lang.ref.WeakReference;

/**
 * Receives the result of one image load. setResult stores it and calls onLoadSuccess for a
 * bitmap, onLoadFailed otherwise, on the calling thread. Once disposed a target gets no more
 * calls, and a bitmap that came from the loader's pool goes back to it.
 */
public abstract class BitmapTarget {

    private final boolean keepBitmap;
    /**
     * Always set, even when keepBitmap also holds a strong reference; dispose releases through it.
     */
    private volatile WeakReference<Bitmap> bitmap = new WeakReference<>(null);
    private volatile Bitmap bitmapStrong = null;
    private volatile Throwable error = null;
    private volatile boolean loaded = false;
    private volatile boolean disposed = false;
    private BitmapCache owner = null;

    /**
     * Keeps the loaded bitmap until dispose.
     */
    public BitmapTarget() {
        this(true);
    }

    /**
     * Without keepBitmap only a weak reference is kept: getBitmap may return null once nothing
     * else (a view, say) holds the bitmap.
     */
    protected BitmapTarget(boolean keepBitmap) {
        this.keepBitmap = keepBitmap;
    }

    public abstract void onLoadSuccess(Bitmap bitmap);

    public void onLoadFailed(Throwable error) {
    }

    public void setResult(Bitmap bitmap, Throwable error) {
        setResult(bitmap, error, null);
    }

    /**
     * As setResult; the bitmap belongs to the owner's pool and is released to it on dispose.
     */
    public void setResult(Bitmap bitmap, Throwable error, BitmapCache owner) {
        synchronized (this) {
            if (disposed) {
                // A result arriving after dispose is unwanted, so a pooled bitmap goes straight
                // back to the pool.
                if (owner != null && bitmap != null) {
                    owner.release(bitmap);
                }
                return;
            }
            this.bitmap = new WeakReference<>(bitmap);
            this.bitmapStrong = keepBitmap ? bitmap : null;
            this.owner = owner;
            this.error = error;
            this.loaded = true;
        }
        // A bitmap that comes with an error still counts as a failure, though it is stored.
        if (bitmap != null && error == null) {
            onLoadSuccess(bitmap);
        } else {
            onLoadFailed(error);
        }
    }

    public Bitmap getBitmap() {
        return bitmap.get();
    }

    public Bitmap getBitmapStrong() {
        return bitmapStrong;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        final Bitmap released;
        final BitmapCache owner;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            // Read before the references are cleared; a bitmap the weak reference no longer yields
            // is not released.
            released = bitmap.get();
            owner = this.owner;
            bitmap = new WeakReference<>(null);
            bitmapStrong = null;
            this.owner = null;
        }
        // The release runs after the lock is left, so the target's lock covers only the field
        // updates.
        if (owner != null && released != null) {
            owner.release(released);
        }
    }
}
