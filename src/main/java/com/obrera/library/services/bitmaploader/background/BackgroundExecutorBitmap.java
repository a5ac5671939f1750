/*
 * Serves bitmap load requests in the background executor and tracks each request id in a shared
 * state map guarded by lockLoading. consume decodes through one shared BitmapLoaderFromUri,
 * applies an optional post-process and keeps the pixels in loadedBitmaps, replying with only the
 * size and byte count. cleanup frees a loaded bitmap or marks the id cancelled, and load checks
 * that mark both before starting and before publishing. startup hands the same lock and maps to
 * BitmapLoaderServiceSenderTask.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutor;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class BackgroundExecutorBitmap implements BackgroundExecutor<BackgroundExecutorBitmapMessage> {

    //1 - loading
    //2 - loaded and shared
    //3 - cancelled
    private static final Map<Long, Bitmap> loadedBitmaps = new HashMap<>();
    /**
     * Holds the state codes listed above for each message id; an id missing here has either not
     * started or been fully cleaned up.
     */
    private static final Map<Long, Integer> loading = new HashMap<>();

    private static final Object lockLoading = new Object();
    private static final Object lockSetup = new Object();
    private static BitmapLoaderFromUri bitmapLoader;

    @Override
    public boolean canConsume(BackgroundExecutorMessage message) {
        return message instanceof BackgroundExecutorBitmapMessage;
    }

    @Override
    public void startup(Context context) {
        BitmapLoaderServiceSenderTask.start(context, lockLoading, loading, loadedBitmaps);
    }

    @Override
    public BackgroundExecutorBitmapMessage consume(Context context, BackgroundExecutorBitmapMessage mBitmap) {
        return load(context, mBitmap.id, mBitmap.source, mBitmap.uri, mBitmap.width, mBitmap.height, mBitmap.cacheExpire, createPostProcess(mBitmap.postProcessData));
    }

    @Override
    public void cleanup(BackgroundExecutorBitmapMessage mBitmap) {
        synchronized (lockLoading) {
            // A cleanup that arrives before load starts leaves state 3, which load turns into an
            // immediate null result; for an id still loading, state 3 makes load drop its result
            // after decoding.
            if (!loading.containsKey(mBitmap.id)) {
                //Message loading cancel for not started message
                loading.put(mBitmap.id, 3);
            } else if (loading.get(mBitmap.id) == 2) {
                //Message was loaded, free memory
                loadedBitmaps.remove(mBitmap.id);
                loading.remove(mBitmap.id);
            } else {
                //Message loading cancel for loading message
                loading.put(mBitmap.id, 3);
            }
        }
    }

    private BitmapLoaderFromUri getBitmapLoader(Context context) {
        // Lazily creates the one loader shared by all instances from the application context;
        // lockSetup stops two threads from each creating one.
        synchronized (lockSetup) {
            if (bitmapLoader == null) {
                bitmapLoader = new BitmapLoaderFromUri(context.getApplicationContext());
            }
        }
        return bitmapLoader;
    }

    private Bitmap loadInternal(Context context, int source, String uri, int width, int height, long cacheExpire, PostProcess postProcess) throws IOException {
        final BitmapLoaderFromUri loader = getBitmapLoader(context);
        final Bitmap bitmapRaw = loader.load(source, uri, width, height, cacheExpire);
        if (bitmapRaw == null || postProcess == null) {
            return bitmapRaw;
        }
        try {
            final Bitmap bitmapProcessed = postProcess.process(context, bitmapRaw);
            // A post-process may return the same bitmap or null, and then the raw bitmap is kept;
            // otherwise the raw one is recycled because only the processed result is returned.
            if (bitmapProcessed != null && !bitmapProcessed.equals(bitmapRaw)) {
                bitmapRaw.recycle();
                return bitmapProcessed;
            }
        } catch (OutOfMemoryError e) {
            bitmapRaw.recycle();
            throw e;
        }
        return bitmapRaw;
    }

    private BackgroundExecutorBitmapMessage load(Context context, long id, int source, String uri, int width, int height, long cacheExpire, PostProcess postProcess) {
        try {
            Bitmap bitmap = null;
            {
                boolean excMem = false;
                synchronized (lockLoading) {
                    // An entry already present here, such as the cancel mark 3 left by cleanup, is
                    // removed and nothing is loaded.
                    if (loading.containsKey(id)) {
                        loading.remove(id);
                        return null;
                    }
                    //Message loading start
                    loading.put(id, 1);
                }
                // Only OutOfMemoryError leads to another attempt, after a one-second pause, up to
                // 10 attempts in all; a null result breaks out at once and becomes the "unknown"
                // IOException below.
                for (int retry = 0; retry < 10; retry++) {
                    excMem = false;
                    try {
                        bitmap = loadInternal(context, source, uri, width, height, cacheExpire, postProcess);
                        break;
                    } catch (OutOfMemoryError e) {
                        excMem = true;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (bitmap == null) {
                    throw new IOException("Could not load image - " + (excMem ? "no memory" : "unknown"));
                }
            }
            synchronized (lockLoading) {
                // State 1 is expected here; state 3 or a missing entry means cleanup cancelled the
                // load meanwhile, so the entry is cleared and no result is published.
                if (!loading.containsKey(id) || loading.get(id) != 1) {
                    //Message was loading cancelled
                    loading.remove(id);
                    return null;
                }
                loadedBitmaps.put(id, bitmap);
                loading.put(id, 2);
            }
            return new BackgroundExecutorBitmapMessage(id, bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount());
        } catch (IOException e) {
            synchronized (lockLoading) {
                if (loading.containsKey(id)) {
                    loading.remove(id);
                }
            }
            return new BackgroundExecutorBitmapMessage(id, e.getMessage());
        }
    }

    private PostProcess createPostProcess(Bundle data) {
        // The bundle names a PostProcess class under "class" and its constructor argument under
        // "data"; any failure, including a null bundle or a class without a Bundle constructor,
        // yields null and so no post-processing.
        try {
            Class<?> postProcessClass = Class.forName(data.getString("class"));
            Constructor<?> contructor = postProcessClass.getConstructor(Bundle.class);
            return (PostProcess) contructor.newInstance(data.getBundle("data"));
        } catch (Exception e) {
            return null;
        }
    }

}
