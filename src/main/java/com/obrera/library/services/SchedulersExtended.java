/*
 * Provides two shared RxJava schedulers backed by executors created once per process: a cached
 * pool that grows on demand and a single-thread executor. Their threads are daemons, named with a
 * counter kept per factory.
 */
package com.obrera.library.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class SchedulersExtended {

    private static final Scheduler threadPool = Schedulers.from(Executors.newCachedThreadPool(createThreadFactory("pool")));
    private static final Scheduler sequential = Schedulers.from(Executors.newSingleThreadExecutor(createThreadFactory("sequential")));

    /**
     * Shared pool that grows on demand, so blocking work never waits for a free thread.
     */
    public static Scheduler threadPool() {
        return threadPool;
    }

    /**
     * One thread: work runs in the order it was scheduled, one piece at a time.
     */
    public static Scheduler sequential() {
        return sequential;
    }

    private static ThreadFactory createThreadFactory(final String name) {
        final AtomicInteger counter = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Names count from 1 per factory, e.g. "SchedulersExtended-pool-1", then
                // "SchedulersExtended-pool-2".
                final Thread thread = new Thread(runnable, "SchedulersExtended-" + name + "-" + counter.incrementAndGet());
                // Daemon threads don't keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
