/*
 * An ActiveAndroid row that maps a cached data file's path to its hash.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * The hash of a data file downloaded to the cache, by its data path.
 */
public class DownloadedFile extends Model {
    @Column(name = "path")
    public String path;
    @Column(name = "hash")
    public String hash;
}
