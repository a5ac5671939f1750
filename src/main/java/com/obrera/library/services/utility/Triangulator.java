/*
 * Turns polygons given as flat x,y float arrays into a flat array of triangle corners. Vector2
 * input is flattened first. orient then makes the outline counterclockwise and each hole
 * clockwise, and bridge splices the holes into the outline one at a time. The merged ring goes to
 * EarClippingTriangulator, and each triangle it returns is reordered when its winding differs from
 * the one requested. bridge relies on rightmost for where the cut starts and on isInside for which
 * copy of a repeated corner it attaches to.
 */
package com.obrera.library.services.utility;

import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.ShortArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Splits a simple polygon, optionally with holes, into triangles with libGDX's ear clipping. The
 * result holds three x,y corners (6 floats) per triangle, every triangle wound counterclockwise
 * (y up) when counterClockwise is set, clockwise otherwise.
 */
public class Triangulator {

    public static float[] triangulate(Vector2[] points, boolean counterClockwise) {
        final float[] xy = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[i * 2] = points[i].x;
            xy[i * 2 + 1] = points[i].y;
        }
        return triangulate(xy, counterClockwise);
    }

    public static float[] triangulate(float[] points, boolean counterClockwise) {
        return triangulate(points, null, counterClockwise);
    }

    /**
     * Each hole is joined to the outline by a cut along +x from its rightmost corner to the
     * nearest edge, which makes one polygon that ear clipping can take. Holes are joined from the
     * rightmost one leftwards, so a cut never crosses a hole joined later.
     */
    public static float[] triangulate(float[] outline, float[][] holes, boolean counterClockwise) {
        // Fewer than three points cannot form a triangle, so an empty array comes back, never
        // null.
        if (outline == null || outline.length < 6) {
            return new float[0];
        }
        float[] polygon = orient(outline, true);
        if (holes != null) {
            final List<float[]> list = new ArrayList<>();
            for (float[] hole : holes) {
                // Null holes and holes with fewer than three points are dropped without notice.
                if (hole != null && hole.length >= 6) {
                    // Holes run opposite to the outline, so the merged ring keeps the filled area
                    // on the same side as it goes around each hole.
                    list.add(orient(hole, false));
                }
            }
            Collections.sort(list, new Comparator<float[]>() {
                @Override
                public int compare(float[] a, float[] b) {
                    // Arguments are reversed, so the sort puts the largest rightmost x first.
                    return Float.compare(b[rightmost(b)], a[rightmost(a)]);
                }
            });
            for (float[] hole : list) {
                polygon = bridge(polygon, hole);
            }
        }
        final ShortArray indices = new EarClippingTriangulator().computeTriangles(polygon);
        // Each index gives one x,y pair, so the result has two floats per index; for example, 2
        // triangles are 6 indices and 12 floats.
        final float[] result = new float[indices.size * 2];
        for (int i = 0; i < indices.size; i += 3) {
            final int a = indices.get(i) * 2;
            int b = indices.get(i + 1) * 2, c = indices.get(i + 2) * 2;
            // Cross product of (b - a) and (c - a); positive means counterclockwise with y up. For
            // a = (0,0), b = (1,0), c = (0,1) it is 1*1 - 0*0 = 1.
            final float cross = (polygon[b] - polygon[a]) * (polygon[c + 1] - polygon[a + 1]) - (polygon[b + 1] - polygon[a + 1]) * (polygon[c] - polygon[a]);
            // Triangles with zero area keep the order the triangulator gave.
            if (cross != 0 && (cross > 0) != counterClockwise) {
                final int swap = b;
                b = c;
                c = swap;
            }
            result[i * 2] = polygon[a];
            result[i * 2 + 1] = polygon[a + 1];
            result[i * 2 + 2] = polygon[b];
            result[i * 2 + 3] = polygon[b + 1];
            result[i * 2 + 4] = polygon[c];
            result[i * 2 + 5] = polygon[c + 1];
        }
        return result;
    }

    private static float[] bridge(float[] polygon, float[] hole) {
        final int m = rightmost(hole);
        final float hx = hole[m], hy = hole[m + 1];
        final int n = polygon.length;
        int edge = -1;
        float nearest = Float.POSITIVE_INFINITY;
        // Casts a ray from the hole's rightmost corner along +x and keeps the nearest crossing at
        // or right of it. For example, with hy = 5, the edge (10,0) to (10,10) is crossed at x =
        // 10.
        for (int i = 0; i < n; i += 2) {
            final int j = (i + 2) % n;
            final float ay = polygon[i + 1], by = polygon[j + 1];
            // Horizontal edges are skipped, and so are edges whose y range does not include hy.
            if (ay == by || Math.min(ay, by) > hy || Math.max(ay, by) < hy) {
                continue;
            }
            // When an endpoint lies exactly at hy, its x is used directly instead of the
            // interpolated value.
            final float x = ay == hy ? polygon[i] : by == hy ? polygon[j] : polygon[i] + (hy - ay) * (polygon[j] - polygon[i]) / (by - ay);
            if (x >= hx && x < nearest) {
                nearest = x;
                edge = i;
            }
        }
        // If no edge lies to the right, the hole is left out and the polygon comes back unchanged.
        if (edge < 0) {
            return polygon;
        }
        // The cut ends at a new point on the edge, or where it meets a corner, at the occurrence
        // of that corner whose inner angle the cut enters (a corner shows twice once cut).
        int at = edge;
        boolean corner = false;
        for (int i = 0; i < n; i += 2) {
            if (polygon[i] == nearest && polygon[i + 1] == hy) {
                if (!corner || isInside(polygon, i, hx, hy)) {
                    at = i;
                }
                corner = true;
                if (isInside(polygon, at, hx, hy)) {
                    break;
                }
            }
        }
        // polygon up to the cut, hole from its rightmost corner round to it again, cut end again,
        // rest of the polygon
        final float[] result = new float[n + hole.length + (corner ? 4 : 6)];
        java.lang.System.arraycopy(polygon, 0, result, 0, at + 2);
        int k = at + 2;
        if (!corner) {
            result[k++] = nearest;
            result[k++] = hy;
        }
        // The loop condition is i <= hole.length, so the walk takes one point more than the hole
        // has and ends back on its rightmost corner.
        for (int i = 0; i <= hole.length; i += 2) {
            final int index = (m + i) % hole.length;
            result[k++] = hole[index];
            result[k++] = hole[index + 1];
        }
        result[k++] = nearest;
        result[k++] = hy;
        java.lang.System.arraycopy(polygon, at + 2, result, k, n - at - 2);
        return result;
    }

    /**
     * Whether the direction from corner i towards (x, y) lies within the polygon's inner angle
     * there; the polygon runs counterclockwise.
     */
    private static boolean isInside(float[] polygon, int i, float x, float y) {
        final int n = polygon.length;
        final int prev = (i + n - 2) % n, next = (i + 2) % n;
        final float cx = polygon[i], cy = polygon[i + 1];
        final float outX = polygon[next] - cx, outY = polygon[next + 1] - cy;
        final float inX = polygon[prev] - cx, inY = polygon[prev + 1] - cy;
        final float dx = x - cx, dy = y - cy;
        // For a counterclockwise polygon, a positive cross product of the outgoing and incoming
        // edges marks a convex corner. There the direction must lie strictly between the two
        // edges; at a reflex corner it is inside unless it falls in the outer convex wedge.
        if (outX * inY - outY * inX > 0) {
            return outX * dy - outY * dx > 0 && dx * inY - dy * inX > 0;
        }
        return !(inX * dy - inY * dx > 0 && dx * outY - dy * outX > 0);
    }

    private static int rightmost(float[] points) {
        // On ties the first corner wins. The result is the index of the x value, and the y value
        // is at index + 1.
        int index = 0;
        for (int i = 2; i < points.length; i += 2) {
            if (points[i] > points[index]) {
                index = i;
            }
        }
        return index;
    }

    private static float[] orient(float[] points, boolean counterClockwise) {
        float area = 0;
        // Shoelace sum, twice the signed area; it is positive when the points run counterclockwise
        // with y up.
        for (int i = 0, n = points.length; i < n; i += 2) {
            final int j = (i + 2) % n;
            area += points[i] * points[j + 1] - points[j] * points[i + 1];
        }
        if ((area > 0) == counterClockwise) {
            // A copy is returned even when no change is needed, so the caller's array is never
            // modified.
            return Arrays.copyOf(points, points.length);
        }
        final float[] reversed = new float[points.length];
        for (int i = 0, n = points.length; i < n; i += 2) {
            // Reverses the order of the points but keeps x before y within each pair.
            reversed[i] = points[n - 2 - i];
            reversed[i + 1] = points[n - 1 - i];
        }
        return reversed;
    }
}
