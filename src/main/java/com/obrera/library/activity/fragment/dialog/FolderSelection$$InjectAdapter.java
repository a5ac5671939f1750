package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding for FolderSelection. attach() links it, and get() builds and fills an
 * instance.
 */
public final class FolderSelection$$InjectAdapter extends Binding<FolderSelection> {
  private Binding<FolderManager> folderManager;
  private Binding<Lazy<ProjectManager>> projectManager;
  private Binding<Lazy<SnapshotManager>> snapshotManager;
  private Binding<Lazy<UserManager>> userManager;
  private Binding<Bus> bus;
  private Binding<Formatter> formatter;
  private Binding<Dialog> supertype;

  public FolderSelection$$InjectAdapter() {
    super("com.obrera.library.activity.fragment.dialog.FolderSelection", "members/com.obrera.library.activity.fragment.dialog.FolderSelection", false, FolderSelection.class);
  }

  /**
   * Used to link dependencies of this binding to corresponding members of {@code linker}.
   * <p>
   * Invoked prior to {@link #get()}.
   *
   * @param linker used to create, link, and cache dependencies.
   */
  @Override
  public void attach(Linker linker) {
    folderManager = (Binding<FolderManager>) linker.requestBinding("com.obrera.library.model.manager.FolderManager", FolderSelection.class, getClass().getClassLoader());
    // The three managers are requested as Lazy wrappers, so each is resolved only when the dialog
    // first calls get() on it.
    projectManager = (Binding<Lazy<ProjectManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.ProjectManager>", FolderSelection.class, getClass().getClassLoader());
    snapshotManager = (Binding<Lazy<SnapshotManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.SnapshotManager>", FolderSelection.class, getClass().getClassLoader());
    userManager = (Binding<Lazy<UserManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.UserManager>", FolderSelection.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FolderSelection.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", FolderSelection.class, getClass().getClassLoader());
    // Requesting Dialog by its members key makes the supertype's own injected fields part of the
    // same pass.
    supertype = (Binding<Dialog>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.Dialog", FolderSelection.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Invoked after {@link #attach(Linker)} to supply the linked bindings.
   *
   * @param getBindings members whose {@code get} methods may be invoked during method body executation.
   * @param injectMembersBindings members whose {@code injectMembers} methods may be invoked during method body executation.
   *     Will include all members and injectable supertypes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every entry is a member dependency. Nothing is added to getBindings because the no-argument
    // constructor needs none.
    injectMembersBindings.add(folderManager);
    injectMembersBindings.add(projectManager);
    injectMembersBindings.add(snapshotManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance.
   *
   * @return a fully-constructed instance.
   */
  @Override
  public FolderSelection get() {
    // Must run only after attach(), since the binding fields start out null.
    FolderSelection result = new FolderSelection();
    injectMembers(result);
    return result;
  }

  /**
   * Inject members on {@code object}. This includes members inherited from
   * supertypes.
   *
   * @param object object to inject members
   */
  @Override
  public void injectMembers(FolderSelection object) {
    object.folderManager = folderManager.get();
    // These assign the Lazy holders, not the managers themselves.
    object.projectManager = projectManager.get();
    object.snapshotManager = snapshotManager.get();
    object.userManager = userManager.get();
    object.bus = bus.get();
    object.formatter = formatter.get();
    // Inherited Dialog fields are filled after the fields declared here.
    supertype.injectMembers(object);
  }

}
