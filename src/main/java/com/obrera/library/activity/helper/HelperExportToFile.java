/*
 * Writes a byte array to a file the user ends up with and reports the result through an
 * Observable. Before KitKat it writes straight into a free file name in the public Downloads
 * directory and emits the absolute path. On later versions it opens the system create-document
 * picker with request code 7 and keeps the subscriber, the content and a fallback name in fields
 * guarded by lock until the result comes back. The host activity must forward onResume, onPause
 * and onActivityResult, because the file is written only once an activity is attached and a picker
 * result is present. A result that arrives while paused is therefore finished on the next
 * onResume.
 */
package com.obrera.library.activity.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class HelperExportToFile {
    /**
     * Guards every mutable field below, since the export lambda, onActivityResult and the
     * lifecycle calls all read and reset the same pending-export state.
     */
    private final Object lock = new Object();
    /**
     * Non-null only between onResume and onPause; while null the picker cannot be launched and a
     * picker result stays parked.
     */
    private Activity activity = null;
    private Subscriber<? super String> activeSubscriber = null;
    /**
     * A one-element array so that a cancelled picker (element null) can be told apart from no
     * result yet (array null).
     */
    private Uri[] subscriberResult = null;
    /**
     * Fallback display name used when the provider reports none; each picker export overwrites it
     * with filename plus extension.
     */
    private String defaultFileName = "project.p5d";
    private byte[] contentToWrite = null;

    @Inject
    public HelperExportToFile() {

    }

    /**
     * onResumeResult is called outside the lock because it takes the lock itself and then does
     * file I/O.
     */
    public void onResume(Activity activity) {
        synchronized (lock) {
            this.activity = activity;
        }
        onResumeResult();
    }

    public void onPause() {
        synchronized (lock) {
            this.activity = null;
        }
    }

    @SuppressLint("InlinedApi")
    public Observable<String> export(String filename, String extension, String type, byte[] content) {
        return Observable.<String>create(subscriber -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                OutputStream fileOutputStream = null;
                try {
                    File file = createTargetFile(filename, extension);
                    fileOutputStream = new FileOutputStream(file);
                    IOUtils.write(content, fileOutputStream);
                    // For filename "house" and extension "p5d" this emits a path ending in
                    // house.p5d, or house_1.p5d if that name is taken.
                    subscriber.onNext(file.getAbsolutePath());
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignore) {

                        }
                    }
                }
            } else {
                synchronized (lock) {
                    if (activity == null) {
                        subscriber.onError(new Exception("Activity not active"));
                    } else {
                        // Only one export can be pending: a new one fails the older subscriber,
                        // and the older content is replaced.
                        if (activeSubscriber != null) {
                            activeSubscriber.onError(new Exception("Subscriber canceled"));
                        }
                        activeSubscriber = subscriber;
                        subscriberResult = null;
                        contentToWrite = content;

                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(type);
                        // The assignment inside the extra also stores the fallback name, for
                        // example "house.p5d".
                        intent.putExtra(Intent.EXTRA_TITLE, defaultFileName = filename + "." + extension);
                        // The request code must match the check in onActivityResult, or the result
                        // is ignored.
                        activity.startActivityForResult(intent, 7);
                    }
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * createNewFile returns false when the name already exists, so the loop tries house.p5d,
     * house_1.p5d, house_2.p5d and so on until one is created. The loop has no upper bound and
     * ends only by returning or by an exception.
     */
    private File createTargetFile(String projectName, String extension) throws IOException {
        File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Throws when the directory is missing and cannot be created; export passes this to
        // onError.
        if (storageDirectory == null || (!storageDirectory.isDirectory() && !storageDirectory.mkdirs())) throw new IOException("Could not setup output directory");

        for (int counter = 0; ; counter++) {
            File fileToSave = new File(storageDirectory, projectName + (counter > 0 ? "_" + counter : "") + "." + extension);
            if (fileToSave.createNewFile()) {
                return fileToSave;
            }
        }
    }

    /**
     * Results for other request codes are ignored, and so is a result with no pending export. A
     * cancelled picker or missing data is stored as a null Uri, which later ends as the generic
     * failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 7) {
            synchronized (lock) {
                if (activeSubscriber == null) return;
                subscriberResult = new Uri[]{resultCode == Activity.RESULT_OK && resultData != null ? resultData.getData() : null};
            }
            onResumeResult();
        }
    }

    /**
     * Copies the pending state and clears it under the lock so each result is delivered once, then
     * writes outside the lock. Without an activity or a result it returns and leaves the state for
     * a later call.
     */
    private void onResumeResult() {
        String defaultFileName;
        ContentResolver activityResolver;
        Uri resultUri;
        Subscriber<? super String> subscriber;
        byte[] contentToWrite;
        synchronized (lock) {
            if (activity == null || subscriberResult == null) return;

            defaultFileName = this.defaultFileName;
            activityResolver = activity.getContentResolver();
            resultUri = subscriberResult[0];
            subscriber = activeSubscriber;
            contentToWrite = this.contentToWrite;

            subscriberResult = null;
            activeSubscriber = null;
            this.contentToWrite = null;
        }
        {
            OutputStream fileOutputStream = null;
            ParcelFileDescriptor pfd = null;
            try {
                if (resultUri != null) {
                    pfd = activityResolver.openFileDescriptor(resultUri, "w");
                    if (pfd != null) {
                        fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                        IOUtils.write(contentToWrite, fileOutputStream);

                        // The name is taken from the provider after the write and falls back to
                        // defaultFileName.
                        String name = getFileName(activityResolver, resultUri, defaultFileName);

                        subscriber.onNext(name);
                        subscriber.onCompleted();
                        return;
                    }
                }
            } catch (IOException e) {
                subscriber.onError(e);
                return;
            } finally {
                // Errors while closing are ignored; the subscriber has already been notified by
                // then.
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException ignore) {
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        // Reached only when the Uri or the file descriptor was null.
        subscriber.onError(new Exception("Document request failed"));
    }

    /**
     * Reads DISPLAY_NAME from the first row; a null cursor, an empty cursor or a null value all
     * yield defaultFileName.
     */
    private String getFileName(ContentResolver resolver, Uri uri, String defaultFileName) {
        Cursor cursor = resolver.query(uri, null, null, null, null, null);
        String filename = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            cursor.close();
        }
        if (filename == null) filename = defaultFileName;
        return filename;
    }
}
