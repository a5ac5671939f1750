/*
 * Searches furniture layouts for a bedroom. The active path uses layoutStart, which takes one bed
 * and two wardrobes from the provider and starts an Evolution, and layoutNext, which advances that
 * evolution. layoutOld is a direct search: it places the bed along walls, then a wardrobe, and
 * sorts the results. Both near-wall placement and the geometry helpers rely on one idea. Placement
 * regions are the free floor minus the Minkowski sums of the furniture box swept along every wall
 * and every placed piece's outline.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.assistant.evolution.Evolution;
import com.obrera.library.assistant.evolution.EvolutionState;
import com.obrera.library.services.utility.MathUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AssistantFurnitureLayoutBedroom implements AssistantFurnitureLayout {
	private final Evolution evolution = new Evolution();

	/**
	 * Keeps at most 4 wardrobe candidates per input layout.
	 */
	private Layout[] layoutWardrobe(Layout layout, Furniture furniture) {
		return layoutNearWall(layout, furniture, 4);
	}

	/**
	 * For each wall, the box is rotated to the wall angle, with a copy rotated 180 degrees for the
	 * other side. Candidate points are sampled along the wall, and LayoutState keeps the valid
	 * ones, up to layoutsCountMax. A null piece yields no layouts.
	 */
	private Layout[] layoutNearWall(Layout layout, Furniture furniture, int layoutsCountMax) {
		if (furniture == null) {
			return new Layout[] {};
		}

		LayoutState state = new LayoutState(layout);

		for (AreaWall wall : layout.area.walls) {
			LayoutBox box = new LayoutBox(furniture).setRotation(wall.angle);
			LayoutBox boxInverted = new LayoutBox(furniture).setRotation(wall.angle + 180);
			Geometry geometry = createGeometryContainingPossiblePositions(layout, box);

			// Skips a wall when no feasible position remains for this rotation.
			if (geometry.getArea() <= 0) continue;

			state.wallCenter.set(wall.start).add(state.temp.set(wall.direction).scl(wall.length * 0.5f));

			// Example: a 400 wall and a 110 wide piece give floor((400-110-10)/50) = 5 steps.
			// stepLength then runs 0, 25, 50, 75, 100 from the wall centre. A wall shorter than
			// the piece plus 10 gives no samples.
			int iterations = (int)Math.floor((wall.length - furniture.width - 10) / 50);

			// Both offsets are perpendicular to the wall, one on each side. Their distance is half
			// the box's y size plus 1 plus half the wall thickness, so the box clears the wall
			// surface.
			Vector2 offsetPositive = state.wallCenterOffsets[0].set(1, 0).rotate(wall.angle + 90).scl((box.sizeHalf.y + 1) + wall.width / 2);
			Vector2 offsetNegative = state.wallCenterOffsets[1].set(1, 0).rotate(wall.angle - 90).scl((box.sizeHalf.y + 1) + wall.width / 2);

			for (int step = 0; step < iterations; step++) {
				float stepLength = step * 25;
				for (int direction = 0; direction < state.wallCenterOffsets.length; direction++) {
					Vector2 point = state.position.set(state.wallCenter)
						.sub(state.temp.set(wall.direction).scl(stepLength))
						.add(state.wallCenterOffsets[direction]);

					// Containment is tested on the rounded point.
					if (layout.area.isPointInArea(MathUtils.roundToWholeCoordinates(point))) {
						// Samples on the second side (angle - 90) use the box rotated an extra 180
						// degrees.
						state.addResultIfValid(furniture, geometry, direction == 1 ? boxInverted : box, point, stepLength);
					}
				}
				// Mirrors the sample to the other side of the wall centre. This is skipped at step
				// 0 so the centre is not sampled twice.
				if (stepLength != 0) {
					for (int direction = 0; direction < state.wallCenterOffsets.length; direction++) {
						Vector2 point = state.position.set(state.wallCenter)
							.sub(state.temp.set(wall.direction).scl(-stepLength))
							.add(state.wallCenterOffsets[direction]);

						if (layout.area.isPointInArea(MathUtils.roundToWholeCoordinates(point))) {
							state.addResultIfValid(furniture, geometry, direction == 1 ? boxInverted : box, point, stepLength);
						}
					}
				}
			}
		}

		return state.createLayouts(layoutsCountMax);
	}

	private Layout[] layoutBed(Layout layout, Furniture furniture) {
		return layoutNearWall(layout, furniture, 20);
	}

	@Override
	public LayoutToken layoutStart(Area area, ProviderFurniture provider) {
		// Takes element [0] of each provider result, so the provider must return non-empty arrays
		// for both types. The wardrobe is requested twice, giving two wardrobe entries.
		Furniture[] furniture = new Furniture[] {
			provider.get(FurnitureBed.class)[0],
			provider.get(FurnitureWardrobe.class)[0],
			provider.get(FurnitureWardrobe.class)[0]
		};

		return evolution.evolutionStart(200, area, furniture);
	}

	@Override
	public Layout[] layoutNext(LayoutToken token) {
		// The token must be the EvolutionState created by layoutStart.
		EvolutionState state = (EvolutionState)token;
		return evolution.evolute(state).getLayouts(state);
	}

	/**
	 * Each bed layout is extended with its wardrobe candidates. If none fit, the bed-only layout
	 * is kept so it still appears in the result.
	 */
	public Layout[] layoutOld(Area area, ProviderFurniture provider) {
		Furniture[] furnitureBed = provider.get(FurnitureBed.class);
		Furniture[] furnitureWardrobe = provider.get(FurnitureWardrobe.class);

		Layout[] layoutsWithBed = layoutBed(new Layout(area), furnitureBed[0]);
		List<Layout> layoutsWithBedAndWardrobe = new ArrayList<>();

		for (Layout layoutStart : layoutsWithBed) {
			Layout[] layoutsWithWardrobe = layoutWardrobe(layoutStart, furnitureWardrobe[0]);

			if (layoutsWithWardrobe.length > 0)
				Collections.addAll(layoutsWithBedAndWardrobe, layoutsWithWardrobe);
			else layoutsWithBedAndWardrobe.add(layoutStart);
		}

		Collections.sort(layoutsWithBedAndWardrobe, new Comparator<Layout>() {
			@Override
			public int compare(Layout o1, Layout o2) {
				// Layouts with more pieces come first, then lower weight. Example: 2 pieces
				// against 1 gives 1 - 2 = -1, so the two-piece layout sorts first.
				if (o1.furniture.length != o2.furniture.length) {
					return o2.furniture.length - o1.furniture.length;
				} else {
					float val = o1.weight - o2.weight;
					return val > 0 ? 1 : (val < 0 ? -1 : 0);
				}
			}
		});

		return layoutsWithBedAndWardrobe.toArray(new Layout[layoutsWithBedAndWardrobe.size()]);
	}

	/**
	 * geometries is null when the layout has no furniture or the area is empty, since Layout then
	 * never fills the outlines.
	 */
	private void computeMinkowskiSum(LinearRing[] geometries, LayoutBox box, List<Geometry> sum) {
		if (geometries == null) return;

		for (LinearRing geometry : geometries) {
			computeMinkowskiSumAlongLineString(geometry, box, sum);
		}
	}

	private void computeMinkowskiSum(AreaWall[] geometries, LayoutBox box, List<com.vividsolutions.jts.geom.Geometry> sum) {
		Coordinate start = new Coordinate();
		Coordinate end = new Coordinate();

		for (AreaWall geometry : geometries) {
			start.x = geometry.start.x;
			start.y = geometry.start.y;
			end.x = geometry.end.x;
			end.y = geometry.end.y;

			// Each wall uses a copy of the box given half the wall thickness, so the wall's width
			// is counted in the swept region.
			sum.add(computeMinkowskiSumAlongLine(start, end, new LayoutBox(box, geometry.width / 2).createGeometry()));
		}
	}

	/**
	 * Sweeps the box along each pair of distinct consecutive ring coordinates; repeated
	 * coordinates are skipped.
	 */
	private void computeMinkowskiSumAlongLineString(LineString geometry, LayoutBox box, List<com.vividsolutions.jts.geom.Geometry> sum) {
		CoordinateSequence coordinates = geometry.getCoordinateSequence();
		Coordinate previous = new Coordinate();
		Polygon polygon = box.createGeometry();

		for (int i = 0; i < coordinates.size(); i++) {
			Coordinate current = coordinates.getCoordinate(i);
			if (i > 0 && !current.equals(previous)) {
				sum.add(computeMinkowskiSumAlongLine(previous, current, polygon));
			}
			previous.setCoordinate(current);
		}
	}

	/**
	 * Builds the region swept by the polygon moving from start to end. It is the union of the
	 * polygon shifted to start, the polygon shifted to end, and, for each polygon edge, the quad
	 * joining that edge at start to the same edge at end.
	 */
	private com.vividsolutions.jts.geom.Geometry computeMinkowskiSumAlongLine(Coordinate start, Coordinate end, Polygon polygon) {
		LinearRing ring = (LinearRing)polygon.getExteriorRing();

		// The ring is cloned before shifting because apply mutates coordinates, and the unshifted
		// ring is read again below for its edges.
		LinearRing ringStart = (LinearRing)ring.clone();
		ringStart.apply(new CoordinateFilter() {
			@Override
			public void filter(Coordinate coord) {
				coord.x += start.x;
				coord.y += start.y;
			}
		});

		LinearRing ringEnd = (LinearRing)ring.clone();
		ringEnd.apply(new CoordinateFilter() {
			@Override
			public void filter(Coordinate coord) {
				coord.x += end.x;
				coord.y += end.y;
			}
		});

		com.vividsolutions.jts.geom.Geometry geometry = MathUtils.GEOMETRY_FACTORY.createPolygon(ringStart)
			.union(MathUtils.GEOMETRY_FACTORY.createPolygon(ringEnd));

		CoordinateSequence coordinates = ring.getCoordinateSequence();
		Coordinate previous = new Coordinate();

		for (int i = 0; i < coordinates.size(); i++) {
			Coordinate current = coordinates.getCoordinate(i);
			if (i > 0 && !current.equals(previous)) {
				// first and last point are the same instance so the ring stays closed after shifting
				Coordinate first = new Coordinate(previous);
				Coordinate[] points = new Coordinate[] {
					first, new Coordinate(current), new Coordinate(current), new Coordinate(previous),
					first
				};

				points[0].x += start.x;
				points[0].y += start.y;
				points[1].x += start.x;
				points[1].y += start.y;
				points[2].x += end.x;
				points[2].y += end.y;
				points[3].x += end.x;
				points[3].y += end.y;

				// An edge parallel to the sweep gives a zero-area quad, which is skipped. If JTS
				// throws, the stack trace is printed and the loop moves on to the next edge.
				try {
					Polygon quad = MathUtils.GEOMETRY_FACTORY.createPolygon(points);
					if (quad.getArea() > 0) geometry = geometry.union(quad);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			previous.setCoordinate(current);
		}

		return geometry;
	}

	/**
	 * Positions for the box's reference point: the layout's free floor minus every swept wall and
	 * furniture region. A point left in the result places the box without touching walls or placed
	 * pieces.
	 */
	public com.vividsolutions.jts.geom.Geometry createGeometryContainingPossiblePositions(Layout layout, LayoutBox box) {
		List<com.vividsolutions.jts.geom.Geometry> sum = new ArrayList<>();

		computeMinkowskiSum(layout.area.walls, box, sum);
		computeMinkowskiSum(layout.getGeometrySidesFurniture(), box, sum);

		com.vividsolutions.jts.geom.Geometry r = layout.getGeometry();

		for (com.vividsolutions.jts.geom.Geometry each : sum) {
			r = r.difference(each);
		}

		return r;
	}

}
