/*
 * Resolves data files such as .p3d models and images to a cached copy, a bundled asset or a fresh
 * download, and reports which models still need fetching. A file counts as current when the hash
 * BuiltInDataManager expects for it matches either the DownloadedFile record of the cached copy or
 * the hash of the bundled asset. Downloads go through getFile, which builds mirror URLs from the
 * datafile description kept in SharedPreferences, refreshes that description through
 * HelperDataUpdate when needed, and records the expected hash after a successful load.
 * downloadAllModels runs its loop on a thread pool and delivers progress on the main thread.
 */
package com.obrera.library.model.manager.builtin;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.DownloadedFile;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;

import dagger.Lazy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class DataManager {
	/**
	 * Preferences key under which the current datafile description is stored as JSON.
	 */
	private static final String KEY_CURRENT = "database_current";

	private final Application application;
	private final AssetManager assetManager;
	private final BuiltInDataManager builtInDataManager;
	private final SharedPreferences preferences;
	private final BackgroundExecutorFileClient client;
	/**
	 * Created here rather than injected, and given a reference back to this manager.
	 */
	private final HelperDataUpdate helperDataUpdate;
	private final Lazy<UserManager> userManager;
	private final ApplicationConfiguration configuration;
	/**
	 * Guards DownloadedFile lookups and saves so that the read-then-save in createHash is not
	 * interleaved with another one inside this singleton.
	 */
	private final Object lockDownloadedFile = new Object();

	@Inject
	public DataManager(Application application, BackgroundExecutorFileClient client, ObreRa api, SharedPreferences preferences, BuiltInDataManager builtInDataManager, Lazy<UserManager> userManager, ApplicationConfiguration configuration, HelperMaterials helperMaterials) {
		this.application = application;
		this.assetManager = application.getAssets();
		this.userManager = userManager;
		this.configuration = configuration;
		this.builtInDataManager = builtInDataManager;
		this.preferences = preferences;
		this.client = client;
		this.helperDataUpdate = new HelperDataUpdate(application, client, api, this, builtInDataManager, helperMaterials);
	}

	public DownloadUri[] getUri(Datafile datafile, String uri) {
		return DownloadUri.get(datafile, uri);
	}

	private File getDirectoryData() {
		// Cached files sit under data/ in the external cache dir, with the same relative paths
		// that assets use under datafile/.
		return new File(application.getExternalCacheDir(), "data");
	}

	private Datafile getCurrentDatafile() throws Throwable {
		Datafile database = getCurrentDatabase();

		// A stored description with no mirrors is treated like a missing one. A blocking update
		// runs and the value is reread, and it can still be null if nothing was stored.
		if (database == null || database.uris.length == 0) {
			helperDataUpdate.updateBlocking();
			database = getCurrentDatabase();
		}

		return database;
	}

	@SuppressLint("ApplySharedPref")
	void setCurrentDatabase(Datafile datafile) {
		try {
			// commit writes synchronously, so a getCurrentDatabase call right after this one sees
			// the new description.
			preferences
					.edit()
					.putString(KEY_CURRENT, datafile.toJson().toString())
					.commit();
		} catch (JSONException ignored) {}

		// BuiltInDataManager is reconnected after each change, with a subscriber that discards
		// completion, values and errors.
		builtInDataManager
				.reconnect()
				.subscribe(new Subscriber<Void>() {
					public void onCompleted() {}
					public void onError(Throwable e) {}
					public void onNext(Void aVoid) {}
				});
	}

	Datafile getCurrentDatabase() {
		try {
			String string = preferences.getString(KEY_CURRENT, null);
			if (string != null) {
				// Any parse failure gives null, the same as a missing value.
				return new Datafile(new JSONObject(string));
			}
		} catch (Throwable ignored) {}

		return null;
	}

	public boolean isModelDownloadNeeded(String modelPath) {
		// True if the main model is stale, or if BuiltInDataManager lists a _0 companion that is
		// stale. For chair this checks models/chair.p3d and, when it is listed,
		// models/chair_0.p3d.
		return isModelDownloadNeededInternal(modelPath) || builtInDataManager.hasFile(getModelPath(modelPath + "_0")) && isModelDownloadNeededInternal(modelPath + "_0");
	}

	private boolean isModelDownloadNeededInternal(String modelPath) {
		return isFileDownloadNeeded(getModelPath(modelPath));
	}

	private boolean isFileDownloadNeeded(String file) {
		// A null expected hash makes hasFileWithHash return false, so such a file always counts as
		// needing download.
		return !hasFileWithHash(file, builtInDataManager.getFileHash(file));
	}

	private boolean isModelAvailable(String modelPath) {
		boolean fileExistsOrAssetAvailable = false;

		try {
			String modelPath0 = getModelPath(modelPath + "_0");
			// Only presence is checked, not hashes. The companion must be unlisted, or present on
			// disk or as an asset, before the main file is looked at.
			if (!builtInDataManager.hasFile(modelPath0) || getFile(modelPath0, false).isFile() || isAssetAvailable(getAssetPath(modelPath0))) {
				String modelPathFile = getModelPath(modelPath);
				fileExistsOrAssetAvailable = getFile(modelPathFile, false).isFile() || isAssetAvailable(getAssetPath(modelPathFile));
			}
		} catch (Throwable ignored) {}

		return fileExistsOrAssetAvailable;
	}

	private String getModelPath(String modelPath) {
		// Example: chair becomes models/chair.p3d.
		return ("models/" + modelPath + ".p3d");
	}

	public InputStream openFileItemModel(String modelPath, boolean update) throws Throwable {
		String modelPathFile = getModelPath(modelPath);
		String modelPath0 = getModelPath(modelPath + "_0");

		File modelFile = getFile(modelPathFile, update);

		// With update set, the main file and any listed companion are both brought up to date, but
		// only the main file is opened.
		if (update && builtInDataManager.hasFile(modelPath0)) {
			getFile(modelPath0, true);
		}

		// The cached file wins when present. Otherwise the asset stream is opened, and
		// AssetManager.open throws if the asset is missing.
		return modelFile.isFile() ? (new FileInputStream(modelFile)) : assetManager.open(getAssetPath(modelPathFile));
	}

	/**
	 * Returns 1 with an absolute path for a cached file, or 2 with an asset path. The asset is
	 * chosen first when its hash matches the expected one, and again as the fallback when the
	 * download fails or leaves no file.
	 */
	public Pair<Integer, String> getImageLoadingInfo(String path) {
		String hash = null;

		try {
			hash = builtInDataManager.getFileHash(path);

			if (hash != null && hash.equals(getAssetHash(path))) {
				return new Pair<>(2, getAssetPath(path));
			}

			File file = getFile(path, true);
			if (file != null && file.isFile()) {
				return new Pair<>(1, file.getAbsolutePath());
			}
		} catch (Throwable ignored) {}

		return new Pair<>(2, getAssetPath(path));
	}

	private File getFile(String path, boolean update) throws Throwable {
		File file = new File(getDirectoryData(), path);

		// Without update, the path is returned even if no file exists there. With update, an
		// existing file whose hash checks out is returned without contacting any mirror.
		if (!update || file.isFile() && !isFileDownloadNeeded(path)) {
			return file;
		}

		DownloadUri[] uris;

		try {
			// Any failure to get the datafile, including one from a blocking update, is rewrapped
			// as a file-download error.
			uris = getUri(getCurrentDatafile(), "/datafile/" + path);
		} catch (Throwable ex) {
			throw new ErrorMessageException(R.string.error_file_download_failed, "Uri obtain " + ErrorMessageException.get(application, ex));
		}

		// An empty list means the current datafile held no usable mirror roots.
		if (uris.length == 0) {
			throw new ErrorMessageException(R.string.error_file_download_failed, "cannot contact server");
		}

		String hash = builtInDataManager.getFileHash(path);

		try {
			// A null result from the client is read as a timeout.
			if (client.load(uris, file, hash) == null) {
				throw new ErrorMessageException(R.string.error_file_download_failed, "download timed out");
			}

			// The expected hash is recorded, not one computed from the downloaded bytes, so later
			// freshness checks accept this file.
			createHash(path, hash);

			return file;
		} catch (Throwable ex) {
			// Only an ErrorMessageException yields a message. Any other error skips the retry and
			// is rethrown.
			String message = ex instanceof ErrorMessageException ? ErrorMessageException.get(application, (ErrorMessageException) ex) : null;

			// A "corrupted" error triggers a fresh datafile fetch and one retry over the same
			// mirror list. The retry's result is checked the same way.
			if (message != null && message.contains("corrupted")) {
				try {
					helperDataUpdate.updateBlocking();
				} catch (ErrorMessageException exx) {
					// Errors that are already ErrorMessageException pass through unchanged; other
					// errors get the corrupted message appended.
					throw exx;
				} catch (Throwable exx) {
					throw new ErrorMessageException(R.string.error_file_download_failed, exx.getMessage() + ", " + message);
				}

				if (client.load(uris, file, hash) == null) {
					throw new ErrorMessageException(R.string.error_file_download_failed, "download timed out");
				}

				createHash(path, hash);

				return file;
			}

			throw ex;
		}
	}

	private String getAssetPath(String path) {
		return "datafile/" + path;
	}

	/**
	 * Presence is tested by opening the asset and closing it again at once; any failure counts as
	 * absent.
	 */
	private boolean isAssetAvailable(String path) {
		InputStream stream = null;
		try {
			stream = assetManager.open(path);
			return stream != null;
		} catch (Throwable ignored) {
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException ignored) {}
			}
		}
		return false;
	}

	public void update() {
		helperDataUpdate.update();
	}

	public Observable<Void> isModelsDownloadNeeded(User user) {
		return RxUtils.background(subscriber -> {
			List<String> models = getModels(user);

			for (String model : models) {
				// Emits a single null as soon as one model needs download, then completes. A
				// completion with no emission means every model is current.
				if (isModelDownloadNeeded(model)) {
					subscriber.onNext(null);
					break;
				}
			}

			subscriber.onCompleted();
		});
	}

	private List<String> getModels(User user) {
		// Paid users, and configurations where a purchase does not unlock items, get every item.
		// Other users get the basic items plus their free models.
		boolean deluxe = userManager.get().getIsPaidFromAnySource(user) || !configuration.purchaseUnlocksItems();

		boolean basic = !deluxe;
		String[] itemsScenes = deluxe ? null : userManager.get().getUserFreeModels(user);

		return getModels(basic, itemsScenes);
	}

	private List<String> getModels(boolean basicOnly, String[] itemsScenes) {
		List<String> models = new ArrayList<>();

		for (String model : builtInDataManager.getItemIds(basicOnly, itemsScenes)) {
			// Ids under pr/, ground/ and room/ are left out of model downloads.
			if (!model.startsWith("pr/") && !model.startsWith("ground/") && !model.startsWith("room/")) {
				models.add(model);
			}
		}

		return models;
	}

	private String[] getModelsToDownload() {
		// Considers every item regardless of user, and keeps those whose model or companion needs
		// download.
		List<String> models = getModels(false, null);

		Iterator<String> iterator = models.iterator();
		while (iterator.hasNext()) {
			if (!isModelDownloadNeeded(iterator.next())) {
				iterator.remove();
			}
		}

		return models.toArray(new String[models.size()]);
	}

	public Observable<Integer> downloadAllModels() {
		return Observable.<Integer>create(subscriber -> {
			String[] fileNames = getModelsToDownload();

			int downloaded = 0;

			for (String fileName : fileNames) {
				try {
					// Downloads the main model and, when listed, its _0 companion. A failure is
					// passed to onError.
					getFile(getModelPath(fileName), true);

					String modelPath0 = getModelPath(fileName + "_0");
					if (builtInDataManager.hasFile(modelPath0)) {
						getFile(modelPath0, true);
					}

					downloaded++;
				} catch (Throwable ex) {
					subscriber.onError(ex);
				}

				// Stops early once the subscriber has unsubscribed.
				if (subscriber.isUnsubscribed()) {
					break;
				}

				// Progress is the truncated percentage done, so 3 of 4 gives (int)(0.75 * 100) =
				// 75, and throttleLast forwards only the latest value each second. An empty array
				// skips the loop, so there is no division by zero and only completion is sent.
				subscriber.onNext((int) ((float) downloaded / fileNames.length * 100f));
			}

			subscriber.onCompleted();
		})
		.throttleLast(1, TimeUnit.SECONDS)
		.subscribeOn(SchedulersExtended.threadPool())
		.observeOn(AndroidSchedulers.mainThread());
	}

	private boolean hasFileWithHash(String file, String hash) {
		// A file with no expected hash is never treated as present.
		if (hash == null) {
			return false;
		}

		File diskFile;

		try {
			diskFile = getFile(file, false);
		} catch (Throwable ignored) {
			return false;
		}

		DownloadedFile model = getDownloadedFile(file);

		// A cached file without a record has its hash computed from disk and stored.
		if (model == null) {
			try {
				model = createHash(file, diskFile);
			} catch (Throwable ignored) {
			}
		}

		// && binds tighter than ||. The file passes if its record matches and the file exists, or
		// if the bundled asset alone has the expected hash.
		return model != null && hash.equals(model.hash) && diskFile.isFile() || hash.equals(getAssetHash(file));
	}

	/**
	 * Returns null when the asset is missing or cannot be read.
	 */
	private String getAssetHash(String path) {
		InputStream stream = null;
		try {
			stream = assetManager.open(getAssetPath(path));
			return Crypt.hash(stream);
		} catch (Throwable ignored) {
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException ignored) {}
			}
		}
		return null;
	}

	private DownloadedFile createHash(String file, File diskFile) {
		if (diskFile != null && diskFile.isFile()) {
			try {
				return createHash(file, Crypt.hash(diskFile));
			} catch (Throwable ignored) {}
		}
		return null;
	}

	private DownloadedFile createHash(String file, String hash) {
		if (hash == null) {
			return null;
		}

		// Reusing the existing record keeps repeated saves for one path from adding new rows.
		synchronized (lockDownloadedFile) {
			DownloadedFile model = getDownloadedFile(file);
			if (model == null) {
				model = new DownloadedFile();
			}

			model.path = file;
			model.hash = hash;
			model.save();

			return model;
		}
	}

	private DownloadedFile getDownloadedFile(String file) {
		synchronized (lockDownloadedFile) {
			//noinspection unchecked
			return new Select()
					.from(DownloadedFile.class)
					.where("path = ?", file)
					.executeSingle();
		}
	}

	public Observable<DownloadInfo> getModelsDownloadInfo() {
		return RxUtils.background(subscriber -> {
			// Models that need download are split into those with some copy already on disk or in
			// assets (updated) and those with none (missing).
			String[] files = getModelsToDownload();

			int updated = 0;
			for (String file : files) {
				if (isModelAvailable(file)) {
					updated++;
				}
			}

			subscriber.onNext(new DownloadInfo(files.length - updated, updated));
			subscriber.onCompleted();
		});
	}

	/**
	 * Counts returned by getModelsDownloadInfo. getTotal equals the number of models that need
	 * download.
	 */
	public static class DownloadInfo {
		public final int missing;
		public final int updated;

		private DownloadInfo(int missing, int updated) {
			this.missing = missing;
			this.updated = updated;
		}

		public int getTotal() {
			return missing + updated;
		}
	}
}
