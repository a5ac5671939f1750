package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.model.manager.InstallationManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding for InstallationInfoDialog: two own fields plus those inherited from Dialog.
 */
public final class InstallationInfoDialog$$InjectAdapter extends Binding<InstallationInfoDialog> {
  private Binding<InstallationManager> installationManager;
  private Binding<Bus> bus;
  private Binding<Dialog> supertype;

  public InstallationInfoDialog$$InjectAdapter() {
    super("com.obrera.library.activity.fragment.dialog.InstallationInfoDialog", "members/com.obrera.library.activity.fragment.dialog.InstallationInfoDialog", false, InstallationInfoDialog.class);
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
    installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", InstallationInfoDialog.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", InstallationInfoDialog.class, getClass().getClassLoader());
    // The members key for Dialog pulls the supertype's injected fields into this pass.
    supertype = (Binding<Dialog>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.Dialog", InstallationInfoDialog.class, getClass().getClassLoader(), false, true);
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
    // These are member dependencies only. The no-argument constructor needs none, so nothing is
    // added to getBindings.
    injectMembersBindings.add(installationManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance.
   *
   * @return a fully-constructed instance.
   */
  @Override
  public InstallationInfoDialog get() {
    // Requires attach() to have run first; otherwise the binding fields are still null.
    InstallationInfoDialog result = new InstallationInfoDialog();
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
  public void injectMembers(InstallationInfoDialog object) {
    object.installationManager = installationManager.get();
    object.bus = bus.get();
    // This class's fields are set before the inherited Dialog fields.
    supertype.injectMembers(object);
  }

}
