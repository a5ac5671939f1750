/*
 * Builds SnapshotSetup instances for Dagger's object graph and fills their @Inject fields. attach
 * must run first, because it resolves one binding per dependency from the Linker. getDependencies
 * reports those bindings so the graph can validate and link them. get and injectMembers then read
 * a value from each binding and assign it to the matching field. The FragmentController members
 * binding fills the fields that SnapshotSetup inherits.
 */
package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperSnapshotCreate;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Each Binding field is null until attach runs, so get and injectMembers must not be called before
 * linking.
 */
public final class SnapshotSetup$$InjectAdapter extends Binding<SnapshotSetup> {
    private Binding<SnapshotManager> snapshotManager;
    private Binding<UserManager> userManager;
    private Binding<MenuManager> menuManager;
    private Binding<Bus> bus;
    private Binding<HelperSnapshotCreate> helperSnapshotCreate;
    private Binding<ApplicationConfiguration> configuration;
    private Binding<Formatter> formatter;
    private Binding<FragmentController> supertype;

    public SnapshotSetup$$InjectAdapter() {
        // The first key provides instances and the "members/" key injects fields. The false flag
        // means each get() call builds a new SnapshotSetup rather than reusing one.
        super("com.obrera.library.activity.fragment.snapshots.SnapshotSetup", "members/com.obrera.library.activity.fragment.snapshots.SnapshotSetup", false, SnapshotSetup.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified class name, with SnapshotSetup
        // recorded as the class that requires it.
        snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", SnapshotSetup.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", SnapshotSetup.class, getClass().getClassLoader());
        menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", SnapshotSetup.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SnapshotSetup.class, getClass().getClassLoader());
        helperSnapshotCreate = (Binding<HelperSnapshotCreate>) linker.requestBinding("com.obrera.library.activity.helper.HelperSnapshotCreate", SnapshotSetup.class, getClass().getClassLoader());
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", SnapshotSetup.class, getClass().getClassLoader());
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", SnapshotSetup.class, getClass().getClassLoader());
        // This requests a members-injection binding for the superclass, not a provider. It passes
        // extra flags, so FragmentController's own fields can be linked even if it declares none.
        supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", SnapshotSetup.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to collect dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members set and none into getBindings, because SnapshotSetup
        // is built with a no-argument constructor and receives everything through fields.
        injectMembersBindings.add(snapshotManager);
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(menuManager);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(helperSnapshotCreate);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(formatter);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully injected instance.
     */
    @Override
    public SnapshotSetup get() {
        SnapshotSetup result = new SnapshotSetup();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(SnapshotSetup object) {
        // The subclass's own fields are set first, then the superclass binding fills the inherited
        // ones on the same object.
        object.snapshotManager = snapshotManager.get();
        object.userManager = userManager.get();
        object.menuManager = menuManager.get();
        object.bus = bus.get();
        object.helperSnapshotCreate = helperSnapshotCreate.get();
        object.configuration = configuration.get();
        object.formatter = formatter.get();
        // Leaving this call out would leave the fields declared in FragmentController unset.
        supertype.injectMembers(object);
    }

}
