/*
 * Wraps each loaded bitmap in a new shader for subclasses to draw with; the target keeps the
 * bitmap strongly, since the shader draws from it.
 */
package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

/**
 * Hands on the loaded bitmap as a shader that repeats it in both directions, with its size.
 */
public abstract class BitmapTargetShader extends BitmapTarget {

    protected abstract void onLoadedBitmapShader(BitmapShader shader, int width, int height);

    @Override
    public void onLoadSuccess(Bitmap bitmap) {
        onLoadedBitmapShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT), bitmap.getWidth(), bitmap.getHeight());
    }
}
