/*
 * Computes the floor area from a wall outline using only static math. The class keeps no state.
 */
package com.obrera.library.widget.editor.helper;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.wall.WallsInfo;

public class HelperGround {
	private static final float CM2_IN_M2 = 10000f;

	/**
	 * Floor area in square metres of the outline from the walls, by the shoelace formula over
	 * points given in centimetres; a 300 x 400 outline gives 12.
	 */
	public static float area(WallsInfo wallsInfo) {
		if (wallsInfo == null) {
			return 0;
		}
		final Vector2[] path = wallsInfo.getPath();
		float sum = 0;
		for (int i = 0; i < path.length; i++) {
			// The modulo pairs the last point with the first, which closes the polygon.
			final Vector2 a = path[i], b = path[(i + 1) % path.length];
			sum += a.x * b.y - b.x * a.y;
		}
		// The absolute value makes clockwise and counter-clockwise outlines give the same area. An
		// empty path gives 0.
		return Math.abs(sum) / 2 / CM2_IN_M2;
	}
}
