/*
 * Dagger binding for the singleton HelperPermissions. attach looks up the Otto Bus binding, which
 * getDependencies reports as a members-injection dependency. get builds the object with its
 * no-argument constructor before injectMembers sets its bus field, so attach must run before get.
 */
package com.obrera.library.activity.helper;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperPermissions$$InjectAdapter extends Binding<HelperPermissions> {
  private Binding<Bus> bus;

  public HelperPermissions$$InjectAdapter() {
    super("com.obrera.library.activity.helper.HelperPermissions", "members/com.obrera.library.activity.helper.HelperPermissions", true, HelperPermissions.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperPermissions.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
  }

  @Override
  public HelperPermissions get() {
    HelperPermissions result = new HelperPermissions();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HelperPermissions object) {
    object.bus = bus.get();
  }
}
