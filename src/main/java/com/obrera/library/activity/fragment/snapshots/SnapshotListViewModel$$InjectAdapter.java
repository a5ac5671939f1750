package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@code com.obrera.library.activity.fragment.snapshots.SnapshotListViewModel}.
 * <p>
 * Note: This class was created automatically by Dagger. It should not be modified by hand.
 */
public final class SnapshotListViewModel$$InjectAdapter extends Binding<SnapshotListViewModel> {
  private Binding<Bus> bus;
  private Binding<UserManager> userManager;
  private Binding<SnapshotManager> snapshotManager;

  public SnapshotListViewModel$$InjectAdapter() {
    // The true flag makes this binding a singleton, matching the @Singleton annotation.
    super("com.obrera.library.activity.fragment.snapshots.SnapshotListViewModel", "members/com.obrera.library.activity.fragment.snapshots.SnapshotListViewModel", true, SnapshotListViewModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SnapshotListViewModel.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", SnapshotListViewModel.class, getClass().getClassLoader());
    snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", SnapshotListViewModel.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Dependencies are constructor arguments, so they go to the get-bindings set, not the members
    // set.
    getBindings.add(bus);
    getBindings.add(userManager);
    getBindings.add(snapshotManager);
  }

  @Override
  public SnapshotListViewModel get() {
    // Argument order follows the constructor: bus, user manager, snapshot manager.
    SnapshotListViewModel result = new SnapshotListViewModel(bus.get(), userManager.get(), snapshotManager.get());
    return result;
  }
}
