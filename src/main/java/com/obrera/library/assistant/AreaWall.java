/*
 * Holds one wall segment with a fixed thickness of 10, plus its length, unit direction and angle
 * in degrees.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Vector2;

public class AreaWall {
	public final float width;
	public final Vector2 start;
	public final Vector2 end;
	public final Vector2 direction;
	public final float length;
	public final float angle;

	AreaWall(Vector2 start, Vector2 end) {
		this.width = 10;
		this.start = new Vector2(start);
		this.end = new Vector2(end);
		this.direction = new Vector2(end).sub(start);
		this.length = direction.len();
		// nor() normalizes direction in place. length is read before this line, so it keeps the
		// full segment length while direction ends up unit length.
		this.angle = direction.nor().angle();
	}
}
