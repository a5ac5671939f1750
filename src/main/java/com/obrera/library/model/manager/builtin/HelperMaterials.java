/*
 * Keeps texture MaterialInfo entries in memory, keyed by texture name. setMaterialsDatafile stores
 * the server's description of the current file in preferences. update later reads that
 * description, downloads the file into the external cache when the cached copy's hash differs,
 * then parses that copy or the bundled asset and swaps in the whole map. Until update has
 * completed, getMaterialInfo finds nothing.
 */
package com.obrera.library.model.manager.builtin;

import android.content.SharedPreferences;

import com.obrera.library.application.Application;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;

import dagger.Lazy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * Texture material descriptions, from materials.json: the copy downloaded for the datafile the
 * server named, else the bundled asset. The images of texture "t" lie in the data files under
 * "textures/t/".
 */
@Singleton
public class HelperMaterials {
	private static final String KEY_CURRENT = "materials_current";
	private static final String FILE = "materials.json";

	@Inject
	protected Application application;
	@Inject
	protected SharedPreferences preferences;
	@Inject
	protected Formatter formatter;
	@Inject
	protected Lazy<BackgroundExecutorFileClient> client;

	/**
	 * Volatile, so other threads see the new map that load publishes; the map is replaced, never
	 * changed in place.
	 */
	private volatile Map<String, MaterialInfo> materials = new HashMap<>();

	/**
	 * Fetches the file when the stored datafile's hash differs from the cached copy, then reloads
	 * the materials.
	 */
	public Observable<Void> update() {
		return RxUtils.background((Subscriber<? super Void> subscriber) -> {
			try {
				final File file = new File(new File(application.getExternalCacheDir(), "data"), FILE);
				final Datafile datafile = getDatafile();
				// Counts as remote only with a hash and at least one uri; otherwise the bundled
				// asset is read and the cache is left alone.
				final boolean remote = datafile != null && datafile.hash != null && datafile.uris.length > 0;
				if (remote && !(file.isFile() && datafile.hash.equals(Crypt.hash(file)))) {
					// The expected hash is passed together with the target file in the cache
					// directory.
					client.get().load(DownloadUri.get(datafile, "datafile/" + FILE), file, datafile.hash);
				}
				// The hash is checked again after the download, so a download that left no
				// matching file falls back to the bundled asset.
				final InputStream stream = remote && file.isFile() && datafile.hash.equals(Crypt.hash(file))
						? new FileInputStream(file) : application.getAssets().open("datafile/" + FILE);
				try {
					load(formatter.json(stream));
				} finally {
					stream.close();
				}
				subscriber.onNext(null);
				subscriber.onCompleted();
			} catch (Throwable e) {
				// Any failure, including a download or parse error, ends the stream with onError
				// and keeps the previous materials.
				subscriber.onError(e);
			}
		});
	}

	public void setMaterialsDatafile(JSONObject materials) throws JSONException {
		preferences.edit().putString(KEY_CURRENT, new Datafile(materials).toJson().toString()).apply();
	}

	public MaterialInfo getMaterialInfo(String textureName) {
		return materials.get(textureName);
	}

	private Datafile getDatafile() {
		try {
			String value = preferences.getString(KEY_CURRENT, null);
			return value == null ? null : new Datafile(new JSONObject(value));
		} catch (JSONException e) {
			return null;
		}
	}

	private void load(JSONObject json) throws JSONException {
		// "defaults" is optional and becomes an empty object when missing; "materials" is
		// required, and its absence throws.
		final JSONObject defaults = json.optJSONObject("defaults") == null ? new JSONObject() : json.getJSONObject("defaults");
		final JSONObject list = json.getJSONObject("materials");
		final Map<String, MaterialInfo> result = new HashMap<>();
		for (Iterator<String> keys = list.keys(); keys.hasNext(); ) {
			final String name = keys.next();
			result.put(name, new MaterialInfo(name, list.getJSONObject(name), defaults, formatter));
		}
		// The map is fully built before assignment, so readers never see a partly filled one.
		materials = result;
	}
}
