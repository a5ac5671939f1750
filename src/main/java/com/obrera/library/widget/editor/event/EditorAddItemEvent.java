/*
 * An event object that only carries the catalog item for the editor to add and an optional
 * material set. Both fields are fixed when it is built.
 */
package com.obrera.library.widget.editor.event;

import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.catalog.CatalogItem;

/**
 * Asks the editor to add a catalog item, with an optional material set, at the view centre.
 */
public class EditorAddItemEvent extends EditorEvent {
    public final CatalogItem item;
    public final ItemMaterialSet set;

    public EditorAddItemEvent(CatalogItem item, ItemMaterialSet set) {
        this.item = item;
        this.set = set;
    }
}
