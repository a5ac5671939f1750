/*
 * Gives a model set into a wall its floor footprint and its 3D height. Both are computed from the
 * model's size data and the item's current layout, so the polygon follows any later move, turn,
 * flip or rescale of the item.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Polygon;
import com.obrera.library.model.item.model2d.Model2D;

/**
 * A model set into a wall (getAttachedTo is the wall uid). Like its 2D drawing, its width runs
 * along the local y axis and follows the x scale.
 */
public class ItemWindow extends ItemNs {
	public ItemWindow(ItemWindow item, ProviderUid provider) {
		super(item, provider);
	}

	public ItemWindow(String uid, String modelId, Model2D model) {
		super(uid, modelId, model);
	}

	/**
	 * Bounds are read for the closed state. The third entry is the height, and an array with only
	 * two entries gives 0.
	 */
	public float getHeight3DModel() {
		int[] bounds = getBounds(getClosed());
		return bounds.length > 2 ? bounds[2] : 0;
	}

	/**
	 * The footprint in floor coordinates, laid out as the 2D drawing is.
	 */
	public Polygon getPolygon(Polygon polygon) {
		ItemLayout layout = getLayout(new ItemLayout());
		polygon.setVertices(createPolygonVertexes(model.size2DHalf[0], model.size2DHalf[1]));
		polygon.setOrigin(0, 0);
		// Flipping only negates an axis, and the layout's x scale is applied to the polygon's y
		// axis alone. With size2DHalf {10, 40} and scaleX 1.5, the footprint spans ±60 along y and
		// stays ±10 along x.
		polygon.setScale(layout.isFlippedHorizontally() ? -1 : 1, layout.getScaleX() * (layout.isFlippedVertically() ? -1 : 1));
		polygon.setRotation(layout.getRotationY());
		polygon.setPosition(layout.getPositionX(), layout.getPositionY());
		return polygon;
	}

	/**
	 * Returns the four corners of a rectangle centred on the origin, in order around its edge, as
	 * x then y pairs.
	 */
	protected float[] createPolygonVertexes(float width, float height) {
		return new float[]{
			-width, -height,
			-width, +height,
			+width, +height,
			+width, -height
		};
	}
}
