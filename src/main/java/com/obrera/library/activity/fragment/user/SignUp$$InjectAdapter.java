/*
 * Dagger 1 binding for SignUp that injects its MenuManager field and then hands the same object to
 * the members binding of Authentication, which fills the inherited fields. attach must run before
 * get or injectMembers. The false constructor flag means each get returns a new SignUp.
 */
package com.obrera.library.activity.fragment.user;

import com.obrera.library.model.manager.MenuManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignUp$$InjectAdapter extends Binding<SignUp> {
    private Binding<MenuManager> menuManager;
    private Binding<Authentication> supertype;

    public SignUp$$InjectAdapter() {
        super("com.obrera.library.activity.fragment.user.SignUp", "members/com.obrera.library.activity.fragment.user.SignUp", false, SignUp.class);
    }

    @Override // dagger.internal.Binding
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this.menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", SignUp.class, getClass().getClassLoader());
        // The members/ key links field injection for Authentication rather than a provider of
        // Authentication instances.
        this.supertype = (Binding<Authentication>) linker.requestBinding("members/com.obrera.library.activity.fragment.user.Authentication", SignUp.class, getClass().getClassLoader(), false, true);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.menuManager);
        injectMembersBindings.add(this.supertype);
    }

    @Override // dagger.internal.Binding, javax.inject.Provider
    public SignUp get() {
        SignUp result = new SignUp();
        injectMembers(result);
        return result;
    }

    @Override // dagger.internal.Binding
    public void injectMembers(SignUp object) {
        object.menuManager = this.menuManager.get();
        // Own field first, then inherited ones; both steps write to the same instance.
        this.supertype.injectMembers(object);
    }
}
