/*
 * Holds item strings and category ids set at construction. getTotal counts both arrays, so two
 * items and three categories give five. The no-argument form gives empty arrays rather than nulls.
 */
package com.obrera.library.services.search;

public class SearchResults {
    private final String[] items;
    private final long[] categories;

    public SearchResults() {
        this(new String[0], new long[0]);
    }

    public SearchResults(String[] items, long[] categories) {
        this.items = items;
        this.categories = categories;
    }

    public long[] getCategories() {
        return categories;
    }

    public String[] getItems() {
        return items;
    }

    public int getTotal() {
        return items.length + categories.length;
    }
}
