/*
 * Displays a snapshot item as two stacked images, with a preloader overlay that reflects the
 * item's status. setSnapshot first waits until the view has a measured size and then loads the
 * background image. The foreground image is loaded into imageView only when that background load's
 * callback fires. recycle() passes through to both image views.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrera.library.R;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcessBackgroundImage;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.preloader.PreloaderContainer;

import rx.functions.Action1;

public class SnapshotView extends FrameLayout implements Recyclable {

	private PreloaderContainer preloader = new PreloaderContainer();

	private PreviewImageView imageView = null;
	private BackgroundImageView imageBackgroundView = null;

	public SnapshotView(Context context) {
		super(context);
		initialize(context);
	}
	public SnapshotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	public SnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {
		inflate(context, R.layout.view_snapshot_image, this);

		imageView = findViewById(R.id.image);
		imageBackgroundView = findViewById(R.id.image_background);

		// Binds the preloader container to its view once; setSnapshot later calls preloader.get()
		// with no argument.
		preloader.get(findViewById(R.id.preloader_image)).setScrimColor(Color.argb(50, 255, 255, 255));
	}

	public void setSnapshot(SnapshotItem model, SnapshotManager snapshotManager, BitmapTargetManager bitmapTargetManager) {

		// The background post-process is built from the measured width and height. With no size
		// yet, the call is posted again to the message queue as many times as needed, and it is
		// dropped once the view has no window token.
		if(getMeasuredHeight() <= 0 || getMeasuredWidth() <= 0){
			post(new Runnable() {
				@Override
				public void run() {
					if(getWindowToken() != null) {
						setSnapshot(model, snapshotManager, bitmapTargetManager);
					}
				}
			});
			return;
		}

		imageBackgroundView.setLoadInfo(snapshotManager.getSnapshotImage(getContext(), model, 200, imageBackgroundView.createLoadTarget(bitmapTargetManager, ImageView.ScaleType.CENTER_CROP, new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				// Runs only after the background load target invokes its callback, so the
				// foreground load always follows the background one. It passes 0 where the
				// background load passes 200, and it uses FIT_CENTER instead of CENTER_CROP.
				imageView.setLoadInfo(snapshotManager.getSnapshotImage(getContext(), model, 0, imageView.createLoadTarget(bitmapTargetManager, ImageView.ScaleType.FIT_CENTER, null), null));
			}
		}), new PostProcessBackgroundImage(getMeasuredWidth(), getMeasuredHeight())));

		switch(model.getStatus()){
			// rendering failed
			case 5:
				preloader.get().showMessage(ErrorMessageException.get(getContext(), getResources().getString(R.string.error_snapshot_failed)));
				break;
			// still rendering
			case 2:
			case 3:
				preloader.get().show(getResources().getString(R.string.rendering), false);
				break;
			default:
				preloader.get().hide();
		}
	}

	@Override
	public void recycle() {
		imageBackgroundView.recycle();
		imageView.recycle();
	}
}
