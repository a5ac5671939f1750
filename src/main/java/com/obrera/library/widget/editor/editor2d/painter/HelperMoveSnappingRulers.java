/*
 * Snaps points against a fixed set of rulers given at creation, treating each ruler as the segment
 * between the two points its getPoint returns.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemRuler;

/**
 * Pulls a scene point onto the nearest ruler line within the snapping distance.
 */
class HelperMoveSnappingRulers {
	private final ItemRuler[] rulers;
	private final Vector2 start = new Vector2();
	private final Vector2 end = new Vector2();
	private final Vector2 nearest = new Vector2();

	HelperMoveSnappingRulers(ItemRuler[] rulers) {
		// With no rulers, snapPoint never moves anything.
		this.rulers = rulers == null ? new ItemRuler[0] : rulers;
	}

	/**
	 * Returns whether the point was moved.
	 */
	boolean snapPoint(Vector2 point) {
		Vector2 best = null;
		float bestDistance = Painter.SNAPPING_DISTANCE_2;
		for (ItemRuler ruler : rulers) {
			ruler.getPoint(start, true, true);
			ruler.getPoint(end, true, false);
			// nearestSegmentPoint clamps to the segment, so past an end the end itself is the
			// candidate.
			Intersector.nearestSegmentPoint(start, end, point, nearest);
			final float distance = nearest.dst2(point);
			// Squared distance is compared against the squared limit; when distances are equal,
			// the later ruler wins.
			if (distance <= bestDistance) {
				bestDistance = distance;
				best = best == null ? new Vector2(nearest) : best.set(nearest);
			}
		}
		if (best != null) {
			point.set(best);
		}
		return best != null;
	}
}
