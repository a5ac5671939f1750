/*
 * Builds SnapshotList fragments and fills their injected fields from the dependency graph. attach
 * must run first: it resolves one binding per field by its key string, plus a members-only binding
 * for the FragmentControllerList superclass, and until then every field here is null.
 * getDependencies reports all seven bindings for graph checks. get creates the fragment with its
 * no-argument constructor and hands it to injectMembers, which sets the six own fields and then
 * lets the superclass binding fill the inherited ones.
 */
package com.obrera.library.activity.fragment.snapshots;

import com.obrera.library.activity.fragment.FragmentControllerList;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@code com.obrera.library.activity.fragment.snapshots.SnapshotList}.
 * <p>
 * Note: This class was created automatically by Dagger. It should not be modified by hand.
 */
public final class SnapshotList$$InjectAdapter extends Binding<SnapshotList> {
  private Binding<SnapshotManager> snapshotManager;
  private Binding<MenuManager> menuManager;
  private Binding<Formatter> formatter;
  private Binding<SnapshotStatusViewModel> snapshotStatusViewModel;
  private Binding<UserManager> userManager;
  private Binding<SnapshotListViewModel> snapshotListViewModel;
  private Binding<FragmentControllerList> supertype;

  public SnapshotList$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get call builds a new
    // fragment; the view model binding passes true instead.
    super("com.obrera.library.activity.fragment.snapshots.SnapshotList", "members/com.obrera.library.activity.fragment.snapshots.SnapshotList", false, SnapshotList.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", SnapshotList.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", SnapshotList.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", SnapshotList.class, getClass().getClassLoader());
    snapshotStatusViewModel = (Binding<SnapshotStatusViewModel>) linker.requestBinding("com.obrera.library.activity.fragment.snapshots.SnapshotStatusViewModel", SnapshotList.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", SnapshotList.class, getClass().getClassLoader());
    snapshotListViewModel = (Binding<SnapshotListViewModel>) linker.requestBinding("com.obrera.library.activity.fragment.snapshots.SnapshotListViewModel", SnapshotList.class, getClass().getClassLoader());
    // The members/ key requests field injection of the superclass only, not a way to construct it;
    // the two trailing flags let it link even if it has no injectable members of its own.
    supertype = (Binding<FragmentControllerList>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentControllerList", SnapshotList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is listed as a members-injection dependency and none as a get dependency,
    // because the constructor takes no arguments and only fields receive values.
    injectMembersBindings.add(snapshotManager);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(snapshotStatusViewModel);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(snapshotListViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SnapshotList get() {
    SnapshotList result = new SnapshotList();
    // Construction and injection are split so injectMembers can also serve a fragment the
    // framework created itself.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SnapshotList object) {
    object.snapshotManager = snapshotManager.get();
    object.menuManager = menuManager.get();
    object.formatter = formatter.get();
    object.snapshotStatusViewModel = snapshotStatusViewModel.get();
    object.userManager = userManager.get();
    object.snapshotListViewModel = snapshotListViewModel.get();
    // The superclass binding fills the inherited fields after the six declared here.
    supertype.injectMembers(object);
  }
}
