/*
 * Dagger binding that builds PaymentMethodAmazon: attach looks up bindings for the three
 * constructor arguments and for the superclass's injectable members, getDependencies reports them
 * to the graph, and get constructs the object and then fills its inherited members. attach must
 * run before get or injectMembers, because the binding fields start out null.
 */
package com.obrera.library.model.payments.paymentmethod;

import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PaymentMethodAmazon$$InjectAdapter extends Binding<PaymentMethodAmazon> {
  private Binding<UserManager> userManager;
  private Binding<PaymentManager> paymentManager;
  private Binding<Bus> bus;
  private Binding<PaymentMethodInApp> supertype;

  public PaymentMethodAmazon$$InjectAdapter() {
    // The first key provides instances and the "members/" key injects fields; true marks the
    // binding as a singleton, matching the @Singleton on PaymentMethodAmazon.
    super("com.obrera.library.model.payments.paymentmethod.PaymentMethodAmazon", "members/com.obrera.library.model.payments.paymentmethod.PaymentMethodAmazon", true, PaymentMethodAmazon.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", PaymentMethodAmazon.class, getClass().getClassLoader());
    paymentManager = (Binding<PaymentManager>) linker.requestBinding("com.obrera.library.model.payments.PaymentManager", PaymentMethodAmazon.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PaymentMethodAmazon.class, getClass().getClassLoader());
    // The "members/" key asks only for PaymentMethodInApp's field and method injector, not its
    // constructor, which is why it is listed under injectMembersBindings.
    supertype = (Binding<PaymentMethodInApp>) linker.requestBinding("members/com.obrera.library.model.payments.paymentmethod.PaymentMethodInApp", PaymentMethodAmazon.class, getClass().getClassLoader(), false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(userManager);
    getBindings.add(paymentManager);
    getBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public PaymentMethodAmazon get() {
    // Construction comes first, then member injection, so the superclass's injected members are
    // set before the instance is returned.
    PaymentMethodAmazon result = new PaymentMethodAmazon(userManager.get(), paymentManager.get(), bus.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies onto the fields and methods of an existing object.
   */
  @Override 
  public void injectMembers(PaymentMethodAmazon object) {
    supertype.injectMembers(object);
  }
}
