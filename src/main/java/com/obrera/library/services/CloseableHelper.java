/*
 * Closes a socket or cursor without letting any failure escape, so a call inside a finally block
 * cannot replace an earlier exception.
 */
package com.obrera.library.services;

import android.database.Cursor;
import android.net.LocalSocket;

/**
 * Closes quietly: null is skipped and errors on close are ignored.
 */
public class CloseableHelper {

    public static void close(LocalSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void close(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
