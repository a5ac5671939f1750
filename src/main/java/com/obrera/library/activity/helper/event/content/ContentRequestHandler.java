/*
 * Routes content requests to the screen host. Between resume and pause a HelperFragment is
 * registered, and each request is posted on the Otto bus. At other times the request is stored in
 * a static slot, and the next resume hands it straight to the fragment. The static instance, set
 * when the injector builds the singleton, lets the static request and getActive reach the injected
 * bus and menu manager.
 */
package com.obrera.library.activity.helper.event.content;

import com.obrera.library.activity.helper.HelperFragment;
import com.obrera.library.model.manager.MenuManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands content requests to the resumed screen host; the last request made while none is resumed
 * is kept and shown when one resumes.
 */
@Singleton
public class ContentRequestHandler {
    private static ContentRequestHandler instance;
    /**
     * Holds one request only, so a second request made before a resume replaces the first.
     */
    private static ContentRequest pending;

    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;

    private HelperFragment helperFragment;

    @Inject
    public ContentRequestHandler() {
        instance = this;
    }

    static void request(ContentRequest request) {
        if (instance == null || instance.helperFragment == null) {
            pending = request;
        } else {
            instance.bus.post(request);
        }
    }

    static ContentRequest getActive() {
        // Null until the injector has built the singleton.
        return instance == null ? null : instance.menuManager.getActiveEvent();
    }

    public void resume(HelperFragment helperFragment) {
        this.helperFragment = helperFragment;
        if (pending != null) {
            ContentRequest request = pending;
            // Cleared before the handover, so a pending request is delivered once.
            pending = null;
            helperFragment.setActiveFragment(request);
        }
    }

    public void pause() {
        helperFragment = null;
    }
}
