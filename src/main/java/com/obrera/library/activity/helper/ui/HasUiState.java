/*
 * Implemented by screens so the host can ask how the drawer, toolbar and button should look.
 */
package com.obrera.library.activity.helper.ui;

import android.content.Context;

/**
 * A screen that tells how the drawer, toolbar and floating action button look while it is shown.
 */
public interface HasUiState {
    UiState getUiState(Context context);
}
