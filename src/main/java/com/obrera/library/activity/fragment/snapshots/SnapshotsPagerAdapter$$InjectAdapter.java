package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.model.manager.SnapshotManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding, unlike a provider, contains members injections
 * in addition to instantiation. With JIT bindings, dependencies
 * must declare injectable members rather than superclasses having
 * them discovered automatically.
 */
public final class SnapshotsPagerAdapter$$InjectAdapter extends Binding<SnapshotsPagerAdapter> {
  /**
   * Resolved in attach; it is null until the linker has run.
   */
  private Binding<SnapshotManager> snapshotManager;

  public SnapshotsPagerAdapter$$InjectAdapter() {
    // Takes both a provider key and a members key, so the adapter can be built by get and also
    // injected into an existing instance.
    super("com.obrera.library.activity.fragment.snapshots.SnapshotsPagerAdapter", "members/com.obrera.library.activity.fragment.snapshots.SnapshotsPagerAdapter", false, SnapshotsPagerAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The requesting class is passed so that a missing SnapshotManager binding can be reported
    // against this adapter.
    snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", SnapshotsPagerAdapter.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get the dependencies of a binding/provider.  This
   * method can be called at any time after all bindings/providers have been
   * attached.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are listed, since the constructor takes no injected arguments.
    injectMembersBindings.add(snapshotManager);
  }

  /**
   * Returns the fully injected instance. If other <code>Binding</code>
   * instances are required (such as supertype bindings) they should be
   * injected by this method.
   */
  @Override
  public SnapshotsPagerAdapter get() {
    SnapshotsPagerAdapter result = new SnapshotsPagerAdapter();
    // Fields are filled after construction, so snapshotManager is null inside the constructor.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override
  public void injectMembers(SnapshotsPagerAdapter object) {
    object.snapshotManager = snapshotManager.get();
  }

}
