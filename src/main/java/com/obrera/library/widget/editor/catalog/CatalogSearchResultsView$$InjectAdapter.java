/*
 * Fills the injected fields of an existing CatalogSearchResultsView from a Dagger 1 object graph.
 * attach looks up one binding for each of the view's five injected fields, plus a members binding
 * for RecyclerViewCatalog. getDependencies reports all six as members-injection dependencies so
 * the linker resolves them. injectMembers copies each binding's value into the matching field and
 * then lets the superclass binding fill its own fields. attach must run before injectMembers,
 * because every binding field is null until then.
 */
package com.obrera.library.widget.editor.catalog;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CatalogSearchResultsView$$InjectAdapter extends Binding<CatalogSearchResultsView> {
    private Binding<ApplicationConfiguration> configuration;
    private Binding<HelperEditorDragItem> helperEditorDragItem;
    private Binding<ItemManager> itemManager;
    private Binding<UserManager> userManager;
    private Binding<CatalogCategoryManager> catalogCategoryManager;
    private Binding<RecyclerViewCatalog> supertype;

    public CatalogSearchResultsView$$InjectAdapter() {
        // The provide key is null and only a members key is given, so this binding can inject into
        // a view that already exists but cannot create one; the false argument marks it as not a
        // singleton.
        super(null, "members/com.obrera.library.widget.editor.catalog.CatalogSearchResultsView", false, CatalogSearchResultsView.class);
    }

    @Override
    public void attach(Linker linker) {
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", CatalogSearchResultsView.class, getClass().getClassLoader());
        helperEditorDragItem = (Binding<HelperEditorDragItem>) linker.requestBinding("com.obrera.library.widget.editor.helper.HelperEditorDragItem", CatalogSearchResultsView.class, getClass().getClassLoader());
        itemManager = (Binding<ItemManager>) linker.requestBinding("com.obrera.library.model.manager.ItemManager", CatalogSearchResultsView.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", CatalogSearchResultsView.class, getClass().getClassLoader());
        catalogCategoryManager = (Binding<CatalogCategoryManager>) linker.requestBinding("com.obrera.library.model.manager.CatalogCategoryManager", CatalogSearchResultsView.class, getClass().getClassLoader());
        // The trailing false and true ask for the superclass members binding without requiring it
        // to have injections, and as a library binding. This lets linking succeed even when
        // RecyclerViewCatalog has no @Inject fields of its own.
        supertype = (Binding<RecyclerViewCatalog>) linker.requestBinding("members/com.obrera.library.widget.editor.catalog.RecyclerViewCatalog", CatalogSearchResultsView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(helperEditorDragItem);
        injectMembersBindings.add(itemManager);
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(catalogCategoryManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CatalogSearchResultsView object) {
        // The fields are assigned directly, so they must stay non-private and visible from this
        // package; making them private would break this assignment.
        object.configuration = configuration.get();
        object.helperEditorDragItem = helperEditorDragItem.get();
        object.itemManager = itemManager.get();
        object.userManager = userManager.get();
        object.catalogCategoryManager = catalogCategoryManager.get();
        // The subclass's own fields are filled first, and only then are the inherited
        // RecyclerViewCatalog fields injected.
        supertype.injectMembers(object);
    }
}
