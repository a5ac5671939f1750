/*
 * Connects a DownloadModels dialog to its dependencies through Dagger's Binding and Linker API.
 * attach resolves bindings for DataManager, UserManager and Formatter, plus a members-only binding
 * for the Dialog superclass. get creates the dialog and passes it to injectMembers, which fills
 * the three fields and then the superclass fields. attach must run before get or injectMembers.
 */
package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DownloadModels$$InjectAdapter extends Binding<DownloadModels> {
  private Binding<DataManager> dataManager;
  private Binding<UserManager> userManager;
  private Binding<Formatter> formatter;
  private Binding<Dialog> supertype;

  public DownloadModels$$InjectAdapter() {
    // Registers under both the plain key and the "members/" key, not as a singleton.
    super("com.obrera.library.activity.fragment.dialog.DownloadModels", "members/com.obrera.library.activity.fragment.dialog.DownloadModels", false, DownloadModels.class);
  }

  @Override
  public void attach(Linker linker) {
    dataManager = (Binding<DataManager>)linker.requestBinding("com.obrera.library.model.manager.builtin.DataManager", DownloadModels.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>)linker.requestBinding("com.obrera.library.model.manager.UserManager", DownloadModels.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>)linker.requestBinding("com.obrera.library.services.utility.Formatter", DownloadModels.class, getClass().getClassLoader());
    // The "members/" key requests only field injection of Dialog, and the false flag allows Dialog
    // to have no injected members.
    supertype = (Binding<Dialog>)linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.Dialog", DownloadModels.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are used only to fill fields, so each is listed as a members-injection
    // dependency.
    injectMembersBindings.add(dataManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DownloadModels get() {
    DownloadModels result = new DownloadModels();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DownloadModels object) {
    object.dataManager = dataManager.get();
    object.userManager = userManager.get();
    object.formatter = formatter.get();
    // Dialog's own fields are filled last, on the same object.
    supertype.injectMembers(object);
  }

}
