/*
 * Builds and fills RemovePersonalData for the Dagger object graph. attach resolves bindings for
 * UserManager, OpenLink and the members of the Dialog base class, and getDependencies reports all
 * three as members-injection dependencies. get creates the dialog with its no-argument constructor
 * and hands it to injectMembers, which sets the two fields and then lets the base-class binding
 * inject the inherited ones.
 */
package com.obrera.library.activity.fragment.dialog;

import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RemovePersonalData$$InjectAdapter extends Binding<RemovePersonalData> {
  private Binding<UserManager> userManager;
  private Binding<OpenLink> openLink;
  private Binding<Dialog> supertype;

  public RemovePersonalData$$InjectAdapter() {
    // The first key lets the class be provided and the "members/" key lets an existing instance be
    // injected; false marks it as not a singleton, so each get call returns a new dialog.
    super("com.obrera.library.activity.fragment.dialog.RemovePersonalData", "members/com.obrera.library.activity.fragment.dialog.RemovePersonalData", false, RemovePersonalData.class);
  }

  @Override
  public void attach(Linker linker) {
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", RemovePersonalData.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", RemovePersonalData.class, getClass().getClassLoader());
    supertype = (Binding<Dialog>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.Dialog", RemovePersonalData.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(openLink);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RemovePersonalData get() {
    RemovePersonalData result = new RemovePersonalData();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RemovePersonalData object) {
    object.userManager = userManager.get();
    object.openLink = openLink.get();
    // Runs last, after this class's own fields are set, so the base class fills its own fields.
    supertype.injectMembers(object);
  }

}
