/*
 * Reads and writes whole storage objects as files, named after the storage, in the app's private
 * files folder. A load always returns an object: on failure it falls back to a new instance built
 * with the type's no-argument constructor. A save writes to a ".tmp" file next to the target and
 * renames it over the target, so an interrupted write leaves the previous file as it was. The
 * compressed flag must be the same for save and load. A gzip file read uncompressed, or the other
 * way round, fails to parse and comes back as an empty instance.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.UserData;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Java-serialized storages in the app's files folder, gzip-compressed when asked.
 */
public class IOUtils {

    /**
     * A missing or unreadable file gives a new empty instance of the type.
     */
    public static <T> T loadStorage(Context context, Class<T> type, String name, boolean compressed) {
        File file = new File(context.getFilesDir(), name);
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                // GZIPInputStream reads the gzip header when it is built, so a plain file opened
                // as compressed throws here and is caught below.
                ObjectInputStream objects = new ObjectInputStream(compressed ? new GZIPInputStream(in) : in);
                try {
                    // If the file holds another class, type.cast throws ClassCastException, which
                    // is logged like any other read error.
                    return type.cast(objects.readObject());
                } finally {
                    // Closing the object stream also closes the gzip and file streams it wraps.
                    objects.close();
                }
            } catch (Exception e) {
                CoreLog.e("ElteNix", "Cannot read storage " + name, e);
            }
        }
        try {
            // Reached for a missing file or any read failure; a type with no accessible
            // no-argument constructor turns into an unchecked RuntimeException.
            return type.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void saveStorage(Context context, Object storage, String name, boolean compressed) {
        File file = new File(context.getFilesDir(), name);
        File temp = new File(context.getFilesDir(), name + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            ObjectOutputStream objects = new ObjectOutputStream(compressed ? new GZIPOutputStream(out) : out);
            try {
                objects.writeObject(storage);
            } finally {
                // Closing writes the gzip trailer; it must happen before the rename, or the target
                // would receive a truncated file.
                objects.close();
            }
            // When the rename fails the old file stays in place and the ".tmp" file is left
            // behind, with only a debug log.
            if (!temp.renameTo(file))
                CoreLog.d("ElteNix", "Cannot save storage " + name);
        } catch (Exception e) {
            // Write errors are logged, not thrown, and the target file is only replaced by the
            // rename above.
            CoreLog.e("ElteNix", "Cannot save storage " + name, e);
        }
    }

    public static boolean isStorageExist(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    public static UserData loadDataStorage(Context context) {
        // User data is always stored gzip-compressed under UserData.TAG, so its saves must pass
        // compressed as true.
        return loadStorage(context, UserData.class, UserData.TAG, true);
    }

    public static void deleteStorage(Context context, String name) {
        // The boolean returned by delete is ignored, so a missing file is not an error.
        new File(context.getFilesDir(), name).delete();
    }
}
