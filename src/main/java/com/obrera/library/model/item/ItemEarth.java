/*
 * A grid item drawn as earth, holding its own material under the fixed name "__earth__". The
 * material goes to a single DrawableEarth at creation and, for existing drawables, whenever it is
 * replaced.
 */
package com.obrera.library.model.item;

import com.obrera.library.widget.editor.editor2d.drawable.DrawableEarth;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemEarth extends ItemGrid {
	/**
	 * The -1 is passed unchanged to ItemMaterial.
	 */
	private ItemMaterial material = new ItemMaterial("__earth__", -1);

	public ItemEarth (final float x, final float y) {
		super(x, y);
	}

	@Override
	protected DrawablesEditor createDrawables () {
		return DrawablesEditor.create(new DrawableEarth(material, getSize()));
	}

	public void setMaterial (final ItemMaterial value) {
		if (value != null) {
			// The incoming material is copied but keeps the earth name, so callers cannot rename
			// it. Only an existing drawable is updated, and a later one picks up this field at
			// creation.
			material = new ItemMaterial(value, material.name);
			DrawablesEditor drawables = getDrawables();
			if (drawables != null) {
				((DrawableEarth)drawables.list[0]).setMaterial(material);
			}
		}
	}

	@Override
	public ItemMaterial getMaterial () {
		// Callers get a copy, so changes to it do not reach the earth until setMaterial is called.
		return new ItemMaterial(material);
	}

	public ItemEarth setFloorBefore(final ItemFloor floor) {
		// Unlike setMaterial, this forces the drawables to be created.
		DrawablesEditor drawables = getDrawableInstances();
		if (drawables != null) {
			((DrawableEarth)drawables.list[0]).setFloorBefore(floor);
		}
		return this;
	}
}
