/*
 * Describes how the drawer, toolbar colours and floating action button look for a screen. The
 * constructors chain down to the full one, filling in drawer state 0, no button and the default
 * toolbar background. The current state is kept in one static slot that any screen can set.
 */
package com.obrera.library.activity.helper.ui;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

import com.obrera.library.R;

/**
 * How the drawer (1 closed, 2 locked closed, else free), the toolbar colours and the floating
 * action button look for the active screen.
 */
public class UiState {
    /**
     * Shared across the app; calling setActive with null brings back the default.
     */
    private static UiState active;

    public final int drawerState;
    public final boolean floatingActionButton;
    @ColorInt
    public final int colorToolbar;
    @ColorInt
    public final int colorToolbarBackground;

    public UiState(Context context) {
        this(context, 0);
    }

    public UiState(Context context, int drawerState) {
        this(context, drawerState, false);
    }

    public UiState(Context context, int drawerState, boolean floatingActionButton) {
        this(context, drawerState, R.color.ui_toolbar_background, floatingActionButton);
    }

    /**
     * Colours are resolved from resources here, once, so the fields hold colour values rather than
     * resource ids.
     */
    public UiState(Context context, int drawerState, @ColorRes int toolbarBackground, boolean floatingActionButton) {
        this.drawerState = drawerState;
        this.floatingActionButton = floatingActionButton;
        this.colorToolbar = ContextCompat.getColor(context, R.color.toolbar);
        this.colorToolbarBackground = ContextCompat.getColor(context, toolbarBackground);
    }

    /**
     * The state of the active screen, or the default state when no screen has set one.
     */
    public static UiState getActive(Context context) {
        // While no state is set, each call builds a fresh default: drawer 0, so it is free, no
        // button and the default toolbar background.
        return active == null ? new UiState(context) : active;
    }

    public static void setActive(UiState state) {
        active = state;
    }
}
