/*
 * Answers questions about the catalog category tree from builtInDataManager data: children,
 * parents, the ancestor path, and which layout a top-level category uses. A category with parentId
 * 0 is top-level, and id 0 stands for the root when listing children. builtInDataManager is
 * injected after construction, so no method works until injection is done.
 */
package com.obrera.library.model.manager;

import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CatalogCategoryManager extends Manager {

    private static final int ICON_SIZE = 48;

    @Inject
    protected BuiltInDataManager builtInDataManager;

    private final ImageManager imageManager;

    @Inject
    public CatalogCategoryManager(ImageManager imageManager) {

        this.imageManager = imageManager;
    }

    public List<CatalogCategory> getChildren(CatalogCategory parent, boolean for3D) {
        // A null parent lists the top-level categories.
        List<CatalogCategory> list = builtInDataManager.getCategoryChildren(parent == null ? 0 : parent.id);

        if (for3D) {//the ground category is left out in 3D
            Long categoryGrounds = builtInDataManager.getItemCategoryId("ground/0");

            // If the key has no category, nothing is filtered. The Long is unboxed for the id
            // comparison.
            if (categoryGrounds != null) {
                List<CatalogCategory> listTemp = new ArrayList<>();

                for (CatalogCategory item : list) {
                    if (item.id != categoryGrounds) {
                        listTemp.add(item);
                    }
                }
                list = listTemp;
            }
        }
        return list;
    }

    public CatalogCategory getCategory(long id) {

        return builtInDataManager.getCategory(id);
    }

    /**
     * Flattens two levels, putting each child before its own children. If any child has no
     * children of its own, the result falls back to the plain child list. For example, A with
     * A1,A2 and B with B1 gives A,A1,A2,B,B1. If B had no children the result would be A,B.
     */
    public List<CatalogCategory> getChildrenForCatalogTree(CatalogCategory parent, boolean for3D) {
        List<CatalogCategory> result = new ArrayList<>();
        List<CatalogCategory> list = getChildren(parent, for3D);

        for (CatalogCategory item : list) {
            result.add(item);

            List<CatalogCategory> listTemp = getChildren(item, for3D);

            if (listTemp.isEmpty()) {
                result.clear();
                result.addAll(list);
                break;
            }

            result.addAll(listTemp);
        }
        return result;
    }

    public boolean isCategoryWithChildCategories(CatalogCategory category) {
        // A category with no child categories counts as having items, so these two are exact
        // opposites.
        return !isCategoryWithChildItems(category);
    }

    public boolean isCategoryWithChildItems(CatalogCategory category) {
        return getChildren(category, false).isEmpty();
    }

    public boolean isChildLayoutOfCategoriesSub(CatalogCategory category) {
        CatalogCategory parent = getParent(category);

        // The parent must itself be top-level, and it must use one of the two sub-layouts.
        return parent != null && parent.parentId == 0 && (
                isLayoutOfCategoriesSubItems(parent) ||
                isLayoutOfCategoriesSubCategories(parent));
    }

    public boolean isLayoutOfCategoriesSubCategories(CatalogCategory category) {
        boolean result = false;

        // True only for a top-level category that has at least one child, where every child has
        // child categories of its own.
        if (category.parentId == 0) {
            List<CatalogCategory> list = getChildren(category, false);

            for (CatalogCategory model : list) {
                if (isCategoryWithChildItems(model)) {
                    return false;
                }
            }
            if (!list.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    public boolean isLayoutOfCategoriesSubItems(CatalogCategory category) {
        boolean result = false;

        // True for a top-level category whose children have no child categories. Unlike the check
        // above, a category with no children at all also returns true.
        if (category.parentId == 0) {
            List<CatalogCategory> list = getChildren(category, false);

            for (CatalogCategory model : list) {
                if (isCategoryWithChildCategories(model)) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    public void getIcon(int icon, BitmapTarget target) {

        // The icon number picks the file, and ICON_SIZE is used for both width and height.
        imageManager.getFromDataManager("icons/categories/48/" + icon + ".webp", ICON_SIZE, ICON_SIZE, target, 1);
    }

    public CatalogCategory getParent(CatalogCategory model) {
        // Returns null for null or for a top-level category.
        return model == null || model.parentId == 0 ? null : getCategory(model.parentId);
    }

    public CatalogCategory getParent(CatalogCategory model, int level) {
        List<CatalogCategory> parent = getTreePath(model);

        // Level 0 is the top-level ancestor. For a path of T, A, B, level 1 gives A and level 3
        // gives null.
        return level >= parent.size() ? null : parent.get(level);
    }

    public List<CatalogCategory> getTreePath(CatalogCategory model) {
        List<CatalogCategory> parents = new ArrayList<>();

        // The walk climbs from model to the top through getParent and is then reversed, so the
        // top-level ancestor comes first and model last. A null model gives an empty list.
        while (model != null) {
            parents.add(model);
            model = getParent(model);
        }
        Collections.reverse(parents);

        return parents;
    }

    public CatalogCategory getParentForCatalog(CatalogCategory model) {
        CatalogCategory parent = getParent(model);

        if (model == null || model.parentId == 0) {
            return parent;
        }
        CatalogCategory grandparent = getParent(parent);

        // Under a top-level grandparent, the catalog shows two levels flattened when its tree
        // listing holds grandchildren, found by a parentId that is not the grandparent's id. In
        // that case the grandparent is returned, skipping the middle level.
        if (grandparent != null && grandparent.parentId == 0) {
            List<CatalogCategory> list = getChildrenForCatalogTree(grandparent, false);
            boolean is2level = false;

            for (CatalogCategory child : list) {
                if (child.parentId != grandparent.id) {
                    is2level = true;
                    break;
                }
            }
            return is2level ? grandparent : parent;
        }
        return parent;
    }
}
