/*
 * A target whose callbacks do nothing; keepBitmap picks a strong or a weak hold on the stored
 * bitmap.
 */
package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;

/**
 * Only stores the result, for callers that poll isLoaded and read getBitmap.
 */
public class BitmapTargetEmpty extends BitmapTarget {

    public BitmapTargetEmpty(boolean keepBitmap) {
        super(keepBitmap);
    }

    @Override
    public void onLoadSuccess(Bitmap bitmap) {
    }
}
