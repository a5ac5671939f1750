/*
 * Creates its GridLayoutManager in every constructor, with a span count based on the screen width,
 * then corrects the span count to the view's own width on each size change. ScrollPosition records
 * the first visible item and its pixel offset. It travels as a nested Bundle under scroll_position
 * and is applied through scrollToPosition once the adapter holds enough items.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.obrera.library.R;

/**
 * RecyclerView with its own grid layout: as many columns of project_view_width as fit the width.
 * It also hands out and restores the scroll position for a screen's content bundle.
 */
public class GridRecyclerView extends RecyclerView {

	public GridRecyclerView(Context context) {
		super(context);
		initialize(context);
	}

	public GridRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public GridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		// At construction the view has no size yet, so the screen width stands in until
		// onSizeChanged.
		setLayoutManager(new GridLayoutManager(context, getSpanCount(context.getResources().getDisplayMetrics().widthPixels)));
	}

	private int getSpanCount(int width) {
		// For example, a width of 1080 and a project_view_width of 300 give 3 columns. Both
		// Math.max calls keep at least one column and avoid dividing by zero.
		return Math.max(1, width / Math.max(1, getResources().getDimensionPixelSize(R.dimen.project_view_width)));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The span count is set only when it differs, which avoids an extra relayout.
		if (w > 0 && getLayoutManager().getSpanCount() != getSpanCount(w)) {
			getLayoutManager().setSpanCount(getSpanCount(w));
		}
	}

	@Override
	public GridLayoutManager getLayoutManager() {
		// The cast holds because every constructor installs a GridLayoutManager; a different
		// manager set later would make it throw ClassCastException.
		return (GridLayoutManager) super.getLayoutManager();
	}

	/**
	 * Content arguments that bring a list screen back to the current scroll position.
	 */
	public Bundle getContentBundleWithScrollPosition() {
		Bundle bundle = new Bundle();
		bundle.putBundle("scroll_position", new ScrollPosition(this).toBundle());
		return bundle;
	}

	/**
	 * Returns false while the adapter does not yet hold the position, so the caller can retry.
	 */
	public boolean scrollToPosition(ScrollPosition position) {
		// A position of -1, from an empty list or a missing key, and any position past the current
		// item count both return false.
		if (getAdapter() == null || position.position < 0 || position.position >= getAdapter().getItemCount()) {
			return false;
		}
		getLayoutManager().scrollToPositionWithOffset(position.position, position.offset);
		return true;
	}

	public static class ScrollPosition {
		final int position;
		final int offset;

		private ScrollPosition(GridRecyclerView view) {
			// This is -1 when nothing is visible; first is then null and the offset is 0.
			position = view.getLayoutManager().findFirstVisibleItemPosition();
			View first = view.getLayoutManager().findViewByPosition(position);
			// Measured from the padding edge and negative when the item is partly scrolled off; a
			// top of -40 with no padding gives -40, which scrollToPositionWithOffset restores.
			offset = first == null ? 0 : first.getTop() - view.getPaddingTop();
		}

		public ScrollPosition(Bundle bundle) {
			position = bundle.getInt("position", -1);
			offset = bundle.getInt("offset");
		}

		Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putInt("offset", offset);
			return bundle;
		}
	}
}
