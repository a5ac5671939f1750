/*
 * Loads catalog data from the built-in database on first use and answers lookups from it: items
 * with their categories and row order, room type ids and languages. Each loader takes the shared
 * lock, gets the data holder from HelperCache, and queries only while its own field is still null,
 * so later calls reuse what was loaded. Category data is built by HelperCategory but stored in the
 * same holder through loadCatalogCategoryData.
 */
package com.obrera.library.model.manager.builtin;

import android.database.Cursor;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Language;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.services.CloseableHelper;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class HelperCatalog {

    /**
     * Guards every read and fill of the cached HelperCatalogData, so two threads can't load the
     * same field at once.
     */
    private final Object lock = new Object();
    /**
     * Read once from the configuration. It filters the catalogs_items and catalogs_room_types
     * queries here and the catalog query in HelperCategory.
     */
    private final int catalogId;

    @Inject
    protected Lazy<LanguageManager> languageManager;
    @Inject
    protected Lazy<Application> application;
    @Inject
    protected Lazy<BuiltInDataManager> builtInDataManager;
    @Inject
    protected HelperCache helperCache;

    @Inject
    HelperCatalog(Lazy<BuiltInDataManager> builtInDataManager, ApplicationConfiguration configuration) {
        this.builtInDataManager = builtInDataManager;
        this.catalogId = configuration.getCatalogId();
    }

    int getCatalogId() {
        return catalogId;
    }

    List<Integer> getCatalogRoomTypeIds() {
        List<Integer> roomTypeIds = loadRoomTypes().roomTypeIds;
        return roomTypeIds == null ? new ArrayList<>() : roomTypeIds;
    }

    CatalogItem getCatalogItem(String id) {
        // Returns null for an id that isn't in this catalog.
        return loadItems().items.get(id);
    }

    String[] getCatalogItemIds() {
        Collection<String> ids = getCatalogItemIdCollection();
        // The array follows HashMap key order, not the catalog's row order; use sortItems for row
        // order.
        return ids.toArray(new String[ids.size()]);
    }

    private Collection<String> getCatalogItemIdCollection() {
        return loadItems().items.keySet();
    }

    Long getCatalogItemCategoryId(String item) {
        Map<String, Long> categories = loadItems().itemsCategories;
        // Returns null when the item isn't in this catalog.
        return categories.containsKey(item) ? categories.get(item) : null;
    }

    /**
     * Removes every id not in this catalog from the given list, in place, and returns that same
     * list, so the caller's list must be mutable. For example, [a, x, b] with catalog ids {a, b}
     * becomes [a, b].
     */
    List<String> getCatalogItemIds(List<String> items) {

        Collection<String> idsCatalog = getCatalogItemIdCollection();

        Iterator<String> iterator = items.iterator();

        while (iterator.hasNext()) {
            if (!idsCatalog.contains(iterator.next())) {
                iterator.remove();
            }
        }

        return items;
    }

    /**
     * Appends to output the item ids of each category, in row order. Each id string must parse as
     * a long or Long.valueOf throws, and categories with no items add nothing.
     */
    void getCategoriesItemIds(List<String> categoryIds, List<String> output) {
        for (String categoryIdStr : categoryIds) {
            String[] categoryItemIds = getCategoryItemIds(Long.valueOf(categoryIdStr));
            if (categoryItemIds != null && categoryItemIds.length > 0) {
                Collections.addAll(output, categoryItemIds);
            }
        }
    }

    String[] getCategoryItemIds(long categoryId) {
        return loadItems().categoryItemIds.get(categoryId);
    }

    /**
     * Sorts in place by each item's row position from loadItems. Items missing from the order map
     * go last, keeping their relative order because Collections.sort is stable. For example, with
     * order a=0 and b=2 and an unknown x, [x, b, a] becomes [a, b, x].
     */
    void sortItems(List<CatalogItem> items) {
        Map<String, Integer> order = loadItems().itemsOrder;
        Collections.sort(items, (lhs, rhs) -> {
            Integer lhsCount = order.get(lhs.id);
            Integer rhsCount = order.get(rhs.id);
            if (lhsCount != null && rhsCount != null) {
                return lhsCount - rhsCount;
            } else if (lhsCount == null && rhsCount == null) {
                return 0;
            } else if (lhsCount == null) {
                return 1;
            } else {
                return -1;
            }
        });
    }

    /**
     * Holder for the cached lookups. A null field means that part hasn't been loaded yet, and each
     * loader fills only its own field.
     */
    static class HelperCatalogData {
        private Map<String, CatalogItem> items = null;
        private Map<String, Long> itemsCategories = null;

        private Map<String, Integer> itemsOrder = null;
        private Map<Long, String[]> categoryItemIds = null;

        private HelperCategory.Data categoryData = null;
        private List<Integer> roomTypeIds = null;
        private Language[] languages = null;
    }

    Language getLanguage(String id) {
        Language[] languages = loadLanguages().languages;
        // languages is still null when no connection was available, because loadLanguages then
        // leaves it unset and tries again on the next call.
        if (languages == null) {
            return null;
        }
        for (Language language : languages) {
            // Matches on the Language name field with equals, so the comparison is case-sensitive.
            if (language.name.equals(id)) {
                return language;
            }
        }
        return null;
    }

    private HelperCatalogData loadLanguages() {

        synchronized (lock) {

            HelperCatalogData helperCatalogData = helperCache.getCatalogData();

            if (helperCatalogData.languages == null) {

                BuiltInDataManager.ConnectionHandle connectionManager = builtInDataManager.get().getConnection();

                Cursor cursor = null;

                try {
                    if (connectionManager.get() != null) {
                        cursor = connectionManager.get().query("languages", null, null, null, null, null, null);
                        // The array is sized from the row count, and each row fills the next slot
                        // in query order.
                        helperCatalogData.languages = new Language[cursor.getCount()];
                        int counter = 0;
                        while (cursor.moveToNext()) {
                            helperCatalogData.languages[counter++] = new Language(
                                    cursor.getInt(cursor.getColumnIndex("language_id")),
                                    cursor.getString(cursor.getColumnIndex("id")),
                                    cursor.getString(cursor.getColumnIndex("title")));
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure caches an empty array, so later calls don't query again and
                    // getLanguage returns null for every id.
                    helperCatalogData.languages = new Language[0];
                } finally {
                    CloseableHelper.close(cursor);
                    connectionManager.close();
                }
            }

            return helperCatalogData;
        }
    }

    private HelperCatalogData loadItems() {

        synchronized (lock) {

            HelperCatalogData helperCatalogData = helperCache.getCatalogData();

            // items is assigned last, so if the query throws it stays null and the next call
            // reloads.
            if (helperCatalogData.items == null) {

                BuiltInDataManager.ConnectionHandle connectionManager = builtInDataManager.get().getConnection();

                try {

                    Map<String, CatalogItem> items = new HashMap<>();
                    Map<Long, List<String>> categoryItems = new HashMap<>();
                    helperCatalogData.itemsOrder = new HashMap<>();
                    helperCatalogData.itemsCategories = new HashMap<>();

                    if(connectionManager.get() != null) {
                        Cursor cursorItems = connectionManager.get().query(
                                "catalogs_items", new String[]{"id", "free", "category_id"},
                                "catalog_id = ?", new String[]{String.valueOf(catalogId)}, null, null, null);

                        //load all catalog items
                        while (cursorItems.moveToNext()) {
                            CatalogItem item = new CatalogItem(
                                    cursorItems.getString(0), cursorItems.getInt(1) == 1, cursorItems.getLong(2), null, null);
                            items.put(item.id, item);
                            if (!categoryItems.containsKey(item.categoryId)) {
                                categoryItems.put(item.categoryId, new ArrayList<>());
                            }
                            categoryItems.get(item.categoryId).add(item.id);
                            helperCatalogData.itemsCategories.put(item.id, item.categoryId);
                            // The position is the map's size before insertion, so rows a, b and c
                            // get 0, 1 and 2, the order that sortItems uses.
                            helperCatalogData.itemsOrder.put(item.id, helperCatalogData.itemsOrder.size());
                        }
                        cursorItems.close();

                    }

                    // These maps are built even without a connection, so in that case empty maps
                    // are cached and no reload happens.
                    helperCatalogData.categoryItemIds = new HashMap<>();

                    //convert category item ids to array
                    for (Long categoryId : categoryItems.keySet()) {
                        List<String> categoryItemList = categoryItems.get(categoryId);
                        helperCatalogData.categoryItemIds.put(categoryId, categoryItemList.toArray(new String[categoryItemList.size()]));
                    }

                    helperCatalogData.items = items;

                } finally {
                    connectionManager.close();
                }

            }
            return helperCatalogData;
        }
    }

    HelperCategory.Data loadCatalogCategoryData(HelperCategory helperCategory) {
        synchronized (lock) {
            HelperCatalogData helperCatalogData = helperCache.getCatalogData();
            if(helperCatalogData.categoryData == null) {
                // Built once by HelperCategory while this lock is held, so concurrent callers get
                // the same Data.
                helperCatalogData.categoryData = helperCategory.createCatalogCategoryData();
            }
            return helperCatalogData.categoryData;
        }
    }

    private HelperCatalogData loadRoomTypes() {
        synchronized (lock) {

            HelperCatalogData helperCatalogData = helperCache.getCatalogData();

            // As in loadItems, a missing connection caches an empty list, while a failed query
            // leaves the field null so a later call retries.
            if(helperCatalogData.roomTypeIds == null) {

                BuiltInDataManager.ConnectionHandle connectionManager = builtInDataManager.get().getConnection();

                try {

                    List<Integer> roomTypeIds = new ArrayList<>();

                    if(connectionManager.get() != null) {
                        Cursor cursorItems = connectionManager.get().query(
                                "catalogs_room_types", new String[]{"id"}, "catalog_id = ?",
                                new String[]{String.valueOf(catalogId)}, null, null, null);

                        while (cursorItems.moveToNext()) {
                            roomTypeIds.add(cursorItems.getInt(0));
                        }
                        cursorItems.close();
                    }

                    helperCatalogData.roomTypeIds = roomTypeIds;

                } finally {
                    connectionManager.close();
                }

            }
            return helperCatalogData;
        }
    }

}
