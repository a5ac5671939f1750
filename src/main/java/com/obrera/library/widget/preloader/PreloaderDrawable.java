/*
 * Drawable that fills a fixed spinner outline in one color and rotates it without stopping. The
 * shape is built once as a path in a 50x50 space. At draw time it is scaled and centered into the
 * padded canvas clip and drawn rotated by the current angle. An ObjectAnimator drives the rotation
 * through PropertyRotation, whose setter stores the angle and invalidates the drawable so each
 * frame is redrawn. The animation starts in the constructor and is later started or ended as
 * visibility changes.
 */
package com.obrera.library.widget.preloader;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PreloaderDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Holds the scaled copy of path that is actually drawn; path itself stays in 50x50 units.
     */
    private final Path pathTemp = new Path();
    private final Rect bounds = new Rect();
    private final Rect boundsOld = new Rect();
    private final Matrix matrix = new Matrix();
    private final Path path;
    private final ObjectAnimator animator;
    /**
     * Inset in pixels removed from each side of the clip before drawing, and reported through
     * getPadding.
     */
    private final int padding;

    /**
     * Current angle in degrees, from 0 to 360, written by the animator.
     */
    private int rotation = 0;

    private PreloaderDrawable(@ColorInt int color, int padding) {
        this.padding = padding;
        path = createPath();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // One turn takes 750 ms, repeats forever, and eases in and out on each turn.
        animator = ObjectAnimator.ofInt(this, new PropertyRotation(), 0, 360);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(750);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(valueAnimator -> valueAnimator.getAnimatedFraction());
        animator.start();
    }

    public PreloaderDrawable(@ColorInt int color) {
        this(color, 0);
    }

    public PreloaderDrawable(Context context, @ColorInt int color, @DimenRes int padding) {
        // The padding resource is converted to whole pixels once, at construction.
        this(color, context.getResources().getDimensionPixelSize(padding));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The canvas clip, not getBounds, defines the drawing area.
        canvas.getClipBounds(bounds);
        bounds.inset(padding, padding);

        if (!boundsOld.equals(bounds)) {
            prepareTempPath(bounds, path, pathTemp);
        }

        canvas.save();
        // The shape turns about the center of the padded bounds, which is also where
        // prepareTempPath centers it.
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        canvas.drawPath(pathTemp, paint);
        canvas.restore();
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        // Zero padding reports no padding; otherwise the padding is added to every side of the
        // given rect.
        if (this.padding == 0) {
            return false;
        }

        padding.left += this.padding;
        padding.right += this.padding;
        padding.top += this.padding;
        padding.bottom += this.padding;
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Moves the current point back to the origin so the next curve's coordinates act as absolute
     * ones.
     */
    private void cubicReset(Path path, double dx1, double dy1, double dx2, double dy2, double dx, double dy, PointF point) {
        point.set(0, 0);
        cubic(path, dx1, dy1, dx2, dy2, dx, dy, point);
    }

    // Relative cubic curve: coordinates are offsets from the current point, which is advanced afterwards
    private void cubic(Path path, double dx1, double dy1, double dx2, double dy2, double dx, double dy, PointF point) {
        path.cubicTo((float) (point.x + dx1), (float) (point.y + dy1), (float) (point.x + dx2), (float) (point.y + dy2), (float) (point.x + dx), (float) (point.y + dy));
        point.offset((float) dx, (float) dy);
    }

    // Spinner shape in a 50x50 coordinate space
    private Path createPath() {
        Path path = new Path();
        PointF point = new PointF(44.75713f, 18.4738f);
        path.moveTo(point.x, point.y);
        cubic(path, 0.703583, 2.104, 1.066615, 4.3069, 1.075375, 6.5254, point);
        cubicReset(path, 45.833196, 36.5056, 36.506027, 45.8338, 25.0, 45.834, point);
        cubicReset(path, 13.493971, 45.8338, 4.1668017, 36.5056, 4.1674927, 25.0, point);
        cubicReset(path, 4.1677287, 13.4934, 13.494626, 4.1662, 25.0, 4.166, point);
        cubic(path, 3.009117, 0.01, 5.980779, 0.6678, 8.710542, 1.9341, point);
        // lineTo uses absolute coordinates and does not move point, which does no harm because the
        // next call resets it.
        path.lineTo(35.441936f, 2.3216f);
        cubicReset(path, 32.176831, 0.8006, 28.61084, 0.0092, 25.0, 0.0, point);
        cubicReset(path, 11.193419, 0.0, 0.001, 11.1922, 0.0, 25.0, point);
        cubicReset(path, 0.0, 38.8069, 11.192754, 50.0, 25.0, 50.0, point);
        cubic(path, 13.807245, 0.0, 25.0, -11.1931, 25.0, -25.0, point);
        cubic(path, -0.01047, -2.6623, -0.446117, -5.3058, -1.301754, -7.8422, point);
        path.close();
        return path;
    }

    private void prepareTempPath(Rect bounds, Path source, Path destination) {
        // Example: bounds of 100x60 give scale 1.2 and a 60x60 shape, shifted so its center at
        // 25,25 lands on the bounds center.
        float scale = Math.min(bounds.width(), bounds.height()) / 50.0f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.centerX() - 25f * scale, bounds.centerY() - 25f * scale);
        source.transform(matrix, destination);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The animator follows visibility, so a hidden drawable stops invalidating itself.
        boolean result = super.setVisible(visible, restart);

        if (visible) {
            animator.start();
        } else {
            animator.end();
        }

        return result;
    }

    private static class PropertyRotation extends Property<PreloaderDrawable, Integer> {
        private PropertyRotation() {
            super(Integer.class, "rotation");
        }

        @Override
        public Integer get(PreloaderDrawable object) {
            return object.rotation;
        }

        @Override
        public void set(PreloaderDrawable object, Integer value) {
            // invalidateSelf asks the host to redraw, so each animated angle appears on screen.
            object.rotation = value;
            object.invalidateSelf();
        }
    }
}
