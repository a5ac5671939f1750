/*
 * Builds the category tree of the configured catalog and answers lookups from it.
 * createCatalogCategoryData reads the catalog's category rows, plus every category's icon and
 * translated titles, into a Data object that HelperCatalog caches. Every getter reaches that
 * object through getData, so the first lookup triggers the load. Lookups filter the requested ids
 * against the catalog's id list, turn comma-separated id strings into CatalogCategory objects
 * whose title path is built from parent links, and sort them by row order.
 */
package com.obrera.library.model.manager.builtin;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.obrera.library.application.Application;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.LanguageManager;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class HelperCategory {

    @Inject
    protected Lazy<BuiltInDataManager> builtInDataManager;
    @Inject
    protected Application application;
    @Inject
    protected LanguageManager languageManager;
    @Inject
    protected HelperCatalog helperCatalog;

    /**
     * Without a connection this returns an empty Data, which HelperCatalog then caches as the
     * result.
     */
    Data createCatalogCategoryData() {

        Data data = new Data();

        BuiltInDataManager.ConnectionHandle connectionHandle = builtInDataManager.get().getConnection();

        try {

            if(connectionHandle.get() != null) {

                // Catalog membership, parents and children are loaded first. The second query adds
                // icons and titles for all categories, not only this catalog's.
                loadDataCatalogsCategories(connectionHandle, data);
                loadDataCategories(connectionHandle, data);
            }

        } finally {
            connectionHandle.close();
        }

        return data;
    }

    private void loadDataCategories(BuiltInDataManager.ConnectionHandle connectionHandle, Data data) {
        Cursor cursorCategories = connectionHandle.get().query("categories", null, null, null, null, null, null);
        int colIndexId = cursorCategories.getColumnIndex("id");
        int colIndexIcon = cursorCategories.getColumnIndex("icon");
        while (cursorCategories.moveToNext()) {

            String[] row = new String[cursorCategories.getColumnCount()];
            for(int i = 0; i < row.length; i++) {
                row[i] = cursorCategories.getString(i);
            }

            // Keyed by the int id. Titles come from LanguageManager as a map that
            // CategoryData.getTitle reads by language.
            data.categoriesData.put(cursorCategories.getInt(colIndexId), new CategoryData(
                    cursorCategories.getInt(colIndexIcon),
                    languageManager.getValueTranslations("title", application, cursorCategories)));
        }
        cursorCategories.close();
    }

    private void loadDataCatalogsCategories(BuiltInDataManager.ConnectionHandle connectionHandle, Data data) {
        Cursor cursorCatalogsCategories = connectionHandle.get().query(
                "catalogs_categories", new String[]{"id", "parent_id"}, "catalog_id = ?",
                new String[]{String.valueOf(helperCatalog.getCatalogId())}, null, null, null);

        SparseArray<List<Integer>> categoriesChildren = new SparseArray<>();

        //pre load all catalog categories
        while (cursorCatalogsCategories.moveToNext()) {
            int categoryId = cursorCatalogsCategories.getInt(0);
            int categoryParent = cursorCatalogsCategories.getInt(1);

            // Example: rows (5, 0), (7, 5), (8, 5) give parents 5 to 0, 7 to 5 and 8 to 5;
            // children "5" under 0 and "7,8" under 5; ids CSV "5,7,8"; and order 5 to 0, 7 to 1, 8
            // to 2.
            data.categoriesParentIds.put(categoryId, categoryParent);

            if (categoriesChildren.get(categoryParent) == null) {
                categoriesChildren.put(categoryParent, new ArrayList<>());
            }
            categoriesChildren.get(categoryParent).add(categoryId);

            data.categoriesIds.add(String.valueOf(categoryId));
            // The order value is the row index before insertion, used later by sortCategories.
            data.categoriesOrder.put(categoryId, data.categoriesOrder.size());
        }
        cursorCatalogsCategories.close();

        //categories string
        data.categoriesIdsCsv = TextUtils.join(",", data.categoriesIds);

        for (int i = 0; i < categoriesChildren.size(); i++) {
            data.categoriesChildren.put(categoriesChildren.keyAt(i), TextUtils.join(",", categoriesChildren.valueAt(i)));
        }
    }

    CatalogCategory getCategory(long categoryId) {
        List<CatalogCategory> categories = getCategories(new long[]{categoryId});
        return categories.isEmpty() ? null : categories.get(0);
    }

    /**
     * Ids not in the catalog are dropped. With an empty catalog the CSV splits into one empty
     * string, so nothing matches and an empty list is returned.
     */
    List<CatalogCategory> getCategories(@NonNull long[] ids) {

        List<CatalogCategory> list = new ArrayList<>();

        List<String> validIds = new ArrayList<>();
        Collections.addAll(validIds, getCategoryIds().split(","));

        List<String> result = new ArrayList<>();

        for(long id : ids) {
            String idString = String.valueOf(id);
            if(validIds.contains(idString)) {
                result.add(idString);
            }
        }

        getCategoryList(TextUtils.join(",", result), list);

        return list;
    }

    List<CatalogCategory> getCategoryChildren(long categoryId) {
        List<CatalogCategory> list = new ArrayList<>();
        getCategoryList(getCategoryChildrenIds(categoryId), list);
        return list;
    }

    List<Long> getCatalogCategoryIds(List<Long> items) {

        List<String> idsCatalog = getData().categoriesIds;

        Iterator<Long> iterator = items.iterator();

        while (iterator.hasNext()) {
            // Removes every id not in this catalog from the list, in place, and returns the same
            // list, so the list must be mutable.
            if(!idsCatalog.contains(String.valueOf(iterator.next()))) {
                iterator.remove();
            }
        }

        return items;
    }

    private void getCategoryList(String list, List<CatalogCategory> categories) {

        // getCategoryChildrenIds returns null for a category without children; that case returns
        // here with nothing added.
        if (list == null || list.isEmpty()) {
            return;
        }

        for (String categoryIdStr : list.split(",")) {

            int id = Integer.valueOf(categoryIdStr);

            categories.add(new CatalogCategory(
                    getCategoryTitle(id),
                    getCategoryTitlePath((int) getCategoryParent(id)),
                    getCategoryIcon(id),
                    id, getCategoryParent(id)
            ));
        }

        sortCategories(categories);
    }

    private String getCategoryTitlePath(int categoryId) {
        // Recurses up the parent chain and joins titles with " - ", stopping at parent 0. Example:
        // if 5 has parent 0 and 7 has parent 5, path(7) is path(5) + " - " + title(7), and path(5)
        // is just title(5).
        return categoryId == 0 ? "" : (((int) getCategoryParent(categoryId)) == 0 ? "" : getCategoryTitlePath((int) getCategoryParent(categoryId)) + " - ") + getCategoryTitle(categoryId);
    }

    private String getCategoryTitle(int categoryId) {
        CategoryData data = getData().categoriesData.get(categoryId);
        // Returns null when the category has no row in categories or no title for the current
        // language.
        return data == null ? null : data.getTitle(languageManager.getLanguage(application));
    }

    private int getCategoryIcon(int categoryId) {
        CategoryData data =  getData().categoriesData.get(categoryId);
        return data == null ? 0 : data.icon;
    }

    private String getCategoryChildrenIds(long categoryId) {
        // Keys are int, so the long id is narrowed to int here and in getCategoryParent.
        return getData().categoriesChildren.get((int) categoryId);
    }

    private String getCategoryIds() {
        return getData().categoriesIdsCsv;
    }

    private long getCategoryParent(long categoryId) {
        // SparseIntArray returns 0 for an unknown id, so unknown categories are treated as roots.
        return getData().categoriesParentIds.get((int) categoryId);
    }

    private void sortCategories(List<CatalogCategory> categories) {

        final SparseIntArray positions = getData().categoriesOrder;

        // Unknown ids get position 0 from SparseIntArray and so sort among the first rows.
        Collections.sort(categories, (lhs, rhs) -> positions.get((int) lhs.id) - positions.get((int) rhs.id));
    }

    static class Data {

        private final SparseIntArray categoriesParentIds = new SparseIntArray();
        private final SparseArray<String> categoriesChildren = new SparseArray<>();
        private final List<String> categoriesIds = new ArrayList<>();
        /**
         * Starts empty so getCategories can split it even when no catalog rows were loaded.
         */
        private String categoriesIdsCsv = "";
        private final SparseIntArray categoriesOrder = new SparseIntArray();
        private final SparseArray<CategoryData> categoriesData = new SparseArray<>();

    }

    private Data getData() {
        return helperCatalog.loadCatalogCategoryData(this);
    }

    static class CategoryData {
        private final int icon;
        private final Map<String, String> titles;

        private CategoryData(int icon, Map<String, String> titles) {
            this.icon = icon;
            this.titles = titles;
        }

        private String getTitle(String language) {
            return titles.containsKey(language) ? titles.get(language) : null;
        }
    }
}
