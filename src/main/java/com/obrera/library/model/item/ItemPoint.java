/*
 * Stores a wall end as a point relative to its ground, and converts to and from scene coordinates
 * by adding or subtracting the layout position. With layout position (500, 200), a stored point
 * (100, 0) reads as (600, 200) in the scene. setPoint(600, 200, true) stores (100, 0) again.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablePoint;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

/**
 * A wall end. Its point is local to the ground; the layout, which follows the wall's, holds the
 * ground position that turns it into a scene point.
 */
public class ItemPoint extends Item {
	private final Vector2 point;

	public ItemPoint(String uid, Vector2 point) {
		super(uid);
		this.point = new Vector2(point);
	}

	public ItemPoint(ItemPoint item, ProviderUid provider) {
		super(item, provider);
		this.point = new Vector2(item.point);
	}

	public Vector2 getPoint() {
		// Returns the live vector: changing it moves the point.
		return point;
	}

	public Vector2 getPoint(Vector2 out, boolean scene) {
		out.set(point);
		if (scene) {
			out.add(getLayoutPosition(new Vector2()));
		}
		return out;
	}

	public void setPoint(float x, float y) {
		setPoint(x, y, false);
	}

	public void setPoint(float x, float y, boolean scene) {
		point.set(x, y);
		if (scene) {
			point.sub(getLayoutPosition(new Vector2()));
		}
	}

	public ItemGround getParentGround() {
		Item parent = getParentItem();
		// Null unless the parent is a wall.
		return parent instanceof ItemWall ? ((ItemWall) parent).getParentGround() : null;
	}

	@Override
	protected DrawablesEditor createDrawables() {
		return DrawablesEditor.create(new DrawablePoint(this));
	}
}
