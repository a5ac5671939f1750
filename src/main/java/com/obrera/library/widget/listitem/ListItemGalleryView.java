/*
 * Grid tile for a GalleryRecord. setModel sizes the image view to keep the record's aspect ratio
 * at the configured tile width, fills in the icon counters and the optional title, then starts
 * loading the image through the base class's loadImage. loadImageStart builds the ImageManager
 * request from the size computed in setModel.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.GalleryRecordView;

public class ListItemGalleryView extends ListItemView {
	private final PointF sizeImage = new PointF();
	private final ImageManager imageManager;
	private final ImageView viewImage;
	private final TextView viewTitle;
	private final TextView[] iconViews;
	/**
	 * The last height applied to the image view, null before the first setModel; it avoids
	 * resetting layout params when the height is unchanged.
	 */
	private Integer imageViewHeight = null;
	private GalleryRecord model = null;

	public ListItemGalleryView(Context context, BitmapTargetManager bitmapTargetManager, ImageManager imageManager) {
		super(context, R.layout.view_list_item_gallery, bitmapTargetManager);
		this.imageManager = imageManager;

		iconViews = GalleryRecordView.setupIconViews(this, Color.WHITE, false);

		viewImage = (ImageView) findViewById(R.id.image);
		viewTitle = (TextView) findViewById(R.id.title);
	}

	public void setModel(@NonNull GalleryRecord model) {
		int width = getResources().getDimensionPixelSize(R.dimen.project_view_width);
		// The image size is requested for a width of at least 300 px, even when the tile is
		// narrower.
		sizeImage.set(model.getImageSize(Math.max(300, width)));

		// Example: with width 240 and an image size of 600x400, 400 * 240 / 600 = 160. The
		// arithmetic is done in floats and then truncated.
		int height = (int) (sizeImage.y * width / sizeImage.x);

		// height is an int, so the cached Integer is unboxed and the two are compared by value.
		if (imageViewHeight == null || imageViewHeight != height) {
			ViewGroup.LayoutParams layoutParams = viewImage.getLayoutParams();
			layoutParams.height = imageViewHeight = height;
			viewImage.setLayoutParams(layoutParams);
		}


		GalleryRecordView.setIconViewNumbers(iconViews, this.model = model);

		viewTitle.setVisibility(model.title == null || model.title.isEmpty() ? View.GONE : View.VISIBLE);
		viewTitle.setText(model.title);

		loadImage(width);
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int width) {
		// Depends on sizeImage and imageViewHeight from setModel, so setModel must run before a
		// load starts.
		return imageManager.load(0, model.getImageUri(sizeImage), width, imageViewHeight, target, -3L, null);
	}
}
