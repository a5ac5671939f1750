/*
 * Adapts a SupportAnimator to android.animation.Animator so the reveal can join AnimatorSets and
 * take standard listeners. Calls are forwarded to the wrapped animator, and listeners are wrapped
 * so they receive this bridge as the animator.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

import io.codetail.animation.SupportAnimator;

class SupportAnimatorBridge extends Animator {
    private final SupportAnimator animator;
    /**
     * Kept here because getDuration reports this value, not the wrapped animator's.
     */
    private long duration = 0;

    SupportAnimatorBridge(SupportAnimator animator) {
        this.animator = animator;
    }

    /**
     * Start delay is not supported: it always reads 0 and setting it has no effect.
     */
    @Override
    public long getStartDelay() {
        return 0;
    }

    @Override
    public void setStartDelay(long startDelay) {
    }

    @Override
    public Animator setDuration(long duration) {
        try {
            // The value is stored before forwarding, so if the wrapped animator throws
            // IllegalStateException, getDuration still reports the new value while the real
            // duration is unchanged.
            animator.setDuration((int) (this.duration = duration));
        } catch (IllegalStateException ignored) {}
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setInterpolator(final TimeInterpolator value) {
        try {
            // Converts the TimeInterpolator into the Interpolator type the wrapped animator
            // accepts.
            animator.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    return value.getInterpolation(input);
                }
            });
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void end() {
        animator.end();
    }

    @Override
    public void setupEndValues() {
        animator.setupEndValues();
    }

    @Override
    public void setupStartValues() {
        animator.setupStartValues();
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    /**
     * A null listener is ignored; each callback passes this bridge, which the coordinator's
     * listeners receive as the animator.
     */
    @Override
    public void addListener(final AnimatorListener listener) {
        if (listener != null) {
            animator.addListener(new SupportAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart() {
                    listener.onAnimationStart(SupportAnimatorBridge.this);
                }

                @Override
                public void onAnimationEnd() {
                    listener.onAnimationEnd(SupportAnimatorBridge.this);
                }

                @Override
                public void onAnimationCancel() {
                    listener.onAnimationCancel(SupportAnimatorBridge.this);
                }

                @Override
                public void onAnimationRepeat() {
                    listener.onAnimationRepeat(SupportAnimatorBridge.this);
                }
            });
        }
    }
}
