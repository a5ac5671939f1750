package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows the loaded bitmap in the view; on failure the view keeps what it shows. On dispose the
 * view lets go of the bitmap, which may go back to the loader's pool.
 */
public class BitmapTargetImageView extends BitmapTarget {

    private final ImageView imageView;

    public BitmapTargetImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onLoadSuccess(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void dispose() {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable && getBitmap() != null && ((BitmapDrawable) drawable).getBitmap() == getBitmap()) {
            imageView.setImageDrawable(null);
        }
        super.dispose();
    }
}
