/*
 * Serves the pixels of loaded bitmaps over a local socket to the app process. start opens the
 * server once and runs the accept loop on a daemon thread. Each accepted connection goes to a pool
 * thread. That thread reads the id, looks up the bitmap, under the executor's lock, in the maps it
 * shares with the executor, and writes out the bytes.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import com.obrera.library.services.CloseableHelper;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service side of the pixel transfer: on the socket named by BackgroundExecutorService, each
 * connection sends a message id (long) and gets the raw pixels of that loaded bitmap (state 2),
 * or nothing if there is none, then the connection is closed.
 */
public class BitmapLoaderServiceSenderTask implements Runnable {

    /**
     * Guarded by the synchronized start and set only once the socket opened, so a failed open is
     * retried by the next call.
     */
    private static boolean started = false;

    private final LocalServerSocket server;
    private final Object lock;
    private final Map<Long, Integer> states;
    private final Map<Long, Bitmap> bitmaps;
    private final ExecutorService senders = Executors.newCachedThreadPool();

    private BitmapLoaderServiceSenderTask(LocalServerSocket server, Object lock, Map<Long, Integer> states, Map<Long, Bitmap> bitmaps) {
        this.server = server;
        this.lock = lock;
        this.states = states;
        this.bitmaps = bitmaps;
    }

    /**
     * Starts the server once per process; the maps are read under lock.
     */
    public static synchronized void start(Context context, Object lock, Map<Long, Integer> states, Map<Long, Bitmap> bitmaps) {
        // Later calls return here even when they pass other maps; only the first call's maps are
        // served.
        if (started) {
            return;
        }
        try {
            final LocalServerSocket server = new LocalServerSocket(BackgroundExecutorService.getSocketName(context));
            final Thread thread = new Thread(new BitmapLoaderServiceSenderTask(server, lock, states, bitmaps), "BitmapLoaderServiceSenderTask");
            thread.setDaemon(true);
            thread.start();
            started = true;
        } catch (IOException e) {
            Log.e("BitmapLoader", "Cannot open the bitmap socket", e);
        }
    }

    @Override
    public void run() {
        // An accept failure ends this thread for good, and started stays true.
        while (true) {
            final LocalSocket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                Log.e("BitmapLoader", "Bitmap socket failed", e);
                return;
            }
            // Each connection is served on its own thread, so a slow reader does not stall accept.
            senders.execute(new Runnable() {
                @Override
                public void run() {
                    send(socket);
                }
            });
        }
    }

    private void send(LocalSocket socket) {
        try {
            // Reads eight bytes as a big-endian long; a connection closed before that throws and
            // is just closed.
            final long id = new DataInputStream(socket.getInputStream()).readLong();
            final Bitmap bitmap;
            // Only the lookup holds the shared lock; the pixel copy happens outside it.
            synchronized (lock) {
                final Integer state = states.get(id);
                bitmap = state != null && state == 2 ? bitmaps.get(id) : null;
            }
            if (bitmap != null) {
                // Sized to the bitmap's byte count, for example 20,000 bytes for 100x50 ARGB_8888.
                // The position after the copy is the number of bytes to write.
                final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buffer);
                final OutputStream output = socket.getOutputStream();
                output.write(buffer.array(), 0, buffer.position());
                output.flush();
            }
        } catch (IOException ignored) {
            // the client gets a short read and reports no bitmap
        } finally {
            // Always closed, so the client sees end of stream right after the pixels, or at once
            // when there are none.
            CloseableHelper.close(socket);
        }
    }
}
