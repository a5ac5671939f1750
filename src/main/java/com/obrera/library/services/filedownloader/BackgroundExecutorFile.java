/*
 * Runs file downloads inside the background executor. consume hands DownloadUri.load a loader that
 * downloads one candidate address, then turns the outcome into a reply with the same id, holding
 * either the file path or an error text. consume never throws, so every request gets a reply.
 * download writes beside the target, checks the hash, and only then replaces the target.
 */
package com.obrera.library.services.filedownloader;

import android.content.Context;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.builtin.Datafile;
import com.obrera.library.model.manager.builtin.DownloadUri;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutor;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;
import com.obrera.library.services.utility.ErrorMessageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Service side of BackgroundExecutorFileClient: downloads through DownloadUri's mirror rules into
 * a side file, checks its MD5 and then moves it in place.
 */
public class BackgroundExecutorFile implements BackgroundExecutor<BackgroundExecutorFileMessage> {

    @Override
    public boolean canConsume(BackgroundExecutorMessage message) {
        return message instanceof BackgroundExecutorFileMessage;
    }

    @Override
    public void startup(Context context) {
    }

    @Override
    public BackgroundExecutorFileMessage consume(Context context, final BackgroundExecutorFileMessage message) {
        final File file = new File(message.file);
        try {
            // The cast selects the DownloadUri.get overload that takes a Datafile.
            DownloadUri.load((Application) context.getApplicationContext(), DownloadUri.get((Datafile) null, message.uri, message.mirrors), new DownloadUri.DownloadUriLoader<File>() {
                @Override
                public File load(DownloadUri uri) throws Throwable {
                    return download(uri.uri, file, message.hash);
                }
            });
            return new BackgroundExecutorFileMessage(message.id, null, null, message.file, null, null);
        } catch (Throwable e) {
            // An ErrorMessageException gets its text through ErrorMessageException.get with the
            // context; any other Throwable gives its String.valueOf form.
            final String error = e instanceof ErrorMessageException ? ErrorMessageException.get(context, e) : String.valueOf(e);
            return new BackgroundExecutorFileMessage(message.id, null, null, null, null, error);
        }
    }

    @Override
    public void cleanup(BackgroundExecutorFileMessage message) {
    }

    private static File download(String uri, File file, String hash) throws Throwable {
        final File directory = file.getParentFile();
        // A null parent, as for a bare file name, skips this step.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A partial or failed download never sits at the target path; for x.zip the side file is
        // x.zip.download.
        final File temp = new File(file.getPath() + ".download");
        final HttpURLConnection connection = com.obrera.library.services.utility.System.openConnectionData(uri);
        try {
            // Only 200 is accepted; any other status, 204 included, fails.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            final InputStream input = connection.getInputStream();
            final OutputStream output = new FileOutputStream(temp);
            try {
                org.apache.commons.io.IOUtils.copy(input, output);
            } finally {
                output.close();
                input.close();
            }
        } finally {
            connection.disconnect();
        }
        // equals is case-sensitive, so hash must use the letter case Crypt.hash returns; a null
        // hash skips the check.
        if (hash != null && !hash.equals(Crypt.hash(temp))) {
            temp.delete();
            throw new IOException("File corrupted: " + uri + " does not match hash " + hash);
        }
        // Read as (exists and not deleted) or not renamed: if an old file can't be deleted, the
        // rename is never tried.
        if (file.exists() && !file.delete() || !temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot move download to " + file);
        }
        return file;
    }
}
