/*
 * Static helpers for the process and platform: heap headroom, main-thread and layout-direction
 * checks, HTTP connection setup and cursor queries with a larger window. Both public connection
 * methods go through openConnection and differ only in their timeouts, in milliseconds. The
 * returned connection is not yet connected, so the caller can still set the method and headers.
 * The cursor-window helper changes a process-wide value, so every call holds one shared lock.
 */
package com.obrera.library.services.utility;

import android.content.Context;
import android.database.CursorWindow;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Process and platform helpers. The name shadows java.lang.System where imported.
 */
public class System {

    /**
     * Held for the whole of executeWithBigCursorWindow, so one caller at a time sees the enlarged
     * size and only that caller restores it.
     */
    private static final Object lockCursorWindow = new Object();

    /**
     * Bytes the heap may still grow by.
     */
    public static long getAvailableMemory() {
        final Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, and the result is what is left up to the maximum; for
        // example, max 256 MB, total 100 MB and free 40 MB give 256 - 60 = 196 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static boolean getIsMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isRTL(Context context) {
        // The SDK check comes first because getLayoutDirection needs API 17; below that this
        // always returns false.
        return Build.VERSION.SDK_INT >= 17 && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * For calls to the app's server: JSON replies, short timeouts.
     */
    public static HttpURLConnection openConnectionApi(String url) throws IOException {
        return openConnection(url, 15000, 30000);
    }

    /**
     * For downloads of data and files: longer read timeout.
     */
    public static HttpURLConnection openConnectionData(String url) throws IOException {
        return openConnection(url, 15000, 120000);
    }

    private static HttpURLConnection openConnection(String url, int connectTimeout, int readTimeout) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // Redirects are followed by the connection itself, so callers read the final response
        // directly.
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    /**
     * Runs the query with cursor windows of 64 MB instead of the platform's 2 MB, so a row with a
     * large blob can be read. Calls are serialized; the size is restored afterwards.
     */
    public static <T> T executeWithBigCursorWindow(Callable<T> callable) throws Exception {
        synchronized (lockCursorWindow) {
            Field field = null;
            Object sizeOld = null;
            try {
                // Reflection on a hidden field; any failure here sets field to null, and the
                // callable then runs with the platform's default window size.
                field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
                field.setAccessible(true);
                sizeOld = field.get(null);
                field.set(null, 64 * 1024 * 1024);
            } catch (Throwable ignored) {
                field = null;
            }
            try {
                // The finally block puts the old size back even when the callable throws, but only
                // when the new size was actually set.
                return callable.call();
            } finally {
                if (field != null) {
                    field.set(null, sizeOld);
                }
            }
        }
    }
}
