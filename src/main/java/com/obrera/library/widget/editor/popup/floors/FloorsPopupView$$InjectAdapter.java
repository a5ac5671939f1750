package com.obrera.library.widget.editor.popup.floors;

import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link FloorsPopupView}.
 */
public final class FloorsPopupView$$InjectAdapter extends Binding<FloorsPopupView> {
    private Binding<Bus> bus;

    private Binding<PopupView> supertype;

    /**
     * There is no provider key and injection is members only, so the view is built by its own
     * constructor and filled in through Application.inject.
     */
    public FloorsPopupView$$InjectAdapter() {
        super(null, "members/com.obrera.library.widget.editor.popup.floors.FloorsPopupView", false,
              FloorsPopupView.class);
    }

    /**
     * Looks up the bindings of the bus and of the supertype's members.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // The bus is resolved by type key, and the supertype's members by their "members/" key.
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FloorsPopupView.class, getClass().getClassLoader());
        // The supertype binding is not required to have injections and comes from a library, so a
        // PopupView with no injected fields still links.
        supertype = (Binding<PopupView>) linker.requestBinding("members/com.obrera.library.widget.popupview.PopupView", FloorsPopupView.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are members-injection dependencies, because this binding never provides
        // FloorsPopupView instances itself.
        injectMembersBindings.add(bus);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the bus field, then the members of the supertype.
     */
    @Override
    public void injectMembers(FloorsPopupView object) {
        // The bus is set here, before the constructor registers the view on the bus and builds the
        // adapter with it.
        object.bus = bus.get();
        supertype.injectMembers(object);
    }
}
