/*
 * Geometry helpers for selecting and hit-testing editor drawables, mostly in screen space. A point
 * is tested against a widened rectangle, against a libGDX polygon in local coordinates through the
 * inverted matrix, or against a path turned into an Android Region. Every call reuses static
 * scratch objects, and each group of them is locked while in use. region() returns the shared
 * region, so its callers hold the region lock until they have read the result.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.badlogic.gdx.math.Polygon;

class Helper {

    /**
     * Default margin, in screen pixels, added around bounds for selection and hit tests.
     */
    private static final int SIZE_AURA = 10;

    private static final Region region = new Region();
    private static final Region regionTemp = new Region();
    private static final Path pathRegion = new Path();
    private static final Path pathContains = new Path();
    private static final Rect rectRegion = new Rect();
    private static final Rect rectContains = new Rect();
    private static final RectF rectFRegion = new RectF();
    private static final RectF rectFContains = new RectF();
    private static final RectF rectFSelected = new RectF();
    private static final RectF rectFContainsDrawable = new RectF();
    private static final PointF[] points = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
    private static final float[] matrixValues = new float[9];
    private static final float[] tempFloat4 = new float[4];

    private static final Matrix matrixTemp = new Matrix();
    private static Paint paint = null;

    /**
     * The highlight is the bounds widened by SIZE_AURA divided by the matrix scale, so the margin
     * measures 10 pixels once that matrix is applied.
     */
    static void drawSelected(final Canvas canvas, final RectF bounds, final Matrix matrix) {
        synchronized (rectFSelected) {
            rectFSelected.set(bounds);
            setRectAura(rectFSelected, matrix, SIZE_AURA);
            // Created on the first selection and reused afterwards; a translucent green fill.
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x6600b368);
            }
            canvas.drawRect(rectFSelected, paint);
        }
    }

    /**
     * Maps the screen point back into the polygon's local coordinates; a matrix that cannot be
     * inverted gives false.
     */
    static boolean contains(final Polygon polygon, final Matrix matrix, final PointF point) {
        boolean result = false;
        synchronized (matrixTemp) {
            if (matrix.invert(matrixTemp)) {
                tempFloat4[0] = point.x;
                tempFloat4[1] = point.y;
                // Reads the point from slots 0-1 and writes the mapped point into slots 2-3 of the
                // same array.
                matrixTemp.mapPoints(tempFloat4, 2, tempFloat4, 0, 1);
                result = polygon.contains(tempFloat4[2], tempFloat4[3]);
            }
            return result;
        }
    }

    /**
     * Point coordinates are truncated to int because a Region works in whole pixels, so x = 10.9
     * tests pixel 10.
     */
    static boolean contains(final Path path, final Matrix matrix, final PointF point) {
        synchronized (region) {
            return region(path, matrix).contains((int) point.x, (int) point.y);
        }
    }

    static boolean contains(final Path path, final Matrix matrix, final RectF rectF) {
        synchronized (rectContains) {
            // roundOut grows the rectangle to whole pixels so a fractional edge is not lost.
            rectF.roundOut(rectContains);
            return contains(path, matrix, rectContains);
        }
    }

    private static boolean contains(final Path path, final Matrix matrix, final Rect rect) {
        synchronized (region) {
            // The intersection overwrites the shared region; any overlap at all counts as
            // contained.
            region(path, matrix).op(rect, Region.Op.INTERSECT);
            return !region.isEmpty();
        }
    }

    static boolean contains(final DrawableEditor drawable, final PointF point) {
        return contains(drawable, point, SIZE_AURA);
    }

    /**
     * getBounds already returns screen bounds, so no matrix is applied and the aura is in screen
     * units.
     */
    static boolean contains(final DrawableEditor drawable, final PointF point, final float aura) {
        synchronized (rectFContainsDrawable) {
            drawable.getBounds(rectFContainsDrawable);
            return contains(rectFContainsDrawable, null, point, aura);
        }
    }

    static boolean contains(final RectF bounds, final Matrix matrix, final PointF point) {
        return contains(bounds, matrix, point, SIZE_AURA);
    }

    static boolean contains(final RectF bounds, final Matrix matrix, final PointF point, final float aura) {
        synchronized (rectFContains) {
            rectFContains.set(bounds);
            setRectAura(rectFContains, matrix, aura);
            // Without a matrix, a plain rectangle test is enough.
            if (matrix == null) {
                return rectFContains.contains(point.x, point.y);
            } else {
                // With a matrix, the widened rectangle becomes a four-corner path, so the test
                // honours any rotation or skew once the path is mapped.
                points[0].set(rectFContains.left, rectFContains.bottom);
                points[1].set(rectFContains.left, rectFContains.top);
                points[2].set(rectFContains.right, rectFContains.top);
                points[3].set(rectFContains.right, rectFContains.bottom);

                pathContains.reset();
                pathContains.moveTo(points[0].x, points[0].y);
                pathContains.lineTo(points[1].x, points[1].y);
                pathContains.lineTo(points[2].x, points[2].y);
                pathContains.lineTo(points[3].x, points[3].y);
                pathContains.close();

                return contains(pathContains, matrix, point);
            }
        }
    }

    /**
     * A negative inset grows the rectangle. The aura is divided by the matrix scale on each axis
     * so it ends up that many screen pixels wide: scale 2 with aura 10 widens by 5 local units.
     */
    private static void setRectAura(final RectF bounds, final Matrix matrix, final float aura) {
        synchronized (matrixValues) {
            if (matrix != null) {
                matrix.getValues(matrixValues);
                bounds.inset(-aura / (float) getMatrixScale(matrixValues, 0),
                        -aura / (float) getMatrixScale(matrixValues, 4));
            } else {
                bounds.inset(-aura, -aura);
            }
        }
    }

    /**
     * Length of one matrix column. Offset 0 pairs scale X with skew Y, and offset 4 pairs scale Y
     * with skew X, so a 90 degree rotation at scale 2 still gives 2.
     */
    private static double getMatrixScale(final float[] matrixValues, final int offset) {
        return Math.sqrt(Math.pow(matrixValues[offset], 2) + Math.pow(matrixValues[offset == 0 ? 3 : 1], 2));
    }

    /**
     * Region.setPath needs a clip region, so the path's own bounds, rounded out to whole pixels,
     * serve as the clip. The returned region is shared and valid only while the caller holds its
     * lock.
     */
    private static Region region(final Path path, final Matrix matrix) {
        pathRegion.set(path);
        if (matrix != null) {
            pathRegion.transform(matrix);
        }
        pathRegion.computeBounds(rectFRegion, true);
        rectFRegion.roundOut(rectRegion);
        regionTemp.set(rectRegion);
        region.setPath(pathRegion, regionTemp);
        return region;
    }
}
