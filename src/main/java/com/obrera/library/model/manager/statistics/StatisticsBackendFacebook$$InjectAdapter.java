/*
 * Dagger 1 binding for StatisticsBackendFacebook, which uses field injection: get() calls the
 * no-argument constructor and then injectMembers() fills the two @Inject fields from the bindings
 * attach() resolved. Because both are members bindings, getDependencies() lists them in
 * injectMembersBindings rather than getBindings.
 */
package com.obrera.library.model.manager.statistics;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatisticsBackendFacebook$$InjectAdapter extends Binding<StatisticsBackendFacebook>  {
  private Binding<ApplicationConfiguration> configuration;
  private Binding<Lazy<InstallationManager>> installationManager;

  public StatisticsBackendFacebook$$InjectAdapter() {
    super("com.obrera.library.model.manager.statistics.StatisticsBackendFacebook", "members/com.obrera.library.model.manager.statistics.StatisticsBackendFacebook", true, StatisticsBackendFacebook.class);
    }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    configuration = (Binding<ApplicationConfiguration>)linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", StatisticsBackendFacebook.class, getClass().getClassLoader());
    installationManager = (Binding<Lazy<InstallationManager>>)linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.InstallationManager>", StatisticsBackendFacebook.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(configuration);
      injectMembersBindings.add(installationManager);
  }

  @Override
  public StatisticsBackendFacebook get() {
    StatisticsBackendFacebook result = new StatisticsBackendFacebook();
    // Until this runs the fields are null, and isEnabled() on the new instance would throw a
    // NullPointerException.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StatisticsBackendFacebook object) {
    // Writes the protected fields directly, which works because this adapter is in the backend's
    // package.
    object.configuration = configuration.get();
    object.installationManager = installationManager.get();
  }
}
