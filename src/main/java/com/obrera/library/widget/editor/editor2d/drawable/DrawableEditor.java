/*
 * Contract for the shapes of the 2D plan: the painter lays them out from their item, orders them
 * by level, limits drawing by their bounds and hit-tests them with contains.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.PointF;
import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

/**
 * One shape of an item in the 2D plan, in scene coordinates.
 */
public interface DrawableEditor {
	/**
	 * selected tells whether this shape's item is selected; selectedItem is the current selection,
	 * which may be another item.
	 */
	void draw(DrawableEditorCanvas canvas, boolean selected, Item selectedItem);

	/**
	 * Follows the item's layout.
	 */
	void layout(ItemLayout layout);

	/**
	 * Drawing order; lower levels are drawn first and picked last.
	 */
	int getLevel();

	/**
	 * Fills and returns out, or returns null when the shape has no bounds and is always drawn.
	 */
	RectF getBounds(RectF out);

	boolean contains(PointF point);
}
