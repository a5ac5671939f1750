/*
 * Dagger binding that creates HelperRate and fills its five injected fields. attach must run first
 * to resolve each field's binding by its type key through the linker; getDependencies then reports
 * those bindings as members-injection dependencies, and get builds an instance with the
 * no-argument constructor before handing it to injectMembers.
 */
package com.obrera.library.widget.rate;

import android.content.SharedPreferences;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperRate$$InjectAdapter extends Binding<HelperRate> {
  private Binding<SharedPreferences> preferences;
  private Binding<MenuManager> menuManager;
  private Binding<Bus> bus;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<StatisticsManager> statisticsManager;

  public HelperRate$$InjectAdapter() {
    // Registers HelperRate under both its provide key and its members key; the true flag marks the
    // binding as a singleton, matching the class's annotation.
    super("com.obrera.library.widget.rate.HelperRate", "members/com.obrera.library.widget.rate.HelperRate", true, HelperRate.class);
  }
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names with no qualifier, so each field receives whatever
    // unqualified binding the object graph holds for that type.
    preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", HelperRate.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", HelperRate.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperRate.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperRate.class, getClass().getClassLoader());
    statisticsManager = (Binding<StatisticsManager>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsManager", HelperRate.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported only as members-injection dependencies, since the constructor takes no arguments
    // and every value is set into a field.
    injectMembersBindings.add(preferences);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(statisticsManager);
  }

  @Override
  public HelperRate get() {
    HelperRate result = new HelperRate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HelperRate object) {
    // Direct assignment works because HelperRate's fields are protected and this class shares its
    // package.
    object.preferences = preferences.get();
    object.menuManager = menuManager.get();
    object.bus = bus.get();
    object.configuration = configuration.get();
    object.statisticsManager = statisticsManager.get();
  }

}
