/*
 * Adds drag-to-reorder on top of ListView's own touch handling. onInterceptTouchEvent records the
 * down point and either starts a drag at once on a grab button or arms longPress. Once
 * draggedObject is set, the view takes over the gesture, moves a bitmap copy of the row, and asks
 * the listener to swap items one step at a time. The listener owns the data; this view only tracks
 * draggedPosition and refreshes the adapter. layoutChildren keeps the dragged row hidden, and
 * endDrag shows all rows again and reports the net move.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obrera.library.R;

/**
 * ListView whose rows can be dragged to a new place: a touch on a row's grab_button, or a long
 * press on a row, lifts it; moving over a neighbour swaps the two; releasing reports the move.
 */
public class DynamicListView extends ListView {

	public interface OnOrderingModifyListener {
		void onItemPositionFinallyChange(Object draggedObject, int endPosition, int originalPosition);

		void onSwappingObjects(int indexFirstItem, int indexSecondItem);

		boolean ableToDraggingItem(Object draggedItem);
	}

	private final Paint paintBorder = new Paint();
	private final int touchSlop;
	private OnOrderingModifyListener listener = null;

	/**
	 * A non-null draggedObject means a drag is in progress; both positions are -1 while idle.
	 */
	private Object draggedObject = null;
	private int draggedPosition = -1;
	private int originalPosition = -1;
	private Bitmap hoverBitmap = null;
	private final Rect hoverBounds = new Rect();
	/**
	 * The row's top when the drag began; the finger's vertical offset from downY is added to it.
	 */
	private int hoverTop = 0;
	private int downX = 0;
	private int downY = 0;

	/**
	 * Uses the down point stored by the most recent ACTION_DOWN.
	 */
	private final Runnable longPress = () -> startDrag(downX, downY);

	public DynamicListView(Context context) {
		this(context, null);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paintBorder.setStyle(Paint.Style.STROKE);
		// The border is 2 dp wide, converted to pixels by the screen density.
		paintBorder.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	public void setBorderColor(int color) {
		paintBorder.setColor(color);
	}

	public void setOnOrderingModifyListener(OnOrderingModifyListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = (int) event.getX();
			downY = (int) event.getY();
			// If the touch misses the grab button, or the drag is refused, a long press can still
			// start it.
			if (!isOnGrabButton(downX, downY) || !startDrag(downX, downY)) {
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			}
		} else {
			stopLongPress(event);
		}
		// Returning true once a drag has begun takes the gesture away from the rows.
		return draggedObject != null || super.onInterceptTouchEvent(event);
	}

	/**
	 * A long press ends when the finger moves away or lifts.
	 */
	private void stopLongPress(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| Math.abs(event.getY() - downY) > touchSlop || Math.abs(event.getX() - downX) > touchSlop) {
			removeCallbacks(longPress);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (draggedObject == null) {
			if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
				stopLongPress(event);
			}
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Only the vertical position follows the finger. For example, a row top of 100,
				// downY of 120 and a finger at 170 give a hover top of 150.
				hoverBounds.offsetTo(hoverBounds.left, hoverTop + (int) event.getY() - downY);
				swapIfOverNeighbour();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return true;
	}

	private boolean isOnGrabButton(int x, int y) {
		int position = pointToPosition(x, y);
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		View button = row == null ? null : row.findViewById(R.id.grab_button);
		if (button == null || button.getVisibility() != VISIBLE) {
			return false;
		}
		Rect rect = new Rect();
		button.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(button, rect);
		return rect.contains(x, y);
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		// Without a listener no drag ever starts, which keeps the later listener calls from
		// getting a null.
		if (draggedObject != null || listener == null || position == INVALID_POSITION) {
			return false;
		}
		Object item = getAdapter().getItem(position);
		View row = getChildAt(position - getFirstVisiblePosition());
		if (item == null || row == null || !listener.ableToDraggingItem(item)) {
			return false;
		}
		removeCallbacks(longPress);
		// Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero size.
		hoverBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(hoverBitmap));
		hoverBounds.set(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
		hoverTop = row.getTop();
		draggedObject = item;
		draggedPosition = originalPosition = position;
		// Hides the real row so only the moving copy is visible.
		row.setVisibility(INVISIBLE);
		if (getParent() != null) {
			// Stops parent containers from taking over the gesture while the row moves.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	private void swapIfOverNeighbour() {
		int target = pointToPosition(hoverBounds.centerX(), hoverBounds.centerY());
		// Rows whose item is null are never swapped into.
		if (target == INVALID_POSITION || target == draggedPosition || getAdapter().getItem(target) == null) {
			return;
		}
		// Moves one row at a time, so a fast drag still swaps through every row in between.
		int next = draggedPosition + (target > draggedPosition ? 1 : -1);
		// The listener must swap the items in the adapter's data itself. The refresh after this
		// call casts the adapter to BaseAdapter.
		listener.onSwappingObjects(draggedPosition, next);
		draggedPosition = next;
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	private void endDrag() {
		Object item = draggedObject;
		draggedObject = null;
		hoverBitmap = null;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(VISIBLE);
		}
		// Reports only a net change, so a drag that ends where it began reports nothing.
		if (draggedPosition != originalPosition) {
			listener.onItemPositionFinallyChange(item, draggedPosition, originalPosition);
		}
		draggedPosition = originalPosition = -1;
		invalidate();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (draggedObject != null) {
			for (int i = 0; i < getChildCount(); i++) {
				// Row views are reused for other positions after each refresh, so visibility is
				// worked out again on every layout.
				getChildAt(i).setVisibility(getFirstVisiblePosition() + i == draggedPosition ? INVISIBLE : VISIBLE);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverBitmap != null) {
			canvas.drawBitmap(hoverBitmap, hoverBounds.left, hoverBounds.top, null);
			canvas.drawRect(hoverBounds, paintBorder);
		}
	}
}
