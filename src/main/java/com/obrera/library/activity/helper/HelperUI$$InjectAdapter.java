/*
 * Dagger 1 binding that creates HelperUI and fills its three injected fields. attach must run
 * first and resolves the MenuManager, Otto Bus and UserManager bindings by key. getDependencies
 * reports them as members-injection dependencies. get builds HelperUI with its no-argument
 * constructor, then injectMembers copies one instance from each binding into it.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperUI$$InjectAdapter extends Binding<HelperUI> {
    private Binding<MenuManager> menuManager;
    private Binding<Bus> bus;
    private Binding<UserManager> userManager;

    public HelperUI$$InjectAdapter() {
        // Not a singleton: each get call returns a fresh HelperUI, which still needs its create
        // method called before use.
        super("com.obrera.library.activity.helper.HelperUI", "members/com.obrera.library.activity.helper.HelperUI", false, HelperUI.class);
    }

    @Override
    public void attach(Linker linker) {
        this.menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", HelperUI.class, getClass().getClassLoader());
        this.bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperUI.class, getClass().getClassLoader());
        this.userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperUI.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.menuManager);
        injectMembersBindings.add(this.bus);
        injectMembersBindings.add(this.userManager);
    }

    @Override
    public HelperUI get() {
        HelperUI result = new HelperUI();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HelperUI object) {
        object.menuManager = this.menuManager.get();
        object.bus = this.bus.get();
        object.userManager = this.userManager.get();
    }

}
