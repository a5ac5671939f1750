/*
 * Turns a source and uri into a decoded ARGB_8888 bitmap in the service process. load first tries
 * the resized copy on disk. If that fails, it opens the original (a cached download, a file or an
 * asset), decodes it down-sampled, crops it and saves the result. open decides where the bytes
 * come from and decode handles sampling, with Source letting both decode passes reopen the same
 * input. A cache cleanup runs once on a daemon thread when the loader is built.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrera.library.services.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes images in the service process. Sources: 0 URL (downloaded into the disk cache unless
 * cacheExpire is 0), 1 file path, 2 asset path. The image is down-sampled while decoding and
 * then cropped to exactly width x height when both are above 0; that result is kept on disk too,
 * following BitmapLoaderCache's expiry codes.
 */
public class BitmapLoaderFromUri {

    private final Context context;
    private final BitmapLoaderCache cache;

    public BitmapLoaderFromUri(Context context) {
        this.context = context;
        this.cache = new BitmapLoaderCache(context);
        // Started at construction, so it may still be running while the first loads go on.
        final Thread cleanup = new Thread(new Runnable() {
            @Override
            public void run() {
                cache.cleanup();
            }
        }, "BitmapLoaderCache cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    public Bitmap load(int source, String uri, int width, int height, long cacheExpire) throws IOException {
        // Raised here and lowered in finally, so the count stays balanced even when loading
        // throws.
        cache.changeCacheUsers(1);
        try {
            final File fileResized = cache.getFileResized(source, uri, width, height, cacheExpire);
            if (!cache.isFileExpired(fileResized, cacheExpire)) {
                // The saved copy already has its final size, so it is decoded whole.
                final Bitmap bitmap = decode(new Source(fileResized), 0, 0);
                // An unreadable saved copy falls through to loading from the source.
                if (bitmap != null) {
                    return bitmap;
                }
            }
            Bitmap bitmap = decode(open(source, uri, cacheExpire), width, height);
            if (bitmap == null) {
                throw new IOException("Cannot decode image " + uri);
            }
            // Sampling only gets close to the size; this crops to exactly width x height.
            if (width > 0 && height > 0) {
                final Bitmap resized = Image.resizeBitmap(bitmap, width, height, 1);
                // Only a new bitmap replaces the decoded one, so the bitmap being returned is
                // never recycled.
                if (resized != bitmap) {
                    bitmap.recycle();
                    bitmap = resized;
                }
            }
            // A null file means this request is not kept on disk.
            if (fileResized != null) {
                cache.save(bitmap, fileResized);
            }
            return bitmap;
        } finally {
            cache.changeCacheUsers(-1);
        }
    }

    private Source open(int source, String uri, long cacheExpire) throws IOException {
        switch (source) {
            case 0:
                // A bad URL throws MalformedURLException, an IOException, like the other failures
                // here.
                final URL url = new URL(uri);
                final File file = cache.getFile(url, cacheExpire);
                if (file != null && !cache.isFileExpired(file, cacheExpire)) {
                    return new Source(file);
                }
                final byte[] data = download(uri);
                // Downloaded bytes are saved for the next load when caching is on, and decoded
                // from memory now either way.
                if (file != null) {
                    write(data, file);
                }
                return new Source(data);
            case 1:
                return new Source(new File(uri));
            case 2:
                return new Source(uri);
            default:
                throw new IOException("Unknown image source " + source);
        }
    }

    private static byte[] download(String uri) throws IOException {
        final HttpURLConnection connection = com.obrera.library.services.utility.System.openConnectionData(uri);
        try {
            // Any status but 200, redirects included, fails the load.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            final InputStream input = connection.getInputStream();
            try {
                return org.apache.commons.io.IOUtils.toByteArray(input);
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    // Written to a side file first, so a failed write never leaves a partial image in the cache.
    private static void write(byte[] data, File file) throws IOException {
        final File temp = new File(file.getPath() + ".part");
        final OutputStream output = new FileOutputStream(temp);
        try {
            output.write(data);
        } finally {
            output.close();
        }
        // A failed rename removes the side file so nothing is left behind.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    /**
     * Decodes at the largest power-of-two reduction that still covers width x height; 0 leaves a
     * side unconstrained. The result is always ARGB_8888, as the pixel transfer expects.
     */
    private Bitmap decode(Source source, int width, int height) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        source.decode(options);
        // Bounds of zero or less mean the input is not a decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Halves while the next step still covers both sides. Example: 4000x3000 at 500x500 goes
        // to 2000x1500, then 1000x750; at 8 the height would be 375, so sample stays 4. With both
        // sides 0 the loop never runs and sample is 1.
        int sample = 1;
        while ((width <= 0 || options.outWidth / (sample * 2) >= width)
                && (height <= 0 || options.outHeight / (sample * 2) >= height)
                && (width > 0 || height > 0)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = source.decode(options);
        // The decoder may not honour the preferred config, so any other config is copied to
        // ARGB_8888 and the first bitmap recycled.
        if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        final Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        return copy;
    }

    /**
     * Exactly one of file, data or asset is set. decode checks data, then file, then falls back to
     * the asset.
     */
    private class Source {
        private final File file;
        private final byte[] data;
        private final String asset;

        Source(File file) {
            this.file = file;
            this.data = null;
            this.asset = null;
        }

        Source(byte[] data) {
            this.file = null;
            this.data = data;
            this.asset = null;
        }

        Source(String asset) {
            this.file = null;
            this.data = null;
            this.asset = asset;
        }

        Bitmap decode(BitmapFactory.Options options) throws IOException {
            if (data != null) {
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            // A new stream per call, since decode reads the source twice: once for bounds, once
            // for pixels.
            final InputStream input = file != null ? new FileInputStream(file) : context.getAssets().open(asset);
            try {
                return BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
        }
    }
}
