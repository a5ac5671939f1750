/*
 * Connects a Settings fragment to its dependencies through Dagger's Binding and Linker API. attach
 * looks up one binding for each injected field, plus a members-only binding for
 * FragmentController. getDependencies reports all five bindings as members-injection dependencies.
 * get builds a Settings and fills it through injectMembers. attach must run before get or
 * injectMembers, because both read the bindings it stores.
 */
package com.obrera.library.activity.fragment;

import com.obrera.library.activity.helper.HelperImageChooser;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Settings$$InjectAdapter extends Binding<Settings> {
  private Binding<UserManager> userManager;
  private Binding<MenuManager> menuManager;
  private Binding<HelperImageChooser> helperImageChooser;
  private Binding<OpenLink> openLink;
  private Binding<FragmentController> supertype;

  public Settings$$InjectAdapter() {
    // Registers under both the plain key and the "members/" key, not as a singleton, with
    // Settings.class as the requester.
    super("com.obrera.library.activity.fragment.Settings", "members/com.obrera.library.activity.fragment.Settings", false, Settings.class);
  }

  @Override
  public void attach(Linker linker) {
    userManager = (Binding<UserManager>)linker.requestBinding("com.obrera.library.model.manager.UserManager", Settings.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>)linker.requestBinding("com.obrera.library.model.manager.MenuManager", Settings.class, getClass().getClassLoader());
    helperImageChooser = (Binding<HelperImageChooser>)linker.requestBinding("com.obrera.library.activity.helper.HelperImageChooser", Settings.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>)linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", Settings.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection of the superclass, not for a way to
    // construct one. The false flag allows the binding even when FragmentController has no
    // injected members of its own.
    supertype = (Binding<FragmentController>)linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", Settings.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Each binding goes into the members-injection set, because all of them are used only to fill
    // fields.
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(helperImageChooser);
    injectMembersBindings.add(openLink);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Settings get() {
    Settings result = new Settings();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Settings object) {
    // Each get() call asks the matching binding for an instance at injection time, so scoping is
    // decided by those bindings.
    object.userManager = userManager.get();
    object.menuManager = menuManager.get();
    object.helperImageChooser = helperImageChooser.get();
    object.openLink = openLink.get();
    // Superclass fields are filled after the four Settings fields, using the same object.
    supertype.injectMembers(object);
  }

}
