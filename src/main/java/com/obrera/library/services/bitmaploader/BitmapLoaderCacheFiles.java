/*
 * Maps image requests to cache files in an images folder under the external cache directory, each
 * named by the MD5 hash of a key string; if the folder neither exists nor can be created, every
 * lookup returns null.
 */
package com.obrera.library.services.bitmaploader;

import android.content.Context;

import com.obrera.library.services.Crypt;

import java.io.File;
import java.net.URL;

public class BitmapLoaderCacheFiles {

    private final File directory;

    public BitmapLoaderCacheFiles(Context context) {
        File directory = new File(context.getExternalCacheDir() + "/images");
        this.directory = directory.exists() || directory.mkdirs() ? directory : null;
    }

    public File getCacheDirectory() {
        return directory;
    }

    public File getFile(URL url) {
        return getFile(url.toString());
    }

    public File getFile(int source, String path, int width, int height) {
        // Example: source 1, size 200x100 and path "a.png" give the key "1:200x100:a.png"; a zero
        // or negative width or height gives null.
        return (width > 0 && height > 0) ? getFile(source + ":" + width + "x" + height + ":" + path) : null;
    }

    private File getFile(String name) {
        return directory == null ? null : new File(directory, Crypt.hash(name, "MD5"));
    }
}
