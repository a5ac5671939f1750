/*
 * A thin front for BitmapLoader. Each getFrom method tags the request with a source number and no
 * post-processing, and load forwards every argument unchanged. Decoding, sizing and caching all
 * happen in BitmapLoader.
 */
package com.obrera.library.model.manager;

import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads images into bitmap targets at a wanted size. Sources: 0 a web address, 1 a file, 2 an
 * asset, 3 a data file (its cached download or the bundled asset).
 */
@Singleton
public class ImageManager {

    /**
     * These values go to BitmapLoader as they are, so callers that pass a raw source to load must
     * use the same numbers.
     */
    private static final int SOURCE_URI = 0;
    private static final int SOURCE_FILE = 1;
    private static final int SOURCE_ASSET = 2;
    private static final int SOURCE_DATA = 3;

    private final BitmapLoader bitmapLoader;

    @Inject
    public ImageManager(BitmapLoader bitmapLoader) {
        this.bitmapLoader = bitmapLoader;
    }

    public BitmapLoader.LoadInfo getFromUri(String uri, int width, int height, BitmapTarget target, long cacheExpire) {
        return load(SOURCE_URI, uri, width, height, target, cacheExpire, null);
    }

    public BitmapLoader.LoadInfo getFromFile(String path, int width, int height, BitmapTarget target, long cacheExpire) {
        return load(SOURCE_FILE, path, width, height, target, cacheExpire, null);
    }

    public BitmapLoader.LoadInfo getFromAsset(String path, int width, int height, BitmapTarget target, long cacheExpire) {
        return load(SOURCE_ASSET, path, width, height, target, cacheExpire, null);
    }

    public BitmapLoader.LoadInfo getFromDataManager(String path, int width, int height, BitmapTarget target, long cacheExpire) {
        return load(SOURCE_DATA, path, width, height, target, cacheExpire, null);
    }

    /**
     * The entry point for a post-process or a source given as a number. It returns BitmapLoader's
     * LoadInfo for the request.
     */
    public BitmapLoader.LoadInfo load(int source, String uri, int width, int height, BitmapTarget target, long cacheExpire, PostProcess postProcess) {
        return bitmapLoader.load(source, uri, width, height, target, cacheExpire, postProcess);
    }
}
