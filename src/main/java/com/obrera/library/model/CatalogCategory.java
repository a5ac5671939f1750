/*
 * Immutable catalog category record holding a title, path and icon, linked to its parent by
 * parentId.
 */
package com.obrera.library.model;

public class CatalogCategory {
    public final long id;
    public final long parentId;
    public final int icon;
    public final String title;
    public final String path;

    public CatalogCategory(String title, String path, int icon, long id, long parentId) {
        this.id = id;
        this.parentId = parentId;
        this.icon = icon;
        this.title = title;
        // A null path is stored as an empty string, so readers never see null here.
        this.path = path == null ? "" : path;
    }
}
