/*
 * Converts an item's layout and model bounds into 3D terms. boundingBox builds the scaled box,
 * transformPlaceholder maps the unit cube onto that box, and placeholderBounds applies the same
 * transform to a box it is given.
 */
package com.obrera.library.model.item.helper;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;

/**
 * Layouts and bounds as the 3D scene uses them. Model bounds are {width, depth, height} in cm;
 * models stand on y = 0 and are centred on x and z. The placeholder model is a unit cube centred on
 * the origin.
 */
public class ItemLayout3DHelper {

	public static ItemLayout item(Item item, ItemLayout layout) {
		// Doors use their layout with the offset applied; every other item uses its plain layout.
		return item instanceof ItemDoor ? ((ItemDoor) item).getLayoutWithOffset(layout, true) : item.getLayout(layout);
	}

	public static BoundingBox boundingBox(int[] bounds, BoundingBox out) {
		// For bounds {100, 60, 200}, the box runs from (-50, 0, -30) to (50, 200, 30) before
		// to3DScale. With only two entries the box is flat at y = 0.
		float x = bounds[0] / 2f, z = bounds[1] / 2f, y = bounds.length > 2 ? bounds[2] : 0;
		return out.set(ItemLayout.to3DScale(new Vector3(-x, 0, -z)), ItemLayout.to3DScale(new Vector3(x, y, z)));
	}

	public static BoundingBox placeholderBounds(Item item, BoundingBox bounds, BoundingBox out) {
		// Copies the given box into out and then transforms it in place, so the box passed in is
		// left unchanged.
		return out.set(bounds).mul(transformPlaceholder(item, new Matrix4(), new Matrix4()));
	}

	/**
	 * Sets matrix to move and stretch the placeholder cube onto the item's model bounds.
	 */
	public static Matrix4 transformPlaceholder(Item item, Matrix4 matrix, Matrix4 temp) {
		// Items that are not ItemNs are sized as a cube with ItemPr.SIZE on each side.
		int[] bounds = item instanceof ItemNs ? ((ItemNs) item).getBounds(((ItemNs) item).getClosed()) : new int[]{ItemPr.SIZE, ItemPr.SIZE, ItemPr.SIZE};
		BoundingBox box = boundingBox(bounds, new BoundingBox());
		// Translation times scaling scales first, so the unit cube centred on the origin takes the
		// box's size and then moves to the box's centre.
		return matrix.setToTranslation(box.getCenter(new Vector3())).mul(temp.setToScaling(box.getDimensions(new Vector3())));
	}
}
