/*
 * Forwards ShareEvent posts from the Otto bus to whichever Activity is currently attached, and
 * stays registered on the bus only while it holds an activity. resume with a new activity first
 * detaches the old one, and resume(null) leaves the handler detached and unregistered.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;

import com.obrera.library.activity.helper.event.EventWithHandler;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BusEventHandler {

    private final Bus bus;
    private Activity activity = null;

    @Inject
    public BusEventHandler(Bus bus) {
        this.bus = bus;
    }

    void resume(Activity activity) {
        if (this.activity != null) pause();
        if (activity != null) {
            bus.register(this);
            this.activity = activity;
        }
    }

    void pause() {
        if (activity != null) {
            this.activity = null;
            bus.unregister(this);
        }
    }

    @Subscribe
    public void handle(ShareEvent event) {
        handleInternal(event);
    }

    /**
     * Events that arrive while no activity is attached are dropped.
     */
    private void handleInternal(EventWithHandler event) {
        if (activity != null) {
            event.handle(activity);
        }
    }
}
