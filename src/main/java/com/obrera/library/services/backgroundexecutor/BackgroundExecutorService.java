/*
 * Hosts the executors behind a Messenger on its own handler thread. Each incoming message is
 * unparcelled and matched to the first executor whose canConsume accepts it. A CLEANUP is then
 * handled at once on the handler thread, while a CONSUME runs on a cached pool thread. That pool
 * thread always sends back exactly one RESULT carrying the request id.
 */
package com.obrera.library.services.backgroundexecutor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obrera.library.services.bitmaploader.background.BackgroundExecutorBitmap;
import com.obrera.library.services.filedownloader.BackgroundExecutorFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the executors, in a process of its own. Clients bind and talk through a Messenger: what
 * CONSUME carries a message to work on and is answered with RESULT (holding the reply, or none
 * when cancelled); CLEANUP tells the executor the client is done with an id.
 */
public class BackgroundExecutorService extends Service implements Handler.Callback {

    static final int CONSUME = 1;
    static final int CLEANUP = 2;
    static final int RESULT = 3;
    static final String KEY_ID = "id";
    static final String KEY_MESSAGE = "message";

    /**
     * Order matters: the first executor that accepts a message gets it.
     */
    private final BackgroundExecutor<?>[] executors = new BackgroundExecutor<?>[]{
            new BackgroundExecutorBitmap(),
            new BackgroundExecutorFile()
    };
    private ExecutorService threads;
    private HandlerThread handlerThread;
    private Messenger messenger;

    /**
     * Name of the local socket on which this process streams loaded bitmaps.
     */
    public static String getSocketName(Context context) {
        return context.getPackageName() + ".backgroundexecutor";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Unbounded, so a slow load never holds up other loads or the handler thread.
        threads = Executors.newCachedThreadPool();
        // Executors start before the messenger exists, so before any client can bind.
        for (BackgroundExecutor<?> executor : executors) {
            executor.startup(this);
        }
        handlerThread = new HandlerThread("BackgroundExecutorService");
        handlerThread.start();
        messenger = new Messenger(new Handler(handlerThread.getLooper(), this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Interrupts consumes still running; their finally blocks still try to reply.
        threads.shutdownNow();
        handlerThread.quit();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message message) {
        final Bundle data = message.getData();
        // Needed to rebuild the app's message classes from the bundle.
        data.setClassLoader(getClassLoader());
        final BackgroundExecutorMessage request = data.getParcelable(KEY_MESSAGE);
        final Messenger replyTo = message.replyTo;
        BackgroundExecutor<BackgroundExecutorMessage> found = null;
        for (BackgroundExecutor<?> executor : executors) {
            if (request != null && executor.canConsume(request)) {
                found = (BackgroundExecutor<BackgroundExecutorMessage>) executor;
                break;
            }
        }
        final BackgroundExecutor<BackgroundExecutorMessage> executor = found;
        // A CLEANUP that no executor accepts is dropped.
        if (executor != null && message.what == CLEANUP) {
            executor.cleanup(request);
        } else if (request != null && message.what == CONSUME) {
            threads.execute(new Runnable() {
                @Override
                public void run() {
                    BackgroundExecutorMessage result = null;
                    try {
                        result = executor == null ? null : executor.consume(BackgroundExecutorService.this, request);
                    } finally {
                        // In finally, so the client is answered even when consume throws; the
                        // throwable then ends the pool task.
                        reply(replyTo, request.id, result);
                    }
                }
            });
        }
        return true;
    }

    private void reply(Messenger replyTo, long id, BackgroundExecutorMessage result) {
        final Message message = Message.obtain(null, RESULT);
        final Bundle data = new Bundle();
        data.putLong(KEY_ID, id);
        // Leaving out KEY_MESSAGE tells the client the request was cancelled or failed.
        if (result != null) {
            data.putParcelable(KEY_MESSAGE, result);
        }
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException ignored) {
            // the client is gone; it gets nothing
        }
    }
}
