/*
 * Extends the ground fill with a label showing the room name and its area, drawn inside the
 * ground's translated frame when measurements are enabled. The area is recomputed from the walls
 * info on every reset. The label text and boxes are then rebuilt from the last name and centre
 * given to setRoomTitle.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.util.Pair;

import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.services.Fonts;
import com.obrera.library.widget.editor.helper.HelperGround;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableRoom extends DrawableGround {
	private Paint paintTitle = new Paint();
	private Paint paintTitleBackground = new Paint();
	private String title = null;
	private RectF boundsTitle = null;
	private RectF boundsTitleBackground = null;
	private float size = 0;
	/**
	 * Placeholder name and centre so a label exists before setRoomTitle is first called.
	 */
	private Pair<String, PointF> titleState = new Pair<>("?", new PointF());

	public DrawableRoom(ItemRoom item) {
		super(item);

		paintTitle.setAntiAlias(true);
		paintTitle.setColor(0xFFFFFFFF);
		paintTitle.setTextAlign(Paint.Align.CENTER);
		paintTitle.setSubpixelText(true);
		paintTitle.setHinting(Paint.HINTING_ON);
		paintTitle.setStyle(Paint.Style.FILL);
		paintTitle.setTypeface(Fonts.getDefault());
		paintTitle.setTextSize(12);

		paintTitleBackground.setColor(0x33000000);
		paintTitleBackground.setStyle(Paint.Style.FILL);
		paintTitleBackground.setAntiAlias(true);

		// Field initializers run after super(), resetting size to 0 and titleState to the
		// placeholder after the superclass constructor's reset call, so the area and title must be
		// computed again here.
		resetSize();
	}

	@Override
	public int getLevel() {
		return -4;
	}

	@Override
	protected void drawGroundComplete(Canvas canvas, ViewOptions viewOptions) {
		if (viewOptions.measurements) {
			canvas.drawRect(boundsTitleBackground, paintTitleBackground);
			// The text is centred horizontally and its baseline sits on the box's bottom edge.
			canvas.drawText(title, boundsTitle.centerX(), boundsTitle.bottom, paintTitle);
		}
	}

	public void setRoomTitle(String name, PointF center) {
		this.titleState = new Pair<>(name, center);
		// The area is formatted with the current metric unit, so a unit change only shows after
		// the next title rebuild.
		this.title = name + " (" + MetricUnitManager.getInstance().get().formatSquared(size) + ")";

		final float width = paintTitle.measureText(this.title);
		final float width2 = width / 2;
		final float height2 = paintTitle.getTextSize() / 2;
		final float padding = 5;

		// The box is text width by text size, centred on center, and the background adds 5 on each
		// side. Example: width 60 at (100, 50) gives (70, 44, 130, 56) and background (65, 39,
		// 135, 61).
		boundsTitle = new RectF(center.x - width2, center.y - height2, center.x + width2, center.y + height2);
		boundsTitleBackground = new RectF(boundsTitle.left - padding, boundsTitle.top - padding, boundsTitle.right + padding, boundsTitle.bottom + padding);
	}

	@Override
	public void reset() {
		super.reset();

		resetSize();
	}

	private void resetSize() {
		final WallsInfo wallsInfo =  item.getWallsInfo();

		// Computed before the title is rebuilt, since the title embeds this area.
		size = HelperGround.area(wallsInfo);

		// titleState is still null while the superclass constructor runs
		if (titleState != null) {
			setRoomTitle(titleState.first, titleState.second);
		}
	}
}
