/*
 * Builds full download URLs from mirror roots and tries them in order until a loader succeeds.
 * When ErrorMessageException.isNetworkBehindGreatWall reports a mirror's failure, that root is
 * disabled for 900000 ms (15 minutes) and loading moves on to the next mirror. Any other failure
 * ends the attempt at once. The disabled roots sit in a static map shared by all callers and
 * guarded by its own lock.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.application.Application;
import com.obrera.library.services.utility.ErrorMessageException;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class DownloadUri {
	public final String root;
	public final String uri;

	/**
	 * Maps a mirror root to the time it was disabled. Entries are never removed; they are ignored
	 * once older than the window checked in isDisabled.
	 */
	private final static Map<String, Long> disabledMirrors = new HashMap<>();

	private DownloadUri(String root, String uri) {
		this.root = root;
		// A slash is added only when root lacks one, so roots r and r/ with uri a.json both give
		// r/a.json.
		this.uri = root + (root.endsWith("/") ? "" : "/") + uri;
	}

	public static DownloadUri[] get(Datafile datafile, String uri) {
		return get(datafile, uri, new String[0]);
	}

	public static DownloadUri[] get(Datafile datafile, String uri, String[] uris) {
		// The uris array is used only when datafile is null.
		return get(datafile != null ? datafile.uris : uris, uri);
	}

	private static DownloadUri[] get(String[] mirrors, String uri) {
		if (uri == null) {
			// A null uri gives null rather than an empty array.
			return null;
		}

		DownloadUri[] downloadUris = new DownloadUri[mirrors.length];

		for (int i = 0; i < downloadUris.length; i++) {
			downloadUris[i] = new DownloadUri(mirrors[i], uri);
		}

		return downloadUris;
	}

	private static void setDisabled(DownloadUri downloadUri) {
		synchronized (disabledMirrors) {
			disabledMirrors.put(downloadUri.root, System.currentTimeMillis());
		}
	}

	private static boolean isDisabled(DownloadUri downloadUri) {
		synchronized (disabledMirrors) {
			// Example: a root disabled at time t is skipped until t + 900000 ms and used again
			// from then on.
			return disabledMirrors.containsKey(downloadUri.root) && (System.currentTimeMillis() - disabledMirrors.get(downloadUri.root)) < 900000L;
		}
	}

	public static JSONObject loadJSON(Application application, DownloadUri[] uris) throws Throwable {
		return load(application, uris, downloadUri -> {
			HttpURLConnection connection = null;
			try {
				connection = com.obrera.library.services.utility.System.openConnectionApi(downloadUri.uri);
				// The whole response body is parsed as one JSON object. The finally block
				// disconnects whether or not parsing succeeds.
				return new JSONObject(IOUtils.toString(connection.getInputStream()));
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		});
	}

	public static <T> T load(Application application, DownloadUri[] uris, DownloadUriLoader<T> uriLoader) throws Throwable {
		if (uris == null || uris.length == 0) {
			throw new DownloadUriErrorEmpty();
		}

		Throwable lastThrowable = null;

		for (DownloadUri uri : uris) {
			try {
				// A skipped mirror leaves lastThrowable unchanged.
				if (isDisabled(uri)) {
					continue;
				}

				return uriLoader.load(uri);
			} catch (Throwable ex) {
				lastThrowable = ex;
				if (ErrorMessageException.isNetworkBehindGreatWall(application, ex)) {
					setDisabled(uri);
				} else {
					// Other errors propagate at once, without trying the remaining mirrors.
					throw ex;
				}
			}
		}

		// If no failure was recorded, every mirror was skipped as disabled. Otherwise the last
		// failure, which disabled its mirror, is wrapped.
		throw lastThrowable == null ? new DownloadUriErrorNoValidMirrors() : new DownloadUriError(lastThrowable);
	}

	public interface DownloadUriLoader<T> {
		T load(DownloadUri uri) throws Throwable;
	}

	public static class DownloadUriErrorEmpty extends Exception {}

	public static class DownloadUriErrorNoValidMirrors extends Exception {}

	public static class DownloadUriError extends Exception {
		private DownloadUriError(Throwable throwable) {
			super(throwable);
		}
	}
}
