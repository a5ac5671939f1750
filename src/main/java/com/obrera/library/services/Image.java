/*
 * Provides bitmap helpers for allocation, loading, saving, resizing and blurring. Allocations
 * retry once after a garbage collection on OutOfMemoryError, and createBitmapQuiet and
 * resizeBitmap build on that retry. blur runs on SchedulersExtended's thread pool and makes two
 * blurTransposed calls per pass, each sweeping rows and writing them transposed.
 * saveTemporaryBitmap and loadTemporaryBitmap pass a bitmap between screens as a file path in the
 * cache directory.
 */
package com.obrera.library.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import rx.Observable;

public class Image {

    /**
     * On OutOfMemoryError the allocation is tried once more after a garbage collection.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            // A second OutOfMemoryError here is not caught and reaches the caller.
            return Bitmap.createBitmap(width, height, config);
        }
    }

    /**
     * Like createBitmap, but null instead of an error.
     */
    public static Bitmap createBitmapQuiet(int width, int height, Bitmap.Config config) {
        try {
            return createBitmap(width, height, config);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
        return createBitmap(source, x, y, width, height, null);
    }

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix) {
        try {
            return Bitmap.createBitmap(source, x, y, width, height, matrix, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            return Bitmap.createBitmap(source, x, y, width, height, matrix, true);
        }
    }

    public static Bitmap loadFromFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes at the image's own pixel size, not scaled for the screen density. Null on failure.
     */
    public static Bitmap loadFromResourceRaw(Context context, int resource) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        try {
            final InputStream stream = context.getResources().openRawResource(resource);
            try {
                return BitmapFactory.decodeStream(stream, null, options);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            // Catches every Exception, including an unknown resource id, and turns it into null.
            return null;
        }
    }

    /**
     * JPEG for names ending in .jpg or .jpeg, PNG otherwise. False when the file can't be written.
     */
    public static boolean saveToFile(Bitmap bitmap, File file) {
        final String name = file.getName().toLowerCase();
        final boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        try {
            final OutputStream stream = new FileOutputStream(file);
            try {
                // Quality 95 applies to JPEG; PNG is lossless and ignores the quality value.
                return bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? 95 : 100, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Mode 1 keeps the aspect ratio: the bitmap is scaled to cover the size and its centre is
     * cropped, e.g. 800x800 into 640x480 keeps the middle 800x600. Other modes stretch. The source
     * is returned as it is when it already has the size, and is never recycled.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, int mode) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        if (mode != 1) {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        // The larger ratio makes the scaled bitmap cover both target sides, e.g. 1000x500 into
        // 200x200 gives max(0.2, 0.4) = 0.4.
        final float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // With that scale the crop is round(200 / 0.4) = 500 on each side, clamped to the source
        // size and to at least 1, so the 500x500 square starts at x = (1000 - 500) / 2 = 250, y =
        // 0.
        final int cropWidth = Math.max(1, Math.min(bitmap.getWidth(), Math.round(width / scale)));
        final int cropHeight = Math.max(1, Math.min(bitmap.getHeight(), Math.round(height / scale)));
        final Matrix matrix = new Matrix();
        // Scales the crop to the target size, here 200 / 500 = 0.4 both ways; the factors come
        // from the rounded crop so the output lands on width x height.
        matrix.setScale((float) width / cropWidth, (float) height / cropHeight);
        return createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2, (bitmap.getHeight() - cropHeight) / 2, cropWidth, cropHeight, matrix);
    }

    /**
     * Scales the bitmap to width x height and box-blurs it with the radius (in output pixels),
     * the given number of times, on the thread pool. The source is left untouched.
     */
    public static Observable<Bitmap> blur(Context context, final float radius, final int passes, final Bitmap bitmap, final int width, final int height) {
        return Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                // createScaledBitmap may hand back the source itself when the size already
                // matches, so the recycle below is guarded to leave the caller's bitmap intact.
                final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                final int[] pixels = new int[width * height];
                final int[] temp = new int[width * height];
                scaled.getPixels(pixels, 0, width, 0, 0, width, height);
                if (scaled != bitmap) {
                    scaled.recycle();
                }
                // The radius is rounded and is at least 1, e.g. 2.4 gives r = 2 and a 5-pixel
                // window.
                final int r = Math.max(1, Math.round(radius));
                for (int i = 0; i < passes; i++) {
                    // The first call blurs rows and writes a transposed height x width image into
                    // temp. The second blurs that image's rows, which are the original columns,
                    // and transposes back into pixels, so pixels is width x height again after
                    // every pass. With passes 0 the image is only scaled.
                    blurTransposed(pixels, temp, width, height, r);
                    blurTransposed(temp, pixels, height, width, r);
                }
                final Bitmap result = createBitmap(width, height, Bitmap.Config.ARGB_8888);
                result.setPixels(pixels, 0, width, 0, 0, width, height);
                return result;
            }
        }).subscribeOn(SchedulersExtended.threadPool());
    }

    /**
     * Horizontal box blur of a w x h image, written transposed (h x w), so two calls blur both
     * directions. Edge pixels are repeated beyond the border.
     */
    private static void blurTransposed(int[] in, int[] out, int w, int h, int r) {
        final int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            final int row = y * w;
            int a = 0, red = 0, green = 0, blue = 0;
            // Seeds the window for x = 0 with indices clamped to the row, e.g. with r = 2 it sums
            // pixels 0, 0, 0, 1 and 2.
            for (int i = -r; i <= r; i++) {
                final int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                // Uses >>> to keep alpha unsigned; >> would make alpha above 127 negative.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Writes before sliding, so out holds the window average centred on x. Each
                // channel sum stays at most div * 255, well inside int.
                out[x * h + y] = (a / div) << 24 | (red / div) << 16 | (green / div) << 8 | (blue / div);
                // Slides the window one step by adding the pixel entering on the right and
                // removing the one leaving on the left, both clamped to the row ends, so a row
                // costs O(w) whatever r is.
                final int add = in[row + Math.min(x + r + 1, w - 1)];
                final int remove = in[row + Math.max(x - r, 0)];
                a += (add >>> 24) - (remove >>> 24);
                red += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                blue += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    /**
     * Saves to a new PNG in the cache directory and returns its path, for handing a bitmap to
     * another screen.
     */
    public static String saveTemporaryBitmap(Context context, Bitmap bitmap) {
        try {
            final File directory = new File(context.getCacheDir(), "temporary");
            // isDirectory is checked first so an existing directory is not taken as a mkdirs
            // failure.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // createTempFile picks a unique name, so several saved bitmaps don't overwrite each
            // other.
            final File file = File.createTempFile("bitmap_", ".png", directory);
            if (!saveToFile(bitmap, file)) {
                throw new IOException("Cannot write " + file);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // I/O failures come out unchecked here, unlike saveToFile, which returns false.
            throw new RuntimeException(e);
        }
    }

    public static Bitmap loadTemporaryBitmap(Context context, String path) {
        // A null path gives null without touching the file system; the file is read and left in
        // place.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
