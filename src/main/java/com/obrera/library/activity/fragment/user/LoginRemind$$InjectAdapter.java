/*
 * Dagger 1 binding for LoginRemind that supplies a UserManager, an Otto Bus and a MenuManager to
 * the fragment's injected fields, then passes the same object to the members binding of
 * FragmentController for the inherited fields. The linker calls attach first to resolve the four
 * bindings by key. get and injectMembers read those bindings afterward and would throw on null
 * bindings if attach had not run. The false constructor flag marks the binding as not a singleton,
 * so each get builds a new fragment.
 */
package com.obrera.library.activity.fragment.user;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LoginRemind$$InjectAdapter extends Binding<LoginRemind> {
    private Binding<Bus> bus;
    private Binding<MenuManager> menuManager;
    private Binding<FragmentController> supertype;
    private Binding<UserManager> userManager;

    public LoginRemind$$InjectAdapter() {
        super("com.obrera.library.activity.fragment.user.LoginRemind", "members/com.obrera.library.activity.fragment.user.LoginRemind", false, LoginRemind.class);
    }

    @Override // dagger.internal.Binding
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this.userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", LoginRemind.class, getClass().getClassLoader());
        this.bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", LoginRemind.class, getClass().getClassLoader());
        this.menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", LoginRemind.class, getClass().getClassLoader());
        // The members/ key links field injection of the superclass rather than a provider of
        // FragmentController instances, so the inherited @Inject fields are filled on the same
        // object.
        this.supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", LoginRemind.class, getClass().getClassLoader(), false, true);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members-injection set because LoginRemind is built with its no-arg
        // constructor and takes nothing through it.
        injectMembersBindings.add(this.userManager);
        injectMembersBindings.add(this.bus);
        injectMembersBindings.add(this.menuManager);
        injectMembersBindings.add(this.supertype);
    }

    @Override // dagger.internal.Binding, javax.inject.Provider
    public LoginRemind get() {
        LoginRemind result = new LoginRemind();
        injectMembers(result);
        return result;
    }

    @Override // dagger.internal.Binding
    public void injectMembers(LoginRemind object) {
        object.userManager = this.userManager.get();
        object.bus = this.bus.get();
        object.menuManager = this.menuManager.get();
        this.supertype.injectMembers(object);
    }
}
