/*
 * Builds the button's animators: growing and moving it onto the circle center given by
 * FabAnimationData, moving it back from wherever it is, resetting it at once, and tinting it by
 * interpolating a MULTIPLY color filter with ArgbEvaluator.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.design.widget.FloatingActionButton;

import com.obrera.library.services.utility.System;

class FabAnimation {
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    Animator createAnimatorOpen(FloatingActionButton button, final FabAnimationData data) {
        // Scales the button so its width matches the circle diameter; radius 40 and width 56 give
        // 80 / 56 ≈ 1.43.
        final float scale = data.radius * 2 / data.fabSize.x;

        final AnimatorSet animatorSet = new AnimatorSet();
        // With center.x = paperWidth / 2 the X shift is -margin + fabWidth / 2 - paperWidth / 2,
        // mirrored in RTL; margin 16, width 56 and paper 300 give -138. With center.y =
        // paperHeight + margin - radius the Y shift reduces to fabHeight / 2 - radius, e.g. 28 -
        // 40 = -12.
        animatorSet.playTogether(
                // Scale out
                ObjectAnimator.ofFloat(button, "scaleX", 1f, scale),
                ObjectAnimator.ofFloat(button, "scaleY", 1f, scale),
                // Move to circle center
                ObjectAnimator.ofFloat(button, "translationX", 0, (System.isRTL(button.getContext()) ? -1 : 1) * (-data.margin + data.fabSize.x / 2 - data.paperWidth + data.center.x)),
                ObjectAnimator.ofFloat(button, "translationY", 0, -data.margin + data.fabSize.y / 2 - data.paperHeight + data.center.y)
        );
        return animatorSet;
    }

    /**
     * Starts from the button's current scale and translation, so a close also works from a partly
     * opened state.
     */
    Animator createAnimatorClose(FloatingActionButton button) {
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                // Scale in
                ObjectAnimator.ofFloat(button, "scaleX", button.getScaleX(), 1f),
                ObjectAnimator.ofFloat(button, "scaleY", button.getScaleY(), 1f),
                // Move out from center
                ObjectAnimator.ofFloat(button, "translationX", button.getTranslationX(), 0),
                ObjectAnimator.ofFloat(button, "translationY", button.getTranslationY(), 0)
        );
        return animatorSet;
    }

    /**
     * Filters getBackground, while createAnimatorTint filters getContentBackground.
     */
    void closeInstant(FloatingActionButton button, @ColorInt int color) {
        button.setScaleX(1);
        button.setScaleY(1);
        button.setTranslationX(0);
        button.setTranslationY(0);
        button.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * The evaluator sets the filter on the drawable as a side effect and returns null; the
     * drawable is captured once when the animator is created.
     */
    Animator createAnimatorTint(FloatingActionButton button, @ColorInt int colorFrom, @ColorInt int colorTo) {
        final Drawable drawable = button.getContentBackground();

        return ValueAnimator.ofObject(new TypeEvaluator() {
                    @Override
                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                        drawable.setColorFilter((Integer) evaluator.evaluate(fraction, startValue, endValue), PorterDuff.Mode.MULTIPLY);
                        drawable.invalidateSelf();
                        return null;
                    }
                },
                colorFrom,
                colorTo
        );
    }
}
