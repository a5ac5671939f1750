/*
 * A wardrobe attached at its bottom side, with 60 of clearance at the bottom only.
 */
package com.obrera.library.assistant;

public class FurnitureWardrobe extends Furniture {
	public FurnitureWardrobe(String id, int width, int height) {
		super(id, width, height, Furniture.ATTACH_BOTTOM, 0, 0, 0, 60);
	}
}
