/*
 * Fills a size-wide rectangle from the origin with a material's colour or texture. It then draws,
 * without selection, one wall drawable for each wall of each room on the floor passed to
 * setFloorBefore. setMaterial starts an asynchronous shader load whose callbacks set loadedShader
 * and the loaded flag, and draw reads both. listBefore is filled by setFloorBefore and walked by
 * draw, each under a lock on the list.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor2d.painter.PainterResources;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class DrawableEarth implements DrawableEditorLoadable {
	private Paint paint = new Paint();
	private PointF size = new PointF();
	private boolean loaded = false;
	/**
	 * Written by the load callback and read by draw; null means the rectangle is filled with the
	 * paint's plain colour.
	 */
	private PainterResources.LoadInfoShader loadedShader = null;
	private final List<DrawableEditor> listBefore = new ArrayList<DrawableEditor>();
	
	public DrawableEarth(ItemMaterial material, PointF size) {
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);
		
		this.size.set(size);
		
		setMaterial(material);
	}

	public void setMaterial(ItemMaterial material) {
		// Reset first so getIsLoaded reports false until the new load completes or fails, and no
		// shader from the previous material is applied meanwhile.
		loaded = false;
		loadedShader = null;

		paint.setShader(null);
		
		// A null colour keeps whatever colour the paint already had.
		if (material.color != null) {
			paint.setColor(material.color);
		}
		
		final Texture texture = material.texture;
		
		if (material.texture == null) {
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
					}
				});
		}
	}

	@Override
	public void draw(DrawableEditorCanvas drawableEditorCanvas, boolean selected, Item selectedItem) {
		// Copied to a local so a setMaterial clearing the field between the null check and the
		// call cannot make this dereference null.
		final PainterResources.LoadInfoShader shader = loadedShader;
		if (shader != null) {
			shader.setupPaint(paint);
		}
		
		drawableEditorCanvas.canvas.drawRect(0, 0, size.x, size.y, paint);

		synchronized (listBefore) {
			for (DrawableEditor drawable:listBefore) {
				drawable.draw(drawableEditorCanvas, false, null);
			}
		}
	}
	
	@Override
	public void layout(ItemLayout layout) {
	}

	@Override
	public int getLevel() {
		// -9 is the lowest of the levels in these drawables (grid -8, ground -7, point -5, room
		// -4).
		return -9;
	}

	@Override
	public RectF getBounds(RectF out) {
		out.set(0, 0, size.x, size.y);
		return out;
	}

	@Override
	public boolean getIsLoaded() {
		return loaded;
	}

	@Override
	public boolean contains(PointF point) {
		return Helper.contains(this, point);
	}

	public void setFloorBefore(ItemFloor item) {
		synchronized (listBefore) {
			 listBefore.clear();
		}

		// A null floor, or one with no children, leaves the list empty.
		Item[] children = item != null ? item.getChildren() : null;
		
		if (children != null) {
			final ItemLayout itemLayout = new ItemLayout();
			for (Item child:children) {
				// Only room children add drawables; other children are skipped.
				if (child instanceof ItemRoom) {
					final ItemWall[] childrenWalls = ((ItemRoom) child).getChildren();
					if (childrenWalls != null) {
						for (ItemWall wall:childrenWalls) {
							final DrawableWallFloorBefore drawable = new DrawableWallFloorBefore(((ItemRoom) child).getWallInfo(wall));
							drawable.layout(wall.getLayout(itemLayout));
							synchronized (listBefore) {
								listBefore.add(drawable);
							}
						}
					}
				}
			}
		}
	}
}
