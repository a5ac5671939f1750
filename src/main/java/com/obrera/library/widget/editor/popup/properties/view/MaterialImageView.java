/*
 * Draws one swatch from whichever source was set last. Each setMaterial overload replaces the
 * other sources and invalidates the view. In onDraw, a bitmap is stretched over the whole view
 * through a shader; otherwise the colour fills it. A drawable, if any, is painted centred on top
 * afterwards.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A material swatch: a colour, a texture bitmap, or a drawable on a colour, with corners rounded
 * by the round size.
 */
public class MaterialImageView extends View {
	/**
	 * The filter flag smooths the bitmap when the shader scales it.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF rect = new RectF();
	private int roundSize = 0;
	private Integer color = null;
	private Bitmap bitmap = null;
	private Drawable drawable = null;
	/**
	 * Upper bound for the drawable's box. 0 means the view width is used instead.
	 */
	private int size = 0;

	public MaterialImageView(Context context) {
		super(context);
	}

	public MaterialImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRoundSize(int roundSize) {
		this.roundSize = roundSize;
		invalidate();
	}

	public int getRoundSize() {
		return roundSize;
	}

	/**
	 * The bitmap is drawn scaled to size; without one the colour fills the swatch.
	 */
	public void setMaterial(Bitmap bitmap, Integer color, int size) {
		this.bitmap = bitmap;
		this.color = color;
		this.drawable = null;
		this.size = size;
		invalidate();
	}

	/**
	 * The drawable, such as a placeholder, is centred on the colour.
	 */
	public void setMaterial(Drawable drawable, int color, int size) {
		this.bitmap = null;
		this.color = color;
		this.drawable = drawable;
		this.size = size;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		// Cleared on every draw, so a colour fill never picks up the previous bitmap shader.
		paint.setShader(null);
		// A recycled bitmap cannot be drawn, so the colour is used instead.
		if (bitmap != null && !bitmap.isRecycled()) {
			final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			final android.graphics.Matrix matrix = new android.graphics.Matrix();
			// Each axis is scaled on its own, so aspect is not kept: a 100x50 bitmap in a 200x200
			// view is scaled by 2 and 4.
			matrix.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			canvas.drawRoundRect(rect, roundSize, roundSize, paint);
		} else if (color != null) {
			paint.setColor(color);
			canvas.drawRoundRect(rect, roundSize, roundSize, paint);
		}
		if (drawable != null) {
			// Half of the smallest of width, height and size. For a 120x100 view with size 80:
			// min(100, 80) / 2 = 40. With size 0: min(100, 120) / 2 = 50.
			final int side = Math.min(Math.min(getWidth(), getHeight()), size > 0 ? size : getWidth()) / 2;
			// Integer halving of the free space centres the box. The 40 box in 120x100 sits at
			// left 40, top 30.
			final int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
			drawable.setBounds(left, top, left + side, top + side);
			drawable.draw(canvas);
		}
	}
}
