/*
 * Indeterminate ProgressBar whose spinning graphic is a PreloaderDrawable; every constructor runs
 * initialize, which starts it in white.
 */
package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class PreloaderBarView extends ProgressBar {
    public PreloaderBarView(Context context) {
        super(context);
        initialize();
    }

    public PreloaderBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PreloaderBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setIndeterminate(true);
        setColor(Color.WHITE);
    }

    /**
     * Replaces the indeterminate drawable with a new PreloaderDrawable in the given color rather
     * than tinting the existing one.
     */
    public void setColor(int color) {
        setIndeterminateDrawable(new PreloaderDrawable(color));
    }
}
