/*
 * Checks BitmapLoaderCache's expiry codes. Files are created through getFileResized under several
 * codes, and isFileExpired is asked about each one when new and again after two of them are
 * back-dated two hours. cleanup must then delete only the file made under code -2.
 */
package com.obrera.library.services.bitmaploader.background;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrera.library.AppTest;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapLoaderCacheTest extends AppTest {

    @Test
    public void expiryCodesDecideWhatIsCachedReusedAndCleanedUp() throws Exception {
        BitmapLoaderCache cache = new BitmapLoaderCache(app);
        // An image that was never requested gives no cached file.
        assertNull(cache.getFileResized(1, "/none.png", 8, 8, 0));
        File never = cached(cache, "never", 1);
        File now = cached(cache, "now", -2);
        File sixHours = cached(cache, "six", -3);
        File day = cached(cache, "day", -4);
        File hour = cached(cache, "hour", 3600 * 1000L);

        assertTrue(cache.isFileExpired(never, 0));
        assertTrue(cache.isFileExpired(now, -2));
        assertFalse(cache.isFileExpired(never, 1));
        assertFalse(cache.isFileExpired(sixHours, -3));
        assertFalse(cache.isFileExpired(day, -4));
        assertFalse(cache.isFileExpired(hour, 3600 * 1000L));
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
        // setLastModified returns false when it cannot change the time, so the && makes the
        // back-dating itself part of what is asserted.
        assertTrue(hour.setLastModified(twoHoursAgo) && never.setLastModified(twoHoursAgo));
        // A positive code acts as a maximum age in ms: a file two hours old against 3600000 is
        // expired, while the file under code 1 is still not expired after the same back-dating.
        assertTrue(cache.isFileExpired(hour, 3600 * 1000L));
        assertFalse(cache.isFileExpired(never, 1));
        // A file that does not exist counts as expired.
        assertTrue(cache.isFileExpired(new File(never.getParentFile(), "missing"), 1));

        Thread.sleep(5);
        cache.cleanup();
        assertFalse(now.exists());
        assertTrue(sixHours.exists() && day.exists() && never.exists() && hour.exists());
    }

    /**
     * Writes one byte to the path the cache hands out, so the file exists with a modification time
     * of now.
     */
    private static File cached(BitmapLoaderCache cache, String name, long expire) throws Exception {
        File file = cache.getFileResized(1, "/" + name + ".png", 8, 8, expire);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }
}
