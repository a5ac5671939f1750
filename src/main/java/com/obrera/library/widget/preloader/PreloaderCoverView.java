/*
 * Full-screen cover that shows a message, optionally with a spinner or with OK and Cancel buttons,
 * or a countdown that closes it when it runs out. Every content change goes through setContent,
 * which reposts itself to the main thread when called elsewhere. A generation counter, inProgress,
 * guarded by lock, ties each countdown to what is on screen. cancel increments it, and a countdown
 * whose captured value no longer matches stops updating the screen and reports an error. The show
 * methods call cancel first, so new content abandons any running countdown.
 */
package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.services.utility.RxUtils;

import rx.Observable;
import rx.Subscriber;

public class PreloaderCoverView extends FrameLayout {
    private TextView viewTitle = null;
    private TextView viewTimerTitle = null;
    private TextView viewTimerTitleMultiline = null;
    private TextView viewTimer = null;
    private ImageView viewIcon = null;
    private Button viewTimerButton = null;
    private Button viewButtonOk = null;
    private Button viewButtonCancel = null;
    private View viewContainerTimer = null;
    private View viewContainerMain = null;
    private LinearLayout viewContainer = null;
    private PreloaderBarView viewProgressBar = null;
    private View viewLayout = null;

    /**
     * Generation number of the current cover content, read and written only under lock; each
     * cancel and each countdown start increments it.
     */
    private int inProgress = 0;
    /**
     * Set by the timer button to end the current countdown early; cleared when a new countdown
     * starts.
     */
    private boolean dismissTimerEarlier = false;
    private final Object lock = new Object();
    private OnClickListener buttonCloseListener = null;
    private OnClickListener buttonOkListener = null;
    private Drawable icon = null;

    public PreloaderCoverView(Context context) {
        super(context);
        initialize(context);
    }

    public PreloaderCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PreloaderCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        inflate(context, R.layout.view_preloader_cover, this);

        viewTitle = (TextView) findViewById(R.id.preloader_cover_text);
        viewTimerTitle = (TextView) findViewById(R.id.preloader_cover_timer_title);
        viewTimerTitleMultiline = (TextView) findViewById(R.id.preloader_cover_timer_title_multiline);
        viewTimer = (TextView) findViewById(R.id.preloader_cover_timer);
        viewTimerButton = (Button) findViewById(R.id.preloader_cover_timer_button);
        viewButtonOk = (Button) findViewById(R.id.preloader_cover_button_ok);
        viewButtonCancel = (Button) findViewById(R.id.preloader_cover_button_cancel);
        viewContainerTimer = findViewById(R.id.preloader_cover_container_timer);
        viewContainerMain = findViewById(R.id.preloader_cover_container_main);
        viewProgressBar = (PreloaderBarView) findViewById(R.id.preloader_cover_progressbar);
        viewLayout = findViewById(R.id.preloader_cover_layout);
        viewContainer = (LinearLayout) findViewById(R.id.preloader_conver_container);
        viewIcon = (ImageView) findViewById(R.id.preloader_cover_image);

        // The untinted vector logo is kept in icon so setMainColor can tint it again from that
        // copy.
        viewIcon.setImageDrawable(icon = com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.logo_preloader, Color.WHITE));
        // Makes links inside the CharSequence passed to showWithCountdown tappable in the
        // multiline title.
        viewTimerTitleMultiline.setMovementMethod(LinkMovementMethod.getInstance());
        viewTimerTitleMultiline.setLinksClickable(true);

        // Stops nothing by itself; the countdown loop checks this flag after each 100 ms sleep.
        viewTimerButton.setOnClickListener(view -> {
            synchronized (lock) {
                dismissTimerEarlier = true;
            }
        });

        // Each button runs the caller's listener first, if one is set, and then hides the cover.
        viewButtonCancel.setOnClickListener(view -> {
            if (buttonCloseListener != null) {
                buttonCloseListener.onClick(view);
            }
            cancel();
        });

        viewButtonOk.setOnClickListener(view -> {
            if (buttonOkListener != null) {
                buttonOkListener.onClick(view);
            }
            cancel();
        });
    }

    void setLogoVisible(boolean visible) {
        viewIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    void setMargins(int left, int top, int right, int bottom) {
        // The cast requires the container to sit in a FrameLayout, because LayoutParams here means
        // FrameLayout.LayoutParams.
        LayoutParams params = (LayoutParams) viewContainer.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        viewContainer.setLayoutParams(params);
    }

    void setGravity(int gravity) {
        LayoutParams params = (LayoutParams) viewContainer.getLayoutParams();
        params.gravity = gravity;
        viewContainer.setLayoutParams(params);
    }

    void setMainColor(Integer color) {
        // Null means white; the same color goes to every text, both buttons, the spinner and the
        // logo.
        if (color == null) {
            color = Color.WHITE;
        }
        viewTitle.setTextColor(color);
        viewTimerTitle.setTextColor(color);
        viewTimerTitleMultiline.setTextColor(color);
        viewTimer.setTextColor(color);
        viewTimerButton.setTextColor(color);
        viewButtonOk.setTextColor(color);
        viewButtonCancel.setTextColor(color);
        viewProgressBar.setColor(color);
        viewIcon.setImageDrawable(com.obrera.library.widget.drawable.Drawable.tint(icon, color));
    }

    void setMainBackgroundColor(Integer color) {
        // Null falls back to the ui_toolbar_background color resource.
        if (color == null) {
            color = ContextCompat.getColor(getContext(), R.color.ui_toolbar_background);
        }
        viewLayout.setBackgroundColor(color);
    }

    /**
     * The listeners are stored after setContent; neither cancel nor the other show method clears
     * them, and that method hides the buttons.
     */
    void show(@StringRes int text, @StringRes int buttonTitle, View.OnClickListener buttonOk, View.OnClickListener buttonCancel) {
        cancel();
        setContent(null, getContext().getString(text), false, null, getContext().getString(buttonTitle), false);
        buttonOkListener = buttonOk;
        buttonCloseListener = buttonCancel;
    }

    void show(String text, boolean showProgressBar) {
        cancel();
        setContent(null, text, showProgressBar, null, null, false);
    }

    /**
     * Returns an Observable that, when subscribed, counts down time seconds and updates the timer
     * text once per whole second. It hides the cover and completes when the time runs out or the
     * timer button is pressed. It errors with "Canceled" if the cover was cancelled or replaced in
     * the meantime. Example: time 5 shows 5, then 4 after one second, and so on down to 0 at five
     * seconds.
     */
    Observable<Void> showWithCountdown(final long time, final CharSequence message, final boolean multiline) {
        final int inProgress;

        synchronized (lock) {
            // Taking a new generation invalidates any countdown still running, and the captured
            // value identifies this one.
            inProgress = ++this.inProgress;
            dismissTimerEarlier = false;
        }

        // The first frame shows the full time; passing the generation lets setContent drop it if a
        // newer one has started.
        setContent(time, message, false, inProgress, null, multiline);
        // The loop below runs in call, that is, when the returned Observable is subscribed through
        // RxUtils.background.
        return RxUtils.background(new Observable.OnSubscribe<Void>() {
            private boolean isCanceled() {
                synchronized (lock) {
                    return inProgress != PreloaderCoverView.this.inProgress;
                }
            }

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                long timeStart = System.currentTimeMillis();
                long seconds = 0;

                do {
                    // Elapsed time in whole seconds, rounded down: 2.7 s gives 2.
                    long secondsNew = (long) Math.floor((System.currentTimeMillis() - timeStart) / 1000f);

                    // Only a change of the whole second posts new text, so polling every 100 ms
                    // does not flood the main thread.
                    if (seconds != secondsNew) {
                        seconds = secondsNew;
                        setContent(time - seconds, message, false, inProgress, null, multiline);
                    }

                    // This check comes after the update so that 0 is displayed before the loop
                    // ends.
                    if (seconds >= time) {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }

                    synchronized (lock) {
                        if (dismissTimerEarlier) {
                            break;
                        }
                    }
                } while (!isCanceled());

                // Canceled means the generation moved on through an explicit cancel, a show call
                // or a newer countdown; early dismissal with the button is not a cancel and
                // completes normally.
                if (isCanceled()) {
                    subscriber.onError(new Exception("Canceled"));
                } else {
                    // cancel hides the cover and bumps the generation; off the main thread it is
                    // posted, so completion can be signalled before the view is hidden.
                    cancel();
                    subscriber.onCompleted();
                }
            }
        });
    }

    void cancel() {
        if (!com.obrera.library.services.utility.System.getIsMainThread()) {
            post(this::cancel);
            return;
        }

        setVisibility(GONE);
        synchronized (lock) {
            // Bumping the generation makes a running countdown's isCanceled return true and makes
            // setContent drop its pending updates.
            inProgress++;
        }
    }

    private void setContent(
            final Long time,
            final CharSequence title,
            final boolean progressbar,
            final Integer inProgress,
            final String buttonTitle,
            final boolean multilineTitle) {

        // Posting runs the whole call again later on the main thread, where the generation check
        // below takes place.
        if (!com.obrera.library.services.utility.System.getIsMainThread()) {
            post(() -> setContent(time, title, progressbar, inProgress, buttonTitle, multilineTitle));
            return;
        }

        // A null generation means content from show, which is applied unconditionally; a stale one
        // is dropped so a finished or replaced countdown cannot show the cover again.
        if (inProgress != null) {
            synchronized (lock) {
                if (inProgress != this.inProgress) {
                    return;
                }
            }
        }

        setVisibility(VISIBLE);
        // A null button title hides both OK and Cancel, because Cancel copies the OK button's
        // visibility.
        viewButtonOk.setVisibility(buttonTitle == null ? GONE : VISIBLE);
        viewButtonOk.setText(buttonTitle);
        viewButtonCancel.setVisibility(viewButtonOk.getVisibility());

        // A null time selects the plain message layout; any time, including 0, selects the
        // countdown layout.
        if (time == null) {
            viewTitle.setText(title);
            viewProgressBar.setVisibility(progressbar ? VISIBLE : GONE);
            viewContainerMain.setVisibility(VISIBLE);
            viewContainerTimer.setVisibility(GONE);
        } else {
            viewContainerMain.setVisibility(GONE);
            viewContainerTimer.setVisibility(VISIBLE);

            if (multilineTitle) {
                viewTimerTitleMultiline.setVisibility(VISIBLE);
                viewTimerTitleMultiline.setText(title);
                viewTimerTitle.setVisibility(GONE);
            } else {
                viewTimerTitleMultiline.setVisibility(GONE);
                viewTimerTitle.setVisibility(VISIBLE);
                viewTimerTitle.setText(title);
            }

            // The remaining seconds are put into the closing message string resource, and the
            // result is rendered as HTML.
            viewTimer.setText(Html.fromHtml(getContext().getString(R.string.closing_message_in_some_time, String.valueOf(time))));
        }
    }
}
