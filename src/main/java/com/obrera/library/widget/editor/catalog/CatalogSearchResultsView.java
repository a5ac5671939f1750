/*
 * A recycler list that shows catalog search results. The constructor keeps the bitmap target
 * manager and the click listener, then asks the application to inject the managers and
 * configuration. Each setItems call builds a fresh CatalogAdapter from those stored and injected
 * objects and installs it as the list's adapter.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.catalog.adapter.CatalogAdapter;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import java.util.List;

import javax.inject.Inject;

public class CatalogSearchResultsView extends RecyclerViewCatalog {

    private final CatalogAdapter.OnItemClickListener listener;
    private final BitmapTargetManager bitmapTargetManager;

    @Inject protected ApplicationConfiguration configuration;
    @Inject protected HelperEditorDragItem helperEditorDragItem;
    @Inject protected ItemManager itemManager;
    @Inject protected CatalogCategoryManager catalogCategoryManager;
    @Inject protected UserManager userManager;

    public CatalogSearchResultsView(final Context context, final BitmapTargetManager bitmapTargetManager,
                                    final CatalogAdapter.OnItemClickListener listener) {
        super(context);
        this.bitmapTargetManager = bitmapTargetManager;
        this.listener = listener;
        // Injection runs inside the constructor, so the managers are already set when setItems is
        // first called; otherwise null managers would reach CatalogAdapter.create.
        Application.inject(this);
    }

    /**
     * Every call replaces the whole adapter rather than updating the old one. The raw List is
     * handed to CatalogAdapter.create as given.
     */
    public void setItems(final List items) {
        setAdapter(CatalogAdapter.create(getContext(), configuration, items, bitmapTargetManager,
                helperEditorDragItem, itemManager, userManager, catalogCategoryManager, true, listener));
    }
}
