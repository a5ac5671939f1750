/*
 * Ties an ImageView to at most one bitmap target and one load handle at a time. createLoadTarget
 * recycles first, then registers a fresh target with the given manager and remembers that manager
 * so the target can be unregistered later. setLoadInfo holds the handle of the load that feeds the
 * view. recycle cancels that load, unregisters the target and clears the image, so it must run
 * before the view is reused for another image.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;

import rx.functions.Action1;

/**
 * ImageView that holds one image load at a time: a new target or load replaces the previous one,
 * and recycle releases both.
 */
public class PreviewImageView extends ImageView implements Recyclable {

	private BitmapTargetManager bitmapTargetManager = null;
	private BitmapTarget target = null;
	private BitmapLoader.LoadInfo loadInfo = null;

	public PreviewImageView(Context context) {
		super(context);
	}

	public PreviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The loaded bitmap is shown with the given scale type; onLoaded, if given, runs after it.
	 */
	public BitmapTarget createLoadTarget(BitmapTargetManager bitmapTargetManager, final ScaleType scaleType, final Action1<Void> onLoaded) {
		// Recycling first cancels and unregisters whatever an earlier call left, so two loads
		// never race to fill this view.
		recycle();
		this.bitmapTargetManager = bitmapTargetManager;
		return target = bitmapTargetManager.register(new BitmapTargetImageView(this) {
			@Override
			public void onLoadSuccess(Bitmap bitmap) {
				// The scale type is set before the base target takes the bitmap, so the bitmap is
				// displayed under the requested scale type.
				setScaleType(scaleType);
				super.onLoadSuccess(bitmap);
				if (onLoaded != null) {
					onLoaded.call(null);
				}
			}
		});
	}

	public void setLoadInfo(BitmapLoader.LoadInfo loadInfo) {
		// Passing the handle already held does not cancel it; passing null cancels the current one
		// and forgets it.
		if (this.loadInfo != null && this.loadInfo != loadInfo) {
			this.loadInfo.cancel();
		}
		this.loadInfo = loadInfo;
	}

	@Override
	public void recycle() {
		setLoadInfo(null);
		if (bitmapTargetManager != null) {
			bitmapTargetManager.unregister(target);
		}
		target = null;
		setImageDrawable(null);
	}
}
