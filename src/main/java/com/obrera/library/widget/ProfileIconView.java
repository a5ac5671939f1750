/*
 * Draws a bitmap clipped to a circle with a soft radial shadow around it. setImageBitmap scales
 * the image to imageSize, works out the circle geometry for a square view of viewSize, and builds
 * the shadow gradient. onDraw then draws a black disc, paints the bitmap only where that disc is
 * (SRC_IN), and fills the shadow circle behind what is already drawn (DST_OVER).
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.obrera.library.R;

public class ProfileIconView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintImage = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap = null;
    private float radius = 0;
    private float radiusShadow = 0;
    private float center = 0;
    private final Rect boundsImage = new Rect();
    private final RectF boundsImageCanvas = new RectF();

    public ProfileIconView(Context context) {
        super(context);
        initialize();
    }

    public ProfileIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ProfileIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {

        // A software layer makes the Xfermode modes composite against this view's own drawing
        // only.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        paint.setColor(Color.WHITE);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        paintMask.setColor(Color.BLACK);

        paintImage.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public void setImageBitmap(int bitmapResource, float viewSize, float imageSize) {
        setImageBitmap(BitmapFactory.decodeResource(getResources(), bitmapResource), viewSize, imageSize);
    }

    public void setImageBitmap(Bitmap bitmap, float viewSize, float imageSize) {

        // A null bitmap clears the image, and onDraw then draws nothing. The sizes are truncated
        // to whole pixels.
        this.bitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, (int) imageSize, (int) imageSize, true);

        // The image is centred: for example, viewSize 100 and imageSize 80 leave a 10-pixel
        // margin, so the image spans 10..90 around a center of 50.
        float shadowSize = (viewSize - imageSize) / 2;

        radius = imageSize / 2;
        // The shadow reaches past the image edge by a dimension resource.
        radiusShadow = radius + getResources().getDimensionPixelSize(R.dimen.profile_icon_shadow);
        center = viewSize / 2;

        if (bitmap != null) {

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The gradient keeps its first colour out to 60% of the shadow radius and blends into
            // the second by 98%. Only the ring outside the image shows, because DST_OVER draws it
            // behind the image.
            paint.setShader(new RadialGradient(center, center, radiusShadow, new int[] {0xFF535454, 0x00000000}, new float[] {0.6f, 0.98f}, Shader.TileMode.MIRROR));

            boundsImage.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
            boundsImageCanvas.set(shadowSize, shadowSize, shadowSize + imageSize, shadowSize + imageSize);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            // The order matters: the mask disc must exist before SRC_IN paints the bitmap into it,
            // and the shadow comes last because DST_OVER places it underneath.
            canvas.drawCircle(center, center, radius, paintMask);
            canvas.drawBitmap(bitmap, boundsImage, boundsImageCanvas, paintImage);
            canvas.drawCircle(center, center, radiusShadow, paint);
        }
    }
}
