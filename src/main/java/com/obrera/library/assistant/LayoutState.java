/*
 * Collects candidate placements for furniture and turns the best of them into Layouts.
 * addResultIfValid keeps a candidate only if its center lies within the area geometry. It weights
 * the candidate by its distance from the wall center plus the number of clearance probes that fall
 * outside the area. createLayouts sorts candidates by that weight, lowest first, and wraps up to
 * max of them in new Layouts built from the base layout. Every point test moves one reused JTS
 * Point over a shared Coordinate.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.MathUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class LayoutState {
    final Vector2 temp = new Vector2(),
            wallCenter = new Vector2(),
            wallCenterOffsets[] = new Vector2[]{new Vector2(), new Vector2()},
            position = new Vector2();
    private final Coordinate pointCoordinate = new Coordinate();
    private final Point point = MathUtils.GEOMETRY_FACTORY.createPoint(pointCoordinate);
    private final List<LayoutFurniture> results = new ArrayList<>();

    private final Layout layout;
    final int step = 25;

    LayoutState(Layout layout) {
        this.layout = layout;
    }

    void addResultIfValid(Furniture furniture, Geometry geometryArea, LayoutBox box, Vector2 position, float distanceFromWallCenter) {
        //check if position is inside layout geometry
        if (isValidPosition(geometryArea, position)) {
            // Builds a fresh box at the position so the caller can go on reusing box.
            LayoutBox boxResult = new LayoutBox(box, position);
            results.add(new LayoutFurniture(furniture, boxResult, distanceFromWallCenter, computeClearance(geometryArea, furniture, boxResult)));
        }
    }

    private boolean isValidPosition(Geometry geometryArea, Vector2 position) {
        //check if position is inside layout geometry
        pointCoordinate.x = position.x;
        pointCoordinate.y = position.y;
        // Needed after pointCoordinate is edited in place, so JTS drops cached data.
        point.geometryChanged();
        // coveredBy also accepts points that lie on the area's boundary.
        return point.coveredBy(geometryArea);
    }

    /**
     * For each side with a positive margin, probes one point: the box center plus the rotated axis
     * scaled by half-size plus margin. Returns how many probes lie outside the area, from 0 to 4.
     */
    private float computeClearance(Geometry geometryArea, Furniture furniture, LayoutBox box) {
        float out = 0;
        if (furniture.clearance != null) {
            Vector2 temp = new Vector2();
            // rotateRad needs radians, while box rotation is in degrees.
            float angle = (float) Math.toRadians(box.getRotation());
            if (furniture.clearance[0] > 0) {
                out += isValidClearancePosition(geometryArea, temp.set(MathUtils.AXIS_2D_X).scl(box.sizeHalf.x + furniture.clearance[0]).rotateRad(angle).add(box.position));
            }
            if (furniture.clearance[1] > 0) {
                out += isValidClearancePosition(geometryArea, temp.set(MathUtils.AXIS_2D_Y).scl(box.sizeHalf.y + furniture.clearance[1]).rotateRad(angle).add(box.position));
            }
            if (furniture.clearance[2] > 0) {
                out += isValidClearancePosition(geometryArea, temp.set(MathUtils.AXIS_2D_X).scl(-1).scl(box.sizeHalf.x + furniture.clearance[2]).rotateRad(angle).add(box.position));
            }
            if (furniture.clearance[3] > 0) {
                out += isValidClearancePosition(geometryArea, temp.set(MathUtils.AXIS_2D_Y).scl(-1).scl(box.sizeHalf.y + furniture.clearance[3]).rotateRad(angle).add(box.position));
            }
        }
        return out;
    }

    private int isValidClearancePosition(Geometry geometryArea, Vector2 position) {
        // Rounds the probe in place to whole coordinates before testing it. Returns 1 when the
        // probe is outside the area.
        return !isValidPosition(geometryArea, position.set(Math.round(position.x), Math.round(position.y))) ? 1 : 0;
    }

    Layout[] createLayouts(int max) {
        // Sorts results in place by ascending weight. Collections.sort is stable, so equal weights
        // keep their insertion order.
        Collections.sort(results, new Comparator<LayoutFurniture>() {
            @Override
            public int compare(LayoutFurniture o1, LayoutFurniture o2) {
                float delta = o1.weight - o2.weight;
                return delta > 0 ? 1 : (delta < 0 ? -1 : 0);
            }
        });

        // With fewer than max candidates the array is shorter, and with none it is empty.
        Layout out[] = new Layout[Math.min(results.size(), max)];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Layout(layout, results.get(i));
        }
        return out;
    }
}
