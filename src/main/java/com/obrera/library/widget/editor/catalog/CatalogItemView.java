/*
 * Stacks three children in a FrameLayout: an image of fixed square size at top centre, a title of
 * up to two lines at the bottom, and a lock icon at the top end. setLocked dims the image and
 * shows the lock, and setTitle shows the title only when it has text. isEventOnTitle lets click
 * handlers tell a tap on the title from one on the image.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;

/**
 * A catalog item cell: the square image, an optional title below it, and a lock mark for items
 * the user has not bought.
 */
public class CatalogItemView extends FrameLayout {
	private final ImageView viewImage;
	private final TextView viewTitle;
	private final ImageView viewLock;
	private boolean locked = false;

	public CatalogItemView(Context context) {
		super(context);
		final int width = getResources().getDimensionPixelSize(R.dimen.catalog_item_image_width);
		viewImage = new ImageView(context);
		viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(viewImage, new LayoutParams(width, width, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		viewTitle = new TextView(context);
		viewTitle.setGravity(Gravity.CENTER);
		viewTitle.setMaxLines(2);
		viewTitle.setEllipsize(TextUtils.TruncateAt.END);
		viewTitle.setTextColor(ContextCompat.getColor(context, R.color.drawer_text));
		viewTitle.setVisibility(GONE);
		addView(viewTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		viewLock = new ImageView(context);
		// The app's Drawable is written out in full because android.graphics.drawable.Drawable is
		// the imported name here.
		viewLock.setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_locked, ContextCompat.getColor(context, R.color.catalog_icon)));
		viewLock.setVisibility(GONE);
		addView(viewLock, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		viewLock.setVisibility(locked ? VISIBLE : GONE);
		// Half alpha applies to the image only; the lock stays fully opaque.
		viewImage.setAlpha(locked ? 0.5f : 1f);
	}

	public boolean getLocked() {
		return locked;
	}

	public void setImageDrawable(Drawable drawable) {
		viewImage.setImageDrawable(drawable);
	}

	public void setTitle(String title) {
		viewTitle.setText(title);
		viewTitle.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
	}

	/**
	 * Whether the touch is on the title; a plain click (null event) is not.
	 */
	public boolean isEventOnTitle(MotionEvent event) {
		// Compares the touch Y with the title's top inside this view: with a title starting at 120
		// px, a touch at 130 px counts.
		return event != null && viewTitle.getVisibility() == VISIBLE && event.getY() >= viewTitle.getTop();
	}
}
