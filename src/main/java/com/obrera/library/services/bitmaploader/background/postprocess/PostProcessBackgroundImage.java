/*
 * Crops the centre of a loaded bitmap to the view's aspect ratio at the largest size the bitmap
 * allows, then blurs it; the view size is its bundle state.
 */
package com.obrera.library.services.bitmaploader.background.postprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.obrera.library.services.Image;

/**
 * A blurred backdrop for a view of the given size: the centre of the image with the view's
 * aspect ratio, blurred, at most at the image's own resolution.
 */
public class PostProcessBackgroundImage extends PostProcess {

    private final int width;
    private final int height;

    public PostProcessBackgroundImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PostProcessBackgroundImage(Bundle data) {
        // Reads the keys toBundle writes.
        this(data.getInt("width"), data.getInt("height"));
    }

    @Override
    public Bitmap process(Context context, Bitmap bitmap) {
        // Example: a 1000x800 bitmap and a 200x100 view give scale min(5, 8) = 5, so 1000x500, and
        // a blur radius of 1000 / 40 = 25.
        final float scale = Math.min((float) bitmap.getWidth() / width, (float) bitmap.getHeight() / height);
        final int outWidth = Math.max(1, Math.round(width * scale));
        final int outHeight = Math.max(1, Math.round(height * scale));
        final Bitmap cropped = Image.resizeBitmap(bitmap, outWidth, outHeight, 1);
        final Bitmap blurred = Image.blur(context, Math.max(outWidth, outHeight) / 40f, 2, cropped, outWidth, outHeight).toBlocking().first();
        // Only the blur is returned, so the crop is freed unless it is the input bitmap itself.
        if (cropped != bitmap) {
            cropped.recycle();
        }
        return blurred;
    }

    @Override
    public Bundle toBundle() {
        final Bundle data = new Bundle();
        data.putInt("width", width);
        data.putInt("height", height);
        return data;
    }
}
