/*
 * Draws a square on-screen joystick: a background circle from a vector drawable, with a green
 * handle drawn by the nested drawable. onSizeChanged sets the centers and both radii. onTouchEvent
 * moves the handle, clamps it to the border circle and reports angle and strength to an optional
 * OnMoveListener on each touch event. onDraw places the handle relative to the fixed center.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.obrera.library.R;

/**
 * Virtual Joystick Widget.
 */
public class VirtualJoystickView extends View {

    /**
     * Handle radius as a fraction of the border radius.
     */
    private static final float BUTTON_BACKGROUND_RATIO = 0.62f;
    /**
     * Side length in pixels used for a dimension whose measure spec is UNSPECIFIED.
     */
    private static final int DEFAULT_SIZE = 200;

    /**
     * X position of joystick.
     */
    private int mPosX = 0;

    /**
     * Y position of joystick.
     */
    private int mPosY = 0;

    /**
     * Center x of joystick.
     */
    private int mCenterX = 0;

    /**
     * Center y of joystick.
     */
    private int mCenterY = 0;

    /**
     * Fixed center x of joystick.
     */
    private int mFixedCenterX = 0;

    /**
     * Fixed center y of joystick.
     */
    private int mFixedCenterY = 0;

    /**
     * Whether the center stays fixed, or moves to the point where the touch starts.
     */
    private boolean mFixedCenter = true;

    /**
     * Radius of border.
     */
    private int mBorderRadius;

    /**
     * Radius of button.
     */
    private int mButtonRadius;

    /**
     * OnJoystickMoveListener
     */
    private OnMoveListener mCallback;

    private final Drawable mBackground;
    private final Drawable mButton;

    private final Rect rect = new Rect();

    public VirtualJoystickView(final Context context) {
        this(context, null);
    }

    public VirtualJoystickView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mBackground = com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.virtual_joystick_background, null);
        mButton = new VirtualJoystickHandleDrawable();

        // The handle's shadow uses Paint.setShadowLayer on circles, which hardware-accelerated
        // canvases don't draw on older Android versions, so the view renders in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public VirtualJoystickView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        mBackground.setBounds(setupRect(mFixedCenterX, mFixedCenterY, mBorderRadius));
        mBackground.draw(canvas);

        // The handle's offset from the touch center is added to the fixed center. So when the
        // center follows the touch start, the handle is still drawn around the view's middle.
        mButton.setBounds(setupRect(mPosX + mFixedCenterX - mCenterX, mPosY + mFixedCenterY - mCenterY, mButtonRadius));
        mButton.draw(canvas);
    }

    private Rect setupRect(int x, int y, int radius) {
        rect.set(x - radius, y - radius, x + radius, y + radius);
        return rect;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Everything is centered on the middle of the smaller side; for a 400x400 view all six
        // values become 200.
        mPosX = mPosY = mCenterX = mFixedCenterX = mCenterY = mFixedCenterY = Math.min(w, h) / 2;

        // The border radius is half the smaller side divided by 1.62: 200 / 1.62 = 123.45,
        // truncated to 123. The button radius is then 123 * 0.62 = 76.
        mBorderRadius = (int) Math.min(w / 2 / 1.62f, h / 2 / 1.62f);
        mButtonRadius = (int) (mBorderRadius * BUTTON_BACKGROUND_RATIO);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Always square and never larger than either side: EXACTLY 600 wide and AT_MOST 400 high
        // yields 400x400.
        final int size = Math.min(measure(widthMeasureSpec), measure(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private int measure(final int measureSpec) {
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                return VirtualJoystickView.DEFAULT_SIZE;
            default:
                return MeasureSpec.getSize(measureSpec);
        }
    }

    private void changed() {
        if (mCallback != null) {
            mCallback.onMove(getAngle(), getStrength());
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        mPosX = (int) event.getX();
        mPosY = (int) event.getY();

        // On release the handle snaps to the center and the listener is told. The code below then
        // runs with zero distance, so the listener is called a second time with angle 0 and
        // strength 0.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            resetButtonPosition();
            changed();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With a floating center, the touch-down point becomes the center, so the first
                // report has strength 0.
                if (!mFixedCenter) {
                    mCenterX = mPosX;
                    mCenterY = mPosY;
                }
                break;
        }

        final double abs = Math.sqrt((mPosX - mCenterX) * (mPosX - mCenterX)
                + (mPosY - mCenterY) * (mPosY - mCenterY));
        // Points beyond the border are pulled back along the same direction. With center
        // (200,200), radius 123 and a touch at (400,200), the distance is 200, so mPosX becomes
        // 200 * 123 / 200 + 200 = 323.
        if (abs > mBorderRadius) {
            mPosX = (int) ((mPosX - mCenterX) * mBorderRadius / abs + mCenterX);
            mPosY = (int) ((mPosY - mCenterY) * mBorderRadius / abs + mCenterY);
        }

        invalidate();
        changed();
        return true;
    }

    /**
     * @return The angle of the joystick.
     */
    private int getAngle() {
        // Y is flipped because screen y grows downward: a handle straight above the center gives
        // atan2(positive, 0) = 90, and one straight below gives -90, which becomes 270.
        int angle = (int) Math.toDegrees(Math.atan2(mCenterY - mPosY, mPosX - mCenterX));
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * @return The strength of the joystick.
     */
    private int getStrength() {
        // The distance divided by the border radius, times 100. After clamping in onTouchEvent it
        // lies in 0..100; for example, distance 123 with radius 123 gives 100.
        return (int) (100 * Math.sqrt((mPosX - mCenterX) * (mPosX - mCenterX) + (mPosY - mCenterY)
                * (mPosY - mCenterY)) / mBorderRadius);
    }

    /**
     * Calls neither invalidate() nor the listener; onTouchEvent does both after using it.
     */
    public void resetButtonPosition() {
        mPosX = mCenterX;
        mPosY = mCenterY;
    }

    public void setOnMoveListener(final OnMoveListener listener) {
        mCallback = listener;
    }

    public interface OnMoveListener {
        /**
         * Called when the joystick moves.
         *
         * @param angle    Joystick angle in degrees, 0 to 359, counter-clockwise from the right (90 is up).
         * @param strength Distance from the center, as a percentage of the border radius.
         */
        void onMove(int angle, int strength);
    }

    private static class VirtualJoystickHandleDrawable extends Drawable {

        private final Paint paintOutside = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintInside = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);

        private Pair<Shader, Point> shader = null;

        private VirtualJoystickHandleDrawable() {

            paintShadow.setStyle(Paint.Style.FILL);
            paintShadow.setColor(Color.BLACK);

            paintOutside.setStyle(Paint.Style.FILL);
            paintInside.setColor(0xff00c853);
            paintInside.setStyle(Paint.Style.FILL);
            paintCenter.setColor(Color.WHITE);
            paintCenter.setStyle(Paint.Style.FILL);
        }

        private Shader getGradient(Rect bounds) {
            // The gradient depends only on the vertical extent, so it is rebuilt only when
            // bounds.bottom or bounds.top changes; the Point stores bottom in x and top in y.
            if(shader == null || shader.second.x != bounds.bottom || shader.second.y != bounds.top){
                shader = new Pair<>(new LinearGradient(0, bounds.bottom, 0, bounds.top, 0xff01953e, 0xff03ec64, Shader.TileMode.CLAMP), new Point(bounds.bottom, bounds.top));
            }
            return shader.first;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // The bounds' half-width includes the shadow. With width 152, radiusWithShadow is 76
            // and the circle radius is 60.04, leaving a shadow blur of about 15.96, offset
            // downward by half that.
            float radiusWithShadow = bounds.width() / 2.0f;
            float radius = radiusWithShadow * 0.79f;
            float shadowSize = radiusWithShadow - radius;

            paintShadow.setShadowLayer(shadowSize, 0, shadowSize / 2, 0x66111111);
            paintOutside.setShader(getGradient(bounds));

            // Painted back to front: the shadowed base, the gradient ring, a solid inner disc at
            // 87% and a white center dot at 10% of the radius.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - 1, paintShadow);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paintOutside);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius * 0.87f, paintInside);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius * 0.1f, paintCenter);
        }

        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
