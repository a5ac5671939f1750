/*
 * Caches the unchanged part of the plan during a drag or turn. start draws every other drawable
 * onto the given canvas and keeps the moving ones in scene order. move draws the background bitmap
 * to the TextureView with the kept drawables over it, once per frame. stop forgets them.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.TextureView;

import com.obrera.library.model.item.Item;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorCanvas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * While items are dragged or turned, the rest of the plan is drawn once into a bitmap, and each
 * frame shows that bitmap with only the changing items drawn on top.
 */
class HelperModifyRender {
	/**
	 * Each entry is {DrawableEditor, Boolean selected}, in the same layout as data.drawables.
	 */
	private final List<Object[]> moving = new ArrayList<>();
	private Item itemSelected = null;

	void start(Item item, Canvas canvas, Data data, Item[] items) {
		stop();
		itemSelected = item;
		final Set<DrawableEditor> set = new HashSet<>();
		if (items != null) {
			for (Item itemMoving : items) {
				if (itemMoving != null) {
					set.addAll(itemMoving.getDrawableInstanceTreeList());
				}
			}
		}
		final Object[][] drawables;
		// Only the array reference is read under the lock; the array is iterated afterwards
		// without it.
		synchronized (data.lock) {
			drawables = data.drawables;
		}
		canvas.drawColor(Color.WHITE);
		canvas.save();
		final DrawableEditorCanvas canvasEditor = data.setupCanvas(canvas, null);
		for (Object[] drawable : drawables) {
			// Kept in scene order so the moving items are drawn at their own levels.
			if (set.remove(drawable[0])) {
				moving.add(drawable);
			} else {
				((DrawableEditor) drawable[0]).draw(canvasEditor, (Boolean) drawable[1], item);
			}
		}
		// Moving drawables that are not in the scene list are drawn last, as selected.
		for (DrawableEditor drawable : set) {
			moving.add(new Object[]{drawable, true});
		}
		canvas.restore();
	}

	void move(Bitmap background, TextureView view, Data data) {
		final Canvas canvas = view.lockCanvas();
		// No surface is available, so this frame is skipped.
		if (canvas == null) {
			return;
		}
		// The bitmap is drawn unscaled at the origin, before the editor transform is set up.
		canvas.drawBitmap(background, 0, 0, null);
		canvas.save();
		final DrawableEditorCanvas canvasEditor = data.setupCanvas(canvas, null);
		for (Object[] drawable : moving) {
			((DrawableEditor) drawable[0]).draw(canvasEditor, (Boolean) drawable[1], itemSelected);
		}
		canvas.restore();
		view.unlockCanvasAndPost(canvas);
	}

	void stop() {
		moving.clear();
		itemSelected = null;
	}
}
