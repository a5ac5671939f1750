/*
 * Keeps at most one floating editor popup open inside the activity's main content frame. Each
 * public build method wraps its view construction in a Factory and passes it to the private show.
 * show first tears down any open popup by removing its view, disabling its cover and disposing it,
 * then adds the new view under a CloseCover. Closing reuses this path by calling
 * buildItemProperties with nulls: the teardown runs and the null-activity check returns -1. Each
 * popup that is shown gets a fresh id from a running counter, and callers pass that id to isOpen.
 */
package com.obrera.library.widget.editor.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperUIToolbar;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.CloseCover;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.floors.FloorsPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemGroundPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView;
import com.obrera.library.widget.popupview.PopupView;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EditorPopupBuilder {
    private CloseCover cover = null;
    private View view = null;
    /**
     * -1 means no popup is open; otherwise this holds the id that show returned for the current
     * popup.
     */
    private int viewId = -1;
    /**
     * Running counter that is only ever incremented, so ids handed out earlier never match a later
     * popup.
     */
    private int nextId = 0;

    @Inject
    public EditorPopupBuilder() {
    }

    /**
     * The popup's left margin comes from the anchor's position. The id returned by show is
     * discarded here.
     */
    public void buildFloors(final Activity activity, View anchor, final ItemProject item, final boolean readOnly) {
        show(activity, anchor, new Factory() {
            @Override
            public View factory() {
                return new FloorsPopupView(activity, item, readOnly);
            }
        });
    }

    /**
     * Returns the popup id, or -1. Rooms and grounds get dedicated views, and Pr, Ns, Wall and
     * Point items share one view. Any other type, including null, makes the factory return null,
     * so the open popup is closed and -1 comes back.
     */
    public int buildItemProperties(final Activity activity, final Item item, final HelperEditor helper) {
        return show(activity, new Factory() {
            @Override
            public View factory() {
                return item instanceof ItemRoom ? new ItemRoomPropertiesPopupView(activity, (ItemRoom) item, helper) :
                        item instanceof ItemGround ? new ItemGroundPropertiesPopupView(activity, (ItemGround) item) :
                                item instanceof ItemPr || item instanceof ItemNs || item instanceof ItemWall || item instanceof ItemPoint ?
                                        new ItemPropertiesPopupView(activity, item) : null;
            }
        }, 0);
    }

    private int show(Activity activity, View anchor, final EditorPopupBuilder.Factory factory) {
        // A null activity means a close request, so the margin falls back to 0 instead of
        // measuring the anchor.
        return show(activity, factory, activity == null ? 0 : PopupView.getViewX(activity, anchor));
    }

    private int show(final Activity activity, Factory factory, int marginLeft) {
        // Teardown runs only when both view and cover are set; it clears all three fields so the
        // builder reads as closed.
        if (view != null && cover != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            cover.setEnabled(false);
            if (view instanceof FloorsPopupView) {
                ((FloorsPopupView) view).dispose();
            }
            if (view instanceof ItemPropertiesPopupView) {
                ((ItemPropertiesPopupView) view).dispose();
            }
            cover = null;
            view = null;
            viewId = -1;
        }

        // Close path: teardown has already run, and nothing new is shown.
        if (activity == null) {
            return -1;
        }
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.main_content);
        if (frame == null) {
            return -1;
        }
        // The factory runs only after the frame is found. A null view leaves view and cover null,
        // so the builder stays closed.
        view = factory.factory();

        if (view == null) {
            return -1;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The popup sits below the status bar and is aligned to the end edge; the left margin
        // comes from the caller.
        lp.topMargin = HelperUIToolbar.getStatusBarHeight(activity);
        lp.leftMargin = marginLeft;
        lp.gravity = Gravity.END;
        // Tapping outside the popup closes it, then invalidates the options menu so the menu is
        // rebuilt for the closed state.
        cover = new CloseCover(frame, null, new CloseCover.OnCloseCoverListener() {
            @Override
            public void onCloseCover() {
                close();
                activity.invalidateOptionsMenu();
            }
        });
        cover.setEnabled(true);
        frame.addView(view, lp);

        if (view instanceof PopupView) {
            ((PopupView) view).setOnCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    activity.invalidateOptionsMenu();
                }
            });
        }
        // Stores the current counter value as this popup's id, then advances the counter. The
        // first popup gets 0, the next 1, and so on.
        return viewId = nextId++;
    }

    private void close() {
        // A PopupView whose getCanClose is false stays open; a view that is not a PopupView always
        // closes.
        if (!(view instanceof PopupView) || ((PopupView) view).getCanClose()) {
            buildItemProperties(null, null, null);
        }
    }

    public boolean isOpen(int props) {
        // True only for the id of the popup shown now. If buildItemProperties returned 3,
        // isOpen(3) stays true until another popup opens or this one closes.
        return viewId != -1 && viewId == props;
    }

    private interface Factory {
        View factory();
    }
}
