/*
 * Dagger binding that builds HelperPayment and fills its seven injected fields. attach must run
 * first: it asks the Linker for one binding per dependency, keyed by the dependency's fully
 * qualified class name, and stores them in fields. getDependencies then reports those bindings as
 * members-injection dependencies so the graph can link them. get creates the object through its
 * no-argument constructor and passes it to injectMembers, which copies each dependency's current
 * value into the matching field.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.PaymentManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperPayment$$InjectAdapter extends Binding<HelperPayment> {
  private Binding<ApplicationConfiguration> configuration;
  private Binding<StatisticsManager> statisticsManager;
  private Binding<PaymentManager> paymentsManager;
  private Binding<UserManager> userManager;
  private Binding<MenuManager> menuManager;
  private Binding<ProjectManager> projectManager;
  private Binding<Bus> bus;

  public HelperPayment$$InjectAdapter() {
    // The provide key and the "members/"-prefixed key name the same type; true marks the binding
    // as a singleton, matching @Singleton on HelperPayment, and the class is given as the
    // requester.
    super("com.obrera.library.activity.helper.HelperPayment", "members/com.obrera.library.activity.helper.HelperPayment", true, HelperPayment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes HelperPayment.class as the requester and this adapter's class loader for
    // resolving the key; the fields stay null until this runs, so get and injectMembers cannot
    // work before it.
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperPayment.class, getClass().getClassLoader());
    statisticsManager = (Binding<StatisticsManager>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsManager", HelperPayment.class, getClass().getClassLoader());
    paymentsManager = (Binding<PaymentManager>) linker.requestBinding("com.obrera.library.model.payments.PaymentManager", HelperPayment.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperPayment.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", HelperPayment.class, getClass().getClassLoader());
    projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", HelperPayment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperPayment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into injectMembersBindings and none into getBindings, because every dependency
    // reaches the object through field assignment rather than a constructor argument.
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(statisticsManager);
    injectMembersBindings.add(paymentsManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(projectManager);
    injectMembersBindings.add(bus);
  }

  @Override
  public HelperPayment get() {
    HelperPayment result = new HelperPayment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HelperPayment object) {
    object.configuration = configuration.get();
    object.statisticsManager = statisticsManager.get();
    object.paymentsManager = paymentsManager.get();
    object.userManager = userManager.get();
    object.menuManager = menuManager.get();
    object.projectManager = projectManager.get();
    object.bus = bus.get();
  }
}
