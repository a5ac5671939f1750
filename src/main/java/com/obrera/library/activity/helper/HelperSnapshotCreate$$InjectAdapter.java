/*
 * Dagger 1 binding that creates HelperSnapshotCreate and fills its two injected fields. attach
 * must run first and resolves the SnapshotManager and UserManager bindings by key. get then builds
 * the helper with its no-argument constructor and passes it to injectMembers, which copies one
 * instance from each binding into the helper's fields.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperSnapshotCreate$$InjectAdapter extends Binding<HelperSnapshotCreate> {
    private Binding<SnapshotManager> snapshotManager;
    private Binding<UserManager> userManager;

    public HelperSnapshotCreate$$InjectAdapter() {
        // The false argument marks the binding as not a singleton, so each get call builds a new
        // helper instead of reusing one.
        super("com.obrera.library.activity.helper.HelperSnapshotCreate", "members/com.obrera.library.activity.helper.HelperSnapshotCreate", false, HelperSnapshotCreate.class);
    }

    @Override
    public void attach(Linker linker) {
        this.snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", HelperSnapshotCreate.class, getClass().getClassLoader());
        this.userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperSnapshotCreate.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.snapshotManager);
        injectMembersBindings.add(this.userManager);
    }

    @Override
    public HelperSnapshotCreate get() {
        HelperSnapshotCreate result = new HelperSnapshotCreate();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HelperSnapshotCreate object) {
        object.snapshotManager = this.snapshotManager.get();
        object.userManager = this.userManager.get();
    }

}
