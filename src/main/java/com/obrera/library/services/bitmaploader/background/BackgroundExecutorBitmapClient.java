/*
 * Client side of bitmap loading. load sends a request message through the BackgroundExecutorClient
 * base class with a 30 * 1000 wait, and loadResponse turns the reply into a Bitmap by fetching the
 * pixels over a local socket. The reply carries only dimensions and byte count; the pixels are
 * read into a pooled buffer and copied into a bitmap taken from BitmapCache. A completion message
 * for the id is sent however loadResponse ends.
 */
package com.obrera.library.services.bitmaploader.background;

import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Pair;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.CloseableHelper;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorClient;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;
import com.obrera.library.services.bitmaploader.buffers.ByteBufferManager;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutorBitmapClient extends BackgroundExecutorClient<BackgroundExecutorBitmapMessage, Bitmap> {

    private final DataManager dataManager;
    private final String socketName;
    private final BitmapCache cache;
    private final ByteBufferManager bufferManager = new ByteBufferManager(3);

    @Inject
    public BackgroundExecutorBitmapClient(Application application, BitmapCache cache, DataManager dataManager) {
        super(application);
        this.dataManager = dataManager;
        this.socketName = BackgroundExecutorService.getSocketName(application);
        this.cache = cache;
    }

    public Bitmap load(int source, String uri, int width, int height, long cacheExpire, PostProcess postProcess) throws Throwable {
        // source 3 is resolved to the real source and uri through the data manager
        if (source == 3) {
            final Pair<Integer, String> tempFilePair = dataManager.getImageLoadingInfo(uri);
            source = tempFilePair.first;
            uri = tempFilePair.second;
        }
        // Each request gets a new id from getNextMessageId, and loadResponse later writes that id
        // to the socket to name the pixels it wants.
        return load(new BackgroundExecutorBitmapMessage(getNextMessageId(), source, uri, width, height, cacheExpire, postProcess), 30 * 1000);
    }

    @Override
    protected Bitmap loadResponse(BackgroundExecutorBitmapMessage message) throws Throwable {
        // An error reply is raised as an exception carrying the service's message, and no socket
        // is opened.
        if (message.error != null) {
            throw new Exception(message.error);
        }
        final LocalSocket socket = new LocalSocket();
        ByteBufferManager.ByteBufferContainer buffer = null;
        try {
            socket.connect(new LocalSocketAddress(socketName));
            final DataOutputStream socketOutput = new DataOutputStream(socket.getOutputStream());
            // The exchange is: write the message id as a long, then read exactly message.size
            // bytes of raw pixels.
            socketOutput.writeLong(message.id);
            buffer = bufferManager.lock(message.size);
            int socketRead = 0;
            final InputStream socketInput = socket.getInputStream();
            while (socketRead < message.size) {
                // Reads go straight into the buffer's backing array at the running offset; an end
                // of stream (-1) stops early, which leaves socketRead short and the result null.
                final int read = socketInput.read(buffer.buffer.array(), socketRead, message.size - socketRead);
                if (read >= 0) {
                    socketRead += read;
                } else {
                    break;
                }
            }
            final Bitmap bitmap;
            if (socketRead == message.size) {
                bitmap = cache.createForLoading(message.width, message.height);
                if (bitmap == null) {
                    return null;
                }
                // rewind sets the position back to 0, so copyPixelsFromBuffer reads from the first
                // byte.
                buffer.buffer.rewind();
                bitmap.copyPixelsFromBuffer(buffer.buffer);
            } else {
                bitmap = null;
            }
            return bitmap;
        } finally {
            CloseableHelper.close(socket);
            if (buffer != null) {
                bufferManager.unlock(buffer);
            }
            // Runs on every path, including the early null return and socket errors, after the
            // socket is closed and the buffer released.
            sendComplete(new BackgroundExecutorBitmapMessage(message.id, null));
        }
    }
}
