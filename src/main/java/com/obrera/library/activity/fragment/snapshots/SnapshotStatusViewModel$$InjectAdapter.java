/*
 * Builds the SnapshotStatusViewModel singleton for Dagger and fills its two @Inject fields. attach
 * resolves the SnapshotManager and UserManager bindings from the Linker, and getDependencies
 * reports them. get creates the view model and injects it.
 */
package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SnapshotStatusViewModel$$InjectAdapter extends Binding<SnapshotStatusViewModel> {
    private Binding<SnapshotManager> snapshotManager;
    private Binding<UserManager> userManager;

    public SnapshotStatusViewModel$$InjectAdapter() {
        // The true flag makes Dagger keep a single instance, matching the @Singleton annotation on
        // the class.
        super("com.obrera.library.activity.fragment.snapshots.SnapshotStatusViewModel", "members/com.obrera.library.activity.fragment.snapshots.SnapshotStatusViewModel", true, SnapshotStatusViewModel.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", SnapshotStatusViewModel.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", SnapshotStatusViewModel.class, getClass().getClassLoader());
    }

    /**
     * Used internally to collect dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are field dependencies, so they go into the members set and none into
        // getBindings.
        injectMembersBindings.add(snapshotManager);
        injectMembersBindings.add(userManager);
    }

    /**
     * Returns the fully injected instance.
     */
    @Override
    public SnapshotStatusViewModel get() {
        SnapshotStatusViewModel result = new SnapshotStatusViewModel();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(SnapshotStatusViewModel object) {
        // No superclass binding is requested, so only these two fields are set.
        object.snapshotManager = snapshotManager.get();
        object.userManager = userManager.get();
    }

}
