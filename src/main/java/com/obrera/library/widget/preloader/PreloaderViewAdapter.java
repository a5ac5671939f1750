/*
 * Gives callers one chainable API for showing, hiding and styling a loading overlay, whatever kind
 * of overlay view backs it. The constructor picks the overlay once, and createHandler wraps it in
 * a PreloaderAdaptee that forwards each call to the matching PreloaderBoxView or
 * PreloaderCoverView method. Calls the chosen view does not support fall through to the base
 * class's empty defaults, so with no usable overlay every call does nothing.
 */
package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.view.View;

import com.obrera.library.R;

import rx.Observable;

public class PreloaderViewAdapter {
    /**
     * White at alpha 126 of 255, so roughly half see-through.
     */
    public static final int COLOR_TRANSPARENT = Color.argb(126, 255, 255, 255);

    private final PreloaderAdaptee preloader;
    final View view;

    PreloaderViewAdapter(View view) {
        this.view = view;

        // A view that is itself an overlay is used directly; any other view, such as a screen
        // root, is searched for its preloader child.
        if(view instanceof PreloaderCoverView || view instanceof PreloaderBoxView) {
            preloader = createHandler(view);
        } else {
            // A null view, or a missing or unsupported child, reaches createHandler as neither
            // overlay type, so the adapter silently does nothing.
            preloader = createHandler(view == null ? null : view.findViewById(R.id.preloader));
        }
    }

    /**
     * Each setter forwards to the adaptee and returns this for chaining; the box overlay ignores
     * setColor, setGravity, setMargins and setLogoVisible, and the cover overlay ignores
     * setScrimColor.
     */
    public PreloaderViewAdapter setScrimColor(Integer color) {
        preloader.setScrimColor(color);

        return this;
    }

    public PreloaderViewAdapter setBackgroundColor(Integer color) {
        preloader.setBackgroundColor(color);

        return this;
    }

    public PreloaderViewAdapter setColor(Integer color) {
        preloader.setColor(color);

        return this;
    }

    public PreloaderViewAdapter setGravity(int gravity) {
        preloader.setGravity(gravity);

        return this;
    }

    public PreloaderViewAdapter setMargins(int left, int top, int right, int bottom) {
        preloader.setMargins(left, top, right, bottom);

        return this;
    }

    public PreloaderViewAdapter setLogoVisible(boolean visible) {
        preloader.setLogoVisible(visible);

        return this;
    }

    public void hide() {
        preloader.hide();
    }

    /**
     * Passes true for addProgressToLabel, so the box overlay is asked to put the progress into the
     * label; the cover overlay only checks whether progress is non-null.
     */
    public void show(String label, Integer progress) {
        preloader.show(label, progress, true, true);
    }

    public void show(@StringRes int text, boolean progressbar) {
        show(getString(text), progressbar);
    }

    /**
     * Resolves the resource through the overlay's context; the base adaptee has none, so an
     * unsupported overlay gets "?" instead of a lookup.
     */
    private String getString(@StringRes int text) {
        final Context context = preloader.getContext();
        return context == null ? "?" : context.getString(text);
    }

    public void show(String text, boolean progressbar) {
        // A true flag becomes progress 1 only so the adaptee sees a non-null value; with false,
        // the box overlay takes its label-only showProgress path.
        preloader.show(text, progressbar ? 1 : null, false, true);
    }

    /**
     * Unlike the show variants, passes false for showPreloader so the box overlay shows the text
     * without the preloader; the cover overlay ignores that flag.
     */
    public void showMessage(String text) {
        preloader.show(text, null, false, false);
    }


    /**
     * Only the cover overlay shows the buttons; the box overlay shows just the text and drops both
     * listeners.
     */
    public void show(@StringRes int text, @StringRes int buttonTitle, View.OnClickListener buttonOkListener, View.OnClickListener buttonCloseListener) {
        preloader.show(text, buttonTitle, buttonOkListener, buttonCloseListener);
    }

    public Observable<Void> showWithCountdown(@StringRes int message, boolean multiline) {
        return showWithCountdown(getString(message), multiline);
    }

    public Observable<Void> showWithCountdown(CharSequence message, boolean multiline) {
        // The countdown time is fixed at 20 here. Only the cover overlay returns a real countdown;
        // other overlays return an Observable that completes at once without emitting.
        return preloader.showWithCountdown(20, message, multiline);
    }

    private PreloaderAdaptee createHandler(View view) {
        return view instanceof PreloaderBoxView
                ? createHandlerPreloaderBox((PreloaderBoxView) view)
                : view instanceof PreloaderCoverView
                ? createHandlerPreloaderCoverView((PreloaderCoverView) view)
                : new PreloaderAdaptee() {};
    }

    private PreloaderAdaptee createHandlerPreloaderBox(final PreloaderBoxView view) {
        return new PreloaderAdaptee() {
            @Override public void hide() {
                view.hideProgress();
            }
            // Resolves the text through the view's context and reuses the string show with null
            // progress, so the box shows the label with the preloader and no progress.
            @Override public void show(@StringRes int text, @StringRes int buttonTitle, View.OnClickListener buttonOkListener, View.OnClickListener buttonCloseListener) {
                show(view.getContext().getString(text), null, false, true);
            }
            @Override public Context getContext() {
                return view.getContext();
            }
            @Override public void setScrimColor(Integer color) {
                view.setScrimColor(color);
            }
            @Override protected void setBackgroundColor(Integer color) {
                view.setMainBackgroundColor(color);
            }
            @Override protected void show(String label, Integer progress, boolean addProgressToLabel, boolean showPreloader) {
                if(progress == null)    view.showProgress(label, showPreloader);
                else                    view.showProgress(label, progress, addProgressToLabel, showPreloader);
            }
        };
    }

    private PreloaderAdaptee createHandlerPreloaderCoverView(final PreloaderCoverView view) {
        return new PreloaderAdaptee() {
            @Override public void hide() {
                view.cancel();
            }
            @Override protected void show(String label, Integer progress, boolean addProgressToLabel, boolean showPreloader) {
                // The cover view only tells progress present from absent; the value itself,
                // addProgressToLabel and showPreloader are not used.
                view.show(label, progress != null);
            }
            @Override public void show(@StringRes int text, @StringRes int buttonTitle, View.OnClickListener buttonOkListener, View.OnClickListener buttonCloseListener) {
                view.show(text, buttonTitle, buttonOkListener, buttonCloseListener);
            }
            @Override public Observable<Void> showWithCountdown(long time, CharSequence message, boolean multiline) {
                return view.showWithCountdown(time, message, multiline);
            }
            @Override public Context getContext() {
                return view.getContext();
            }
            @Override protected void setBackgroundColor(Integer color) {
                view.setMainBackgroundColor(color);
            }
            @Override protected void setColor(Integer color) {
                view.setMainColor(color);
            }
            @Override protected void setGravity(int gravity) {
                view.setGravity(gravity);
            }
            @Override protected void setMargins(int left, int top, int right, int bottom) {
                view.setMargins(left, top, right, bottom);
            }
            @Override protected void setLogoVisible(boolean visible) {
                view.setLogoVisible(visible);
            }
        };
    }

    /**
     * Every method has an empty or null default, so each overlay wrapper overrides only what its
     * view supports.
     */
    private abstract class PreloaderAdaptee {
        protected void hide() {}
        protected void show(@StringRes int text, @StringRes int buttonTitle, View.OnClickListener buttonOkListener, View.OnClickListener buttonCloseListener) {}
        protected Observable<Void> showWithCountdown(long time, CharSequence message, boolean multiline) {
            return Observable.empty();
        }
        protected Context getContext() {
            return null;
        }
        protected void setScrimColor(Integer color) {}
        protected void show(String label, Integer progress, boolean addProgressToLabel, boolean showPreloader) {}
        protected void setBackgroundColor(Integer color) {}
        protected void setColor(Integer color) {}
        protected void setGravity(int gravity) {}
        protected void setMargins(int left, int top, int right, int bottom) {}
        protected void setLogoVisible(boolean visible) {}
    }
}
