/*
 * Read-only content provider that serves local snapshot image files for content URIs whose path is
 * the single segment snapshot.ID.EXT. getUri builds such a URI and looks up this provider's
 * authority in the package's declared providers. openFile and getType both parse the path through
 * getFile, which asks the lazily injected SnapshotManager for the image file. query returns no
 * cursor, and insert, update and delete throw.
 */
package com.obrera.library.services.share;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.obrera.library.application.Application;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.manager.SnapshotManager;

import dagger.Lazy;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

public class PublicFileProvider extends ContentProvider {
    /**
     * This field stays null until Application.inject runs on this provider. The system creates
     * content providers itself, so getFile triggers injection on first use.
     */
    @Inject
    protected Lazy<SnapshotManager> snapshotManager = null;

    @Override
    public boolean onCreate() {
        // Does no setup here, because injection waits until the first file lookup.
        return true;
    }

    /**
     * The file is always opened read-only. The method is protected so a subclass can change how
     * the descriptor is produced.
     */
    protected ParcelFileDescriptor openPublicFile(File file) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File getFile(Context context, Uri uri) throws Throwable {
        /*
         * Find the real file
         */
        final String path = uri.getEncodedPath();
        // One leading slash is dropped before splitting, so "/snapshot.42.png" gives the single
        // part "snapshot.42.png". A path with more than one segment resolves to null.
        final String[] parts = (path.startsWith("/") ? path.substring(1) : path).split("/");
        if (parts.length == 1 && parts[0] != null && !parts[0].isEmpty()) {
            final String tokens[] = parts[0].split("\\.");
            // Exactly three dot-separated tokens are needed: "snapshot.42.png" gives snapshot, 42
            // and png. A name with extra dots, or with no extension, is rejected, and the third
            // token is never checked.
            if (tokens.length == 3 && "snapshot".equals(tokens[0])) {
                if (snapshotManager == null) Application.inject(this);
                // Integer.valueOf throws NumberFormatException for an id such as "abc", and
                // openFile maps that to FileNotFoundException.
                return snapshotManager.get().getSnapshotLocalImage(context, Integer.valueOf(tokens[1]));
            }
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        final Context context = this.getContext();
        // getContext is null until the provider is attached, and the lookup cannot proceed without
        // a context.
        if (context == null) throw new IllegalArgumentException("Cannot get provider context");
        /*
         * Validate access. No others allowed then read
         */
        if (!"r".equals(mode)) throw new IllegalArgumentException("Only read mode is allowed, but got mode: " + mode);
        // The FileNotFoundException catch must stay before the Throwable catch so it passes
        // through unwrapped. A bad numeric id also becomes FileNotFoundException, and any other
        // lookup failure is wrapped in IllegalArgumentException.
        try {
            final File file = getFile(context, uri);
            if (file == null) throw new FileNotFoundException("Could not find file for snapshot");
            return this.openPublicFile(file);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (NumberFormatException e) {
            throw new FileNotFoundException("Could not find file for snapshot");
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The path carries the snapshot id and its filename's extension: id 42 with filename a.jpg
     * gives /snapshot.42.jpg, which is the shape getFile parses. The authority is null if this
     * class is not among the package's providers.
     */
    public static Uri getUri(Context context, SnapshotLocal snapshot) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getProviderAuthority(context, PublicFileProvider.class))
                .encodedPath("/snapshot." + snapshot.getId() + "." + FilenameUtils.getExtension(snapshot.filename))
                .build();
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // Offers no rows, because only file access is supported.
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String s, String[] strings) {
        this.throwNotAvailable();
        return 0;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        final Context context = this.getContext();
        if (context != null) {
            // The MIME type comes from the extension of the resolved file's path, not from the
            // URI. Any failure, a missing context or an unknown snapshot gives null.
            try {
                final File file = getFile(context, uri);
                if (file != null) {
                    return MimeTypeMap
                            .getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap
                                    .getFileExtensionFromUrl(file.getAbsolutePath()));
                }
            } catch (Throwable e) {
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        this.throwNotAvailable();
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String s, String[] strings) {
        this.throwNotAvailable();
        return 0;
    }

    /**
     * update, insert and delete all call this, so callers get an IllegalArgumentException instead
     * of a quiet zero or null.
     */
    protected void throwNotAvailable() {
        throw new IllegalArgumentException("This method is not available");
    }

    private static String getProviderAuthority(Context context, Class<? extends ContentProvider> providerClass) {
        try {
            // GET_PROVIDERS fills packageInfo.providers from the app's own package. The entry
            // whose class name equals providerClass supplies the authority.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_PROVIDERS);
            final String providerClassName = providerClass.getName();
            for (ProviderInfo providerInfo : packageInfo.providers)
                if (providerInfo.name.equals(providerClassName))
                    return providerInfo.authority;
        } catch (PackageManager.NameNotFoundException e) {
            //Do nothing
        }
        return null;
    }
}
