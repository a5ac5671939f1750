package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.UserManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding for FolderEdit, keyed by the class name and by its "members/" key.
 */
public final class FolderEdit$$InjectAdapter extends Binding<FolderEdit> {
  private Binding<FolderManager> folderManager;
  private Binding<UserManager> userManager;
  private Binding<TitleEdit> supertype;

  public FolderEdit$$InjectAdapter() {
    super("com.obrera.library.activity.fragment.dialog.FolderEdit", "members/com.obrera.library.activity.fragment.dialog.FolderEdit", false, FolderEdit.class);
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
    folderManager = (Binding<FolderManager>) linker.requestBinding("com.obrera.library.model.manager.FolderManager", FolderEdit.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", FolderEdit.class, getClass().getClassLoader());
    // The supertype is requested by its members key, so fields declared on TitleEdit are injected
    // as well.
    supertype = (Binding<TitleEdit>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.TitleEdit", FolderEdit.class, getClass().getClassLoader(), false, true);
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
    // All three are member dependencies. Nothing is added to getBindings because the no-argument
    // constructor needs no dependencies.
    injectMembersBindings.add(folderManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance.
   *
   * @return a fully-constructed instance.
   */
  @Override
  public FolderEdit get() {
    // Plain construction first, then field injection. attach() must have run first, or the binding
    // fields are still null.
    FolderEdit result = new FolderEdit();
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
  public void injectMembers(FolderEdit object) {
    object.folderManager = folderManager.get();
    object.userManager = userManager.get();
    // This class's own fields are set before the ones inherited from TitleEdit.
    supertype.injectMembers(object);
  }

}
