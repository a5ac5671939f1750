/*
 * Builds the paper's animators: a circular reveal around data.center, wrapped in
 * SupportAnimatorBridge so it can join an AnimatorSet, and a fade of the PopupView's contentAlpha
 * property.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.obrera.library.widget.popupview.PopupView;

import io.codetail.animation.ViewAnimationUtils;

class PaperAnimation {
    Animator createAnimatorOpen(View paper, FabAnimationData data) {
        return createAnimator(paper, data, true);
    }

    Animator createAnimatorClose(View paper, FabAnimationData data) {
        return createAnimator(paper, data, false);
    }

    /**
     * Growing goes from radius to radiusBig; shrinking runs the same two radii in reverse.
     */
    private Animator createAnimator(View paper, FabAnimationData data, boolean growing) {
        return new SupportAnimatorBridge(ViewAnimationUtils.createCircularReveal(paper, data.center.x, data.center.y, growing ? data.radius : data.radiusBig, growing ? data.radiusBig : data.radius));
    }

    Animator createAnimatorContent(PopupView paper, float start, float end) {
        return ObjectAnimator.ofFloat(paper, "contentAlpha", start, end);
    }
}
