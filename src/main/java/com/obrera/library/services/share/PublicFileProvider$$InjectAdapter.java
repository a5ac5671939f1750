/*
 * Dagger binding that creates PublicFileProvider instances and sets their snapshotManager field.
 * attach must run before get or injectMembers, because it resolves the Lazy SnapshotManager
 * binding that injectMembers reads. getDependencies lists that binding only as a members
 * dependency, because the provider is built with its no-argument constructor.
 */
package com.obrera.library.services.share;

import com.obrera.library.model.manager.SnapshotManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger adapter for {@link PublicFileProvider}.
 */
public final class PublicFileProvider$$InjectAdapter
        extends Binding<PublicFileProvider> {
    private Binding<Lazy<SnapshotManager>> snapshotManager;

    /**
     * Creates a new injector for the {@link PublicFileProvider} type.
     */
    public PublicFileProvider$$InjectAdapter() {
        // The keys name the provided type and its members-injection form; false marks the binding
        // as not a singleton.
        super(
                "com.obrera.library.services.share.PublicFileProvider",
                "members/com.obrera.library.services.share.PublicFileProvider",
                false,
                PublicFileProvider.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this.snapshotManager = (Binding<Lazy<SnapshotManager>>) linker.requestBinding(
                "dagger.Lazy<com.obrera.library.model.manager.SnapshotManager>",
                PublicFileProvider.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.snapshotManager);
    }

    @Override
    public PublicFileProvider get() {
        // The instance is injected before it is returned, so callers never get it with the field
        // still unset.
        PublicFileProvider result = new PublicFileProvider();
        this.injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PublicFileProvider object) {
        // Stores the Lazy wrapper itself, so the SnapshotManager is not obtained until the
        // provider calls get on it.
        object.snapshotManager = this.snapshotManager.get();
    }
}
