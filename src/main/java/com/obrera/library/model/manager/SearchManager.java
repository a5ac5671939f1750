/*
 * Runs the catalog search in the background, emits one SearchResults with the matching item ids
 * and category ids, then completes. SearchQueryParser splits the query into words. Each item's
 * metadata title, and every category in the tree reached from parent id 0, is tested
 * case-insensitively for containing all of them.
 */
package com.obrera.library.model.manager;

import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.search.SearchQueryParser;
import com.obrera.library.services.search.SearchResults;
import com.obrera.library.services.utility.RxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * Searches the catalog: the items and categories whose title holds every word of the query.
 */
@Singleton
public class SearchManager {

    private final BuiltInDataManager builtInDataManager;
    private final SearchQueryParser parser = new SearchQueryParser();

    @Inject
    public SearchManager(BuiltInDataManager builtInDataManager) {
        this.builtInDataManager = builtInDataManager;
    }

    /**
     * Empty results for a query without a meaningful word (see SearchQueryParser).
     */
    public Observable<SearchResults> search(final String query) {
        return RxUtils.background(subscriber -> {
            String[] words = parser.parse(query, true);
            List<String> items = new ArrayList<>();
            List<Long> categories = new ArrayList<>();
            // With no words nothing is scanned, but empty results are still emitted.
            if (words.length > 0) {
                // Every item id is loaded one by one; items without metadata, or with a null
                // title, never match.
                for (String id : builtInDataManager.getItemIds(false, null)) {
                    CatalogItem item = builtInDataManager.getCatalogItem(id);
                    if (item != null && item.metadata != null && matches(item.metadata.title, words)) {
                        items.add(id);
                    }
                }
                findCategories(0, words, categories);
            }
            // The boxed Longs are copied into a primitive array because SearchResults takes a
            // long[].
            long[] categoryIds = new long[categories.size()];
            for (int i = 0; i < categoryIds.length; i++) {
                categoryIds[i] = categories.get(i);
            }
            subscriber.onNext(new SearchResults(items.toArray(new String[items.size()]), categoryIds));
            subscriber.onCompleted();
        });
    }

    private void findCategories(long parentId, String[] words, List<Long> result) {
        for (CatalogCategory category : builtInDataManager.getCategoryChildren(parentId)) {
            if (matches(category.title, words)) {
                result.add(category.id);
            }
            // Children are searched whether or not their parent matched, so a matching subcategory
            // is found under a non-matching parent. Results come in depth-first order.
            findCategories(category.id, words, result);
        }
    }

    private static boolean matches(String title, String[] words) {
        if (title == null) {
            return false;
        }
        String text = title.toLowerCase(Locale.getDefault());
        for (String word : words) {
            // Uses a substring test: "tab" matches "Table". All words must appear, in any order,
            // so "oak table" matches "Table, oak".
            if (!text.contains(word.toLowerCase(Locale.getDefault()))) {
                return false;
            }
        }
        return true;
    }
}
