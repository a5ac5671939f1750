/*
 * Holds a description of the data source, made of a version, a hash and a list of mirror root
 * URIs, read from and written back to JSON. Parsing accepts either a uris array or a single uri
 * and drops null and empty entries. toJson always writes the array form, so a stored value reloads
 * with the same mirrors.
 */
package com.obrera.library.model.manager.builtin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Datafile {
	public final String version;
	public final String hash;

	final String[] uris;

	Datafile(JSONObject jsonObject) throws JSONException {
		// version and hash become null when the key is absent or holds JSON null.
		this(
			jsonObject.has("version") && !jsonObject.isNull("version")
				? jsonObject.getString("version")
				: null,
			getUris(jsonObject),
			jsonObject.has("hash") && !jsonObject.isNull("hash")
				? jsonObject.getString("hash")
				: null
		);
	}

	Datafile(String version, String[] uris, String hash) {
		this.version = version;
		this.hash = hash;
		this.uris = uris;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		// For a null value, org.json's put removes the key, and the JSON constructor then reads it
		// back as null.
		json.put("version", version);
		json.put("hash", hash);

		JSONArray uris = new JSONArray();
		for (String uri : this.uris) {
			uris.put(uri);
		}

		json.put("uris", uris);

		return json;
	}

	private static String[] getUris(JSONObject jsonObject) throws JSONException {
		List<String> localUris = new ArrayList<>();

		if (jsonObject.has("uris")) {
			JSONArray jsonMirrors = jsonObject.getJSONArray("uris");
			for (int i = 0; i < jsonMirrors.length(); i++) {
				localUris.add(jsonMirrors.isNull(i) ? null : jsonMirrors.getString(i));
			}
		} else {
			// The single uri key is read only when there is no uris array.
			localUris.add(jsonObject.has("uri") && !jsonObject.isNull("uri") ? jsonObject.getString("uri") : null);
		}

		// Example: {"uri":"a"} gives [a], and {"uris":[null,"","b"]} gives [b].
		Iterator<String> iterator = localUris.iterator();
		while (iterator.hasNext()) {
			String mirror = iterator.next();
			if (mirror == null || mirror.isEmpty()) {
				iterator.remove();
			}
		}

		return localUris.toArray(new String[localUris.size()]);
	}
}
