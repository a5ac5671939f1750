/*
 * Builds the two drawable faces of one wall: a rectangle per side, as long as that side and as
 * tall as the walls, triangulated with window openings cut out. Windows come from the floor above
 * the wall's room and are kept only if they meet the wall's polygon. Each kept window becomes a
 * rectangular hole measured along the stretch of the wall's middle line that both sides share.
 * Overlapping holes are merged with a JTS union, then shifted into each side's own coordinates
 * before triangulation. The constructor does all the work, and the four fields hold the result.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.util.Pair;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.services.utility.ArraysUtils;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.services.utility.Triangulator;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.operation.union.CascadedPolygonUnion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WallSideDrawInfo {
	private final ItemLayout layout = new ItemLayout();
	private final HelperSnapping helperSnapping = new HelperSnapping();
	/**
	 * Triangles and holes per side: the outside pair comes from wall.bottom and the inside pair
	 * from wall.top. Hole arrays are flat x,y lists, with x along the side and y as height.
	 */
	float[] trianglesOutside;
	float[] trianglesInside;
	float[][] holesOutside;
	float[][] holesInside;

	public WallSideDrawInfo(WallsInfo info, WallsInfoWall wall) {
		float height = info.getHeight();
		ItemWindow[] windows = getWindows(wall);
		windows = getAttachedWindows(wall, windows);
		// Holes are built before either side because both sides share the same merged holes, only
		// shifted differently; first is for bottom, second for top.
		Pair<float[][], float[][]> holes = createHoles(wall, height, windows);
		create(wall, height, holes.first, wall.bottom);
		create(wall, height, holes.second, wall.top);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares only the computed triangle and hole arrays, so two walls with the same
		// geometry and openings count as equal.
		if (obj instanceof WallSideDrawInfo) {
			final WallSideDrawInfo target = (WallSideDrawInfo) obj;
			return
				Arrays.equals(trianglesOutside, target.trianglesOutside) &&
				Arrays.equals(trianglesInside, target.trianglesInside) &&
				ArraysUtils.equals(holesInside, target.holesInside) &&
				ArraysUtils.equals(holesOutside, target.holesOutside);
		}
		return false;
	}

	/**
	 * Follows wall, then parent room, then parent floor. A null wall or any missing or wrongly
	 * typed link yields an empty array rather than null.
	 */
	private ItemWindow[] getWindows(WallsInfoWall wall) {
		if (wall != null) {
			Item room = ((ItemWall) wall.wall).getParentItem(), floor;

			if (room != null && room instanceof ItemRoom) {
				floor = room.getParentItem();

				if (floor != null && floor instanceof ItemFloor) {
					return ((ItemFloor) floor).getWindows();
				}
			}
		}
		return new ItemWindow[0];
	}

	/**
	 * Filters by overlap with the wall's polygon, so only windows that touch this wall cut holes
	 * in it.
	 */
	private ItemWindow[] getAttachedWindows(WallsInfoWall wall, ItemWindow[] list) {
		final List<ItemWindow> listWindows = new ArrayList<>();
		final Polygon polygon = new Polygon(wall.getPolygonPoints(true));

		for (ItemWindow item : list) {
			if (helperSnapping.getModelIntersectsPolygon(item, polygon)) {
				listWindows.add(item);
			}
		}
		return listWindows.toArray(new ItemWindow[listWindows.size()]);
	}

	private void create(WallsInfoWall wall, float height, float[][] holes, LineSegment line) {
		// The side is chosen by identity: only the exact wall.bottom instance counts as outside.
		// The last triangulate argument is its negation, so the inside face gets the opposite
		// setting; the outline is the rectangle 0..line.length by 0..height.
		final boolean outside = line == wall.bottom;
		final float[] triangles = Triangulator.triangulate(new float[]{
			0, 0, 0, height, line.length, height, line.length, 0
		}, holes, !outside);

		if (outside) {
			this.holesOutside = holes;
			this.trianglesOutside = triangles;
		} else {
			this.holesInside = holes;
			this.trianglesInside = triangles;
		}
	}

	private Pair<float[][], float[][]> createHoles(WallsInfoWall wall, float height, ItemWindow[] list) {
		final List<float[]> holes = new ArrayList<>();
		// Target runs along the middle line from the later of the two side starts to the earlier
		// of the two ends, which is the part both sides cover. For example, starts projecting to 0
		// and 10 and ends to 400 and 390 give a target from 10 to 390, of length 380.
		final LineSegment target = new LineSegment(
			new Vector2(wall.middle.direction).scl(Math.max(wall.middle.project(wall.top.start), wall.middle.project(wall.bottom.start))).add(wall.middle.start),
			new Vector2(wall.middle.direction).scl(Math.min(wall.middle.project(wall.top.end), wall.middle.project(wall.bottom.end))).add(wall.middle.start)
		);
		// Window vertices are taken relative to the wall item's origin before being projected onto
		// target.
		final Vector2 origin = wall.wall.getOrigin(new Vector2());
		float[] hole;

		for (ItemWindow item : list) {
			hole = getWallPolygon(target, origin, item, height);

			if (hole.length > 0) {
				holes.add(hole);
			}
		}
		// Merging happens once in target coordinates so both sides get identical openings.
		final float[][] holesOnTarget = createMergedHole(holes);
		return new Pair<>(
			projectHoles(holesOnTarget, target, wall.bottom),
			projectHoles(holesOnTarget, target, wall.top)
		);
	}

	private float[][] projectHoles(float[][] holes, LineSegment target, LineSegment side) {
		// Offset is where target begins on this side, so adding it to each x turns a target
		// position into a side position while heights stay the same. For example, a target
		// starting 10 units along the side turns x 50 into 60.
		float offset = side.project(target.start);
		float[][] result = new float[holes.length][];
		float[] holeOnTarget, hole;

		for (int i = 0; i < result.length; i++) {
			holeOnTarget = holes[i];
			hole = new float[holeOnTarget.length];

			for (int ii = 0; ii < hole.length; ii += 2) {
				hole[ii] = holeOnTarget[ii] + offset;
				hole[ii + 1] = holeOnTarget[ii + 1];
			}
			result[i] = hole;
		}
		return result;
	}

	private float[] getWallPolygon(LineSegment target, Vector2 origin, ItemWindow item, float height) {
		final float aboveFloor = item.getLayout(layout).getPositionZ();
		// Top is the model height scaled by the layout's Z scale plus the elevation, held within
		// 0..height; bottom is the elevation held within 4..height. When top is not above bottom,
		// no hole is made.
		final float top = MathUtils.clamp(item.getHeight3DModel() * layout.getScaleZ() + aboveFloor, 0, height);
		final float bottom = MathUtils.clamp(aboveFloor, 4, height);

		if (top > bottom) {
			final float[] vertices = item.getPolygon(new Polygon()).getTransformedVertices();
			float vmax = 0, vmin = 0, v;
			final Vector2 temp = new Vector2();

			// Reads the first four transformed corners (eight floats) and keeps the smallest and
			// largest position along target.
			for (int i = 0; i < 8; i += 2) {
				v = target.project(temp.set(vertices[i], vertices[i + 1]).sub(origin), false);

				if (i == 0) {
					vmin = vmax = v;
				} else {
					vmin = Math.min(vmin, v);
					vmax = Math.max(vmax, v);
				}
			}

			// Windows lying wholly before or beyond the target, or with zero width, give no hole;
			// the rest are clamped to the target. For example, length 300 with vmin -20 and vmax
			// 50 gives x from 0 to 50.
			if (vmin < target.length && vmax >= 0 && vmin != vmax) {
				vmin = MathUtils.clamp(vmin, 0, target.length);
				vmax = MathUtils.clamp(vmax, 0, target.length);
				// Corners go bottom-left, top-left, top-right, bottom-right.
				return new float[]{
					vmin, bottom,
					vmin, top,
					vmax, top,
					vmax, bottom,
				};
			}
		}
		return new float[0];
	}

	private float[][] createMergedHole(List<float[]> holes) {
		// One hole is returned as is and none gives an empty array. Only two or more go through
		// the union, so only then are coordinates rounded to whole units.
		if (holes.size() == 1) {
			return new float[][]{holes.get(0)};
		} else if (holes.isEmpty()) {
			return new float[0][];
		} else {
			float[][] result;
			// The shared geometry factory stays locked for the whole conversion and union.
			synchronized (com.obrera.library.services.utility.MathUtils.GEOMETRY_FACTORY) {
				final ArrayList<com.vividsolutions.jts.geom.Polygon> polygons = new ArrayList<>();
				Coordinate[] coords;

				for (float[] hole : holes) {
					// One extra coordinate closes the ring by repeating the first, as JTS polygons
					// need; a four-corner hole gives five coordinates.
					coords = new Coordinate[hole.length / 2 + 1];

					for (int i = 0; i < hole.length; i += 2) {
						coords[i / 2] = new Coordinate(Math.round(hole[i]), Math.round(hole[i + 1]));
					}
					coords[coords.length - 1] = new Coordinate(coords[0]);
					polygons.add(com.obrera.library.services.utility.MathUtils.GEOMETRY_FACTORY.createPolygon(coords));
				}

				Geometry geometries;
				try {
					geometries = CascadedPolygonUnion.union(polygons);
				} catch (TopologyException e) {
					StringBuilder builder = new StringBuilder();

					for (com.vividsolutions.jts.geom.Polygon p : polygons) {
						builder.append(';').append(' ').append(p.toString());
					}
					// A failed union is rethrown with the text of every input polygon appended, so
					// the failing shapes can be rebuilt.
					throw new TopologyException(e.getMessage() + " " + builder.toString());
				}
				final List<float[]> list = new ArrayList<>();

				for (int i = 0, l = geometries.getNumGeometries(); i < l; i++) {
					// Each merged polygon's boundary is read back with its repeated closing
					// coordinate dropped; boundaries with fewer than three coordinates are
					// skipped.
					coords = geometries.getGeometryN(i).getBoundary().getCoordinates();

					if (coords.length >= 3) {
						float[] array = new float[(coords.length - 1) * 2];

						for (int s = 0; s < coords.length - 1; s++) {
							array[s * 2] = (float) coords[s].x;
							array[s * 2 + 1] = (float) coords[s].y;
						}
						list.add(array);
					}
				}
				result = list.toArray(new float[list.size()][]);
			}
			return result;
		}
	}

	private void testPolygons(String test) {
		String[] items = test.split(";");

		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].split("\\(\\(")[1].split("\\)\\)")[0];
		}
		this.test(items);
	}

	private void test(String... testPolygonsPoints) {
		List<com.vividsolutions.jts.geom.Polygon> polygons = new ArrayList<>();

		for (String points : testPolygonsPoints) {
			String[] items = points.split(",");
			List<Coordinate> list = new ArrayList<>();

			for (String item : items) {
				String[] split = item.trim().split(" ");
				list.add(new Coordinate(Float.valueOf(split[0]), Float.valueOf(split[1])));
			}
			com.vividsolutions.jts.geom.Polygon polygon = com.obrera.library.services.utility.MathUtils.GEOMETRY_FACTORY.createPolygon(list.toArray(new Coordinate[list.size()]));

			if (!polygon.isEmpty()) {
				polygons.add(polygon);
			}
		}
		try {
			CascadedPolygonUnion.union(polygons);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
