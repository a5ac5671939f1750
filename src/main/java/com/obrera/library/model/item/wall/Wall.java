/*
 * Exposes only getters and checks, so code holding a Wall can read its size, points and state but
 * has no method here to change them.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;

/**
 * A straight wall between two points, as WallsBuilder reads it; points are local to the origin.
 */
public interface Wall {
	boolean isZero();

	float getWidth();

	int getMinimumWidth();

	boolean isHidden();

	Vector2 getOrigin(Vector2 vector);

	float getHeight();

	Vector2 getPoint(Vector2 vector, boolean scene, boolean start);
}
