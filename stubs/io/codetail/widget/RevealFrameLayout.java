// Stand-in for the CircularReveal library's io.codetail.widget.RevealFrameLayout (not served): the
// reveal clip comes from Android's ViewAnimationUtils, so this is a plain FrameLayout.
package io.codetail.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    /**
     * Only this constructor exists, whereas the library's RevealFrameLayout also takes an
     * AttributeSet, which inflating it from XML needs.
     */
    public RevealFrameLayout(Context context) {
        super(context);
    }
}
