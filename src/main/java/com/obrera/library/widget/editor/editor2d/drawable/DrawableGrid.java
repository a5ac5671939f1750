/*
 * Draws the editor grid over the visible clip area when the view options enable it, with spacing
 * taken from gridSize. Coordinates are scaled by 100 into integers so line positions can be
 * snapped with integer division. Every tenth line uses a thicker, darker paint.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

public class DrawableGrid implements DrawableEditor {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect bounds = new Rect();
	private final Rect boundsOriginal = new Rect();
	private final float[] matrixValues = new float[9];
	private final Paint paintBig;

	public DrawableGrid() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x66000000);
		// Width 0 gives a hairline that stays one pixel wide whatever the canvas scale.
		paint.setStrokeWidth(0);

		paintBig = new Paint(paint);
		paintBig.setStrokeWidth(2);
		paintBig.setColor(0xAA000000);
	}

	@Override
	public void layout(ItemLayout layout) {
	}
	
	@Override
	public void draw(DrawableEditorCanvas drawableEditorCanvas, boolean selected, Item selectedItem) {
		if (drawableEditorCanvas.viewOptions.gridRender == false) {
			return ;
		}
		
		final float gridSizeFloat = drawableEditorCanvas.viewOptions.gridSize;
		// Example: 0.5 becomes 50. A gridSize below 0.01 truncates to 0, and the divisions in the
		// loops then throw ArithmeticException, so the option must be at least 0.01.
		final int gridSize = (int)(gridSizeFloat * 100);
		
		final Canvas canvas = drawableEditorCanvas.canvas;
		
		boundsOriginal.set(canvas.getClipBounds());
		
		drawableEditorCanvas.matrix.getValues(matrixValues);

		// when zoomed out, only every fifth line is drawn
		final boolean big = matrixValues[Matrix.MSCALE_X] < 0.8 && gridSizeFloat <= 20;
		
		// Widened by one grid step on each side (truncated to int) so the first snapped line,
		// which integer division rounds toward zero, still starts outside the visible area.
		boundsOriginal.left   -= gridSizeFloat;
		boundsOriginal.top    -= gridSizeFloat;
		boundsOriginal.right  += gridSizeFloat;
		boundsOriginal.bottom += gridSizeFloat;
		
		bounds.set(boundsOriginal);
		bounds.left *= 100;
		bounds.top *= 100;
		bounds.right *= 100;
		bounds.bottom *= 100;
		
		// Snaps the start to a multiple of gridSize. Example: gridSize 50 and top -320 give
		// -320/50*50 = -300, drawn at y -3 after dividing by 100; the index x decides thinning and
		// thickness.
		for (int i = bounds.top / gridSize * gridSize; i <= bounds.bottom; i += gridSize) {
			final int x = i / gridSize;
			if (!big || x % 5 == 0) {
				canvas.drawLine(boundsOriginal.left, i / 100f, boundsOriginal.right, i / 100f, x % 10 == 0 ? paintBig : paint);
			}
		}
		for (int i = bounds.left / gridSize * gridSize; i <= bounds.right; i += gridSize) {
			final int x = i / gridSize;
			if (!big || x % 5 == 0) {
				canvas.drawLine(i / 100f, boundsOriginal.top, i / 100f, boundsOriginal.bottom, x % 10 == 0 ? paintBig : paint);
			}
		}
	}

	@Override
	public int getLevel() {
		return -8;
	}

	@Override
	public RectF getBounds(RectF out) {
		// Null bounds and a false contains mean the grid is never hit.
		return null;
	}

	@Override
	public boolean contains(PointF point) {
		return false;
	}
}
