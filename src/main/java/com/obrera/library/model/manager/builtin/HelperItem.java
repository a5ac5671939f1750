/*
 * Reads catalog items from the built-in SQLite database and turns their stored data into
 * CatalogItem, Model2D and Item objects. Each query borrows a connection from BuiltInDataManager
 * and closes it in a finally block, returning null or an empty result when no database is open.
 * Catalog membership, the free flag, category ids and sort order come from HelperCatalog. The
 * items table supplies the gzip-compressed item JSON and catalogs_items supplies the metadata;
 * createCatalogItemFromCursor joins the two.
 */
package com.obrera.library.model.manager.builtin;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Pair;

import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.converter.json.from.ProviderModel2D;
import com.obrera.library.model.converter.json.from.ToCatalogItemMetadata;
import com.obrera.library.model.converter.json.from.ToItemAutodetect;
import com.obrera.library.model.converter.json.from.ToModel2D;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dagger keeps one instance, and its fields are filled by injection after construction.
 */
@Singleton
class HelperItem {
	@Inject
	protected Lazy<LogRecordManager> logRecordManager;

	@Inject
	protected Lazy<BuiltInDataManager> builtInDataManager;

	@Inject
	protected Lazy<ToModel2D> converterModel2D;

	@Inject
	protected Lazy<ToItemAutodetect> converterItem;

	@Inject
	protected Formatter formatter;

	@Inject
	protected HelperCatalog helperCatalog;

	@Inject
	protected ToCatalogItemMetadata converterCatalogItemMetadata;

	@Inject
	protected Provider<ProviderModel2D> providerModel;

	/**
	 * Returns the className value from the item's decompressed JSON, or null when the item is
	 * null, its data cannot be parsed or the key is absent.
	 */
	String getItemClassName(final CatalogItem itemCatalog) {
		String name = null;
		final JSONObject data = getModel2DDataJson(itemCatalog);
		try {
			if (data != null && data.has("className")) {
				name = data.getString("className");
			}
		} catch (JSONException ignored) {
		}
		return name;
	}

	/**
	 * Picks one id starting with room/ from the current catalog, closes this connection, and then
	 * loads the item through getCatalogItem on a new one. Returns null when no database is open or
	 * no such item exists.
	 */
	CatalogItem getDefaultRoomItem() {
		final BuiltInDataManager.ConnectionHandle connection = builtInDataManager.get().getConnection();
		String id = null;
		try {
			if (connection.get() == null) {
				return null;
			}

			final Cursor cursorItem = connection.get().rawQuery("SELECT id FROM catalogs_items WHERE catalog_id = ? AND id LIKE 'room/%' LIMIT 1", new String[]{String.valueOf(helperCatalog.getCatalogId())});
			if (cursorItem.moveToNext()) {
				id = cursorItem.getString(cursorItem.getColumnIndex("id"));
			}
			cursorItem.close();
		} finally {
			connection.close();
		}
		return getCatalogItem(id);
	}

	/**
	 * Scans every catalog id one by one; null and empty ids are rejected before the scan.
	 */
	boolean isInCatalog(final String id) {
		if (id == null || id.isEmpty()) {
			return false;
		}
		for (final String idCatalog : getItemIds(false, null)) {
			if (id.equals(idCatalog)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for a null id, an unopened database or an id missing from items. The LEFT JOIN
	 * keeps the item even when the current catalog has no metadata row for it.
	 */
	CatalogItem getCatalogItem(final String id) {
		CatalogItem catalogItem = null;
		if (id != null) {
			final BuiltInDataManager.ConnectionHandle connection = builtInDataManager.get().getConnection();
			try {
				if (connection.get() == null) {
					return null;
				}

				final Cursor cursorItem = connection.get().rawQuery("SELECT I.id, I.data, CI.metadata AS data_catalog FROM items I LEFT JOIN catalogs_items CI ON CI.catalog_id = ? AND CI.id = I.id WHERE I.id = ?", new String[]{String.valueOf(helperCatalog.getCatalogId()), id});
				if (cursorItem.moveToNext()) {
					catalogItem = createCatalogItemFromCursor(cursorItem);
				}
				cursorItem.close();
			} finally {
				connection.close();
			}
		}
		return catalogItem;
	}

	/**
	 * With freeOnly false, returns the catalog's ids and ignores freeModels. Otherwise it scans
	 * the whole items table, not just the catalog, and keeps the ids that HelperCatalog marks free
	 * or that appear in freeModels.
	 */
	String[] getItemIds(final boolean freeOnly, final String[] freeModels) {
		if (!freeOnly) {
			return helperCatalog.getCatalogItemIds();
		}

		final List<String> items = new ArrayList<>();

		final BuiltInDataManager.ConnectionHandle connection = builtInDataManager.get().getConnection();
		try {
			if (connection.get() != null) {
				// Only the id column is selected, so the CatalogItems built here carry no data;
				// getModel2DDataJson throws if given one of them.
				final Cursor cursorItems = connection.get().query("items", new String[]{"id"}, null, null, null, null, null);

				final List<String> freeModelList = new ArrayList<>();
				Collections.addAll(freeModelList, freeModels);

				while (cursorItems.moveToNext()) {
					final CatalogItem catalogItem = createCatalogItemFromCursor(cursorItems);
					if (catalogItem.free || freeModelList.contains(catalogItem.id)) {
						items.add(catalogItem.id);
					}
				}
				cursorItems.close();
			}
		} finally {
			connection.close();
		}

		return items.toArray(new String[items.size()]);
	}

	Long getItemCategoryId(final String id) {
		return helperCatalog.getCatalogItemCategoryId(id);
	}

	/**
	 * Keyed by id; ids missing from the database are absent from the map.
	 */
	Map<String, CatalogItem> getItemsMap(final String[] itemIds) {
		final Map<String, CatalogItem> itemsMap = new HashMap<>();
		final List<CatalogItem> items = getItems(itemIds);
		for (final CatalogItem item : items) {
			itemsMap.put(item.id, item);
		}
		return itemsMap;
	}

	List<CatalogItem> getItems(final String[] itemIds) {
		final BuiltInDataManager.ConnectionHandle connection = builtInDataManager.get().getConnection();

		try {
			// Even these early returns give a new mutable list, so callers may still add or remove
			// entries.
			if (connection.get() == null || itemIds == null || itemIds.length == 0) {
				return new ArrayList<>();
			}

			final StringBuilder query = new StringBuilder();
			for (final String id : itemIds) {
				if (query.length() > 0) {
					query.append(',');
				}
				// ids are escaped as SQL string literals
				query.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
			}

			final Cursor cursorItems = connection.get().rawQuery("SELECT I.id, I.data, CI.metadata AS data_catalog FROM items I LEFT JOIN catalogs_items CI ON CI.catalog_id = ? AND CI.id = I.id WHERE I.id IN (" + query.toString() + ")", new String[]{String.valueOf(helperCatalog.getCatalogId())});

			final List<CatalogItem> items = new ArrayList<>();
			while (cursorItems.moveToNext()) {
				items.add(createCatalogItemFromCursor(cursorItems));
			}
			cursorItems.close();

			// The result follows HelperCatalog's sort order, not the order of itemIds, and unknown
			// ids are dropped.
			helperCatalog.sortItems(items);
			return items;
		} finally {
			connection.close();
		}
	}

	List<CatalogItem> getItems(final CatalogCategory category, final boolean for3d, final boolean freeOnTop, final String[] freeModels) {
		return getItems(helperCatalog.getCategoryItemIds(category.id), for3d, freeOnTop, freeModels);
	}

	/**
	 * For 3D, ids starting with room/ or ground/ are removed. With freeOnTop, the list is split
	 * into free entries (flag set or id in freeModels) and the rest, each part keeping its order.
	 * For example, a, b (free), c with freeModels [c] becomes b, c, a.
	 */
	List<CatalogItem> getItems(final String[] items, final boolean for3d, final boolean freeOnTop, final String[] freeModels) {
		final List<CatalogItem> catalogItems = getItems(items);

		Iterator<CatalogItem> iterator = catalogItems.iterator();
		while (iterator.hasNext()) {
			final CatalogItem catalogItem = iterator.next();
			if (for3d) {
				if (catalogItem.id.startsWith("room/") || catalogItem.id.startsWith("ground/")) {
					iterator.remove();
				}
			}
		}

		if (freeOnTop) {
			final List<String> freeModelList = new ArrayList<>();
			Collections.addAll(freeModelList, freeModels);
			final List<CatalogItem> freeCatalogItems = new ArrayList<>();
			for (CatalogItem catalogItem : catalogItems) {
				if (freeModelList.contains(catalogItem.id) || catalogItem.free) {
					freeCatalogItems.add(catalogItem);
				}
			}
			// Rebuilding in place returns the same list object that getItems produced.
			catalogItems.removeAll(freeCatalogItems);

			freeCatalogItems.addAll(catalogItems);
			catalogItems.clear();
			catalogItems.addAll(freeCatalogItems);

		}

		return catalogItems;
	}

	/**
	 * Returns null when the id is unknown or its data does not parse. A JSONException from the
	 * converter is logged under error_parsing_model2d with the id, and the log is sent without
	 * waiting.
	 */
	Item createItem(final String id, final ItemFloor parent, final ProviderUid providerUid) {
		try {
			final CatalogItem catalogItem = getCatalogItem(id);
			final JSONObject data = getModel2DDataJson(catalogItem);
			if (data != null) {
				// Taken from the Provider on each call rather than kept in a field.
				final ProviderModel2D providerModel2D = this.providerModel.get();
				final Item item = converterItem.get().convert(data, providerUid, parent, providerModel2D);
				return item;
			}
		} catch (final JSONException e) {
			logRecordManager.get().saveAndPost(new LogRecord("error_parsing_model2d", id, e)).subscribe();
		}
		return null;
	}

	/**
	 * A null item, unparsable data and a JSONException from the converter all yield null; an item
	 * whose data was not loaded still throws from getModel2DDataJson.
	 */
	Model2D getModel2D(final CatalogItem catalogItem) {
		try {
			final JSONObject data = getModel2DDataJson(catalogItem);
			return data == null ? null : converterModel2D.get().convert(new Pair<>(data, catalogItem));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Item data is stored gzip-compressed. Decompression or parse failures, including running out
	 * of memory, return null, and the stream is closed either way.
	 */
	private JSONObject parseItemJSON(final byte[] data) {
		if (data != null) {
			InputStream inputStream = null;
			try {
				inputStream = new GZIPInputStream(new ByteArrayInputStream(data));
				return formatter.json(inputStream);
			} catch (JSONException | IOException | OutOfMemoryError e) {
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return null;
	}

	private JSONObject getModel2DDataJson(final CatalogItem catalogItem) {
		if (catalogItem != null) {
			// A non-null item without data throws, while a null item just yields null.
			if (catalogItem.dataItem == null) {
				throw new RuntimeException("Item data was not loaded");
			}
			return this.parseItemJSON(catalogItem.dataItem);
		}
		return null;
	}

	/**
	 * The free flag and category come from HelperCatalog, falling back to false and 0 for ids
	 * outside the catalog. The data blob is kept compressed, while the metadata blob is
	 * decompressed, so the converter receives a JSONObject, or null when the column is absent or
	 * unparsable.
	 */
	private CatalogItem createCatalogItemFromCursor(final Cursor cursor) {
		final String id = cursor.getString(cursor.getColumnIndex("id"));
		final CatalogItem catalogItem = helperCatalog.getCatalogItem(id);
		return new CatalogItem(
				id,
				catalogItem != null && catalogItem.free,
				catalogItem == null ? 0L : catalogItem.categoryId,
				cursor.getColumnIndex("data") == -1 ? null : cursor.getBlob(cursor.getColumnIndex("data")),
				this.converterCatalogItemMetadata.convert(this.parseItemJSON(cursor.getColumnIndex("data_catalog") != -1 ? cursor.getBlob(cursor.getColumnIndex("data_catalog")) : null))
		);
	}
}
