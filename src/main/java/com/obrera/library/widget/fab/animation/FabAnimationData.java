/*
 * Holds the geometry of one transition: the button size, the paper size and margin, the small
 * circle radius, the large reveal radius and the circle center. Each open or close builds a fresh
 * instance.
 */
package com.obrera.library.widget.fab.animation;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.obrera.library.R;

class FabAnimationData {
    final PointF fabSize;
    final int paperWidth;
    final int paperHeight;
    final int margin;
    final float radiusBig;
    final int radius;
    final Point center;

    FabAnimationData(FloatingActionButton button, int paperWidth, int paperHeight, int margin, int radius) {
        fabSize = new PointF(button.getWidth(), button.getHeight());

        // A button that is not laid out yet reports 0; it is then measured with an AT_MOST bound
        // from a dimension resource.
        if (fabSize.x == 0 || fabSize.y == 0) {
            final int size = button.getResources().getDimensionPixelSize(R.dimen.catalog_view_width);

            button.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST));
            fabSize.set(button.getMeasuredWidth(), button.getMeasuredHeight());
        }

        this.paperWidth = paperWidth;
        this.paperHeight = paperHeight;
        this.margin = margin;
        this.radius = radius;

        // Hypotenuse of paperWidth / 2 (integer division) and paperHeight - radius; width 300,
        // height 400 and radius 40 give sqrt(150² + 360²) = 390.
        radiusBig = (float)Math.sqrt(Math.pow(paperWidth / 2, 2) + Math.pow(paperHeight - this.radius, 2));

        // Horizontally centered, vertically radius above paperHeight + margin; 300, 400, 16 and 40
        // give (150, 376).
        center = new Point(paperWidth / 2, paperHeight + margin - radius);
    }
}
