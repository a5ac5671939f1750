/*
 * Runs the open and close transitions between a floating action button and a popup paper view.
 * Opening first scales, moves and tints the button toward a circle center inside the paper, then
 * reveals the paper in a circle and fades its content in; closing plays the paper half first and
 * the button half second. The flags open, disposed and animationInProgress decide whether a call
 * may start; only animationInProgress is guarded by lock, and the listener on the last animator of
 * a transition clears it. dispose marks the coordinator disposed, waits for a running transition,
 * closes if still open and waits again before completing.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.popupview.PopupView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class AnimationsCoordinator {
    /**
     * Total length of one transition; animate gives each of its two halves 500 / 2 = 250 ms.
     */
    private static final long DURATION = 500;
    private final int radiusCircleMedium;
    private final int circleMarginInPaper;
    private final int colorFab;
    private final int colorPaper;
    private final FloatingActionButton button;
    private final PopupView paper;
    private final FabAnimation animationFab;
    private final PaperAnimation animationPaper;
    /**
     * Paper width and height, copied from the caller's Point; each transition builds its geometry
     * from these values.
     */
    private final Point size = new Point();

    /**
     * Read and written only under lock; open and disposed are plain fields without it.
     */
    private boolean animationInProgress = false;
    private boolean open = false;
    private boolean disposed = false;

    private final Object lock = new Object();

    public AnimationsCoordinator(FloatingActionButton button, PopupView paper, Point size, int circleMarginInPaper, int radiusCircleMedium, @ColorInt int colorFab, @ColorInt int colorPaper) {
        this.radiusCircleMedium = radiusCircleMedium;
        this.circleMarginInPaper = circleMarginInPaper;
        this.colorFab = colorFab;
        this.colorPaper = colorPaper;
        this.size.set(size.x, size.y);

        this.button = button;
        this.paper = paper;

        animationFab = new FabAnimation();
        animationPaper = new PaperAnimation();

        // The paper stays hidden until an open transition shows it.
        paper.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns without effect when disposed, already open or animating; otherwise onFinished runs
     * when the paper content fade ends or is cancelled.
     */
    public void open(boolean instant, Runnable onFinished) {
        final boolean isAnimating;
        synchronized (lock) {
            isAnimating = animationInProgress;
        }

        if (disposed || isAnimating || open) return;
        // Set before any animator starts, so a second open during the transition returns early
        // even before animationInProgress is raised.
        open = true;
        synchronized (lock) {
            animationInProgress = true;
        }
        final FabAnimationData data = new FabAnimationData(button, size.x, size.y, circleMarginInPaper, radiusCircleMedium);

        Animator animatorPaper = animationPaper.createAnimatorOpen(paper, data);

        // With instant the durations are 0, so views are swapped at once; otherwise the swap waits
        // for the reveal to start, which comes after the whole button half because animate plays
        // the halves in sequence.
        if (instant) {
            paper.setVisibility(View.VISIBLE);
            button.setVisibility(View.INVISIBLE);
        } else {
            animatorPaper.addListener(new AnimatorListenerCoordinator() {
                @Override
                public void onAnimationStart(final Animator animation)
                {
                    paper.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                }
            });
        }
        Animator animatorPaperContent = animationPaper.createAnimatorContent(paper, 0, 1);
        animatorPaperContent.addListener(new AnimatorListenerFinish(onFinished));
        // First half moves the button and tints it from colorFab to colorPaper; second half
        // reveals the paper and fades its content from 0 to 1.
        animate(createSet(animationFab.createAnimatorOpen(button, data), animationFab.createAnimatorTint(button, colorFab, colorPaper)), createSet(animatorPaper, animatorPaperContent), instant);
    }

    /**
     * Polls every 20 ms at most 100 times, so it returns after about 2 seconds even if a
     * transition is still running; interruptions are swallowed and the loop goes on. It blocks the
     * calling thread.
     */
    private void waitWhileAnimating() {
        for (int i = 0; i < 100; i++) {
            boolean isAnimating;

            synchronized (lock) {
                isAnimating = animationInProgress;
            }

            if (!isAnimating) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Nothing happens until the result is subscribed; once disposed is set, open and close return
     * early, and completion is signalled after the close transition ends or the wait gives up.
     */
    public Observable<Void> dispose(boolean instant) {
        return RxUtils.background(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                disposed = true;
                // Lets a running open finish first, so open is settled before it is read.
                waitWhileAnimating();
                if (!open) {
                    subscriber.onCompleted();
                    return;
                }
                // closeInternal is subscribed on the main thread because it touches views;
                // completion is observed on the threadPool scheduler, where the second wait runs.
                Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        closeInternal(instant, null);
                        subscriber.onCompleted();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(SchedulersExtended.threadPool()).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        waitWhileAnimating();
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns without effect when disposed, animating or already closed.
     */
    public void close(boolean instant, final Runnable onFinished) {
        final boolean animationInProgress;
        synchronized (lock) {
            animationInProgress = this.animationInProgress;
        }
        if (disposed || animationInProgress || !open) return;
        closeInternal(instant, onFinished);
    }

    /**
     * Three paths: with the paper detached from any parent it marks closed, clears the flag and
     * runs onFinished right away; disposed with instant resets the button directly and hides both
     * views without running onFinished; otherwise it animates.
     */
    private void closeInternal(boolean instant, final Runnable onFinished) {
        open = false;
        if (paper.getParent() == null) {
            synchronized (lock) {
                animationInProgress = false;
            }
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        // Only reached from dispose; unlike a normal close, the button ends up hidden too.
        if (disposed && instant) {
            animationFab.closeInstant(button, colorFab);
            paper.setVisibility(View.INVISIBLE);
            button.setVisibility(View.INVISIBLE);
            return;
        }
        synchronized (lock) {
            animationInProgress = true;
        }
        final FabAnimationData data = new FabAnimationData(button, size.x, size.y, circleMarginInPaper, radiusCircleMedium);

        Animator animatorPaper = animationPaper.createAnimatorClose(paper, data);

        // Below Lollipop the button is shown before the paper shrinks instead of only when the
        // reveal ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button.setVisibility(View.VISIBLE);
        }

        animatorPaper.addListener(new AnimatorListenerCoordinator() {
            @Override
            public void onAnimationEnd(final Animator animation)
            {
                paper.setVisibility(View.INVISIBLE);
                button.setVisibility(View.VISIBLE);
            }
        });

        Animator animatorFab = animationFab.createAnimatorClose(button);
        animatorFab.addListener(new AnimatorListenerFinish(onFinished));
        // Paper half (reveal shrink, content 1 to 0) plays before the button half (tint colorPaper
        // to colorFab, move back); onFinished hangs on the button animator so it fires at the very
        // end.
        animate(createSet(animatorPaper, animationPaper.createAnimatorContent(paper, 1, 0)), createSet(animationFab.createAnimatorTint(button, colorPaper, colorFab), animatorFab), instant);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isAnimating() {
        synchronized (lock) {
            return animationInProgress;
        }
    }

    private Animator createSet(Animator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        return set;
    }

    /**
     * instant gives both halves duration 0 and plays them together; otherwise each half lasts 250
     * ms, the first accelerating and the second decelerating, played one after the other.
     */
    private void animate(Animator animator1, Animator animator2, boolean instant) {
        final long duration = instant ? 0 : DURATION / 2;

        animator1.setDuration(duration);
        animator2.setDuration(duration);

        AnimatorSet set = new AnimatorSet();

        if (instant) {
            set.playTogether(animator1, animator2);
        } else {
            animator1.setInterpolator(new AccelerateInterpolator());
            animator2.setInterpolator(new DecelerateInterpolator());

            set.playSequentially(animator1, animator2);
        }

        set.start();
    }

    /**
     * Empty listener where a cancel is forwarded to onAnimationEnd, so visibility swaps and the
     * flag reset also happen when a transition is cancelled.
     */
    private class AnimatorListenerCoordinator implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(final Animator animation) {}

        @Override
        public void onAnimationEnd(final Animator animation) {}

        @Override
        public void onAnimationCancel(final Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(final Animator animation) {}
    }
    /**
     * Clears animationInProgress before running the callback, so the callback itself may start the
     * next open or close.
     */
    private class AnimatorListenerFinish extends AnimatorListenerCoordinator {
        private final Runnable onFinished;

        private AnimatorListenerFinish(Runnable onFinished) {
            this.onFinished = onFinished;
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            synchronized (lock) {
                animationInProgress = false;
            }
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }

}
