/*
 * An immutable 2D segment that stores copies of its endpoints, its length and a unit direction.
 * Intersection queries return MathUtils.INTERSECTION_NONE, a single shared vector compared by
 * identity, when there is no hit. project measures a point's distance along the segment through
 * MathUtils.project.
 */
package com.obrera.library.services.utility;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

public class LineSegment {

    public final Vector2 start;
    public final Vector2 end;
    public final float length;
    public final Vector2 direction;

    public LineSegment(LineSegment line) {
        this(line.start, line.end);
    }

    public LineSegment(Vector2 start, Vector2 end) {
        this.end = new Vector2(end);
        // The direction is end minus start, and the length is taken before normalizing. E.g. (0,0)
        // to (3,4) gives length 5 and direction (0.6, 0.8).
        Vector2 normal = new Vector2(this.end);

        this.start = new Vector2(start);
        this.direction = normal.sub(this.start);
        this.length = direction.len();
        this.direction.nor();
    }

    public Vector2 intersectionWithLine(LineSegment line) {
        Vector2 result = new Vector2();
        // Treats both segments as infinite lines, so the hit may lie outside either segment.
        return !Intersector.intersectLines(start, end, line.start, line.end, result) ? MathUtils.INTERSECTION_NONE : result;
    }

    public Vector2 intersectionWithLine(LineSegment line, Vector2 noIntersection) {
        Vector2 vector = intersectionWithLine(line);

        if (vector == MathUtils.INTERSECTION_NONE) {
            // copy, so the shared INTERSECTION_NONE marker is never modified
            vector = new Vector2(noIntersection);
        }

        return vector;
    }

    public Vector2 intersectionSegmentWithLine(LineSegment line) {
        Vector2 vector = intersectionWithLine(line);
        if (vector == MathUtils.INTERSECTION_NONE)
            return MathUtils.INTERSECTION_NONE;

        Vector2 test = new Vector2(vector);
        test.sub(start);

        // Keeps the hit only if it lies on this segment: no farther than length from start and on
        // the end side. A hit exactly at start gives a zero vector, which does not count as the
        // same direction.
        return test.len() > length || !direction.hasSameDirection(test) ? MathUtils.INTERSECTION_NONE : vector;
    }

    public Vector2 intersectionWithSegment(LineSegment line) {
        Vector2 result = new Vector2();
        return !Intersector.intersectSegments(start, end, line.start, line.end, result) ? MathUtils.INTERSECTION_NONE : result;
    }

    /**
     * Project point onto line
     *
     * @param point Point to project
     *
     * @return projected point distance from the start of the segment
     */
    public float project(Vector2 point) {
        return project(point, true);
    }

    public float project(Vector2 point, boolean clamped) {
        float projection = MathUtils.project(point, start, end);
        // Clamping limits the result to 0..length, so points beyond either end map to an endpoint
        // distance.
        if (clamped) projection = com.badlogic.gdx.math.MathUtils.clamp(projection, 0, length);
        return projection;
    }
}
