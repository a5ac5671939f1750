/*
 * Holds the built-in data's lookups in memory: catalog data created on first use, the texture map
 * with its list of built-in names, room titles per language, and tags. Callers fill the caches
 * through the setters after a null read, and clear drops everything at once.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.Tag;
import com.obrera.library.model.Texture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Everything read from the built-in database; cleared when the database is reconnected.
 */
@Singleton
class HelperCache {
	private HelperCatalog.HelperCatalogData catalogData = null;
	private Map<String, Texture> textures = null;
	private List<String> texturesBuiltIn = null;
	/**
	 * Keyed by language string; a null get means that language has not been loaded yet.
	 */
	private final Map<String, Map<Integer, RoomTitle>> roomTitles = new HashMap<>();
	private final Map<String, Tag[]> tags = new HashMap<>();

	@Inject
	HelperCache() {
	}

	synchronized HelperCatalog.HelperCatalogData getCatalogData() {
		if (catalogData == null) {
			catalogData = new HelperCatalog.HelperCatalogData();
		}
		return catalogData;
	}

	synchronized Map<String, Texture> getCacheTextures() {
		return textures;
	}

	synchronized List<String> getCacheTexturesBuiltIn() {
		return texturesBuiltIn;
	}

	/**
	 * Both texture values are set together under one lock, so readers never see one without the
	 * other.
	 */
	synchronized void setCacheTextures(Map<String, Texture> textures, List<String> texturesBuiltIn) {
		this.textures = textures;
		this.texturesBuiltIn = texturesBuiltIn;
	}

	synchronized Map<Integer, RoomTitle> getCacheRoomTitles(String language) {
		return roomTitles.get(language);
	}

	synchronized void setCacheRoomTitles(String language, Map<Integer, RoomTitle> titles) {
		roomTitles.put(language, titles);
	}

	/**
	 * Returns the live map itself, so callers fill it directly and clear empties the same instance
	 * they hold.
	 */
	Map<String, Tag[]> getCacheTags() {
		return tags;
	}

	synchronized void clear() {
		catalogData = null;
		textures = null;
		texturesBuiltIn = null;
		roomTitles.clear();
		tags.clear();
	}
}
