/*
 * Fills a polygon built from an item's walls outline with a material colour or an asynchronously
 * loaded texture, translated to the item's layout position. reset rebuilds the path and layout
 * rebuilds the translation, each under its own lock, which draw, getBounds and contains also take.
 * In fast mode draw uses a cheaper translucent paint. It ends with drawGroundComplete, a hook run
 * in the same translated canvas state so subclasses draw in item coordinates.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.widget.editor.editor2d.painter.PainterResources;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import rx.Subscriber;

public class DrawableGround implements DrawableEditorLoadable {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Flat, unaliased paint used when fast is true; its colour comes from setPaintFastColor.
	 */
	private Paint paintFast = new Paint();
	private final Path path = new Path();
	private final Matrix matrix = new Matrix();
	protected ItemGround item;
	private Boolean floorHidden = false;
	private Boolean loaded = false;
	private PainterResources.LoadInfoShader loadedShader = null;

	public DrawableGround(ItemGround itemGround) {
		this.item = itemGround;

		paint.setStyle(Paint.Style.FILL);

		paintFast.setDither(false);
		paintFast.setAntiAlias(false);
		paintFast.setStyle(Paint.Style.FILL);
		setPaintFastColor(null);

		reset();
	}

	@Override
	public void layout(ItemLayout layout) {
		final Vector2 position = new Vector2();
		synchronized (matrix) {
			// Only the position is applied; the layout's rotation and scale are ignored here.
			matrix.setTranslate(layout.getPosition(position).x, position.y);
		}

	}

	@Override
	public void draw(DrawableEditorCanvas drawableEditorCanvas, boolean selected, Item selectedItem) {
		draw(drawableEditorCanvas, false);
	}

	public void draw(DrawableEditorCanvas drawableEditorCanvas, boolean fast) {
		final PainterResources.LoadInfoShader shader = loadedShader;
		if (shader != null) {
			shader.setupPaint(paint);
		}

		final Canvas canvas = drawableEditorCanvas.canvas;

		// The save and restore pair keeps the translation from leaking into later drawables.
		canvas.save();

		synchronized (matrix) {
			canvas.concat(matrix);
		}
		
		if (!floorHidden) {
			synchronized (path) {
				canvas.drawPath(path, fast ? paintFast : paint);
			}
		}

		// Called even when the floor fill is hidden.
		drawGroundComplete(canvas, drawableEditorCanvas.viewOptions);

		canvas.restore();
	}

	protected void drawGroundComplete(Canvas canvas, ViewOptions viewOptions) {
	}

	public void reset() {
		final WallsInfo wallsInfo = item.getWallsInfo();

		synchronized (path) {
			path.reset();

			final Vector2[] points = wallsInfo.getPath();

			if (points.length > 0) {
				// The first point is also passed to lineTo, adding a zero-length segment, and
				// close joins the last point back to it. With no points the path stays empty.
				path.moveTo(points[0].x, points[0].y);

				for (final Vector2 p:points) {
					path.lineTo(p.x, p.y);
				}
			}

			path.close();
		}
	}

	private void setPaintFastColor(Integer colorDraw) {
		if (colorDraw == null) colorDraw = 0xAAAAAA;

		// Keeps the RGB bits and masks the alpha with 0xAA, so an opaque 0xFF336699 becomes
		// 0xAA336699.
		paintFast.setColor(colorDraw & 0xAAFFFFFF);
	}

	public void setMaterial(ItemMaterial material) {
		loaded = false;

		// Transparent until a colour or shader arrives.
		paint.setColor(0);
		 setPaintFastColor(material.colorDraw);

		final Texture texture = material.texture;

		// These two texture names are drawn as a plain colour without loading: wallp_0_1 as opaque
		// black, the others with colorDraw.
		if (texture == null || "wallp_0".equals(texture.name) || "wallp_0_1".equals(texture.name)) {
			 paint.setColor(texture != null && "wallp_0_1".equals(texture.name) ? 0xFF000000 : material.colorDraw);
			 paint.setShader(null);
			 loadedShader = null;
			 loaded = true;
		} else {
			PainterResources.INSTANCE
				.loadBitmapShader(texture)
				.subscribe(new Subscriber<PainterResources.LoadInfoShader>(){
					@Override
					public void onCompleted() {
						 loaded = true;
					}

					@Override
					public void onError(Throwable e) {
						 onCompleted();
					}

					@Override
					public void onNext(PainterResources.LoadInfoShader loadInfoShader) {
						loadedShader = new PainterResources.LoadInfoShader(loadInfoShader, texture);
						 // Opaque white so the paint's alpha does not fade the textured fill.
						 paint.setColor(0xFFFFFFFF);
					}
				});
		}
	}

	public void setFloorHidden(boolean hidden) {
		this.floorHidden = hidden;
	}

	public int getLevel() {
		return -7;
	}

	@Override
	public boolean getIsLoaded() {
		return loaded;
	}

	@Override
	public RectF getBounds(RectF out) {
		synchronized (path) {
			path.computeBounds(out, true);
		}

		// Maps the path's local box through the translation into world coordinates.
		matrix.mapRect(out);

		return out;
	}

	@Override
	public boolean contains(PointF point) {
		synchronized (path) {
			// A cheap bounds check runs first, then the exact test against the translated polygon.
			return Helper.contains(this, point) && Helper.contains(path, matrix, point);
		}
	}

	public boolean contains(RectF rect) {
		synchronized (path) {
			return Helper.contains(path, matrix, rect);
		}
	}

	public Vector2 getCentroid(Vector2 out) {
		final WallsInfo wallsInfo = item.getWallsInfo();

		// Averages the start and end of each wall's bottom line, so a corner shared by two walls
		// counts twice. Null walls info gives (0, 0); an empty wall list divides 0 by 0 and yields
		// NaN.
		out.set(0, 0);

		if (wallsInfo != null) {
			final WallsInfoWall[] wallsList = wallsInfo.get();

			for (WallsInfoWall wall:wallsList) {
				out.add(wall.bottom.start);
				out.add(wall.bottom.end);
			}

			final int size = wallsList.length * 2;

			out.x = out.x / size;
			out.y = out.y / size;
		}

		return out;
	}
}
