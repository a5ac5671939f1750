/*
 * Snaps scene coordinates to the grid or to grid lines that cross a segment, and tests a window's
 * footprint against a polygon, using the libGDX math classes. Grid snapping does nothing when view
 * options are null or gridSnap is off. The layout and size fields are scratch objects that every
 * call overwrites.
 */
package com.obrera.library.widget.editor.helper;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

/**
 * Grid snapping, on when ViewOptions.gridSnap is set, with steps of ViewOptions.gridSize.
 */
public class HelperSnapping {
	private final ItemLayout layout = new ItemLayout();
	private final Vector3 size = new Vector3();

	/**
	 * Rounds to the nearest grid step; with a step of 10, 14 gives 10 and 15 gives 20.
	 */
	public float snapToGridPointCoordinate(ViewOptions viewOptions, float value) {
		if (viewOptions == null || !viewOptions.gridSnap || viewOptions.gridSize <= 0) {
			return value;
		}
		// Math.round rounds halves upward, so with a step of 10, -15 gives -10.
		return Math.round(value / viewOptions.gridSize) * viewOptions.gridSize;
	}

	public Vector2 snapToGridPoint(ViewOptions viewOptions, Vector2 point) {
		return point.set(snapToGridPointCoordinate(viewOptions, point.x), snapToGridPointCoordinate(viewOptions, point.y));
	}

	/**
	 * Moves a point that lies on the segment to where the segment crosses the nearest grid line
	 * across its main axis, staying within the segment.
	 */
	public Vector2 snapToGridAxisPointOnLineSegment(ViewOptions viewOptions, Vector2 point, LineSegment segment) {
		if (viewOptions == null || !viewOptions.gridSnap || segment.length <= 0) {
			return point;
		}
		// Snaps along the axis where the segment runs farther, so the divisor below is the larger
		// direction component.
		final boolean alongX = Math.abs(segment.direction.x) >= Math.abs(segment.direction.y);
		final float value = snapToGridPointCoordinate(viewOptions, alongX ? point.x : point.y);
		// The distance along the segment to where it meets the snapped line. For example, with
		// start (0, 0), direction (1, 0), length 100, x of 37 and step 10, the value is 40, the
		// distance is 40 and the result is (40, 0).
		float distance = (value - (alongX ? segment.start.x : segment.start.y)) / (alongX ? segment.direction.x : segment.direction.y);
		// Clamping keeps the result on the segment: a snapped line beyond an end gives that end.
		distance = Math.max(0, Math.min(segment.length, distance));
		return point.set(segment.start.x + segment.direction.x * distance, segment.start.y + segment.direction.y * distance);
	}

	public float getDistanceSegmentPoint(Vector2 start, Vector2 end, Vector2 point) {
		return Intersector.distanceSegmentPoint(start, end, point);
	}

	/**
	 * Tests the window's footprint, its width along the local y axis as in the plan, against the
	 * polygon.
	 */
	public boolean getModelIntersectsPolygon(ItemWindow item, Polygon polygon) {
		final ItemLayout layout = ItemLayout3DHelper.item(item, this.layout);
		item.getSize(size);
		// Each half extent is at least 0.5, so a window of zero size still has a footprint.
		final float width = Math.max(1, size.x * layout.getScaleX()) / 2;
		final float depth = Math.max(1, size.y * layout.getScaleY()) / 2;
		// The rectangle is centred on the origin before it is rotated and moved, with width along
		// local y and depth along x.
		final Polygon footprint = new Polygon(new float[]{-depth, -width, depth, -width, depth, width, -depth, width});
		footprint.setRotation(layout.getRotationY());
		footprint.setPosition(layout.getPositionX(), layout.getPositionY());
		return Intersector.overlapConvexPolygons(footprint, polygon);
	}
}
