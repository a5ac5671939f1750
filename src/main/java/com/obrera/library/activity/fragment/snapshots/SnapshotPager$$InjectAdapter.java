/*
 * Supplies SnapshotPager instances to the Dagger object graph and fills their injected fields.
 * attach resolves one binding per injected field, plus a members binding for FragmentController.
 * getDependencies reports all of them as members-injection dependencies. get builds a pager with
 * the no-arg constructor and then calls injectMembers, which assigns each field from its binding
 * and finally hands the object to the supertype binding. attach must run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperSnapshotCreate;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.obrera.library.activity.fragment.snapshots.SnapshotPager}'s members.
 */
public final class SnapshotPager$$InjectAdapter extends Binding<SnapshotPager> {

    /**
     * Each field holds the binding for one injected SnapshotPager field, keyed by the fully
     * qualified type name requested in attach.
     */
    private Binding<SnapshotManager> snapshotManager;
    private Binding<MenuManager> menuManager;
    private Binding<Bus> bus;
    private Binding<SnapshotsPagerAdapter> pagerAdapter;
    private Binding<HelperSnapshotCreate> helperSnapshotCreate;
    private Binding<SnapshotStatusViewModel> snapshotStatusViewModel;
    private Binding<UserManager> userManager;
    /**
     * Binding for FragmentController's own injected members; the members/ key prefix asks for
     * field injection into an existing object rather than for a provided instance.
     */
    private Binding<FragmentController> supertype;

    public SnapshotPager$$InjectAdapter() {
        // Registers under both the provide key (the bare class name) and the members key; the
        // false flag marks the binding as not singleton, so each get builds a new SnapshotPager.
        super("com.obrera.library.activity.fragment.snapshots.SnapshotPager", "members/com.obrera.library.activity.fragment.snapshots.SnapshotPager", false, SnapshotPager.class);
    }

    @Override
    public void attach(Linker linker) {
        snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", SnapshotPager.class, getClass().getClassLoader());
        menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", SnapshotPager.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SnapshotPager.class, getClass().getClassLoader());
        pagerAdapter = (Binding<SnapshotsPagerAdapter>) linker.requestBinding("com.obrera.library.activity.fragment.snapshots.SnapshotsPagerAdapter", SnapshotPager.class, getClass().getClassLoader());
        helperSnapshotCreate = (Binding<HelperSnapshotCreate>) linker.requestBinding("com.obrera.library.activity.helper.HelperSnapshotCreate", SnapshotPager.class, getClass().getClassLoader());
        snapshotStatusViewModel = (Binding<SnapshotStatusViewModel>) linker.requestBinding("com.obrera.library.activity.fragment.snapshots.SnapshotStatusViewModel", SnapshotPager.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", SnapshotPager.class, getClass().getClassLoader());
        // The two extra flags let this supertype request link even when FragmentController
        // declares no injected fields of its own.
        supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", SnapshotPager.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight bindings go into the members-injection set and none into getBindings, because
        // SnapshotPager takes no constructor arguments and receives its dependencies only through
        // fields.
        injectMembersBindings.add(snapshotManager);
        injectMembersBindings.add(menuManager);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(pagerAdapter);
        injectMembersBindings.add(helperSnapshotCreate);
        injectMembersBindings.add(snapshotStatusViewModel);
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SnapshotPager get() {
        SnapshotPager result = new SnapshotPager();
        // Fields are filled right after construction, so a caller of get never sees a pager with
        // null injected fields.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SnapshotPager object) {
        object.snapshotManager = snapshotManager.get();
        object.menuManager = menuManager.get();
        object.bus = bus.get();
        object.pagerAdapter = pagerAdapter.get();
        object.helperSnapshotCreate = helperSnapshotCreate.get();
        object.snapshotStatusViewModel = snapshotStatusViewModel.get();
        object.userManager = userManager.get();
        // Supertype injection runs last, after the subclass fields, and sets only the fields
        // FragmentController declares.
        supertype.injectMembers(object);
    }

}
