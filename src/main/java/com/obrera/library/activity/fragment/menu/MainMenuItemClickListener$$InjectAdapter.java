/*
 * Supplies the singleton MainMenuItemClickListener to the Dagger graph through field injection.
 * attach resolves the bus, user manager, menu manager and link opener by class name, and
 * getDependencies reports them as members-injection dependencies. get builds the listener with its
 * no-arg constructor and then fills its fields through injectMembers. attach must run before get
 * or injectMembers, because the binding fields start as null.
 */
package com.obrera.library.activity.fragment.menu;

import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MainMenuItemClickListener$$InjectAdapter extends Binding<MainMenuItemClickListener> {
  private Binding<Bus> bus;
  private Binding<UserManager> userManager;
  private Binding<MenuManager> menuManager;
  private Binding<OpenLink> openLink;

  public MainMenuItemClickListener$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // the listener.
    super("com.obrera.library.activity.fragment.menu.MainMenuItemClickListener", "members/com.obrera.library.activity.fragment.menu.MainMenuItemClickListener", true, com.obrera.library.activity.fragment.menu.MainMenuItemClickListener.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MainMenuItemClickListener.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", MainMenuItemClickListener.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", MainMenuItemClickListener.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", MainMenuItemClickListener.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings go into injectMembersBindings instead of getBindings, because they fill fields
    // after construction rather than constructor arguments.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(openLink);
  }

  @Override
  public MainMenuItemClickListener get() {
    MainMenuItemClickListener result = new MainMenuItemClickListener();
    // Fields are injected after construction, so the listener's constructor must not use them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MainMenuItemClickListener object) {
    // The listener's fields are protected, which is what lets this same-package class assign them
    // directly.
    object.bus = bus.get();
    object.userManager = userManager.get();
    object.menuManager = menuManager.get();
    object.openLink = openLink.get();
  }

}
