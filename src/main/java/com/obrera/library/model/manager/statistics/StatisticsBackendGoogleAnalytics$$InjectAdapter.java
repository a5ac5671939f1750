/*
 * Dagger 1 binding that builds StatisticsBackendGoogleAnalytics by constructor injection from the
 * Application and a Lazy InstallationManager resolved in attach(). get() passes their values to
 * the constructor, and getDependencies() lists both as get-bindings because nothing is
 * field-injected.
 */
package com.obrera.library.model.manager.statistics;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.InstallationManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatisticsBackendGoogleAnalytics$$InjectAdapter extends Binding<StatisticsBackendGoogleAnalytics>  {
  private Binding<Application> application;
  private Binding<Lazy<InstallationManager>> installationManager;

  public StatisticsBackendGoogleAnalytics$$InjectAdapter() {
    super("com.obrera.library.model.manager.statistics.StatisticsBackendGoogleAnalytics", "members/com.obrera.library.model.manager.statistics.StatisticsBackendGoogleAnalytics", true, StatisticsBackendGoogleAnalytics.class);
    }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    application = (Binding<Application>)linker.requestBinding("com.obrera.library.application.Application", StatisticsBackendGoogleAnalytics.class, getClass().getClassLoader());
    installationManager = (Binding<Lazy<InstallationManager>>)linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.InstallationManager>", StatisticsBackendGoogleAnalytics.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(application);
      getBindings.add(installationManager);
  }

  @Override
  public StatisticsBackendGoogleAnalytics get() {
    // Argument order must match the constructor: application first, then the Lazy manager.
    StatisticsBackendGoogleAnalytics result = new StatisticsBackendGoogleAnalytics(application.get(), installationManager.get());
    return result;
  }
}
