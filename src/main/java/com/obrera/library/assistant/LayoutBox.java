/*
 * Models a rectangle from a half-size, a center position and a rotation in degrees, and keeps
 * three views of its four corners in step: a Vector2 array, a JTS polygon and a libGDX polygon.
 * Every setter ends in resetPoints. That method recomputes the corners, passes each through
 * MathUtils.roundToWholeCoordinates and writes them into the Coordinate objects the JTS polygon
 * was built from, then refreshes the libGDX vertex buffer. The returned point array and polygons
 * are live objects, so a later move shows up in them. Clearance geometry is a new polygon whose
 * corners are pushed outward by per-side margins.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.MathUtils;
import com.vividsolutions.jts.geom.Coordinate;

public class LayoutBox {
    /**
     * Half of the ceiled width and height. It is package-visible so LayoutState can read it
     * directly.
     */
    final Vector2 sizeHalf = new Vector2();
    public final Vector2 position = new Vector2();
    /**
     * Corners in the order top-left, top-right, bottom-right, bottom-left of the unrotated box,
     * that is (-x,+y), (+x,+y), (+x,-y), (-x,-y) of sizeHalf.
     */
    private final Vector2[] points = new Vector2[]{
            new Vector2(),
            new Vector2(),
            new Vector2(),
            new Vector2()};
    /**
     * Placeholder values only. These same objects back polygonInternal, so resetPoints edits them
     * in place instead of building a new polygon.
     */
    private final Coordinate[] coordinates = new Coordinate[]{
            new Coordinate(0, 1),
            new Coordinate(1, 1),
            new Coordinate(1, 0),
            new Coordinate(0, 0)};
    private final float[] polygonVertices = new float[]{0, 1, 1, 1, 1, 0, 0, 0};
    private final com.badlogic.gdx.math.Polygon polygon = new Polygon(polygonVertices);
    /**
     * Field initializers run in order, so coordinates is already filled when createPolygonInternal
     * reads it.
     */
    private final com.vividsolutions.jts.geom.Polygon polygonInternal = createPolygonInternal();

    private float rotation;

    public LayoutBox(LayoutBox box) {
        this(box, 0);
    }

    public LayoutBox(LayoutBox box, float buffer) {
        // The buffer adds buffer/2 to each half-size, so each axis grows by the whole buffer, and
        // the result is then ceiled. Example: half 10.2 with buffer 3 gives ceil(11.7) = 12.
        sizeHalf.set((float) Math.ceil(box.sizeHalf.x + buffer / 2), (float) Math.ceil(box.sizeHalf.y + buffer / 2));
        rotation = box.rotation;
        points[0].set(box.points[0]);
        points[1].set(box.points[1]);
        points[2].set(box.points[2]);
        points[3].set(box.points[3]);
        position.set(box.position);
        resetPoints();
    }

    public LayoutBox(Furniture furniture) {
        this(furniture, 0, 0);
    }

    public LayoutBox(Furniture furniture, float x, float y) {
        this(furniture, x, y, 0);
    }

    public LayoutBox(Furniture furniture, float x, float y, float rotation) {
        // Width and height are ceiled before halving, so a width of 7.3 gives a half-size of 4.
        sizeHalf.set((float) Math.ceil(furniture.width), (float) Math.ceil(furniture.height)).scl(0.5f);
        this.rotation = rotation;
        setPosition(x, y);
    }

    /**
     * Copies only size and rotation. setPosition then rebuilds the corners around the new center.
     */
    LayoutBox(LayoutBox box, Vector2 position) {
        sizeHalf.set(box.sizeHalf);
        rotation = box.rotation;
        setPosition(position.x, position.y);
    }

    /**
     * JTS needs a closed ring, so the first coordinate is repeated as the fifth.
     */
    private com.vividsolutions.jts.geom.Polygon createPolygonInternal() {
        return MathUtils.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                coordinates[0],
                coordinates[1],
                coordinates[2],
                coordinates[3],
                coordinates[0]});
    }

    public LayoutBox setRotation(float rotation) {
        this.rotation = rotation;
        resetPoints();
        return this;
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
        resetPoints();
    }

    public void setPositionAndRotation(float x, float y, float rotation) {
        position.set(x, y);
        this.rotation = rotation;
        resetPoints();
    }

    /**
     * Copies into the caller's vector, so the result cannot move this box.
     */
    public Vector2 getPosition(Vector2 position) {
        return position.set(this.position);
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Returns the live array. Writes to it change the corners but do not update either polygon.
     */
    public Vector2[] getPoints() {
        return points;
    }

    /**
     * Each corner is the signed half-size, rotated about the origin and then moved to position.
     * Example: half (2,1), rotation 90 and position (10,10) send corner 0 from (-2,1) to (-1,-2)
     * and then to (9,8).
     */
    private void resetPoints() {
        MathUtils.roundToWholeCoordinates(points[0].set(-sizeHalf.x, sizeHalf.y).rotate(rotation).add(position));
        MathUtils.roundToWholeCoordinates(points[1].set(sizeHalf.x, sizeHalf.y).rotate(rotation).add(position));
        MathUtils.roundToWholeCoordinates(points[2].set(sizeHalf.x, -sizeHalf.y).rotate(rotation).add(position));
        MathUtils.roundToWholeCoordinates(points[3].set(-sizeHalf.x, -sizeHalf.y).rotate(rotation).add(position));

        coordinates[0].x = points[0].x;
        coordinates[0].y = points[0].y;
        coordinates[1].x = points[1].x;
        coordinates[1].y = points[1].y;
        coordinates[2].x = points[2].x;
        coordinates[2].y = points[2].y;
        coordinates[3].x = points[3].x;
        coordinates[3].y = points[3].y;
        // JTS caches derived data such as the envelope, so it must be told after its coordinates
        // change in place.
        polygonInternal.geometryChanged();

        polygonVertices[0] = points[0].x;
        polygonVertices[1] = points[0].y;
        polygonVertices[2] = points[1].x;
        polygonVertices[3] = points[1].y;
        polygonVertices[4] = points[2].x;
        polygonVertices[5] = points[2].y;
        polygonVertices[6] = points[3].x;
        polygonVertices[7] = points[3].y;

        polygon.setVertices(polygonVertices);
    }

    public com.badlogic.gdx.math.Polygon getGeometryLibGdxPolygon() {
        return polygon;
    }

    /**
     * Despite its name, returns the shared polygon that every later move edits, not a fresh copy.
     */
    public com.vividsolutions.jts.geom.Polygon createGeometry() {
        return polygonInternal;
    }

    /**
     * Clearance entries are read as left, top, right, bottom. A null array means no margin on any
     * side.
     */
    public com.vividsolutions.jts.geom.Polygon createGeometryClearance(Furniture furniture) {
        return furniture.clearance == null ? createGeometryClearance(0, 0, 0, 0) : createGeometryClearance(
                furniture.clearance[0],
                furniture.clearance[1],
                furniture.clearance[2],
                furniture.clearance[3]);
    }

    /**
     * Each margin pair is rotated with the box. Only when all four margins are zero (temp0 and
     * temp1 both zero) is the shared polygon returned; otherwise a new one is built on each call.
     */
    public com.vividsolutions.jts.geom.Polygon createGeometryClearance(float left, float top, float right, float bottom) {
        com.vividsolutions.jts.geom.Polygon polygon;
        Vector2 temp0 = new Vector2(-left, -bottom).rotate(rotation), temp1 = new Vector2(right, top).rotate(rotation);
        Vector2 temp2 = new Vector2(-left, top).rotate(rotation), temp3 = new Vector2(right, -bottom).rotate(rotation);

        if (temp0.isZero() && temp1.isZero()) {
            polygon = createGeometry();

        } else {
            // Each corner moves by the rotated offset built from the margins of its two sides.
            Coordinate coordinate0 = new Coordinate(points[0].x + temp2.x, points[0].y + temp2.y);
            polygon = MathUtils.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                    coordinate0,
                    new Coordinate(points[1].x + temp1.x, points[1].y + temp1.y),
                    new Coordinate(points[2].x + temp3.x, points[2].y + temp3.y),
                    new Coordinate(points[3].x + temp0.x, points[3].y + temp0.y),
                    coordinate0});
        }
        return polygon;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Vector2 point : points) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(point.toString());
        }
        return builder.toString();
    }
}
