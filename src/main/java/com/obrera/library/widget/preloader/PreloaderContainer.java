/*
 * get(View) compares the requested view with the cached adapter's view by identity, and get()
 * reuses whatever was cached last.
 */
package com.obrera.library.widget.preloader;

import android.view.View;

/**
 * Entry point to a screen's preloader: keeps one adapter for the view last given and rebuilds it
 * only when the view changes.
 */
public class PreloaderContainer {

    private PreloaderViewAdapter adapter = null;

    /**
     * The view is either a preloader view itself or holds one with id preloader; a null view or
     * one without a preloader gives an adapter that does nothing.
     */
    public PreloaderViewAdapter get(View view) {
        // Asking again for the same view returns the same adapter, while any other view, null
        // included, replaces it.
        if (adapter == null || adapter.view != view) {
            adapter = new PreloaderViewAdapter(view);
        }
        return adapter;
    }

    /**
     * The adapter of the view last given to get(View).
     */
    public PreloaderViewAdapter get() {
        // Before any get(View), this builds and caches an adapter for a null view.
        return adapter == null ? get(null) : adapter;
    }
}
