/*
 * Fills the eight injected fields of a CatalogView from a Dagger 1 object graph, then fills the
 * fields of its PopupView superclass. attach resolves one binding for each field plus a members
 * binding for PopupView. getDependencies hands all nine to the linker as members-injection
 * dependencies. injectMembers reads each binding with get() and writes it straight into the view,
 * so attach has to complete before any injection. The order in which fields are listed here
 * differs from their declaration order in CatalogView, which has no effect because each field is
 * set independently.
 */
package com.obrera.library.widget.editor.catalog;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.SearchManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CatalogView$$InjectAdapter extends Binding<CatalogView> {
    private Binding<CatalogCategoryManager> catalogCategoryManager;
    private Binding<UserManager> userManager;
    private Binding<BuiltInDataManager> builtInDataManager;
    private Binding<Bus> bus;
    private Binding<ItemManager> itemManager;
    private Binding<ApplicationConfiguration> configuration;
    private Binding<HelperEditorDragItem> helperEditorDragItem;
    private Binding<SearchManager> searchManager;
    private Binding<PopupView> supertype;

    public CatalogView$$InjectAdapter() {
        // The null provide key means this binding only injects members into an existing
        // CatalogView, which is why CatalogView calls Application.inject(this) from its own
        // constructor instead of being created by the graph.
        super(null, "members/com.obrera.library.widget.editor.catalog.CatalogView", false, CatalogView.class);
    }

    @Override
    public void attach(Linker linker) {
        catalogCategoryManager = (Binding<CatalogCategoryManager>) linker.requestBinding("com.obrera.library.model.manager.CatalogCategoryManager", CatalogView.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", CatalogView.class, getClass().getClassLoader());
        builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", CatalogView.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CatalogView.class, getClass().getClassLoader());
        itemManager = (Binding<ItemManager>) linker.requestBinding("com.obrera.library.model.manager.ItemManager", CatalogView.class, getClass().getClassLoader());
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", CatalogView.class, getClass().getClassLoader());
        helperEditorDragItem = (Binding<HelperEditorDragItem>) linker.requestBinding("com.obrera.library.widget.editor.helper.HelperEditorDragItem", CatalogView.class, getClass().getClassLoader());
        searchManager = (Binding<SearchManager>) linker.requestBinding("com.obrera.library.model.manager.SearchManager", CatalogView.class, getClass().getClassLoader());
        // The false and true flags request PopupView's members binding without requiring
        // injections and as a library binding, so linking does not fail if PopupView declares no
        // @Inject fields.
        supertype = (Binding<PopupView>) linker.requestBinding("members/com.obrera.library.widget.popupview.PopupView", CatalogView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into injectMembersBindings and none into getBindings, because this
        // adapter never provides a CatalogView itself.
        injectMembersBindings.add(catalogCategoryManager);
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(builtInDataManager);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(itemManager);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(helperEditorDragItem);
        injectMembersBindings.add(searchManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CatalogView object) {
        // Direct assignment needs the target fields to stay protected or package-visible. Each
        // get() returns whatever instance the graph supplies for that type.
        object.catalogCategoryManager = catalogCategoryManager.get();
        object.userManager = userManager.get();
        object.builtInDataManager = builtInDataManager.get();
        object.bus = bus.get();
        object.itemManager = itemManager.get();
        object.configuration = configuration.get();
        object.helperEditorDragItem = helperEditorDragItem.get();
        object.searchManager = searchManager.get();
        // Superclass injection runs last, after all eight CatalogView fields are set.
        supertype.injectMembers(object);
    }
}
