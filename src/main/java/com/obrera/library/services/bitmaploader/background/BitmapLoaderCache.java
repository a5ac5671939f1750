/*
 * Manages the on-disk image cache. File paths come from BitmapLoaderCacheFiles, and for negative
 * expiration codes each file name is recorded in a SQLite table with an absolute expiry time.
 * cleanup deletes the files whose expiry has passed. changeCacheUsers counts active users, and
 * cleanup waits for that count to reach zero, then holds off count changes until it finishes.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.obrera.library.services.Image;
import com.obrera.library.services.bitmaploader.BitmapLoaderCacheFiles;

import java.io.File;
import java.net.URL;
import java.util.Date;

public class BitmapLoaderCache {

    private static final String TABLE = "files";
    private final File directory;
    private final SQLiteDatabase connection;
    private final BitmapLoaderCacheFiles cacheFiles;

    private final Object lock = new Object();
    private int cacheUsers = 0;
    private boolean cleanupInProgress = false;

    BitmapLoaderCache(Context context) {
        cacheFiles = new BitmapLoaderCacheFiles(context);
        directory = cacheFiles.getCacheDirectory();
        connection = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(context).getAbsolutePath(), null);
        initializeDatabase();
    }

    public static File getDatabaseFile(Context context) {
        return new File(context.getFilesDir(), "database.images.sqlite");
    }

    File getFile(URL url, long expire) {
        return getFile(cacheFiles.getFile(url), expire);
    }

    File getFileResized(int source, String uri, int width, int height, long expire) {
        final File file = cacheFiles.getFile(source, uri, width, height);
        return file == null ? null : getFile(file, expire);
    }

    private File getFile(File file, long cacheExpire) {
        // A missing directory or an expiry of 0 turns caching off, so callers get null.
        if (directory == null || cacheExpire == 0) {
            return null;
        }
        // negative values are expiration types recorded in the database for cleanup
        if (cacheExpire < 0) {
            final long expirationTime;
            // -4 keeps a file for 24 hours, -3 for 6 hours, and -2 makes it due at the next
            // cleanup; for example, -3 at time T stores T + 21600000 ms.
            if (cacheExpire == -4) {
                expirationTime = 24 * 3600 * 1000L;
            } else if (cacheExpire == -3) {
                expirationTime = 6 * 3600 * 1000L;
            } else if (cacheExpire == -2) {
                expirationTime = 0;
            } else {
                throw new RuntimeException("Invalid expiration: " + cacheExpire);
            }
            final ContentValues recordFile = new ContentValues();
            recordFile.put("file", file.getName());
            recordFile.put("expire", new Date().getTime() + expirationTime);
            // file is the primary key, so REPLACE moves the expiry of a file that is already
            // listed forward instead of failing.
            connection.insertWithOnConflict(TABLE, null, recordFile, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return file;
    }

    boolean isFileExpired(File cacheFile, long cacheExpire) {
        // Expiries above 2 are ages in milliseconds: with 60000, a file modified at T counts as
        // expired from T + 60000 on. The values 2, -2 and 0 always force a reload, while 1, -3 and
        // -4 keep any existing file and leave its removal to cleanup.
        return cacheFile == null || !cacheFile.isFile() ||
                cacheExpire == 2 ||
                cacheExpire == -2 ||
                cacheExpire == 0 ||
                cacheExpire > 1 && new Date().getTime() >= cacheFile.lastModified() + cacheExpire;
    }

    Bitmap save(Bitmap bitmap, File file) {
        Image.saveToFile(bitmap, file);
        return bitmap;
    }

    private void initializeDatabase() {
        connection.execSQL("CREATE TABLE IF NOT EXISTS " + "files" + " (file VARCHAR(255) PRIMARY KEY ASC, expire INTEGER)");
    }

    void cleanup() {
        while (true) {
            synchronized (lock) {
                // Spins with Thread.yield until no user holds the cache, then sets
                // cleanupInProgress so changeCacheUsers waits until the flag is cleared.
                if (cacheUsers <= 0) {
                    cleanupInProgress = true;
                    break;
                }
            }
            Thread.yield();
        }

        final Cursor records = connection.query(TABLE, null, "expire < ?", new String[]{String.valueOf(new Date().getTime())}, null, null, null, null);
        final int idx = records.getColumnIndex("file");
        while (records.moveToNext()) {
            final File file = new File(directory, records.getString(idx));
            // A record is dropped only once its file is gone, so a failed delete keeps the record
            // for the next cleanup.
            if (!file.exists() || file.delete()) {
                connection.delete(TABLE, "file = ?", new String[]{file.getName()});
            }
        }
        records.close();

        synchronized (lock) {
            cleanupInProgress = false;
        }
    }

    void changeCacheUsers(int change) {
        while (true) {
            synchronized (lock) {
                // Count changes wait while cleanup runs, so no new user starts during deletion.
                if (!cleanupInProgress) {
                    cacheUsers += change;
                    break;
                }
            }
            Thread.yield();
        }
    }

}
