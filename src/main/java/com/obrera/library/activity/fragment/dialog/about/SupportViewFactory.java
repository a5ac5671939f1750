/*
 * Strategy interface that builds the Support tab's view for the About dialog it is given.
 */
package com.obrera.library.activity.fragment.dialog.about;

import android.view.View;

/**
 * Makes the Support tab of the About dialog.
 */
public interface SupportViewFactory {
    View factory(About about);
}
