/*
 * Dagger 1 binding that builds StatisticsBackendElteNix through its @Inject constructor. attach()
 * resolves one binding per constructor argument from the Linker, getDependencies() reports them as
 * get-bindings, and get() reads each value and calls the constructor. attach() must therefore run
 * before get(), or the fields it reads are still null.
 */
package com.obrera.library.model.manager.statistics;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.LogRecordManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatisticsBackendElteNix$$InjectAdapter extends Binding<StatisticsBackendElteNix>  {
  private Binding<Application> application;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<Lazy<LogRecordManager>> logRecordManager;
  private Binding<Lazy<InstallationManager>> installationManager;

  public StatisticsBackendElteNix$$InjectAdapter() {
    // Passes the provider key, the members-injection key, true to mark the binding as a singleton
    // (matching @Singleton on the class), and the class that requires it.
    super("com.obrera.library.model.manager.statistics.StatisticsBackendElteNix", "members/com.obrera.library.model.manager.statistics.StatisticsBackendElteNix", true, StatisticsBackendElteNix.class);
    }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    application = (Binding<Application>)linker.requestBinding("com.obrera.library.application.Application", StatisticsBackendElteNix.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>)linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", StatisticsBackendElteNix.class, getClass().getClassLoader());
    // The Lazy keys mean the managers are wrapped rather than created here; the backend resolves
    // them with get() only when it first uses them.
    logRecordManager = (Binding<Lazy<LogRecordManager>>)linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", StatisticsBackendElteNix.class, getClass().getClassLoader());
    installationManager = (Binding<Lazy<InstallationManager>>)linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.InstallationManager>", StatisticsBackendElteNix.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All four go into getBindings because they are constructor arguments; nothing is
      // field-injected, so injectMembersBindings stays empty.
      getBindings.add(application);
      getBindings.add(configuration);
      getBindings.add(logRecordManager);
      getBindings.add(installationManager);
  }

  @Override
  public StatisticsBackendElteNix get() {
    // Argument order must match the constructor: application, configuration, then the two Lazy
    // managers.
    StatisticsBackendElteNix result = new StatisticsBackendElteNix(application.get(), configuration.get(), logRecordManager.get(), installationManager.get());
    return result;
  }
}
