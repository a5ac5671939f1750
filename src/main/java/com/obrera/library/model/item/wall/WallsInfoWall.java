/*
 * Describes one wall as outline geometry. A middle line joins the wall's two points, and top and
 * bottom lines run offset on either side of it. Start and end caps join the bottom line to the top
 * line. getPath orders these into a closed ring of corners, and getPolygonPoints flattens that
 * ring into x,y floats. Fields are final, so a changed outline means a new instance.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

public class WallsInfoWall {

    public final Wall wall;

    public final LineSegment middle;
    public final LineSegment top;
    public final LineSegment bottom;
    public final LineSegment[] start;
    public final LineSegment[] end;

    public WallsInfoWall(WallsInfoWall info) {
        // Only the lines are carried over. The caps are rebuilt as single segments from top and
        // bottom, so multi-segment start or end arrays are lost in the copy.
        this (info.wall, info.top, info.middle, info.bottom);
    }

    public WallsInfoWall(Wall wall) {
        this.wall = wall;

        int minimumWidth = wall.getMinimumWidth();

        middle = new LineSegment(
                wall.getPoint(new Vector2(), false, true),
                wall.getPoint(new Vector2(), false, false)
        );

        // The perpendicular to the middle line sets which side is top. Top sits width minus
        // minimumWidth along it, and bottom sits minimumWidth the other way. For example, width 20
        // and minimumWidth 5 put top 15 out and bottom 5 back, 20 apart in total.
        Vector2 perpendicular = new Vector2(middle.direction).rotate90(1);
        Vector2 temp = new Vector2(perpendicular).scl(wall.getWidth() - minimumWidth);

        top = new LineSegment(
                new Vector2(middle.start).add(temp),
                temp.add(middle.end)
        );

        bottom = new LineSegment(
                new Vector2(middle.start).add(temp.set(perpendicular).scl(-minimumWidth)),
                temp.add(middle.end)
        );

        // Each cap runs from the bottom line's endpoint to the top line's endpoint on the same
        // side.
        start = new LineSegment[] {
                new LineSegment(
                        bottom.start,
                        top.start)
        };

        end = new LineSegment[] {
                new LineSegment(
                        bottom.end,
                        top.end)
        };
    }

    public WallsInfoWall(Wall wall, LineSegment top, LineSegment middle, LineSegment bottom, LineSegment[] start,  LineSegment[] end) {
        this.wall = wall;
        this.top = top;
        this.middle = middle;
        this.bottom = bottom;
        this.start = start;
        this.end = end;
    }

    public WallsInfoWall(Wall wall, LineSegment top, LineSegment middle, LineSegment bottom) {
        this (wall, top, middle, bottom,
                new LineSegment[] {
                        new LineSegment(
                                bottom.start,
                                top.start)
                },
                new LineSegment[] {
                        new LineSegment(
                                bottom.end,
                                top.end)
                }
        );
    }

    public Vector2[] getPath() {
        // The order is start cap starts, top.start, end cap ends in reverse, bottom.end, then
        // bottom.start. With single caps, start[0].start is bottom.start, so 5 points come out and
        // the last one repeats the first to close the ring.
        Vector2[] path = new Vector2[start.length + end.length + 3];
        int index = 0;

        for (LineSegment segment : start) {
            path[index++] = new Vector2(segment.start);
        }

        path[index++] = new Vector2(top.start);

        for (int i = end.length - 1; i >= 0; i--) {
            path[index++] = new Vector2(end[i].end);
        }

        path[index++] = new Vector2(bottom.end);
        path[index] = new Vector2(bottom.start);

        return path;
    }

    public float[] getPolygonPoints(boolean offsetWithOrigin) {
        Vector2[] path = getPath();
        // The closing duplicate is left out. For example, 5 path points give 4 corners, which is 8
        // floats.
        float[] points = new float[(path.length - 1) * 2];
        Vector2 origin = new Vector2();

        if (offsetWithOrigin) {
            wall.getOrigin(origin);
        }

        for (int i = 0; i < path.length - 1; i++) {
            // add changes the vector in place, so the y read next is offset as well. getPath
            // builds new vectors, so the wall's own segments are left unchanged.
            points[i * 2] = path[i].add(origin).x;
            points[i * 2 + 1] = path[i].y;
        }
        return points;
    }
}
