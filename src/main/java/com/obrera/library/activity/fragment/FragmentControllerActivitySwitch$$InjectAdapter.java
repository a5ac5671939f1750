/*
 * Dagger binding that creates FragmentControllerActivitySwitch through its no-argument
 * constructor, fills its injected bus field, then hands the inherited FragmentController members
 * to the superclass binding. attach resolves both bindings and must run before get or
 * injectMembers.
 */
package com.obrera.library.activity.fragment;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FragmentControllerActivitySwitch$$InjectAdapter extends Binding<FragmentControllerActivitySwitch> {
    private Binding<Bus> bus;
    private Binding<FragmentController> supertype;

    public FragmentControllerActivitySwitch$$InjectAdapter() {
        // Registered under both the provider key and the members key, and not as a singleton.
        super("com.obrera.library.activity.fragment.FragmentControllerActivitySwitch", "members/com.obrera.library.activity.fragment.FragmentControllerActivitySwitch", false, FragmentControllerActivitySwitch.class);
    }

    @Override
    public void attach(Linker linker) {
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FragmentControllerActivitySwitch.class, getClass().getClassLoader());
        // Members binding for FragmentController, used to inject fields declared on the
        // superclass.
        supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", FragmentControllerActivitySwitch.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(bus);
        // Both are members dependencies; creating the object needs no constructor arguments.
        injectMembersBindings.add(supertype);
    }

    @Override
    public FragmentControllerActivitySwitch get() {
        FragmentControllerActivitySwitch result = new FragmentControllerActivitySwitch();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FragmentControllerActivitySwitch object) {
        object.bus = bus.get();
        supertype.injectMembers(object);
    }
}
