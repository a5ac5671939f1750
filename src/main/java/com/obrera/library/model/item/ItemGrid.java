/*
 * The plan's background grid item, sized by width and height and drawn with a DrawableGrid. It has
 * no uid of its own, and every grid returns one shared material.
 */
package com.obrera.library.model.item;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGrid;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemGrid extends Item {
	/**
	 * One static instance is shared by every grid and returned as is, not copied.
	 */
	private final static ItemMaterial MATERIAL = new ItemMaterial("__grid__", TextureManager.TEXTURE_GRID_3D);

	private final Vector2 size;

	public ItemGrid (final ItemGrid grid) {
		this(grid.getSize());
	}

	ItemGrid (final float width, final float height) {
		// Grids start with a null uid, which fixDuplicateUids replaces if it is run over them.
		super(null);
		size = new Vector2(width, height);
	}

	private ItemGrid (final PointF size) {
		this(size.x, size.y);
	}

	@Override
	protected DrawablesEditor createDrawables () {
		return DrawablesEditor.create(new DrawableGrid());
	}

	public Vector2 getSize (final Vector2 output) {
		return output.set(size);
	}

	/**
	 * Returns a new PointF each call, so changing it does not resize the grid.
	 */
	public PointF getSize () {
		return new PointF(size.x, size.y);
	}

	public ItemMaterial getMaterial () {
		return MATERIAL;
	}
}
