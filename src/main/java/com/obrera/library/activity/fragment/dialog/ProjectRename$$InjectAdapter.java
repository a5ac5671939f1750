package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding for ProjectRename: three own fields plus those inherited from TitleEdit.
 */
public final class ProjectRename$$InjectAdapter extends Binding<ProjectRename> {
  private Binding<ProjectManager> projectManager;
  private Binding<UserManager> userManager;
  private Binding<Bus> bus;
  private Binding<TitleEdit> supertype;

  public ProjectRename$$InjectAdapter() {
    super("com.obrera.library.activity.fragment.dialog.ProjectRename", "members/com.obrera.library.activity.fragment.dialog.ProjectRename", false, ProjectRename.class);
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
    projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", ProjectRename.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", ProjectRename.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ProjectRename.class, getClass().getClassLoader());
    // TitleEdit is requested by its members key, so its injected fields are filled in the same
    // pass.
    supertype = (Binding<TitleEdit>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.TitleEdit", ProjectRename.class, getClass().getClassLoader(), false, true);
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
    // Only member dependencies are listed. Constructing ProjectRename needs none, so nothing is
    // added to getBindings.
    injectMembersBindings.add(projectManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance.
   *
   * @return a fully-constructed instance.
   */
  @Override
  public ProjectRename get() {
    // attach() must come first; until then the binding fields are null.
    ProjectRename result = new ProjectRename();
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
  public void injectMembers(ProjectRename object) {
    object.projectManager = projectManager.get();
    object.userManager = userManager.get();
    object.bus = bus.get();
    // Own fields are assigned first, then TitleEdit's.
    supertype.injectMembers(object);
  }

}
