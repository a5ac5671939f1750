package com.obrera.library.services.utility;

import com.badlogic.gdx.math.Vector2;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

public class MathUtils {
    public static final Vector2 AXIS_2D_X = new Vector2(1, 0);
    public static final Vector2 AXIS_2D_Y = new Vector2(0, 1);

    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    /**
     * A null shell gives an empty polygon shared by all users.
     */
    public static final Polygon GEOMETRY_EMPTY = GEOMETRY_FACTORY.createPolygon((LinearRing)null);

    /**
     * An identity marker; it must never be modified or returned for callers to change.
     */
    public static final Vector2 INTERSECTION_NONE = new Vector2();

    /**
     * Projects point onto the target vector and clamps the result
     *
     * @param target Axis vector to project against
     * @param min    Minimum value of the result
     * @param max    Maximum value of the result
     */
    public static float project(Vector2 point, Vector2 target, float min, float max) {
        return com.badlogic.gdx.math.MathUtils.clamp(project(point, target), min, max);
    }

    /**
     * Projects point onto the target vector
     *
     * @param target Axis vector to project against
     */
    public static float project(Vector2 point, Vector2 target) {
        // The scalar projection |p|·cos θ, equal to the dot product divided by |target|. A zero
        // target length makes the angle meaningless.
        return (float)Math.cos(target.angleRad(point)) * point.len();
    }

    /**
     * Project point onto line
     *
     * @param p A line starts
     * @param q A line ends
     */
    public static float project(Vector2 point, Vector2 p, Vector2 q) {
        return project(new Vector2(point).sub(p), new Vector2(q).sub(p));
    }

    /**
     * Convert negative angle to positive
     */
    public static float toAnglePositiveRadians(float radians){
    	// Zero maps to 2π, not 0, and inputs already above 2π are returned unchanged.
    	return radians > 0 ? radians : (radians % 6.2831855f + 6.2831855f);
    }

    /**
     * Round float coordinates
     */
    public static Vector2 roundToWholeCoordinates(Vector2 point) {
        // Changes the given vector in place and returns it.
        point.x = Math.round(point.x);
        point.y = Math.round(point.y);
        return point;
    }

    /**
     * Generate random number between 0 and number
     */
    public static int random(int number) {
        // Gives a value from 0 to number inclusive; for example number 2 gives 0, 1 or 2.
        return Math.max((int)Math.ceil(Math.random() * (number + 1)) - 1, 0);
    }

    public static int randomAround(int number) {
        // Gives a value from -number to number inclusive.
        return number - random(number * 2);
    }

}
