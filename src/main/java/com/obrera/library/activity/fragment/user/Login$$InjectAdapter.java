package com.obrera.library.activity.fragment.user;

import com.obrera.library.model.manager.MenuManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding, unlike a provider, contains members injections
 * in addition to instantiation. With JIT bindings, dependencies
 * must declare injectable members rather than superclasses having
 * them discovered automatically.
 */
public final class Login$$InjectAdapter extends Binding<Login> {
  /**
   * Resolved in attach and null until then.
   */
  private Binding<MenuManager> menuManager;
  private Binding<Bus> bus;
  private Binding<Authentication> supertype;

  public Login$$InjectAdapter() {
    // Provider key present, so get can build a Login; the members key lets an existing instance be
    // injected.
    super("com.obrera.library.activity.fragment.user.Login", "members/com.obrera.library.activity.fragment.user.Login", false, Login.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", Login.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Login.class, getClass().getClassLoader());
    // Chains to Authentication's members binding, which in turn injects FragmentController.
    supertype = (Binding<Authentication>) linker.requestBinding("members/com.obrera.library.activity.fragment.user.Authentication", Login.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get the dependencies of a binding/provider.  This
   * method can be called at any time after all bindings/providers have been
   * attached.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(bus);
    // The supertype is listed so the linker attaches the whole chain.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance. If other <code>Binding</code>
   * instances are required (such as supertype bindings) they should be
   * injected by this method.
   */
  @Override
  public Login get() {
    Login result = new Login();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override
  public void injectMembers(Login object) {
    object.menuManager = menuManager.get();
    // This sets Login.bus only; Authentication.bus is set by the supertype call.
    object.bus = bus.get();
    supertype.injectMembers(object);
  }

}
