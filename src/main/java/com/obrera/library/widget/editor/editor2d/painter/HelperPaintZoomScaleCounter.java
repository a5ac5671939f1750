/*
 * Captures the matrix scale and data.zoomingStart once per gesture. getScale then divides the
 * current zoom by that start and clamps the result, and zero values fall back to 1.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Turns the zoom of one pinch gesture into the scale to apply to the view matrix as it was when
 * the gesture began, kept within Data.zoomLimits.
 */
class HelperPaintZoomScaleCounter {
	/**
	 * Scale of the view matrix at the start of the gesture.
	 */
	final float scaleMatrix;
	private final float zoomStart;
	private final PointF zoomLimits;

	HelperPaintZoomScaleCounter(Data data, Matrix matrix, PointF center, int width, int height) {
		final float[] values = new float[9];
		matrix.getValues(values);
		scaleMatrix = values[Matrix.MSCALE_X] <= 0 ? 1 : values[Matrix.MSCALE_X];
		zoomStart = data.zoomingStart == 0 ? 1 : data.zoomingStart;
		zoomLimits = data.zoomLimits;
	}

	float getScale(float zoom) {
		final float scale = zoom / zoomStart;
		// Example: scaleMatrix 2, limits (0.5, 4), and zoom three times its start. The scale 3 is
		// clamped to 4 / 2 = 2, so the matrix ends at scale 4.
		return Math.max(zoomLimits.x / scaleMatrix, Math.min(zoomLimits.y / scaleMatrix, scale));
	}
}
