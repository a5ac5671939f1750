/*
 * A window subtype whose drawables are drawn shifted from the item's own position along its
 * rotated horizontal axis. The offset grows with the model's half width and is then reduced by a
 * fixed wall half-width. Each path that lays drawables out is followed by re-applying the shifted
 * layout, so the offset layout always wins over the plain one. Those paths are creation, base
 * initialization and layout change. It also supplies a rectangle for the polygon that sits below
 * the wall line.
 */
package com.obrera.library.model.item;

import android.support.annotation.NonNull;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemDoor extends ItemWindow {
	/**
	 * Stays false until drawables are first initialized, so layout changes before then do not try
	 * to re-apply the offset.
	 */
	private boolean initialized = false;

	public ItemDoor (final ItemDoor item, ProviderUid provider) {
		super(item, provider);
	}

	public ItemDoor (final String uid, final String modelId, final @NonNull Model2D model) {
		super(uid, modelId, model);
	}

	@Override
	protected DrawablesEditor createDrawables () {
		return resetDrawableLayout(super.createDrawables());
	}

	/**
	 * The base sets the plain layout first; re-applying the offset afterwards keeps the drawables
	 * shifted.
	 */
	@Override
	protected void initializeDrawable (final DrawablesEditor drawable) {
		super.initializeDrawable(drawable);
		resetDrawableLayout(drawable);
		initialized = true;
	}

	@Override
	protected void onLayoutChanged (final ItemLayout layout) {
		super.onLayoutChanged(layout);
		if (initialized) {
			resetDrawableLayout(getDrawables());
		}
	}

	/**
	 * Each drawable gets its own freshly computed offset layout, using the 2D offset.
	 */
	private DrawablesEditor resetDrawableLayout (final DrawablesEditor drawable) {
		if (drawable != null) {
			for (int i = 0;i < drawable.list.length; i++) {
				drawable.list[i].layout(getLayoutWithOffset(new ItemLayout(), false));
			}
		}
		return drawable;
	}

	/**
	 * Fills the given layout with this item's layout and then moves its position back by the
	 * offset. Example: half width 40, not flipped, rotation 0 gives an offset of (-34, 0), so x
	 * grows by 34.
	 */
	public ItemLayout getLayoutWithOffset (final ItemLayout layout, final boolean for3D) {
		Vector2 position = getLayoutOffset(layout, new Vector2(), for3D);
		getLayout(layout).setPosition(layout.getPosition(new Vector2()).sub(position));
		return layout;
	}

	private Vector2 getLayoutOffset (final ItemLayout layout, final Vector2 result, final boolean for3D) {
		if (model == null) {
			result.setZero();
		} else {
			// An unflipped door points along -x and a flipped one along +x, before rotation by the
			// layout's Y rotation.
			float flip = getLayout(layout).isFlippedHorizontally() ? 1f : -1f;

			result.set(flip, 0).rotate(layout.getRotationY());
			float mult = 1;
			if (for3D) {
				// With mult at 1 the factor is 0, so the 3D offset is always zero.
				result.scl(getWallWidthHalf() * (mult - 1f));
			} else {
				// The offset length is the model's half width minus the wall half-width of 6.
				result.scl(model.size2DHalf[0] * mult - getWallWidthHalf());
			}
		}
		return result;
	}

	@Override
	protected float[] createPolygonVertexes (float width, float height) {
		// The rectangle spans x from -width to +width and y from -2*height + 6 up to 6. For height
		// 10 that is y from -14 to 6, so it hangs below the wall's half-width line.
		float verticalOffset = -height + getWallWidthHalf();

		return new float[]{
			-width, verticalOffset - height,
			-width, verticalOffset + height,
			+width, verticalOffset + height,
			+width, verticalOffset - height
		};
	}

	private static float getWallWidthHalf () {
		return 6f;
	}
}
