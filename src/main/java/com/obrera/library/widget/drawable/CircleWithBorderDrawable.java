/*
 * Draws a circle centred in its bounds, with a diameter equal to the shorter side: the fill covers
 * the full radius and a stroked ring sits on top. setTint and the colour form of setColorFilter
 * both recolour only the fill, so the app's tint helpers leave the border alone.
 */
package com.obrera.library.widget.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;

/**
 * A filled circle with a border ring. Tinting changes the fill and keeps the border colour.
 */
public class CircleWithBorderDrawable extends android.graphics.drawable.Drawable {

	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleWithBorderDrawable(int colorBorder, int borderWidth) {
		// Colour 0 is fully transparent, so nothing is filled until the drawable is tinted.
		paintFill.setColor(0);
		paintBorder.setColor(colorBorder);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(borderWidth);
	}

	@Override
	public void draw(Canvas canvas) {
		float cx = getBounds().exactCenterX();
		float cy = getBounds().exactCenterY();
		float radius = Math.min(getBounds().width(), getBounds().height()) / 2f;
		canvas.drawCircle(cx, cy, radius, paintFill);
		// A stroke is centred on its path, so the radius is pulled in by half the width to keep
		// the ring inside. Bounds of 40 × 30 with width 4 give radius 15 and a ring from 11 to 15.
		canvas.drawCircle(cx, cy, radius - paintBorder.getStrokeWidth() / 2f, paintBorder);
	}

	@Override
	public void setTint(int tint) {
		paintFill.setColor(tint);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(int color, android.graphics.PorterDuff.Mode mode) {
		// The mode is ignored; a colour filter given by colour simply becomes the fill colour.
		setTint(color);
	}

	@Override
	public void setAlpha(int alpha) {
		paintFill.setAlpha(alpha);
		paintBorder.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paintFill.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
