/*
 * Keeps the bitmap strongly; because it touches a view, setResult must be called on the main
 * thread for this target.
 */
package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows the loaded bitmap in the view; on failure the view keeps what it shows.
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
}
