// Replaces the ActiveAndroid library (not served by any registry): start of a SELECT; no columns means all.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    final String[] columns;

    public Select(String... columns) {
        this.columns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }
}
