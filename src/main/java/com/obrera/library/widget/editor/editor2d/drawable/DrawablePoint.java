/*
 * Draws a point item as a translucent disc of radius 10 in a frame translated by layout. When
 * selected it adds a black hairline crosshair of half length 20. The disc colour comes from
 * setColor when one is set, otherwise from getColor, which subclasses may override. Nothing is
 * drawn while the parent wall reports isZero.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.ColorInt;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemWall;

public class DrawablePoint implements DrawableEditor {
	/**
	 * Alpha 0x22; getColor ORs 0x66 into the alpha byte when selected, giving 0x6600B368.
	 */
	private static final int COLOR = 0x2200B368;
	private static final int POINT_RADIUS = 10;
	private static final int POINT_RADIUS_DOUBLE = POINT_RADIUS * 2;
	private final Matrix matrix = new Matrix();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ItemPoint item = null;
	private Integer color = null;

	public DrawablePoint(ItemPoint itemPoint) {
		this.item = itemPoint;

		paint.setStyle(Paint.Style.FILL);

		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setColor(0xFF000000);
		paintLine.setStrokeWidth(0);
	}

	@Override
	public int getLevel() {
		return -5;
	}

	@Override
	public void draw(DrawableEditorCanvas drawableEditorCanvas, boolean selected, Item selectedItem) {
		// The parent must be an ItemWall, or the cast throws ClassCastException.
		if (((ItemWall)item.getParentItem()).isZero()) {
			return ;
		}
		
		final Canvas canvas = drawableEditorCanvas.canvas;

		canvas.save();
		synchronized (matrix) {
			canvas.concat(matrix);
		}

		// An explicit colour wins over the selection-dependent one; setColor(null) restores the
		// default.
		paint.setColor(color != null ? color : getColor(selected, selectedItem));

		final Vector2 point = item.getPoint();

		canvas.drawCircle(point.x, point.y, POINT_RADIUS, paint);

		if (selected) {
			canvas.drawLine(point.x - POINT_RADIUS_DOUBLE, point.y, point.x + POINT_RADIUS_DOUBLE, point.y, paintLine);
			canvas.drawLine(point.x, point.y - POINT_RADIUS_DOUBLE, point.x, point.y + POINT_RADIUS_DOUBLE, paintLine);
		}

		canvas.restore();
	}

	protected int getColor(boolean selected, Item selectedItem) {
		return selected ? (COLOR | 0x66000000) : COLOR;
	}

	public void setColor(@ColorInt Integer color) {
		this.color = color;
	}

	public void layout(ItemLayout layout) {
		final Vector2 out = new Vector2();
		
		layout.getPosition(out);
		
		synchronized (matrix) {
			// Only the layout position is used; the point's own coordinates are added inside the
			// translated frame.
			matrix.setTranslate(out.x, out.y);
		}
	}

	@Override
	public RectF getBounds(RectF out) {
		final Vector2 point = item.getPoint();

		// The box spans the crosshair at twice the disc radius, so bounds and hits cover the whole
		// selected drawing.
		out.set(point.x - POINT_RADIUS_DOUBLE, point.y - POINT_RADIUS_DOUBLE, point.x + POINT_RADIUS_DOUBLE, point.y + POINT_RADIUS_DOUBLE);
		matrix.mapRect(out);

		return out;
	}

	@Override
	public boolean contains(PointF point) {
		return Helper.contains(this, point);
	}
}
