package com.obrera.library.services.utility;

import com.badlogic.gdx.graphics.Color;

public class Colors {
    /**
     * Alpha is forced to 0xFF, making the value a negative int, so the signed compare orders
     * colors by their red byte first; at or below 0xFF999999 counts as dark and gets white text.
     */
    public static int getTextColorForBackground(int colorBackground){
        return ((0xFF << 24) | colorBackground) <= 0xFF999999 ? android.graphics.Color.WHITE : android.graphics.Color.BLACK;
    }

    /**
     * The alpha byte of rgb is ignored; alpha comes only from the argument.
     */
    public static Color toGdxColor(int rgb, float alpha) {
        return new Color(android.graphics.Color.red(rgb) / 255f, android.graphics.Color.green(rgb) / 255f,
                android.graphics.Color.blue(rgb) / 255f, alpha);
    }

    public static float[] toHSV(Color color) {
        float[] hsv = new float[3];
        // Channels are truncated, not rounded, when scaled back to 0-255.
        android.graphics.Color.RGBToHSV((int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), hsv);
        return hsv;
    }

    /**
     * Merge two colors by the given ratio.
     *
     * @param color1 The first color.
     * @param color2 The second color.
     * @param ratio The ratio to merge the colors. The accepted values
     *              are 0 to 1. 1 means only the first color, 0 means
     *              only the second and everything in-between is a mixture.
     *
     * @return The merged color.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        // Ratio is not clamped; values outside 0 to 1 can push channels out of range before the
        // int cast.
        final float inverseRation = 1f - ratio;
        final float r = (android.graphics.Color.red(color1) * ratio) + (android.graphics.Color.red(color2) * inverseRation);
        final float g = (android.graphics.Color.green(color1) * ratio) + (android.graphics.Color.green(color2) * inverseRation);
        final float b = (android.graphics.Color.blue(color1) * ratio) + (android.graphics.Color.blue(color2) * inverseRation);
        
        // The result is always opaque, and channels are truncated toward zero.
        return android.graphics.Color.rgb((int) r, (int) g, (int) b);
    }
}
