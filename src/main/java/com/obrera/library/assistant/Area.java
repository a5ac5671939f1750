/*
 * Turns a flat x,y point array into a room outline. Each pair of distinct consecutive points
 * becomes an AreaWall, and the walls are sorted by ascending length. The outline is also
 * triangulated, and its triangles are unioned into a JTS Geometry that layouts subtract furniture
 * from. Point containment is tested against the raw point array, not the triangulated geometry.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.MathUtils;
import com.obrera.library.services.utility.Triangulator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Area {
	private final float[] points;
	public final AreaWall[] walls;
	public final Geometry geometry;

	public Area(float[] points) {
		this.points = points;

		Vector2 previous = new Vector2();
		Vector2 current = new Vector2();
		List<AreaWall> walls = new ArrayList<>();

		for (int i = 0, ii = points.length; i < ii; i += 2) {
			current.set(points[i], points[i + 1]);
			// The first point only seeds previous. Repeated points are skipped, so no zero-length
			// wall is made. A closing wall exists only if the caller repeats the first point at
			// the end.
			if (i > 0 && !previous.equals(current)) walls.add(new AreaWall(new Vector2(previous), new Vector2(current)));
			previous.set(current);
		}

		// Walls are kept shortest first, so wall-by-wall searches visit them in this order.
		Collections.sort(walls, (o1, o2) -> {
			float val = o1.length - o2.length;
			return val > 0 ? 1 : (val < 0 ? -1 : 0);
		});

		this.walls = walls.toArray(new AreaWall[walls.size()]);
		float[] triangles = Triangulator.triangulate(points, true);
		Geometry geometry = MathUtils.GEOMETRY_EMPTY;

		// The triangulator returns six floats per triangle. The fourth coordinate repeats the
		// first because JTS polygon rings must be closed.
		for (int i = 0, ii = triangles.length; i < ii; i += 6) {
			Coordinate[] coordinates = new Coordinate[] {
				new Coordinate(triangles[i], triangles[i + 1]),
				new Coordinate(triangles[i + 2], triangles[i + 3]),
				new Coordinate(triangles[i + 4], triangles[i + 5]),
				new Coordinate(triangles[i], triangles[i + 1])
			};

			Polygon ring = MathUtils.GEOMETRY_FACTORY.createPolygon(coordinates);

			// Zero-area (collinear) triangles are dropped before the union.
			if (ring.getArea() <= 0) continue;

			geometry = geometry.union(ring);
		}

		this.geometry = geometry;
	}

	boolean isPointInArea(Vector2 point) {
		return Intersector.isPointInPolygon(points, 0, points.length, point.x, point.y);
	}
}
