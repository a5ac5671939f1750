/*
 * Supplies MainMenuAdapter instances to the Dagger object graph through constructor injection.
 * attach asks the Linker for one binding per constructor argument, getDependencies reports those
 * six bindings to the graph, and get reads each binding's current value to build the adapter.
 * attach has to run before get, because until then every binding field is null and get would fail.
 */
package com.obrera.library.activity.fragment.menu;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MainMenuAdapter$$InjectAdapter extends Binding<MainMenuAdapter> {
  private Binding<MenuManager> menuManager;
  private Binding<UserManager> userManager;
  private Binding<SnapshotManager> snapshotManager;
  private Binding<InstallationManager> installationManager;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<Formatter> formatter;

  public MainMenuAdapter$$InjectAdapter() {
    // The two keys are the adapter's fully qualified name and its "members/" form, and the final
    // class is the object requiring the binding. The false flag marks this binding as not a
    // singleton, so each get call builds a new adapter.
    super("com.obrera.library.activity.fragment.menu.MainMenuAdapter", "members/com.obrera.library.activity.fragment.menu.MainMenuAdapter", false, com.obrera.library.activity.fragment.menu.MainMenuAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. MainMenuAdapter.class is passed as
    // the requester so that an unresolved key can be reported against the adapter.
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", MainMenuAdapter.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", MainMenuAdapter.class, getClass().getClassLoader());
    snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", MainMenuAdapter.class, getClass().getClassLoader());
    installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", MainMenuAdapter.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", MainMenuAdapter.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", MainMenuAdapter.class, getClass().getClassLoader());
  }

  /**
   * All six bindings go into getBindings and none into injectMembersBindings. The adapter receives
   * everything through its constructor and has no injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(menuManager);
    getBindings.add(userManager);
    getBindings.add(snapshotManager);
    getBindings.add(installationManager);
    getBindings.add(configuration);
    getBindings.add(formatter);
  }

  @Override
  public MainMenuAdapter get() {
    // The arguments must stay in the same order as the MainMenuAdapter constructor parameters:
    // menu, user, snapshot and installation managers, then configuration, then formatter.
    MainMenuAdapter result = new MainMenuAdapter(menuManager.get(), userManager.get(), snapshotManager.get(), installationManager.get(), configuration.get(), formatter.get());
    return result;
  }

}
