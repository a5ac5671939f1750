/*
 * Dagger 1 binding for the singleton HelperActivity, which has no injectable constructor and no
 * superclass members. get creates the object with the no-arg constructor, and injectMembers sets
 * its five @Inject fields: the bus, the menu, user and data managers, and the application
 * configuration. attach resolves those five bindings by key and must run before either method. The
 * true constructor flag marks the binding as a singleton.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperActivity$$InjectAdapter extends Binding<HelperActivity> {
    private Binding<Bus> bus;
    private Binding<ApplicationConfiguration> configuration;
    private Binding<DataManager> dataManager;
    private Binding<MenuManager> menuManager;
    private Binding<UserManager> userManager;

    public HelperActivity$$InjectAdapter() {
        super("com.obrera.library.activity.helper.HelperActivity", "members/com.obrera.library.activity.helper.HelperActivity", true, HelperActivity.class);
    }

    @Override // dagger.internal.Binding
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this.bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperActivity.class, getClass().getClassLoader());
        this.menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", HelperActivity.class, getClass().getClassLoader());
        this.userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperActivity.class, getClass().getClassLoader());
        this.dataManager = (Binding<DataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.DataManager", HelperActivity.class, getClass().getClassLoader());
        this.configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperActivity.class, getClass().getClassLoader());
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five are field dependencies, so they go in the members-injection set and the
        // get-bindings set receives nothing.
        injectMembersBindings.add(this.bus);
        injectMembersBindings.add(this.menuManager);
        injectMembersBindings.add(this.userManager);
        injectMembersBindings.add(this.dataManager);
        injectMembersBindings.add(this.configuration);
    }

    @Override // dagger.internal.Binding, javax.inject.Provider
    public HelperActivity get() {
        HelperActivity result = new HelperActivity();
        injectMembers(result);
        return result;
    }

    @Override // dagger.internal.Binding
    public void injectMembers(HelperActivity object) {
        // No supertype binding follows, so only fields declared on HelperActivity are set here.
        object.bus = this.bus.get();
        object.menuManager = this.menuManager.get();
        object.userManager = this.userManager.get();
        object.dataManager = this.dataManager.get();
        object.configuration = this.configuration.get();
    }
}
