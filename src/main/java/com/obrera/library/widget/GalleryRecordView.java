/*
 * One gallery record on a full page, with all child views built in code: a full-size ImageView, a
 * title along the top, and a likes counter added by setupIconViews. setModel fills the text at
 * once, calls recycle to stop the previous load, and starts a new one sized to the view, or to the
 * screen before the first layout. The image goes through a BitmapTarget registered with
 * bitmapTargetManager. recycle cancels the load, unregisters the target and clears the drawable,
 * so a reused page does not keep the previous record's picture.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrera.library.R;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

/**
 * One gallery record on a full page: the image fitted to the page, its title and its counters.
 * The static helpers add and fill the counters on any tile.
 */
public class GalleryRecordView extends FrameLayout implements Recyclable {

	private final BitmapTargetManager bitmapTargetManager;
	private final ImageManager imageManager;
	private final ImageView viewImage;
	private final android.widget.TextView viewTitle;
	private final android.widget.TextView[] iconViews;
	/**
	 * target and loadInfo are set together in setModel and are both null when no load is running.
	 */
	private BitmapTarget target = null;
	private BitmapLoader.LoadInfo loadInfo = null;

	public GalleryRecordView(Context context, BitmapTargetManager bitmapTargetManager, ImageManager imageManager) {
		super(context);
		this.bitmapTargetManager = bitmapTargetManager;
		this.imageManager = imageManager;

		viewImage = new ImageView(context);
		viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(viewImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		viewTitle = new TextView(context);
		viewTitle.setTextColor(Color.WHITE);
		// The black shadow keeps white text readable over light parts of the image.
		viewTitle.setShadowLayer(4, 0, 0, Color.BLACK);
		viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		int padding = getPadding(context);
		viewTitle.setPadding(padding, padding, padding, padding);
		addView(viewTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

		iconViews = setupIconViews(this, Color.WHITE, true);
	}

	/**
	 * Filter and bus are those of the pager that shows the record.
	 */
	public void setModel(GalleryRecord model, GalleryRecordManager.ListFilter filter, Bus bus) {
		viewTitle.setText(model.title);
		// An empty or null title is GONE, so it takes no space.
		viewTitle.setVisibility(model.title == null || model.title.isEmpty() ? GONE : VISIBLE);
		setIconViewNumbers(iconViews, model);

		// Must run before the new load, so the old request is cancelled and its target removed
		// first.
		recycle();
		// Before the first layout the view's size is 0, so the screen size stands in.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		// The image size is chosen for the longer side; on a 1080 by 1920 page that is 1920.
		PointF size = model.getImageSize(Math.max(width, height));
		target = bitmapTargetManager.register(new BitmapTargetImageView(viewImage));
		loadInfo = imageManager.load(0, model.getImageUri(size), width, height, target, -3L, null);
	}

	@Override
	public void recycle() {
		if (loadInfo != null) {
			loadInfo.cancel();
			loadInfo = null;
		}
		// Done after the cancel, then the old picture is dropped so it does not show while the
		// next image loads.
		bitmapTargetManager.unregister(target);
		target = null;
		viewImage.setImageDrawable(null);
	}

	/**
	 * Adds the counters (likes) to the bottom end of root, which must be a FrameLayout.
	 */
	public static android.widget.TextView[] setupIconViews(View root, int color, boolean large) {
		Context context = root.getContext();
		// Index 0 of the returned array is the likes counter, and setIconViewNumbers relies on
		// that order.
		android.widget.TextView viewLikes = new TextView(context);
		viewLikes.setTextColor(color);
		viewLikes.setShadowLayer(4, 0, 0, Color.BLACK);
		viewLikes.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 16 : 12);
		viewLikes.setGravity(Gravity.CENTER_VERTICAL);
		int padding = getPadding(context);
		viewLikes.setPadding(padding, padding, padding, padding);
		// The gap between icon and number is half the padding, for example 4 dp when the padding
		// is 8 dp.
		viewLikes.setCompoundDrawablePadding(padding / 2);
		// The heart is tinted with the text colour and placed on the start side, so it moves to
		// the right in RTL layouts.
		TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(viewLikes, Drawable.vector(context, R.drawable.icon_heart, color), null, null, null);
		((ViewGroup) root).addView(viewLikes, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
		return new android.widget.TextView[]{viewLikes};
	}

	public static void setIconViewNumbers(android.widget.TextView[] views, GalleryRecord model) {
		// Writes totalLikes as plain digits, with no grouping or shortening.
		views[0].setText(String.valueOf(model.totalLikes));
	}

	private static int getPadding(Context context) {
		// 8 dp in pixels, truncated; at density 2.0 this is 16 px.
		return (int) (8 * context.getResources().getDisplayMetrics().density);
	}
}
