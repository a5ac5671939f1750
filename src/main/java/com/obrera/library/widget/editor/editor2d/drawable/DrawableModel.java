/*
 * Draws a Model2D, whose parts each have a path, fill and stroke, through a matrix built by layout
 * from the item's scale, flips, rotation and position. Bounds and hit testing use the model's
 * half-size box around the origin, transformed by the same matrix. The copy constructors reuse
 * another instance's materials, window flag and current matrix, optionally with a different model.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.item.model2d.Model2DPart;

public class DrawableModel implements DrawableEditor {
	/**
	 * Shared by every instance, so draw sets style, colour and stroke width again before each use.
	 */
	private static final Paint paint = createPaint();
	protected final Matrix matrix = new Matrix();
	private final RectF tempRectF = new RectF();
	private final ItemMaterial[] materials;
	private final boolean window;
	protected final Model2D model;

	public DrawableModel(@NonNull Model2D model, ItemMaterial[] materials, boolean window) {
		this.model = model;
		this.materials = materials;
		this.window = window;
	}

	public DrawableModel(DrawableModel drawableModel, boolean antiAlias) {
		this(drawableModel, drawableModel.model);
		// The paint is static, so this changes anti-aliasing for every DrawableModel, not just the
		// copy.
		paint.setAntiAlias(antiAlias);
	}

	public DrawableModel(DrawableModel drawableModel, Model2D model2D) {
		this(model2D, drawableModel.materials, drawableModel.window);
		matrix.set(drawableModel.matrix);
	}

	@Override
	public void draw(DrawableEditorCanvas drawableEditorCanvas, boolean selected, Item selectedItem) {
		if (!drawableEditorCanvas.viewOptions.objects) {
			return ;
		}

		final Canvas canvas = drawableEditorCanvas.canvas;

		canvas.save();

		synchronized (matrix) {
			canvas.concat(matrix);
			
			if (selected) {
				// Drawn after concat with the untransformed box, so the selection outline follows
				// rotation and scale.
				Helper.drawSelected(canvas, getBounds(tempRectF, false), matrix);
			}
		}

		draw(canvas, model);

		canvas.restore();
	}

	protected void draw(Canvas canvas, Model2D model2d) {
		for (int i = 0; i < model2d.parts.length; i++) {
			final Model2DPart part = model2d.parts[i];
			// A fill of 0 or a stroke of 0 skips that pass.
			final int fill = part.getFill(materials);

			if (fill != 0) {
				DrawableModel.paint.setStyle(Paint.Style.FILL);
				DrawableModel.paint.setColor(fill);
				canvas.drawPath(part.path, DrawableModel.paint);
			}

			if (part.stroke != 0) {
				DrawableModel.paint.setStyle(Paint.Style.STROKE);
				DrawableModel.paint.setColor(part.stroke);
				DrawableModel.paint.setStrokeWidth(part.strokeWidth);
				canvas.drawPath(part.path, DrawableModel.paint);
			}
		}
	}

	@Override
	public int getLevel() {
		return model.level;
	}

	public void layout(@NonNull ItemLayout layout) {
		ItemLayout layout2;

		if (window) {
			// A copy of the layout gets scale (1, scaleX, 1), so the caller's layout is left
			// unchanged.
			layout2 = new ItemLayout().set(layout).setScale(1, layout.getScaleX(), 1);
		} else {
			layout2 = layout;
		}

		// The vector first holds the scale and is then reused as the output of getPosition.
		final Vector2 position = layout2.getScale(new Vector2());
		final float flipX = layout2.isFlippedHorizontally() ? -1 : 1;
		final float flipY = layout2.isFlippedVertically() ? -1 : 1;

		synchronized (matrix) {
			matrix.setScale(position.x, position.y);
			// preScale applies the flips in model space before scaling; rotation about the origin
			// and then translation follow. Example: half size {30, 20}, scale 2, no rotation and
			// position (100, 50) map the bounds box to (40, 10, 160, 90).
			matrix.preScale(flipX, flipY);
			matrix.postRotate(layout2.getRotationY());
			matrix.postTranslate(layout2.getPosition(position).x, position.y);
		}
	}

	@Override
	public RectF getBounds(RectF out) {
		return getBounds(out, true);
	}

	private RectF getBounds(RectF out, boolean applyMatrix) {
		out.set(-model.size2DHalf[0], -model.size2DHalf[1], model.size2DHalf[0], model.size2DHalf[1]);

		if (applyMatrix) {
			synchronized (matrix) {
				// With rotation, mapRect returns the axis-aligned box enclosing the rotated
				// rectangle.
				matrix.mapRect(out);
			}
		}

		return out;
	}

	@Override
	public boolean contains(PointF point) {
		synchronized (matrix) {
			// Passes the local box and the matrix to Helper, so the point is tested against the
			// transformed box.
			return Helper.contains(getBounds(tempRectF, false), matrix, point);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// Static

	private static Paint createPaint() {
		// Round caps and joins give stroked part outlines smooth ends and corners.
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);

		return p;
	}
}
