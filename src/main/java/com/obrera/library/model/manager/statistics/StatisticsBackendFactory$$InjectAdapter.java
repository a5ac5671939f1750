/*
 * Dagger 1 binding for StatisticsBackendFactory using field injection: attach() requests the three
 * concrete backend bindings, getDependencies() lists them as members bindings, and get() creates
 * the factory with its no-argument constructor and fills its fields through injectMembers().
 */
package com.obrera.library.model.manager.statistics;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatisticsBackendFactory$$InjectAdapter extends Binding<StatisticsBackendFactory>  {
  private Binding<StatisticsBackendGoogleAnalytics> backendGoogleAnalytics;
  private Binding<StatisticsBackendElteNix> backendElteNix;
  private Binding<StatisticsBackendFacebook> backendFacebook;

  public StatisticsBackendFactory$$InjectAdapter() {
    super("com.obrera.library.model.manager.statistics.StatisticsBackendFactory", "members/com.obrera.library.model.manager.statistics.StatisticsBackendFactory", true, StatisticsBackendFactory.class);
    }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each backend is requested by its class key, so the factory receives whatever instance that
    // backend's own binding provides.
    backendGoogleAnalytics = (Binding<StatisticsBackendGoogleAnalytics>)linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsBackendGoogleAnalytics", StatisticsBackendFactory.class, getClass().getClassLoader());
    backendElteNix = (Binding<StatisticsBackendElteNix>)linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsBackendElteNix", StatisticsBackendFactory.class, getClass().getClassLoader());
    backendFacebook = (Binding<StatisticsBackendFacebook>)linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsBackendFacebook", StatisticsBackendFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(backendGoogleAnalytics);
      injectMembersBindings.add(backendElteNix);
      injectMembersBindings.add(backendFacebook);
  }

  @Override
  public StatisticsBackendFactory get() {
    StatisticsBackendFactory result = new StatisticsBackendFactory();
    // The factory's fields stay null until this returns, and factory() would then add nulls to its
    // list.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StatisticsBackendFactory object) {
    // The order of these assignments has no effect; the order in which calls reach the backends is
    // fixed by addBackends.
    object.backendGoogleAnalytics = backendGoogleAnalytics.get();
    object.backendElteNix = backendElteNix.get();
    object.backendFacebook = backendFacebook.get();
  }
}
