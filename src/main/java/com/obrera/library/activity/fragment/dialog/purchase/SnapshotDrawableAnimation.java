/*
 * Cross-fades between two drawables stacked as layers 0 and 1 of a LayerDrawable, with optional
 * automatic switching. animateToNextImage fades the top drawable out over 750 ms to reveal the
 * other one. It then swaps their layers and restores the faded drawable's alpha underneath over
 * 500 ms, while the animating flag blocks overlapping runs. queueNextAutoPlay keeps a single
 * pending delayed subscription that triggers the next switch, and it is armed again whenever an
 * animation ends.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SnapshotDrawableAnimation extends LayerDrawable {
    private static final int ANIMATION_DURATION_STEP_0 = 750, ANIMATION_DURATION_STEP_1 = 500;
    private static final int AUTO_PLAY_DELAY = 5000;
    private final Drawable[] drawables;
    private boolean animating = false;
    /**
     * Index into drawables of the one currently on top; layer 1 is drawn over layer 0, so it
     * starts at 1.
     */
    private int main = 1;
    private Subscription autoPlaySubscription = null;
    private boolean autoPlayEnabled = false;

    private SnapshotDrawableAnimation(Drawable[] drawables) {
        super(drawables);
        this.drawables = drawables;
        // Layer ids equal the layer indexes, so setDrawableByLayerId can move drawables between
        // the two layers.
        setId(0, 0);
        setId(1, 1);
    }

    public SnapshotDrawableAnimation(Context context, @DrawableRes int res0, @DrawableRes int res1) {
        // Both drawables are mutated so the alpha changes made here do not spread to other users
        // of the same resources.
        this(new Drawable[]{
                ContextCompat.getDrawable(context, res0).mutate(),
                ContextCompat.getDrawable(context, res1).mutate()
        });
    }

    void setAutoPlayEnabled(boolean state) {
        autoPlayEnabled = state;
        queueNextAutoPlay();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    void animateToNextImage() {
        if (animating) {
            return;
        }

        // main is switched to the other index before the animation runs; for example, from 1 it
        // becomes 0, the drawable being revealed.
        final int main2 = main == 1 ? 0 : 1;
        final Drawable main = drawables[this.main];
        final Drawable main2D = drawables[main2];
        this.main = main2;

        this.animating = true;

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(
                animateToNextImageStep0(main),
                animateToNextImageStep1(main, main2D)
        );
        set.start();
    }

    private Animator animateToNextImageStep0(Drawable main) {
        Animator a = ObjectAnimator.ofInt(main, "alpha", 255, 0);
        a.setDuration(ANIMATION_DURATION_STEP_0)
                .setInterpolator(new DecelerateInterpolator());
        return a;
    }


    private Animator animateToNextImageStep1(Drawable main, Drawable main2D) {
        Animator a = ObjectAnimator.ofInt(main, "alpha", 0, 255);
        main.setAlpha(0);
        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start of step 1, the faded drawable moves to the bottom layer and the
                // revealed one to the top, with both layers cleared first.
                setDrawableByLayerId(0, null);
                setDrawableByLayerId(1, null);
                setDrawableByLayerId(0, main);
                setDrawableByLayerId(1, main2D);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                main.setAlpha(255);
                queueNextAutoPlay();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel is handled as an end, so alpha is restored, auto-play is queued again
                // and animating is reset.
                this.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        a.setDuration(ANIMATION_DURATION_STEP_1)
                .setInterpolator(new AccelerateInterpolator());
        return a;
    }

    /**
     * Cancels any pending auto-play and, if enabled, subscribes with a 5000 ms delay; the body
     * then runs on the main thread, switches the image and queues again. Since onAnimationEnd also
     * queues again, the next switch starts 5000 ms after an animation's 1250 ms (750 + 500)
     * finish.
     */
    private void queueNextAutoPlay() {
        if (autoPlaySubscription != null) {
            autoPlaySubscription.unsubscribe();
        }

        if (autoPlayEnabled) {
            autoPlaySubscription = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    if (autoPlayEnabled) {
                        animateToNextImage();
                        autoPlaySubscription = null;
                    }
                    subscriber.onCompleted();
                    queueNextAutoPlay();
                }
            })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .delaySubscription(AUTO_PLAY_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe();
        }
    }
}
