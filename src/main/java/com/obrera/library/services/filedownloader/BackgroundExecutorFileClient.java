/*
 * Sends a file request to the background executor and turns its reply into the File or an
 * ErrorMessageException.
 */
package com.obrera.library.services.filedownloader;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.builtin.DownloadUri;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorClient;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutorFileClient extends BackgroundExecutorClient<BackgroundExecutorFileMessage, File> {

    @Inject
    public BackgroundExecutorFileClient(Application application) {
        super(application);
    }

    /**
     * Downloads into file from the first mirror that answers, in the background executor process.
     * Returns the file, or null when it took longer than 10 minutes. A file whose MD5 is not the
     * hash fails with a message holding "corrupted".
     */
    public File load(DownloadUri[] uris, File file, String hash) throws Throwable {
        // A null array gives no mirrors and a null path.
        final String[] mirrors = new String[uris == null ? 0 : uris.length];
        String uri = null;
        // Every entry's path is computed, but only the last one survives, so the entries are taken
        // to share one path.
        for (int i = 0; i < mirrors.length; i++) {
            // Root m/files (7 chars, no trailing slash) with uri m/files/x.zip gives substring(8),
            // which is x.zip; root m/files/ also gives substring(8).
            mirrors[i] = uris[i].root;
            // DownloadUri joins root and path with exactly one slash
            uri = uris[i].uri.substring(uris[i].root.length() + (uris[i].root.endsWith("/") ? 0 : 1));
        }
        // The timeout is 600,000 ms; the absolute path keeps the other side from resolving it
        // against its own working folder.
        return load(new BackgroundExecutorFileMessage(getNextMessageId(), mirrors, uri, file.getAbsolutePath(), hash, null), 10 * 60 * 1000L);
    }

    @Override
    protected File loadResponse(BackgroundExecutorFileMessage message) throws Throwable {
        if (message.error != null) {
            throw new com.obrera.library.services.utility.ErrorMessageException(R.string.error_file_download_failed, message.error);
        }
        return new File(message.file);
    }
}
