/*
 * Checks the outlines that rooms get from 10-wide walls around the given centre-line corners. The
 * closed inner path lies 5 inside every wall and repeats its first point at the end, and each
 * wall's top line starts at an outer corner 5 outside. The room helper, which other tests also
 * use, runs wall i from corner i to corner i+1 and wraps the last wall back to the first.
 */
package com.obrera.library.model.item.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

import org.junit.Test;

/** Wall outlines of rooms as WallsBuilder builds them: inner (floor) outline and outer corners. */
public class WallsBuilderTest {

    /** A room of walls 10 wide between the corners given as x, y pairs. */
    public static ItemRoom room(float... xy) {
        // A trailing odd coordinate is dropped by the integer division.
        ItemWall[] walls = new ItemWall[xy.length / 2];
        for (int i = 0; i < walls.length; i++) {
            // The modulo closes the loop: with four corners, wall 3 runs from corner 3 back to
            // corner 0.
            int j = (i + 1) % walls.length;
            walls[i] = new ItemWall("w" + i, new ItemPoint("a" + i, new Vector2(xy[2 * i], xy[2 * i + 1])), new ItemPoint("b" + i, new Vector2(xy[2 * j], xy[2 * j + 1])));
        }
        return new ItemRoom("r", walls, null);
    }

    private static void assertPoints(Vector2[] points, float... xy) {
        // The number of points must match the pairs given, and each coordinate is compared within
        // 0.01.
        assertEquals(xy.length / 2, points.length);
        for (int i = 0; i < points.length; i++) {
            assertEquals("x" + i, xy[2 * i], points[i].x, 0.01f);
            assertEquals("y" + i, xy[2 * i + 1], points[i].y, 0.01f);
        }
    }

    private static Vector2[] outerCorners(ItemRoom room) {
        WallsInfoWall[] walls = room.getWallsInfo().get();
        Vector2[] corners = new Vector2[walls.length];
        // The start of each wall's top line is taken as the outer corner at that wall's first
        // point.
        for (int i = 0; i < walls.length; i++) corners[i] = walls[i].top.start;
        return corners;
    }

    @Test
    public void rectangularRoomOutline() {
        ItemRoom room = room(-200, -150, -200, 150, 200, 150, 200, -150);
        // Four corners give five path points because the path closes on itself; the corner at
        // -200, -150 moves inward to -195, -145.
        assertPoints(room.getWallsInfo().getPath(), -195, -145, -195, 145, 195, 145, 195, -145, -195, -145);
        assertPoints(outerCorners(room), -205, -155, -205, 155, 205, 155, 205, -155);

        // a thicker wall grows outwards only, and its neighbours meet it
        room.getChildren()[0].width = 30;
        // Outlines are rebuilt for the new width only after resetWalls.
        room.resetWalls();
        assertPoints(room.getWallsInfo().getPath(), -195, -145, -195, 145, 195, 145, 195, -145, -195, -145);
        // Wall 0 is the left wall at x = -200. Its inner side stays at -195 while its outer side
        // moves from -205 to -225, so all 20 extra units go outward.
        assertPoints(outerCorners(room), -225, -155, -225, 155, 205, 155, 205, -155);
    }

    @Test
    public void concaveAndSharpCorners() {
        ItemRoom room = room(0, 0, 0, 300, 200, 300, 200, 150, 400, 150, 400, 0);
        // The reflex corner at 200, 150 gets the inner point 195, 145 and the outer point 205,
        // 155.
        assertPoints(room.getWallsInfo().getPath(), 5, 5, 5, 295, 195, 295, 195, 145, 395, 145, 395, 5, 5, 5);
        assertPoints(outerCorners(room), -5, -5, -5, 305, 205, 305, 205, 155, 405, 155, 405, -5);

        // a thin triangle: the inner outline keeps 5 off each wall; the sharp tip is cut, not mitred far out
        ItemRoom triangle = room(0, 0, 0, 300, 30, 0);
        assertPoints(triangle.getWallsInfo().getPath(), 5, 5, 5, 199.75f, 24.475f, 5, 5, 5);
        WallsInfoWall side = triangle.getWallsInfo().get()[0];
        // Wall 0 ends at the sharp tip at 0, 300, which is cut into two end points instead of one
        // mitre point.
        assertEquals(2, side.end.length);
        // A long mitre would reach far past 300; the bound of 310 shows the tip stays close.
        assertTrue(side.top.end.y < 310);
    }
}
