/*
 * Base list row that inflates a layout into itself and manages loading a bitmap into its image
 * view. Each loadImage cancels the previous load, shows a placeholder, registers a fresh target
 * with the BitmapTargetManager and lets the subclass start the load. recycle cancels the load and
 * unregisters the target again. Subclasses may opt into one fallback load after a failure.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrera.library.R;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.Recyclable;
import com.obrera.library.widget.drawable.Placeholder;

public abstract class ListItemView extends FrameLayout implements Recyclable {

	private final ImageView viewImage;
	private final BitmapTargetManager bitmapTargetManager;
	private final Drawable placeholder;
	/**
	 * Holds the running load only when a start method returned one, so recycle and the next
	 * loadImage can cancel it.
	 */
	private BitmapLoader.LoadInfo loadInfo = null;
	private BitmapTarget target = null;

	protected ListItemView(Context context, @LayoutRes int layout, BitmapTargetManager bitmapTargetManager) {
		super(context);

		View.inflate(context, layout, this);

		viewImage = (ImageView) findViewById(R.id.image);

		this.bitmapTargetManager = bitmapTargetManager;

		placeholder = Placeholder.small(getContext());
	}

	protected final void loadImage(final int size) {
		if (loadInfo != null) {
			loadInfo.cancel();
			loadInfo = null;
		}

		// CENTER_INSIDE keeps the placeholder small; a successful load switches to CENTER_CROP.
		viewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		viewImage.setImageDrawable(placeholder);

		// Drops the previous item's target before registering the new one.
		bitmapTargetManager.unregister(target);

		final boolean fallback = hasImageFallback();

		target = bitmapTargetManager.register(createBitmapTarget(fallback, size));

		BitmapLoader.LoadInfo loadInfo = loadImageStart(target, size);

		// The field was cleared above, so a null result leaves nothing to cancel.
		if (loadInfo != null) {
			this.loadInfo = loadInfo;
		}
	}

	private BitmapTarget createBitmapTarget(final boolean fallback, final int size) {
		return new BitmapTargetImageView(viewImage) {
			@Override
			public void onLoadSuccess(Bitmap bitmap) {
				viewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

				super.onLoadSuccess(bitmap);
			}

			@Override
			public void onLoadFailed(Throwable e) {
				// The retry target is built with fallback false, so a second failure stops there
				// and the placeholder set in loadImage stays. For example, a project row tries the
				// remote image, then the local one, then gives up.
				if (fallback) {
					bitmapTargetManager.unregister(target);
					loadInfo = loadImageFallbackStart(target = bitmapTargetManager.register(createBitmapTarget(false, size)), size);
				}
			}
		};
	}

	protected BitmapLoader.LoadInfo loadImageFallbackStart(BitmapTarget target, int size) {
		return null;
	}

	protected boolean hasImageFallback() {
		return false;
	}

	protected abstract BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int size);

	@Override
	public void recycle() {
		if (loadInfo != null) {
			loadInfo.cancel();
			loadInfo = null;
		}

		if (target != null) {
			bitmapTargetManager.unregister(target);
			viewImage.setImageDrawable(null);
			target = null;
		}
	}
}
