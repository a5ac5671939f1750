/*
 * Applies view matrices for the 2D painter. A plain set passes straight through. A pan is clamped,
 * and the move actually applied is written back. A full set clamps the zoom around the view centre
 * before clamping the position. values and rect are reused scratch, so one instance serves one
 * caller at a time.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;

/**
 * Keeps the view matrix within limits before handing it to Data: the scale stays within
 * Data.zoomLimits and the scene always covers the centre of the view.
 */
class HelperMatrix {
	private final float[] values = new float[9];
	private final RectF rect = new RectF();

	void setMatrix(Matrix matrix, Data data) {
		data.setMatrix(matrix);
	}

	/**
	 * Pans by delta. The delta is corrected in place to the move that was really applied, so the
	 * cached picture is shifted by the same amount.
	 */
	void setMatrix(Point delta, Matrix matrix, int width, int height, int sceneWidth, int sceneHeight, Data data) {
		matrix.postTranslate(delta.x, delta.y);
		final Point correction = clamp(matrix, width, height, sceneWidth, sceneHeight, data);
		delta.offset(correction.x, correction.y);
		data.setMatrix(matrix);
	}

	void setMatrix(Matrix matrix, int width, int height, int sceneWidth, int sceneHeight, Data data) {
		matrix.getValues(values);
		final float scale = values[Matrix.MSCALE_X];
		final float scaleClamped = Math.max(data.zoomLimits.x, Math.min(data.zoomLimits.y, scale));
		// A non-positive scale is left alone, which also avoids a division by zero. Example: with
		// limits (0.5, 4) and scale 5, the matrix is post-scaled by 0.8 around the view centre.
		if (scale > 0 && scaleClamped != scale) {
			matrix.postScale(scaleClamped / scale, scaleClamped / scale, width / 2f, height / 2f);
		}
		clamp(matrix, width, height, sceneWidth, sceneHeight, data);
		data.setMatrix(matrix);
	}

	/**
	 * Moves the matrix, by whole pixels, so the scene rectangle reaches the view centre, and
	 * returns that move.
	 */
	private Point clamp(Matrix matrix, int width, int height, int sceneWidth, int sceneHeight, Data data) {
		final Point correction = new Point();
		if (sceneWidth > 0 && sceneHeight > 0) {
			// Scene size times density, then mapped through the matrix into view pixels.
			rect.set(0, 0, sceneWidth * data.density, sceneHeight * data.density);
			matrix.mapRect(rect);
			correction.x = correct(rect.left, rect.right, width / 2f);
			correction.y = correct(rect.top, rect.bottom, height / 2f);
			matrix.postTranslate(correction.x, correction.y);
		}
		return correction;
	}

	private static int correct(float start, float end, float centre) {
		// Example: with centre 500 and a left edge at 600.4, floor(-100.4) = -101 puts the edge
		// just left of the centre. A right edge at 399.6 gives ceil(100.4) = 101.
		return start > centre ? (int) Math.floor(centre - start) : end < centre ? (int) Math.ceil(centre - end) : 0;
	}
}
