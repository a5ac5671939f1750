/*
 * Holds the outlines of a chain of walls in list order and treats that order as a ring: the
 * neighbour lookups wrap past either end. getPath walks the ring along each wall's bottom edge to
 * form one closed outline, and it bridges gaps through the cap points. Height and origin are taken
 * from the first wall.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class WallsInfo {

    private final WallsInfoWall[] list;
    private Float height = null;

    WallsInfo(WallsInfoWall[] list) {
        this.list = list;
    }

    public float getHeight() {
        if (height == null) {
            // The height is cached on the first call, so later changes to the first wall's height
            // are not seen. An empty list gives 0.
            height = list.length > 0 ? list[0].wall.getHeight() : 0f;
        }
        return height;
    }

    public Vector2 getOrigin() {
        // Returns null when there are no walls.
        return list.length > 0 ? list[0].wall.getOrigin(new Vector2()) : null;
    }

    public WallsInfoWall[] get() {

        return list;
    }

    public WallsInfoWall get(Wall wall) {

        // Matches by reference, not by equals.
        for (WallsInfoWall item : list) {
            if (item.wall == wall) {
                return item;
            }
        }
        return null;
    }

    public WallsInfoWall getPrevious(WallsInfoWall wall) {

        return getWithDelta(wall, -1);
    }

    public WallsInfoWall getNext(WallsInfoWall wall) {

        return getWithDelta(wall, 1);
    }

    /**
     * Returns null when there are fewer than two walls, when wall is null, or when wall is not in
     * the list. An index that falls out of range wraps. For example, with 4 walls, position 0 with
     * delta -1 gives index 3, and position 3 with delta 1 gives index 0.
     */
    public WallsInfoWall getWithDelta(WallsInfoWall wall, int delta) {

        if (list.length > 1 && wall != null) {
            Integer position = null;

            for (int i = 0; i < list.length; i++) {
                if (list[i] == wall) {
                    position = i;
                    break;
                }
            }

            return position == null ? null :
                    list[(position += delta) < 0 ? list.length - 1 :
                            position >= list.length ? 0 : position];
        }
        return null;
    }

    public Vector2[] getPath() {
        List<Vector2> path = new ArrayList<>();

        // Fewer than three walls yields an empty array.
        if (list.length > 2) {
            for (WallsInfoWall wall : list) {
                WallsInfoWall previous = getPrevious(wall);

                // When the previous wall has several end caps and its bottom does not meet this
                // wall's bottom, the cap points are added to bridge the gap.
                if (previous.end.length > 1 && !previous.bottom.end.equals(wall.bottom.start)) {
                    addPoint(path, previous.end[0].start);
                    addPoint(path, wall.start[0].start);
                }

                addPoint(path, wall.bottom.start);
                addPoint(path, wall.bottom.end);
            }
        }

        return path.toArray(new Vector2[path.size()]);
    }

    private void addPoint (List<Vector2> path, Vector2 point) {

        // Drops a point equal to the last one added, so walls that share a corner do not repeat
        // it.
        if (path.isEmpty() || !path.get(path.size() - 1).equals(point)) {
            path.add(point);
        }
    }
}
