/*
 * Serializes subscriptions per key through a static map from key to a queue of start actions.
 * create wraps an observable so that subscribing starts it at once when its key is idle, or queues
 * it otherwise. Each run ends through a finish action, which starts the next queued run or frees
 * the key. Example: A runs while B and C subscribe, so the queue is [B, C]; A completes and B
 * starts; B unsubscribes and C starts; C completes and the key is removed.
 */
package com.obrera.library.services;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Subscriptions that share a key run one after another: the next one is subscribed only when the
 * previous one has terminated or was unsubscribed. Nothing blocks while waiting.
 */
public class ObservableComputationOneAtATime {

    // A key is present while one of its computations runs; its queue holds the waiting ones.
    private static final Map<String, Queue<Runnable>> running = new HashMap<>();

    public static <T> Observable<T> create(final String key, final Observable<T> observable) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                // finish can be reached twice, from the terminal event and from the unsubscription
                // added below. The flag lets only the first call hand over; otherwise next would
                // start a second waiting computation while another still runs.
                final AtomicBoolean finished = new AtomicBoolean(false);
                final Action0 finish = new Action0() {
                    @Override
                    public void call() {
                        if (finished.compareAndSet(false, true)) {
                            next(key);
                        }
                    }
                };
                enqueue(key, new Runnable() {
                    @Override
                    public void run() {
                        // A subscriber that left while it was queued still calls finish, so the
                        // key passes to the one behind it.
                        if (subscriber.isUnsubscribed()) {
                            finish.call();
                            return;
                        }
                        // Unsubscribing while the computation runs also releases the key.
                        subscriber.add(Subscriptions.create(finish));
                        // Passing subscriber to the Subscriber constructor shares its subscription
                        // list, so unsubscribing downstream also unsubscribes the source.
                        // unsafeSubscribe skips the SafeSubscriber wrapper, since events are
                        // forwarded here by hand.
                        observable.unsafeSubscribe(new Subscriber<T>(subscriber) {
                            @Override
                            public void onCompleted() {
                                // Downstream sees the terminal event before the next computation
                                // for the key starts, and that computation then runs on this same
                                // thread.
                                subscriber.onCompleted();
                                finish.call();
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                                finish.call();
                            }

                            @Override
                            public void onNext(T t) {
                                subscriber.onNext(t);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Marks the key busy with an empty queue and then runs start itself. start runs outside the
     * lock so the computation, and any finish it triggers synchronously, can take the lock again.
     */
    private static void enqueue(String key, Runnable start) {
        synchronized (running) {
            final Queue<Runnable> queue = running.get(key);
            if (queue != null) {
                queue.add(start);
                return;
            }
            running.put(key, new LinkedList<Runnable>());
        }
        start.run();
    }

    /**
     * Hands the key to the next queued start, which runs on the thread that finished. The key
     * stays in the map while it runs, so new subscribers still queue; only an empty queue removes
     * the key.
     */
    private static void next(String key) {
        final Runnable start;
        synchronized (running) {
            final Queue<Runnable> queue = running.get(key);
            start = queue == null ? null : queue.poll();
            if (start == null) {
                running.remove(key);
            }
        }
        if (start != null) {
            start.run();
        }
    }
}
