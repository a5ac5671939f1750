/*
 * Builds the lists the catalog screens show by combining the category manager with the built-in
 * data manager, passing the 2D/3D flag fixed at construction. Category lists come from the
 * category manager. Item lists come from the built-in data manager, filtered by a query made fresh
 * on each call from the logged-in user's paid status and free models. Lists mixing categories and
 * items are raw Lists that hold both kinds of object.
 */
package com.obrera.library.widget.editor.catalog;

import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.search.SearchResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the catalog lists of the 2D or the 3D editor. Users who have not paid see the free items
 * first.
 */
public class CatalogLoader {
	private final BuiltInDataManager builtInDataManager;
	private final UserManager userManager;
	private final CatalogCategoryManager catalogCategoryManager;
	private final boolean is3D;

	public CatalogLoader(BuiltInDataManager builtInDataManager, UserManager userManager, CatalogCategoryManager catalogCategoryManager, boolean is3D) {
		this.builtInDataManager = builtInDataManager;
		this.userManager = userManager;
		this.catalogCategoryManager = catalogCategoryManager;
		this.is3D = is3D;
	}

	public List<CatalogCategory> loadSubcategoriesForCatalogTree(CatalogCategory category) {
		return catalogCategoryManager.getChildrenForCatalogTree(category, is3D);
	}

	public List loadCategoryItems(CatalogCategory category) {
		return builtInDataManager.getCatalogItems(category, createQuery());
	}

	/**
	 * Each subcategory followed by its items.
	 */
	public List loadCategoriesWithItems(CatalogCategory category) {
		final List<Object> list = new ArrayList<>();
		for (CatalogCategory child : catalogCategoryManager.getChildren(category, is3D)) {
			list.add(child);
			// Gives a flat list such as category A, A's items, category B, B's items.
			list.addAll(loadCategoryItems(child));
		}
		return list;
	}

	/**
	 * The categories found, then the items found.
	 */
	List loadSearchResults(SearchResults results) {
		final List<Object> list = new ArrayList<>(builtInDataManager.getCatalogCategories(results.getCategories()));
		// The item lookup runs only when the search found items; otherwise the list holds just the
		// categories.
		if (results.getItems().length > 0) {
			list.addAll(builtInDataManager.getCatalogItems(results.getItems(), createQuery()));
		}
		return list;
	}

	private BuiltInDataManager.ItemListQuery createQuery() {
		final User user = userManager.getLoggedIn();
		// Built per call, so a login or purchase since the last call is reflected; the second
		// argument is true for users not paid from any source.
		return new BuiltInDataManager.ItemListQuery(is3D, !userManager.getIsPaidFromAnySource(user), userManager.getUserFreeModels(user));
	}
}
