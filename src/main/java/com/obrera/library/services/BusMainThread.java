/*
 * Extends the Otto bus so that an event posted on the main looper is delivered synchronously,
 * while a post from any other thread is queued to the main looper and delivered later.
 */
package com.obrera.library.services;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app bus: posts from any thread are delivered to subscribers on the main looper.
 */
public class BusMainThread extends Bus {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BusMainThread() {
        // ANY turns off Otto's own thread check; this class moves deliveries to the main thread
        // itself instead.
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BusMainThread.super.post(event);
                }
            });
        }
    }
}
