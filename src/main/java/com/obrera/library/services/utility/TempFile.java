/*
 * Thin wrapper over File.createTempFile; the file exists on return and is not deleted
 * automatically, so the caller must remove it.
 */
package com.obrera.library.services.utility;

import java.io.File;
import java.io.IOException;

public class TempFile {

    /**
     * Creates a new empty file named prefix + unique number + suffix in the directory.
     */
    public static File create(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }
}
