/*
 * Dagger 1 binding that builds the singleton BusEventHandler through its constructor, passing the
 * Otto Bus resolved in attach.
 */
package com.obrera.library.activity.helper;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BusEventHandler$$InjectAdapter extends Binding<BusEventHandler> {
    private Binding<Bus> bus;

    public BusEventHandler$$InjectAdapter() {
        super("com.obrera.library.activity.helper.BusEventHandler", "members/com.obrera.library.activity.helper.BusEventHandler", true, BusEventHandler.class);
    }

    @Override // dagger.internal.Binding
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this.bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", BusEventHandler.class, getClass().getClassLoader());
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Bus goes in the get-bindings set because it is a constructor argument, not an injected
        // field, so the members set stays empty.
        getBindings.add(this.bus);
    }

    @Override // dagger.internal.Binding, javax.inject.Provider
    public BusEventHandler get() {
        BusEventHandler result = new BusEventHandler(this.bus.get());
        return result;
    }
}
