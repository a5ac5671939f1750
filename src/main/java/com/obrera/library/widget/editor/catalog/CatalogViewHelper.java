/*
 * Connects a CatalogView to a floating action button through HelperFab, which opens and disposes
 * the panel. It reacts to bus events: a menu button click opens the catalog unless the editor is
 * read-only, and a payment event refreshes the catalog data. It also saves and restores the open
 * flag together with the view's own state, and tests whether a screen x coordinate falls on the
 * panel.
 */
package com.obrera.library.widget.editor.catalog;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.widget.FrameLayout;

import com.obrera.library.activity.helper.event.FloatingActionButtonMenuEvent;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.fab.helper.HelperFab;
import com.squareup.otto.Subscribe;

import rx.Observable;

public class CatalogViewHelper {

    private final HelperFab helper;
    private final HelperEditor helperEditor;
    private final CatalogView catalogView;

    public CatalogViewHelper(FrameLayout container, FloatingActionButton button, FloatingActionButton buttonPreloader,
                             boolean is3D, HelperEditor helperEditor) {
        this.helperEditor = helperEditor;

        catalogView = new CatalogView(container.getContext(), is3D, helperEditor);
        helper = new HelperFab(container, button, buttonPreloader, true, catalogView);
    }

    public void setPreloader(boolean show, boolean hide) {
        helper.setButtonPreloader(show, hide);
    }

    public Observable<Void> dispose(Boolean instant) {
        // A null instant is replaced by isPinned() and isOpen(), so the dispose is instant only
        // when the panel is open and unpinned.
        return helper.dispose(instant == null ? catalogView.isPinned() && helper.isOpen() : instant);
    }

    @Subscribe
    public void floatingActionButtonClicked(FloatingActionButtonMenuEvent event) {
        // A read-only editor ignores the button, so the catalog never opens for it.
        if (!helperEditor.isReadOnly()) {
            helper.open(false);
        }
    }

    @Subscribe
    public void userPaid(UserManager.UserPaidEvent event) {
        // Reloading after a payment lets items that were locked show as available.
        catalogView.refreshData();
    }

    public boolean isPositionOnCatalogView(final int x) {
        boolean result = false;
        final CatalogView view = catalogView;
        if (view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // In RTL the panel counts from its left edge up to its right edge: with location[0]=0
            // and width 300, x=250 gives true. In LTR only the left edge matters: with
            // location[0]=400, x=500 gives true and x=350 gives false.
            if (com.obrera.library.services.utility.System.isRTL(view.getContext())) {
                result = x <= location[0] + view.getMeasuredWidth();
            } else {
                result = x >= location[0];
            }
        }
        return result;
    }

    public Bundle getState() {
        Bundle bundle = new Bundle();
        bundle.putBundle("view", catalogView.getState());
        bundle.putBoolean("open", helper.isOpen());
        return bundle;
    }

    public void setState(Bundle state) {
        // Opening is done with true and only when the editor is editable. The view state is
        // restored whether or not the panel was open.
        if (state.getBoolean("open") && !helperEditor.isReadOnly()) {
            helper.open(true);
        }
        catalogView.setState(state.getBundle("view"));
    }
}
