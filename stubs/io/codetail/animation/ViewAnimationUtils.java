// Stand-in for the CircularReveal library's io.codetail.animation.ViewAnimationUtils (not served):
// creates the reveal with Android's own android.view.ViewAnimationUtils.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        // Before Lollipop there is no reveal clip: the radius still animates, so timing and listeners hold.
        Animator animator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius)
                : ValueAnimator.ofFloat(startRadius, endRadius);
        return new SupportAnimator(animator);
    }
}
