/*
 * Sends one parcelled message to the executor service and blocks until the matching reply arrives,
 * the time runs out or the service dies. load registers a Reply under the message id, binds
 * through connect if needed, and sends CONSUME with replyTo pointing at a private handler thread.
 * It then waits on lock. The handler thread, onServiceConnected and onServiceDisconnected fill in
 * the Reply or the service and call notifyAll. replies, service and binding are shared between
 * these threads and only touched holding lock. After a timeout the client sends CLEANUP itself.
 */
package com.obrera.library.services.backgroundexecutor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obrera.library.application.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * App side of BackgroundExecutorService: binds to it on first use, sends a message and waits
 * for the reply, which loadResponse turns into the result. Must not be called on the main
 * thread, which delivers the binding.
 */
public abstract class BackgroundExecutorClient<M extends BackgroundExecutorMessage, R> {

    // Seeded with the time so ids stay unique when this process restarts and the service lives on.
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() * 1000L);

    private final Application application;
    private final Object lock = new Object();
    /**
     * Pending requests by message id. An entry lives only while load waits, so a reply arriving
     * later finds nothing and is dropped.
     */
    private final Map<Long, Reply> replies = new HashMap<>();
    private final Messenger replyTo;
    private Messenger service = null;
    /**
     * True from a successful bindService call until onServiceConnected gets a null binder; it
     * keeps connect from binding twice.
     */
    private boolean binding = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // No binder means no service to talk to: waiting requests end at once.
            synchronized (lock) {
                service = binder == null ? null : new Messenger(binder);
                binding = binder != null;
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service process died: waiting requests end without a reply. The binding stays
            // and connects again when the service is restarted.
            synchronized (lock) {
                service = null;
                for (Reply reply : replies.values()) {
                    reply.done = true;
                }
                lock.notifyAll();
            }
        }
    };

    protected BackgroundExecutorClient(Application application) {
        this.application = application;
        // Replies arrive on this daemon thread rather than the main thread, so they can be taken
        // while a caller blocks in load.
        final HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        replyTo = new Messenger(new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                final Bundle data = message.getData();
                // Without the app's class loader the parcelled reply, an app class, cannot be
                // rebuilt.
                data.setClassLoader(BackgroundExecutorClient.this.application.getClassLoader());
                synchronized (lock) {
                    final Reply reply = replies.get(data.getLong(BackgroundExecutorService.KEY_ID));
                    if (reply != null) {
                        reply.message = data.getParcelable(BackgroundExecutorService.KEY_MESSAGE);
                        reply.done = true;
                        lock.notifyAll();
                    }
                }
                return true;
            }
        }));
    }

    protected long getNextMessageId() {
        return nextId.incrementAndGet();
    }

    /**
     * Null when the service gave no reply within timeout ms (the request is then cancelled) or
     * cancelled it itself.
     */
    @SuppressWarnings("unchecked")
    protected R load(M message, long timeout) throws Throwable {
        final long end = System.currentTimeMillis() + timeout;
        final Reply reply = new Reply();
        final Messenger messenger;
        synchronized (lock) {
            // Registered before sending, so a reply that comes back at once still finds its entry.
            replies.put(message.id, reply);
            messenger = connect(end);
        }
        try {
            if (messenger == null) {
                return null;
            }
            send(messenger, BackgroundExecutorService.CONSUME, message);
            synchronized (lock) {
                long left;
                // Loops because wait can wake early or for another request's reply. The remaining
                // time is measured against the one deadline, so connecting and waiting share the
                // timeout.
                while (!reply.done && (left = end - System.currentTimeMillis()) > 0) {
                    lock.wait(left);
                }
            }
        } finally {
            synchronized (lock) {
                replies.remove(message.id);
            }
        }
        // Not done means the deadline passed while the service may still be working, so it is told
        // to drop the id. A disconnect sets done with no message and ends in null below.
        if (!reply.done) {
            sendComplete(message);
            return null;
        }
        // A reply without a message is how the service reports a cancelled or failed request.
        return reply.message == null ? null : loadResponse((M) reply.message);
    }

    protected abstract R loadResponse(M message) throws Throwable;

    /**
     * Lets the service free what it keeps for the message's id.
     */
    protected void sendComplete(M message) {
        final Messenger messenger;
        synchronized (lock) {
            messenger = service;
        }
        if (messenger != null) {
            try {
                send(messenger, BackgroundExecutorService.CLEANUP, message);
            } catch (RemoteException ignored) {
                // the service is gone and with it what it kept
            }
        }
    }

    // Called holding lock.
    private Messenger connect(long end) throws InterruptedException {
        // If bindService returns false, binding stays false, so the loop below is skipped and null
        // comes back at once.
        if (service == null && !binding) {
            binding = application.bindService(new Intent(application, BackgroundExecutorService.class), connection, Context.BIND_AUTO_CREATE);
        }
        long left;
        // Ends when connected, when a null binder drops the binding, or at the deadline, which
        // yields null.
        while (binding && service == null && (left = end - System.currentTimeMillis()) > 0) {
            lock.wait(left);
        }
        return service;
    }

    private void send(Messenger messenger, int what, M message) throws RemoteException {
        final Message request = Message.obtain(null, what);
        final Bundle data = new Bundle();
        data.putParcelable(BackgroundExecutorService.KEY_MESSAGE, message);
        request.setData(data);
        // Lets the service address its RESULT to this client's handler thread.
        request.replyTo = replyTo;
        messenger.send(request);
    }

    private static class Reply {
        boolean done = false;
        BackgroundExecutorMessage message = null;
    }
}
