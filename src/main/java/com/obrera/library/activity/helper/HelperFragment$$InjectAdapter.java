/*
 * Dagger binding that builds HelperFragment and fills its six injected fields. attach resolves one
 * binding per dependency by its type-name key. getDependencies reports those bindings as
 * members-injection dependencies. get creates an instance and runs injectMembers. attach has to
 * run before get or injectMembers, since the binding fields stay null until then. The false
 * argument means the binding is not a singleton, so each get builds a new HelperFragment.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.activity.helper.event.content.ContentRequestHandler;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperFragment$$InjectAdapter extends Binding<HelperFragment> {
  /**
   * Bindings returned by the linker for each field dependency, assigned in attach.
   */
  private Binding<Bus> bus;
  private Binding<MenuManager> menuManager;
  private Binding<UserManager> userManager;
  private Binding<StatisticsManager> statisticsManager;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<ContentRequestHandler> contentRequestHandler;

  public HelperFragment$$InjectAdapter() {
    super("com.obrera.library.activity.helper.HelperFragment", "members/com.obrera.library.activity.helper.HelperFragment", false, HelperFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key strings must match the fully qualified names of the provided types;
    // HelperFragment.class is passed as the class that requires them.
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperFragment.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", HelperFragment.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperFragment.class, getClass().getClassLoader());
    statisticsManager = (Binding<StatisticsManager>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsManager", HelperFragment.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperFragment.class, getClass().getClassLoader());
    contentRequestHandler = (Binding<ContentRequestHandler>) linker.requestBinding("com.obrera.library.activity.helper.event.content.ContentRequestHandler", HelperFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into injectMembersBindings and nothing into getBindings, because the
    // dependencies are field injections rather than constructor arguments.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(statisticsManager);
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(contentRequestHandler);
  }

  @Override
  public HelperFragment get() {
    HelperFragment result = new HelperFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HelperFragment object) {
    // Each field gets whatever its dependency binding's get returns.
    object.bus = bus.get();
    object.menuManager = menuManager.get();
    object.userManager = userManager.get();
    object.statisticsManager = statisticsManager.get();
    object.configuration = configuration.get();
    object.contentRequestHandler = contentRequestHandler.get();
  }

}
