/*
 * Package-private step applied to one wall state together with its neighbours and a scratch
 * vector.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;

interface WallsBuilderProcessor {
	void process(WallsBuilderStateWall prev, WallsBuilderStateWall current, WallsBuilderStateWall next, Vector2 temp);
}
