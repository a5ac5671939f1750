/*
 * Scans every wall end under the active floor's grounds and grows a bounding rectangle around
 * them. It returns the rectangle's centre, or half the earth's size when no wall is found.
 */
package com.obrera.library.model.item.helper;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemWall;

/**
 * Where the editors start looking: the centre of the active floor's rooms and grounds, else the
 * centre of the earth.
 */
public class ItemProjectPosition {

	public static PointF getDefault(ItemProject project) {
		// The bounds start inverted so that the first point sets all four. If no point is seen,
		// minX stays above maxX.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		Vector2 point = new Vector2();
		ItemFloor floor = project.getActiveFloor();
		if (floor != null) {
			for (Item item : floor.getChildren()) {
				if (item instanceof ItemGround) {
					for (ItemWall wall : ((ItemGround) item).getChildren()) {
						for (int i = 0; i < 2; i++) {
							// When i is 0 the start point is read, and when i is 1 the end point;
							// both reads pass scene as true.
							wall.getPoint(point, true, i == 0);
							minX = Math.min(minX, point.x);
							minY = Math.min(minY, point.y);
							maxX = Math.max(maxX, point.x);
							maxY = Math.max(maxY, point.y);
						}
					}
				}
			}
		}
		if (minX <= maxX) {
			return new PointF((minX + maxX) / 2, (minY + maxY) / 2);
		}
		// Without an earth the fallback is (0, 0).
		PointF size = project.getEarth() == null ? new PointF() : project.getEarth().getSize();
		return new PointF(size.x / 2, size.y / 2);
	}
}
