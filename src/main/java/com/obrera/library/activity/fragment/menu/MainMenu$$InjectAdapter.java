/*
 * Dagger binding for MainMenu that fills eight injected fields, then the fields of its superclass
 * FragmentController. attach resolves each dependency by key, including two Provider keys, so
 * MainMenu receives factories for its menu adapter and click listener rather than single
 * instances. get builds a MainMenu and injects it; injectMembers can also be called on a fragment
 * the framework created itself. attach must complete before either call, since both read the
 * binding fields.
 */
package com.obrera.library.activity.fragment.menu;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MainMenu$$InjectAdapter extends Binding<MainMenu> {
  private Binding<MenuManager> menuManager;
  private Binding<UserManager> userManager;
  private Binding<Bus> bus;
  private Binding<SnapshotManager> snapshotManager;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<InstallationManager> installationManager;
  /**
   * Provider bindings: the fragment receives javax.inject.Provider objects and calls get() on them
   * whenever it needs an adapter or a listener.
   */
  private Binding<Provider<MainMenuAdapter>> menuAdapter;
  private Binding<Provider<MainMenuItemClickListener>> menuItemClickListener;
  /**
   * Member-injection binding for FragmentController, used to fill the fields declared in the
   * superclass.
   */
  private Binding<FragmentController> supertype;

  public MainMenu$$InjectAdapter() {
    // false marks MainMenu as not a singleton, so each get() makes a new fragment.
    super("com.obrera.library.activity.fragment.menu.MainMenu", "members/com.obrera.library.activity.fragment.menu.MainMenu", false, MainMenu.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", MainMenu.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", MainMenu.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MainMenu.class, getClass().getClassLoader());
    snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", MainMenu.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", MainMenu.class, getClass().getClassLoader());
    installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", MainMenu.class, getClass().getClassLoader());
    menuAdapter = (Binding<Provider<MainMenuAdapter>>) linker.requestBinding("javax.inject.Provider<com.obrera.library.activity.fragment.menu.MainMenuAdapter>", MainMenu.class, getClass().getClassLoader());
    menuItemClickListener = (Binding<Provider<MainMenuItemClickListener>>) linker.requestBinding("javax.inject.Provider<com.obrera.library.activity.fragment.menu.MainMenuItemClickListener>", MainMenu.class, getClass().getClassLoader());
    // Requested by its members/ key, so it injects FragmentController's fields rather than
    // providing one. The false (mustHaveInjections) lets it resolve even if the superclass
    // declares no injected fields.
    supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", MainMenu.class, getClass().getClassLoader(), false, true);
  }

  /**
   * All nine are member-injection dependencies; getBindings is left untouched because MainMenu is
   * built with its no-argument constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(snapshotManager);
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(installationManager);
    injectMembersBindings.add(menuAdapter);
    injectMembersBindings.add(menuItemClickListener);
    injectMembersBindings.add(supertype);
  }

  @Override public MainMenu get() {
    MainMenu result = new MainMenu();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MainMenu object) {
    object.menuManager = menuManager.get();
    object.userManager = userManager.get();
    object.bus = bus.get();
    object.snapshotManager = snapshotManager.get();
    object.configuration = configuration.get();
    object.installationManager = installationManager.get();
    object.menuAdapter = menuAdapter.get();
    object.menuItemClickListener = menuItemClickListener.get();
    // Delegates to the superclass binding so FragmentController's injected fields are filled as
    // well; without this call they would stay null.
    supertype.injectMembers(object);
  }

}
