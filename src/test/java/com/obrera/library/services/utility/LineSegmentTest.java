/*
 * Checks LineSegment against the x axis from 0 to 10. A crossing line hits only inside the
 * segment, a parallel line never hits, and projection is clamped to the segment's length.
 */
package com.obrera.library.services.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.math.Vector2;

import org.junit.Test;

public class LineSegmentTest {

    @Test
    public void intersectsOnlyWithinTheSegment() {
        LineSegment wall = new LineSegment(new Vector2(0, 0), new Vector2(10, 0));
        Vector2 hit = wall.intersectionSegmentWithLine(new LineSegment(new Vector2(4, -1), new Vector2(4, 1)));
        assertEquals(4f, hit.x, 1e-4f);
        assertEquals(0f, hit.y, 1e-4f);
        // x = 12 lies past the end at 10, so the crossing line misses. The miss is the shared
        // MathUtils.INTERSECTION_NONE, compared by identity.
        assertSame(MathUtils.INTERSECTION_NONE, wall.intersectionSegmentWithLine(new LineSegment(new Vector2(12, -1), new Vector2(12, 1))));
        assertSame(MathUtils.INTERSECTION_NONE, wall.intersectionWithLine(new LineSegment(new Vector2(0, 1), new Vector2(10, 1))));
    }

    @Test
    public void projectsPointsClampedToTheSegment() {
        LineSegment wall = new LineSegment(new Vector2(0, 0), new Vector2(10, 0));
        assertEquals(3f, wall.project(new Vector2(3, 5)), 1e-4f);
        // (15,5) lies 15 along the axis, which is clamped to the length 10.
        assertEquals(10f, wall.project(new Vector2(15, 5)), 1e-4f);
    }
}
