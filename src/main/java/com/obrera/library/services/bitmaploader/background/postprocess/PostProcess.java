/*
 * Defines a bitmap change that runs in the service process, along with its round trip as a Bundle.
 */
package com.obrera.library.services.bitmaploader.background.postprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * A change applied to a loaded bitmap in the service process. Subclasses need a public
 * constructor taking the Bundle that toBundle returns; the service rebuilds them from it.
 */
public abstract class PostProcess {

    /**
     * Returns the result, which may be the given bitmap itself.
     */
    public abstract Bitmap process(Context context, Bitmap bitmap);

    /**
     * Must hold everything the Bundle constructor reads back, since the rebuilt instance gets
     * nothing else.
     */
    public abstract Bundle toBundle();
}
