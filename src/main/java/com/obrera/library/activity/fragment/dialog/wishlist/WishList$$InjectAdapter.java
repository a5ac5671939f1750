/*
 * Builds WishList dialog instances for Dagger 1 and fills their injected fields. attach must run
 * first, because it looks up each dependency's binding by its string key through the Linker; until
 * then every Binding field is null. getDependencies reports those bindings to the graph, get
 * creates a WishList and injects it, and injectMembers copies one value from each binding into the
 * matching protected field before delegating to the Dialog superclass binding.
 */
package com.obrera.library.activity.fragment.dialog.wishlist;

import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.HelperExportToFile;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.openlink.OpenLink;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code Binder} binding 'com.obrera.library.activity.fragment.dialog.wishlist.WishList'.
 */
public final class WishList$$InjectAdapter extends Binding<WishList> {

    private Binding<BuiltInDataManager> builtInDataManager;
    private Binding<ItemManager> itemManager;
    private Binding<Formatter> formatter;
    private Binding<HelperExportToFile> helperExportToFile;
    private Binding<OpenLink> openLink;
    private Binding<ApplicationConfiguration> configuration;
    private Binding<Dialog> supertype;

    public WishList$$InjectAdapter() {
        // The provides key is the plain class name and the members key carries the "members/"
        // prefix; the false argument marks this binding as not a singleton, so each get call
        // returns a new dialog.
        super("com.obrera.library.activity.fragment.dialog.wishlist.WishList", "members/com.obrera.library.activity.fragment.dialog.wishlist.WishList", false, WishList.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", WishList.class, getClass().getClassLoader());
        itemManager = (Binding<ItemManager>) linker.requestBinding("com.obrera.library.model.manager.ItemManager", WishList.class, getClass().getClassLoader());
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", WishList.class, getClass().getClassLoader());
        helperExportToFile = (Binding<HelperExportToFile>) linker.requestBinding("com.obrera.library.activity.helper.HelperExportToFile", WishList.class, getClass().getClassLoader());
        openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", WishList.class, getClass().getClassLoader());
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", WishList.class, getClass().getClassLoader());
        // Dialog is requested through its "members/" key, so this binding injects the superclass's
        // fields onto an existing object and never constructs a Dialog itself.
        supertype = (Binding<Dialog>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.Dialog", WishList.class, getClass().getClassLoader(), false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into injectMembersBindings and getBindings stays empty, because
        // WishList is built with its no-argument constructor and needs nothing at construction
        // time.
        injectMembersBindings.add(builtInDataManager);
        injectMembersBindings.add(itemManager);
        injectMembersBindings.add(formatter);
        injectMembersBindings.add(helperExportToFile);
        injectMembersBindings.add(openLink);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WishList get() {
        // Construction takes no arguments, so all dependencies arrive through injectMembers before
        // the instance is handed out.
        WishList result = new WishList();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(WishList object) {
        object.builtInDataManager = builtInDataManager.get();
        object.itemManager = itemManager.get();
        object.formatter = formatter.get();
        object.helperExportToFile = helperExportToFile.get();
        object.openLink = openLink.get();
        object.configuration = configuration.get();
        // The superclass fields are filled last, after the six WishList fields have been set.
        supertype.injectMembers(object);
    }

}
