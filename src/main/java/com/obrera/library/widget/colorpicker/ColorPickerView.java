/*
 * Draws and edits a colour kept as HSV in one array. onSizeChanged lays out a saturation/value
 * square with a hue bar to its right, onDraw paints both from the current hue and adds markers,
 * and touches write into the array. Every touch change, and every setColor with notify, emits the
 * resulting colour through changed. A ScrollContainer, if set, is disabled from touch down until
 * up or cancel, so a parent scroller does not take the drag.
 */
package com.obrera.library.widget.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * HSV colour picker: a saturation/value square and a hue bar beside it. While a finger is on it,
 * the scroll container is told to stop scrolling.
 */
public class ColorPickerView extends View {

	public interface ScrollContainer {
		void setScrollingEnabled(boolean enabled);
	}

	private static final int[] HUES = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

	private final PublishSubject<Integer> changed = PublishSubject.create();
	/**
	 * Hue in degrees from 0 to 360, then saturation and value from 0 to 1; it starts as white.
	 */
	private final float[] hsv = {0f, 0f, 1f};
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rectSquare = new RectF();
	private final RectF rectHue = new RectF();
	private final float density;
	private ScrollContainer scrollContainer = null;
	/**
	 * Chosen on touch down and kept for the whole gesture, so a drag that wanders out of the hue
	 * bar keeps changing the hue.
	 */
	private boolean touchOnHue = false;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paintMarker.setStyle(Paint.Style.STROKE);
		paintMarker.setStrokeWidth(2 * density);
	}

	public void setScrollContainer(ScrollContainer scrollContainer) {
		this.scrollContainer = scrollContainer;
	}

	public void setColor(int color, boolean notify) {
		Color.colorToHSV(color, hsv);
		invalidate();
		if (notify) {
			changed.onNext(getColor());
		}
	}

	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	public Observable<Integer> changed() {
		return changed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Takes whatever width is offered; the height is the exact size if one is given, otherwise
		// 160 dp.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : (int) (160 * density);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float margin = 8 * density;
		float hueWidth = 24 * density;
		rectHue.set(w - getPaddingRight() - hueWidth, getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
		// Example at density 2 with no padding and a width of 360: the hue bar spans 312 to 360
		// and the square 0 to 296, leaving a 16 px gap.
		rectSquare.set(getPaddingLeft(), getPaddingTop(), rectHue.left - margin, h - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A view narrower than the hue bar plus the gap leaves an empty square, and drawing is
		// skipped.
		if (rectSquare.width() <= 0 || rectSquare.height() <= 0) {
			return;
		}
		int hue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
		Shader saturation = new LinearGradient(rectSquare.left, 0, rectSquare.right, 0, Color.WHITE, hue, Shader.TileMode.CLAMP);
		Shader value = new LinearGradient(0, rectSquare.top, 0, rectSquare.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		// Multiplying a white-to-hue horizontal gradient by a white-to-black vertical one puts
		// saturation along x and value along y.
		paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(rectSquare, paint);
		paint.setShader(new LinearGradient(0, rectHue.top, 0, rectHue.bottom, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(rectHue, paint);
		paint.setShader(null);

		// The marker is black over the light upper half of the square and white over the dark
		// lower half.
		paintMarker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(rectSquare.left + hsv[1] * rectSquare.width(), rectSquare.top + (1f - hsv[2]) * rectSquare.height(), 6 * density, paintMarker);
		// Hue 360 sits at the top of the bar and 0 at the bottom, matching the touch mapping
		// below.
		float hueY = rectHue.top + (1f - hsv[0] / 360f) * rectHue.height();
		paintMarker.setColor(Color.BLACK);
		canvas.drawRect(rectHue.left, hueY - 2 * density, rectHue.right, hueY + 2 * density, paintMarker);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The 8 dp gap left of the bar counts as hue, so a touch near the bar's edge moves
				// the hue.
				touchOnHue = x >= rectHue.left - 8 * density;
				setScrollingEnabled(false);
				// fall through: the touch point is picked at once
			case MotionEvent.ACTION_MOVE:
				if (touchOnHue) {
					// Example: a touch three quarters of the way down the bar gives 360 × (1 −
					// 0.75) = 90 degrees; points outside the bar clamp to 0 or 360.
					hsv[0] = 360f * (1f - clamp((y - rectHue.top) / rectHue.height()));
				} else {
					hsv[1] = clamp((x - rectSquare.left) / rectSquare.width());
					hsv[2] = 1f - clamp((y - rectSquare.top) / rectSquare.height());
				}
				invalidate();
				changed.onNext(getColor());
				// Returning true for the down event keeps the following move and up events coming
				// to this view.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setScrollingEnabled(true);
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void setScrollingEnabled(boolean enabled) {
		if (scrollContainer != null) {
			scrollContainer.setScrollingEnabled(enabled);
		}
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}
}
