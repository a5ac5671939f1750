/*
 * Dagger binding that builds and injects PaymentMethodGooglePlayInApp. attach asks the Linker for
 * a binding for each dependency. getDependencies reports which of those feed the constructor and
 * which feed field injection. get builds the object with the three-argument constructor and then
 * runs injectMembers, which fills five fields and hands the rest to the PaymentMethodInApp members
 * binding. attach has to run before get or injectMembers, because every binding field is null
 * until then.
 */
package com.obrera.library.model.payments.paymentmethod;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PaymentMethodGooglePlayInApp$$InjectAdapter extends Binding<PaymentMethodGooglePlayInApp> {
  private Binding<ObreRa> api;
  private Binding<LogRecordManager> logRecordManager;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<Formatter> formatter;
  private Binding<Application> application;
  private Binding<UserManager> userManager;
  private Binding<PaymentManager> paymentManager;
  private Binding<Bus> bus;
  private Binding<PaymentMethodInApp> supertype;

  public PaymentMethodGooglePlayInApp$$InjectAdapter() {
    // The first key is the provide key and the second is the members-injection key. The true flag
    // marks the binding as a singleton, which matches the @Singleton annotation on the class.
    super("com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp", "members/com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp", true, PaymentMethodGooglePlayInApp.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    logRecordManager = (Binding<LogRecordManager>) linker.requestBinding("com.obrera.library.model.manager.LogRecordManager", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    paymentManager = (Binding<PaymentManager>) linker.requestBinding("com.obrera.library.model.payments.PaymentManager", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader());
    // Unlike the other requests, this one asks for the superclass's members-injection key. Only
    // field injection of PaymentMethodInApp is delegated to it, and it never constructs anything.
    supertype = (Binding<PaymentMethodInApp>) linker.requestBinding("members/com.obrera.library.model.payments.paymentmethod.PaymentMethodInApp", PaymentMethodGooglePlayInApp.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field-injected dependencies go into injectMembersBindings. userManager, paymentManager and
    // bus go into getBindings, because get passes them to the constructor.
    injectMembersBindings.add(api);
    injectMembersBindings.add(logRecordManager);
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(application);
    getBindings.add(userManager);
    getBindings.add(paymentManager);
    getBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PaymentMethodGooglePlayInApp get() {
    // The constructor receives the three getBindings values, so the injected fields are still null
    // while the constructor and super constructor run.
    PaymentMethodGooglePlayInApp result = new PaymentMethodGooglePlayInApp(userManager.get(), paymentManager.get(), bus.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PaymentMethodGooglePlayInApp object) {
    object.api = api.get();
    object.logRecordManager = logRecordManager.get();
    object.configuration = configuration.get();
    object.formatter = formatter.get();
    object.application = application.get();
    // The subclass fields are assigned first, then the superclass binding injects the
    // PaymentMethodInApp members on the same object.
    supertype.injectMembers(object);
  }
}
