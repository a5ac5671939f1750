/*
 * Immutable record of one screen request that links to the request to return to, so requests form
 * a back chain. createState writes the whole chain as nested bundles, and
 * ContentRequestBuilder(Bundle) rebuilds it. request hands the request to ContentRequestHandler.
 */
package com.obrera.library.activity.helper.event.content;

import android.os.Bundle;

import com.obrera.library.activity.fragment.FragmentController;

/**
 * A request to show a screen in the main content, with the request to go back to and the title.
 * Posted on the bus; requests made while no screen host is resumed wait in ContentRequestHandler.
 */
public class ContentRequest {

    /**
     * The screen class together with the arguments it is created with.
     */
    public static class Content {
        public final Class<? extends FragmentController> fragmentClass;
        public final Bundle arguments;

        Content(Class<? extends FragmentController> fragmentClass, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }

    public final Content content;
    /**
     * Null at the start of the chain; following previous links walks back through the screens.
     */
    public final ContentRequest previous;
    public final String title;

    ContentRequest(Class<? extends FragmentController> fragmentClass, Bundle arguments, ContentRequest previous, String title) {
        this.content = new Content(fragmentClass, arguments);
        this.previous = previous;
        this.title = title;
    }

    /**
     * The request as a bundle, previous requests included; ContentRequestBuilder(Bundle) reads it back.
     */
    public Bundle createState() {
        // Keys are "class", "arguments", "title" and, when present, "previous". For a chain from A
        // to B, B's bundle holds A's bundle under "previous", and A's bundle has no "previous"
        // key.
        Bundle state = new Bundle();
        state.putString("class", content.fragmentClass.getName());
        state.putBundle("arguments", content.arguments);
        state.putString("title", title);
        if (previous != null) state.putBundle("previous", previous.createState());
        return state;
    }

    public void request() {
        // All requests go through the static handler, which holds them while no screen host is
        // resumed.
        ContentRequestHandler.request(this);
    }
}
