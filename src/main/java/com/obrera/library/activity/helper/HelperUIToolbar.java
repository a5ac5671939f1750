/*
 * Sets up the activity's custom toolbar and the strip above it sized to the status bar, and keeps
 * the toolbar title across activity recreation. The constructor binds the toolbar as the support
 * action bar, colours it from a new UiState and restores a saved title. onPostCreate applies that
 * title and onSaveInstanceState writes it back. setup runs for each content request: it picks back
 * or drawer navigation through HelperDrawer and moves the toolbar to the active UiState, so
 * setHelperDrawer must be called before it.
 */
package com.obrera.library.activity.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.widget.Toolbar;
import com.squareup.otto.Subscribe;

import rx.Observable;

public class HelperUIToolbar {

    private static final String STATE_KEY = "ui_title_override";

    private final AppCompatActivity activity;
    private final View toolbarTop;
    private final Toolbar toolbar;
    private final View.OnClickListener listenerBack;

    private String title = null;
    private HelperDrawer helperDrawer = null;

    @SuppressWarnings("all")
    public static void increaseViewHeightByStatusBarHeight(Context context, View view, @DimenRes int heightRes) {
        // Only API 19 and lower are adjusted. Example: a 168 px dimension plus a 72 px status bar
        // gives a 240 px view. The view's layout params must be FrameLayout params or the cast
        // fails.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.height = context.getResources().getDimensionPixelSize(heightRes) + getStatusBarHeight(context);
        view.setLayoutParams(params);
    }

    @SuppressWarnings("all")
    public static void setViewTopMarginAsStatusBar(Context context, View view) {
        // Same API limit and FrameLayout requirement as above; here the top margin becomes the
        // status bar height.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = getStatusBarHeight(context);
        view.setLayoutParams(params);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        // Looks the platform dimension up by name. getIdentifier returns 0 when it is absent, so
        // the method returns 0 rather than failing.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) result = resources.getDimensionPixelSize(resourceId);

        return result;
    }

    HelperUIToolbar(AppCompatActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        UiState uiState = new UiState(activity);

        toolbarTop = activity.findViewById(R.id.toolbar_top);
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        activity.setSupportActionBar(toolbar);

        toolbar.setVisibility(View.VISIBLE);
        toolbar.setColors(uiState.colorToolbar, uiState.colorToolbarBackground);

        activity.findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);

        // Restores a title set earlier by setup or a title change event; it is shown only once
        // onPostCreate runs.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) title = savedInstanceState.getString(STATE_KEY);

        int height = getStatusBarHeight(activity);
        // A zero height hides the top strip instead of giving it an empty size.
        if (height > 0) {
            toolbarTop.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = toolbarTop.getLayoutParams();
            params.height = height;
            toolbarTop.setLayoutParams(params);
        } else {
            toolbarTop.setVisibility(View.GONE);
        }

        // With a back button, navigation clicks behave like the system back key.
        listenerBack = v -> this.activity.onBackPressed();
    }

    void setHelperDrawer(HelperDrawer helperDrawer) {
        this.helperDrawer = helperDrawer;
    }

    Toolbar getToolbar() {
        return toolbar;
    }

    void onSaveInstanceState(Bundle savedInstanceState) {
        // A null title is written too, so after recreation the key exists and the title is
        // restored as null.
        savedInstanceState.putString(STATE_KEY, title);
    }

    void onPostCreate() {
        toolbar.setTitle(title);
    }

    Observable<Void> setup(ContentRequest event, String title) {
        UiState uiState = UiState.getActive(activity);
        // hasBackButton is passed to the drawer helper and also decides whether the back listener
        // is installed below.
        boolean hasBackButton = event.previous != null;

        if (toolbar.getVisibility() != View.VISIBLE)
            toolbar.setVisibility(View.VISIBLE);

        helperDrawer.setDrawerToggleBack(toolbar, hasBackButton, uiState);

        if (hasBackButton)
            toolbar.setNavigationOnClickListener(listenerBack);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
            // On API 17 and 18 with a right-to-left layout, the up indicator is replaced by
            // icon_forward2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (com.obrera.library.services.utility.System.isRTL(toolbar.getContext())) {
                    activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_forward2);
                }
            }
        }

        // Stores the title as well, so onSaveInstanceState keeps it.
        toolbar.setTitle(this.title = title);

        toolbarTop.setBackgroundColor(uiState.colorToolbarBackground);

        // The transition observable goes back to the caller; HelperUI subscribes to it.
        return toolbar.goToState(uiState);
    }

    @Subscribe
    public void subscribeTitleChangeEvent(TitleChangeEvent event) {
        // Received only while HelperUI has this object registered on the bus. The new title is
        // also stored for saving.
        toolbar.setTitle(title = event.title);
    }

}
