/*
 * A bed attached at its bottom side, with 60 of clearance left, right and bottom, and none at the
 * top.
 */
package com.obrera.library.assistant;

public class FurnitureBed extends Furniture {
	public FurnitureBed(String id, int width, int height) {
		super(id, width, height, Furniture.ATTACH_BOTTOM, 60, 0, 60, 60);
	}
}
