/*
 * Queues each load as a task on a pool of three daemon threads. The task calls the bitmap client
 * and blocks until the service process answers, then posts the bitmap or an error to the main
 * thread. The LoadInfo returned at once is the caller's way to cancel. It is checked before the
 * load starts and again on the main thread before delivery.
 */
package com.obrera.library.services.bitmaploader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.obrera.library.services.bitmaploader.background.BackgroundExecutorBitmapClient;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads images through the background executor process, three at a time, and hands each result
 * to its target on the main thread. Sources: 0 URL, 1 file path, 2 asset path, 3 data file
 * path (resolved to 1 or 2). A width and height above 0 give a bitmap of exactly that size, the
 * centre cropped to keep the aspect ratio; 0 and 0 give the image's own size.
 */
@Singleton
public class BitmapLoader {

    private final BackgroundExecutorBitmapClient client;
    private final BitmapCache cache;
    /**
     * Every result reaches its target through this handler, on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService threads = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "BitmapLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Inject
    public BitmapLoader(BackgroundExecutorBitmapClient client, BitmapCache cache) {
        this.client = client;
        this.cache = cache;
    }

    public LoadInfo load(final int source, final String uri, final int width, final int height, final BitmapTarget target, final long cacheExpire, final PostProcess postProcess) {
        final LoadInfo info = new LoadInfo();
        threads.execute(new Runnable() {
            @Override
            public void run() {
                // A load that was cancelled, or whose target was disposed, while queued never
                // reaches the service.
                if (info.cancelled || target.isDisposed()) {
                    return;
                }
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = client.load(source, uri, width, height, cacheExpire, postProcess);
                    // Turns a silent null into an error, so the target always gets one of the two.
                    if (bitmap == null) {
                        error = new IOException("Image not loaded: " + uri);
                    }
                } catch (Throwable e) {
                    error = e;
                }
                deliver(info, target, bitmap, error);
            }
        });
        return info;
    }

    private void deliver(final LoadInfo info, final BitmapTarget target, final Bitmap bitmap, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelled while loading: the bitmap goes back to the cache rather than to the
                // target.
                if (info.cancelled) {
                    if (bitmap != null) {
                        cache.release(bitmap);
                    }
                } else {
                    target.setResult(bitmap, error, cache);
                }
            }
        });
    }

    /**
     * Handle of one load; after cancel its target gets no result.
     */
    public static class LoadInfo {

        /**
         * Volatile because cancel is called on one thread and read on a pool thread and on the
         * main thread.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }
    }
}
