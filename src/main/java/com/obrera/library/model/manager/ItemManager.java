/*
 * Loads catalog item icons by passing ImageManager a data-file path built from the item id, and
 * the bitmap is delivered to the given target. The two short overloads use the default square
 * size; the third takes a side used for both width and height.
 */
package com.obrera.library.model.manager;

import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Icons of catalog items, from the data files "icons/items/&lt;item id&gt;.webp".
 */
@Singleton
public class ItemManager {

    private static final int ICON_SIZE = 256;

    private final ImageManager imageManager;

    @Inject
    public ItemManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    public void getIcon(CatalogItem item, BitmapTarget target) {
        getIcon(item.id, target, ICON_SIZE);
    }

    public void getIcon(String itemId, BitmapTarget target) {
        getIcon(itemId, target, ICON_SIZE);
    }

    public void getIcon(String itemId, BitmapTarget target, int size) {
        imageManager.getFromDataManager("icons/items/" + itemId + ".webp", size, size, target, 1L);
    }
}
