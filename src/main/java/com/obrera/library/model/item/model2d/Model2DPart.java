/*
 * Describes one drawable piece of a 2D model as an Android Path plus a stroke colour, a stroke
 * width, a fill colour and an optional material. The public constructor builds the path from a
 * shape type and a flat coordinate array. Each mutate method returns a new part that keeps this
 * part's style and replaces one property, creating or copying a Path so the two parts never share
 * one. getFill resolves the colour to paint against a material list.
 */
package com.obrera.library.model.item.model2d;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.obrera.library.model.item.ItemMaterial;

public class Model2DPart {

	public static final int TYPE_LINE = 0;
	public static final int TYPE_SQUARE = 1;
	public static final int TYPE_CURVE = 2;
	public static final int TYPE_CIRCLE = 3;
	public static final int TYPE_ELLIPSE = 4;
	public static final int TYPE_ARC = 5;

	public final Path path;
	public final int stroke;
	public final float strokeWidth;
	public final int fill;
	public final ItemMaterial material;

	private Model2DPart(int stroke, float strokeWidth, int fill, ItemMaterial material, Path path) {
		this.stroke = stroke;
		this.fill = fill;
		this.strokeWidth = strokeWidth;
		this.material = material;
		this.path = path;
	}

	public Model2DPart(int type, int[] points, boolean close, ItemMaterial material, int stroke, float strokeWidth, int fill) {
		// Widths of 1 or less become 0.5, so 0, 1 and negative widths all draw a 0.5 stroke. The
		// private constructor skips this clamp, so mutateStroke keeps the width exactly as given.
		this(stroke, strokeWidth <= 1 ? 0.5f : strokeWidth, fill, material, createPath(type, points, close));
	}

	/**
	 * Returns an empty path when points is null or holds fewer than two values. A circle reads a
	 * centre and a rim point (four values). An ellipse reads a centre plus one point for each
	 * radius (six values). An arc reads a bounding box and then start and sweep angles. Each of
	 * these reads that many values.
	 */
	private static Path createPath(int type, int[] points, boolean close) {
		final Path path = new Path();
		if(points != null && points.length >= 2) {
			if(type == TYPE_CIRCLE) {
				path.addCircle(points[0], points[1], (float) distance(points[0], points[1], points[2], points[3]), Path.Direction.CCW);
			} else if(type == TYPE_ELLIPSE) {
				final float rx = (float) distance(points[0], points[1], points[2], points[3]);
				final float ry = (float) distance(points[0], points[1], points[4], points[5]);
				path.addOval(new RectF(points[0] - rx, points[1] - ry, points[0] + rx, points[1] + ry), Path.Direction.CCW);
			} else if(type == TYPE_ARC) {
				//[x0, y0, x1, y1, startAngle, sweepAngle]
				path.arcTo(new RectF(points[0], points[1], points[2], points[3]), points[4], points[5]);
			} else {
				// Lines start their lineTo pairs at index 2, after the moveTo point. Curves
				// restart at index 0, so the first control point reuses the moveTo values. Each
				// curve step consumes six values and each line step two; for example,
				// [0,0,10,0,10,10] as a line gives moveTo(0,0), lineTo(10,0), lineTo(10,10).
				int i = type == TYPE_CURVE ? 0 : 2;
				path.moveTo(points[0], points[1]);
				while(i < points.length) {
					if(type == TYPE_CURVE) {
						path.cubicTo(points[i++], points[i++], points[i++], points[i++], points[i++], points[i++]);
					} else {
						path.lineTo(points[i++], points[i++]);
					}
				}
				// Closing applies only to lines, squares and curves; circles, ellipses and arcs
				// ignore the close flag.
				if(close) {
					path.close();
				}
			}
		}
		return path;
	}

	public Model2DPart mutate(Matrix matrix) {
		final Path path = new Path(this.path);
		path.transform(matrix);
		return new Model2DPart(stroke, strokeWidth, fill, material, path);
	}

	public Model2DPart mutate(int type, int[] points, boolean close) {
		return new Model2DPart(stroke, strokeWidth, fill, material, createPath(type, points, close));
	}

	public Model2DPart mutate(Path path) {
		return new Model2DPart(stroke, strokeWidth, fill, material, new Path(path));
	}

	public Model2DPart mutateFill(int fill) {
		return new Model2DPart(stroke, strokeWidth, fill, material, new Path(path));
	}

	public Model2DPart mutateStroke(int stroke, float strokeWidth) {
		return new Model2DPart(stroke, strokeWidth, fill, material, new Path(path));
	}

	public Model2DPart mutateMaterial(ItemMaterial material) {
		return new Model2DPart(stroke, strokeWidth, fill, material, new Path(path));
	}

	/**
	 * Takes the colour from the passed list at the material's position when that index is in
	 * range, and otherwise uses the material's own colorDraw. With no material or a null colour,
	 * fill is returned unchanged. Example: fill 0x80FFFFFF with colour 0xFF112233 gives
	 * 0x80112233.
	 */
	public int getFill(ItemMaterial[] materials) {
		if(material != null) {
			Integer color = null;
			if(material.position < materials.length) {
				color = materials[material.position].colorDraw;
			} else {
				color = material.colorDraw;
			}
			if(color != null) {
				// alpha from the fill, rgb from the material color
				return (fill & 0xff000000) | (color & 0x00ffffff);
			}
		}
		return fill;
	}

	private static double distance (float x1, float y1, float x2, float y2) {
		return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}

}
