/*
 * Supplies SnapshotRender instances to Dagger's object graph and fills their injected fields.
 * attach looks up one binding per injected field, plus the members binding of FragmentController.
 * getDependencies reports all of them to the linker. get builds a fresh instance with the
 * no-argument constructor and hands it to injectMembers. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.renderrealistic.RenderCycles;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injection adapter for {@link SnapshotRender}.
 */
public final class SnapshotRender$$InjectAdapter extends Binding<SnapshotRender>
{
    private Binding<Bus> bus;
    private Binding<RenderCycles> renderer;
    private Binding<Formatter> formatter;
    private Binding<LogRecordManager> logRecordManager;
    private Binding<SnapshotManager> snapshotManager;
    private Binding<MenuManager> menuManager;
    private Binding<FragmentController> supertype;

    public SnapshotRender$$InjectAdapter()
    {
        // The provide key is the plain class name and the members key carries the "members/"
        // prefix; the false flag marks the binding as not a singleton, so each get call yields a
        // new fragment.
        super("com.obrera.library.activity.fragment.snapshots.SnapshotRender",
				"members/com.obrera.library.activity.fragment.snapshots.SnapshotRender", false,
				SnapshotRender.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SnapshotRender.class,
                getClass().getClassLoader());
        renderer = (Binding<RenderCycles>) linker.requestBinding("com.obrera.library.services.renderrealistic.RenderCycles",
                SnapshotRender.class, getClass().getClassLoader());
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter",
                SnapshotRender.class, getClass().getClassLoader());
        logRecordManager = (Binding<LogRecordManager>)
                linker.requestBinding("com.obrera.library.model.manager.LogRecordManager",
                SnapshotRender.class, getClass().getClassLoader());
        snapshotManager = (Binding<SnapshotManager>) linker.requestBinding(
                "com.obrera.library.model.manager.SnapshotManager", SnapshotRender.class,
                getClass().getClassLoader());
        menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager",
                SnapshotRender.class, getClass().getClassLoader());
        // This is the superclass's members binding rather than a provider of FragmentController,
        // so it can fill inherited @Inject fields; the false flag lets the superclass have no
        // injectable members of its own.
        supertype = (Binding<FragmentController>) linker.requestBinding(
                "members/com.obrera.library.activity.fragment.FragmentController",
                SnapshotRender.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All seven bindings are member-injection dependencies and none go into getBindings,
        // because SnapshotRender is built with a no-argument constructor and receives everything
        // through fields.
        injectMembersBindings.add(bus);
        injectMembersBindings.add(renderer);
        injectMembersBindings.add(formatter);
        injectMembersBindings.add(logRecordManager);
        injectMembersBindings.add(snapshotManager);
        injectMembersBindings.add(menuManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SnapshotRender get()
    {
        SnapshotRender result = new SnapshotRender();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SnapshotRender object)
    {
        object.bus = bus.get();
        object.renderer = renderer.get();
        object.formatter = formatter.get();
        object.logRecordManager = logRecordManager.get();
        object.snapshotManager = snapshotManager.get();
        object.menuManager = menuManager.get();
        // The superclass binding runs last, so FragmentController's fields are filled after the
        // six subclass fields.
        supertype.injectMembers(object);
    }
}
