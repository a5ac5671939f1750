/*
 * Overlay that shows a spinning circle, a determinate progress bar, or only a label, over a tinted
 * box, and hides itself when told to. The show and hide methods only set fields (bar, progress,
 * progressLabel, show) and then call reset. reset rebuilds every child's state from those fields
 * on the main thread. The bar field has three states: false selects the circle, true the bar, and
 * null neither. Application.inject supplies the Formatter during construction, before the layout
 * is inflated.
 */
package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.badlogic.gdx.math.MathUtils;
import com.obrera.library.R;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.drawable.Drawable;

import javax.inject.Inject;

public class PreloaderBoxView extends FrameLayout {
    @Inject
    protected Formatter formatter;

    /**
     * Null hides both indicators, true shows the determinate bar and false the circle; it starts
     * as false, so a fresh view shows the circle.
     */
    private Boolean bar = false;
    private int progress = 0;
    private String progressLabel = null;
    private boolean show = true;
    private View preloaderBackground = null;
    /**
     * Tint for the rounded box background; null falls back to the active UiState toolbar
     * background color.
     */
    private Integer backgroundColor = null;
    /**
     * Color for the whole view behind the box; when null, reset picks white for the circle and the
     * adapter's transparent color otherwise.
     */
    private Integer colorScrim = null;

    public PreloaderBoxView(Context context) {
        super(context);
        initialize(context);
    }

    public PreloaderBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PreloaderBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    void setMainBackgroundColor(Integer color) {
        backgroundColor = color;
        reset();
    }

    private void initialize(Context context) {
        Application.inject(this);
        View.inflate(context, R.layout.view_preloader, this);
        final ProgressBar progressbar = (ProgressBar) findViewById(R.id.preloader_bar);
        preloaderBackground = findViewById(R.id.preloader_background);
        int color = ContextCompat.getColor(context, R.color.preloader);
        // The spinner drawable and the determinate drawable of the bar both get the same preloader
        // color.
        progressbar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressbar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // A clickable view consumes touches, so taps on the overlay do not reach views underneath.
        setClickable(true);
        reset();
    }

    private void reset() {
        // Off the main thread the whole rebuild is posted to this view and runs later on the main
        // thread.
        if (!com.obrera.library.services.utility.System.getIsMainThread()) {
            post(this::reset);
            return;
        }

        int visibility;

        if (!show) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;

            preloaderBackground.setBackground(Drawable.tint(ContextCompat.getDrawable(getContext(), R.drawable.background_preloader),
                    backgroundColor != null ? backgroundColor : UiState.getActive(getContext()).colorToolbarBackground));

            final View viewCircle = findViewById(R.id.preloader_circle);
            final TextView viewLabel = (TextView) findViewById(R.id.preloader_text);
            final ProgressBar viewBar = (ProgressBar) findViewById(R.id.preloader_bar);

            if (progressLabel != null && !progressLabel.isEmpty()) {
                viewLabel.setVisibility(View.VISIBLE);
                viewLabel.setText(progressLabel);
            } else {
                viewLabel.setVisibility(View.GONE);
            }

            // Example: with no scrim and bar false the view turns white; with bar true or null it
            // gets the adapter's transparent color.
            setBackgroundColor(colorScrim != null ? colorScrim : bar != null && !bar ? Color.WHITE : PreloaderViewAdapter.COLOR_TRANSPARENT);

            final int visibilityBar;
            final int visibilityCircle;

            if (bar == null) {
                visibilityBar = View.GONE;
                visibilityCircle = View.GONE;
            } else if (bar) {
                visibilityBar = View.VISIBLE;
                visibilityCircle = View.GONE;
                // Progress is pushed to the bar only in bar mode, and showProgress has already
                // clamped it to 0–100.
                viewBar.setProgress(progress);
            } else {
                visibilityBar = View.GONE;
                visibilityCircle = View.VISIBLE;
            }

            if (viewBar.getVisibility() != visibilityBar) {
                viewBar.setVisibility(visibilityBar);
            }

            if (viewCircle.getVisibility() != visibilityCircle) {
                viewCircle.setVisibility(visibilityCircle);
            }
        }

        if (getVisibility() != visibility) {
            setVisibility(visibility);
        }
    }

    /**
     * Only stores the color; it takes effect the next time reset runs, for example through a show
     * or hide call.
     */
    void setScrimColor(Integer color) {
        colorScrim = color;
    }

    PreloaderBoxView hideProgress() {
        show = false;
        reset();
        return this;
    }

    PreloaderBoxView showProgress(String title, boolean showPreloader) {
        // Example: showPreloader true shows the circle, false shows only the label; the stored
        // progress value is left as it was.
        bar = showPreloader ? false : null;
        show = true;
        progressLabel = title;
        reset();
        return this;
    }

    PreloaderBoxView showProgress(String title, int progress, boolean showProgressNumber, boolean showPreloader) {
        bar = showPreloader ? true : null;
        show = true;
        // Example: progress 150 is clamped to 100 and the formatter receives 1.0f; -5 becomes 0
        // and the formatter receives 0.0f.
        this.progress = MathUtils.clamp(progress, 0, 100);
        // The percentage follows a space only when showProgressNumber is set; an empty label makes
        // reset hide the text view.
        progressLabel = title + (showProgressNumber ? " " + formatter.percentage((float)this.progress / 100f) : "");
        reset();
        return this;
    }
}
