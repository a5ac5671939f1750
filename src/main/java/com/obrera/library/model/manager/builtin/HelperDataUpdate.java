/*
 * Runs the data update: it asks the server for the latest database description, then it switches
 * to the built-in database, downloads and installs a newer database file, or reports that nothing
 * needs downloading. Both entry points go through update(boolean), which lets one run proceed at a
 * time by guarding the inProgress flag with lock. updateBlocking waits for the result on a
 * CyclicBarrier and rethrows any failure, while update() starts a run and ignores its outcome.
 */
package com.obrera.library.model.manager.builtin;

import android.content.Context;

import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.services.utility.TempFile;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

class HelperDataUpdate {

	private final DataManager dataManager;
	private final BuiltInDataManager builtInDataManager;
	private final HelperMaterials helperMaterials;
	private final BackgroundExecutorFileClient client;
	private final ObreRa api;
	/**
	 * Guards inProgress; every read and write of the flag happens inside synchronized (lock).
	 */
	private final Object lock = new Object();
	private final File directoryTemp;
	private final String application;
	private final long applicationVersion;
	private boolean inProgress = false;

	HelperDataUpdate(final Context context, final BackgroundExecutorFileClient client, final ObreRa api, final DataManager dataManager, final BuiltInDataManager builtInDataManager, final HelperMaterials helperMaterials) {
		this.dataManager = dataManager;
		this.builtInDataManager = builtInDataManager;
		this.client = client;
		this.api = api;
		this.directoryTemp = new File(context.getExternalCacheDir(), "temp");
		this.application = context.getPackageName();
		this.applicationVersion = AndroidApplication.getApplicationVersionCode(context);
		this.helperMaterials = helperMaterials;
	}

	void updateBlocking() throws Throwable {
		// Two parties: this thread and the subscriber callback each await once, so whichever
		// arrives second releases both. The caller therefore cannot return before the update has
		// finished or failed.
		final CyclicBarrier barrier = new CyclicBarrier(2);
		final Throwable[] error = {null};

		this.update(true).subscribe(new Subscriber<Void>() {
			@Override
			public void onCompleted() {
				try {
					barrier.await();
				} catch (InterruptedException | BrokenBarrierException e) {
				}
			}

			@Override
			public void onError(Throwable e) {
				// The error is stored before the barrier is reached, so the caller sees it once
				// its own await returns.
				error[0] = e;
				onCompleted();
			}

			@Override
			public void onNext(Void aVoid) {
			}
		});

		try {
			barrier.await();
		} catch (InterruptedException | BrokenBarrierException e) {
		}
		if (error[0] != null) {
			throw error[0];
		}
	}

	void update() {
		update(false).subscribe(new Subscriber<Void>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(Void dummy) {

			}
		});
	}

	private Observable<Void> update(final boolean synchronize) {
		return RxUtils.background(observer -> {
			// With synchronize set, the caller waits, yielding between checks, until no other run
			// holds the flag. Otherwise a run already in progress makes this call complete at once
			// without updating.
			if (synchronize) {
				while (true) {
					synchronized (lock) {
						if (!inProgress) {
							inProgress = true;
							break;
						}
					}
					Thread.yield();
				}
			} else {
				synchronized (lock) {
					if (inProgress) {
						observer.onCompleted();
						return;
					} else {
						inProgress = true;
					}
				}
			}

			Throwable error = null;
			try {
				updateInternal();
			} catch (Throwable e) {
				error = e;
			}

			// The flag is cleared before the observer is notified, so a callback that starts
			// another update is not turned away.
			synchronized (lock) {
				inProgress = false;
			}

			if (error == null) {
				observer.onCompleted();
			} else {
				observer.onError(error);
			}
		});
	}

	private JSONObject getUpdates() throws Throwable {
		// Sends getDatabaseVersion(false) along with application and device details. A server
		// error yields null, which updateInternal turns into an IOException.
		final Response response = api.data(this.application, this.applicationVersion, SystemInformation.device(), SystemInformation.android(), SystemInformation.getCpuABI(), builtInDataManager.getDatabaseVersion(false));
		return response.hasError() ? null : response.object;
	}

	private void updateInternal() throws Throwable {
		// Started without waiting for its result; nothing below depends on it.
		helperMaterials.update().subscribe();

		final JSONObject response = getUpdates();
		if (response == null) {
			throw new IOException("Obtaining update info failed");
		}

		final JSONObject data = response.getJSONObject("items");

		// The materials section is optional: a missing key or any failure in setMaterialsDatafile
		// is ignored.
		try {
			helperMaterials.setMaterialsDatafile(response.getJSONObject("materials"));
		} catch (Throwable dummy) {
		}

		final String version = data.getString("version");
		final String versionCurrent = builtInDataManager.getDatabaseVersion(false);
		if (versionCurrent == null) {
			throw new IOException("Current database version is empty");
		}
		final String hash = data.getString("hash");
		final String versionBuiltIn = builtInDataManager.getDatabaseVersion(true);

		final Datafile datafileRemote = new Datafile(data);
		// Example: a remote version of "12" that equals getDatabaseVersion(true) selects that
		// database with the remote uris and a null hash, and nothing is downloaded.
		if (version.equals(versionBuiltIn)) {
			dataManager.setCurrentDatabase(new Datafile(versionBuiltIn, datafileRemote.uris, null));
		} else {
			final Datafile datafile = dataManager.getCurrentDatabase();

			// A download happens when the remote version differs from the current one, or when
			// they match but isValidDownloadedDatabaseFile rejects the current Datafile.
			if (!versionCurrent.equals(version) || !builtInDataManager.isValidDownloadedDatabaseFile(datafile)) {
				if (!directoryTemp.isDirectory() && !directoryTemp.mkdirs()) {
					throw new IOException("Cannot create directory: " + directoryTemp.getAbsolutePath());
				}

				final File file = TempFile.create("temp", "database", directoryTemp);

				// load receives the expected hash, and a null result counts as failure. The
				// database file is replaced and the new Datafile recorded only after load
				// succeeds.
				if (client.load(dataManager.getUri (datafileRemote, "database.sqlite"), file, hash) == null) {
					throw new IOException("Download failed: database.sqlite, hash - " + hash);
				}

				builtInDataManager.updateDatabaseFile(file);
				dataManager.setCurrentDatabase(new Datafile(version, datafileRemote.uris, hash));

			} else {
				// Having nothing to do is still reported through an IOException, so updateBlocking
				// rethrows it and update() drops it.
				throw new IOException("No need to download database #" + version + " (" + (builtInDataManager.isConnectedToBuiltIn() ? "built-in" : "downloaded") + ")");
			}
		}
	}
}
