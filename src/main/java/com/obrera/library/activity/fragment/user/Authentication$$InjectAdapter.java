package com.obrera.library.activity.fragment.user;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;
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
public final class Authentication$$InjectAdapter extends Binding<Authentication> {
  /**
   * Each binding stays null until attach has run.
   */
  private Binding<Bus> bus;
  private Binding<UserManager> userManager;
  private Binding<OpenLink> openLink;
  private Binding<FragmentController> supertype;

  public Authentication$$InjectAdapter() {
    // Null provider key: an abstract class cannot be built, so this adapter only injects members.
    super(null, "members/com.obrera.library.activity.fragment.user.Authentication", false, Authentication.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Authentication.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", Authentication.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", Authentication.class, getClass().getClassLoader());
    // The last two flags request the members binding of FragmentController, so its fields are
    // injected as well.
    supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", Authentication.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get the dependencies of a binding/provider.  This
   * method can be called at any time after all bindings/providers have been
   * attached.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(openLink);
    // The supertype is listed so the linker resolves it before this binding is used.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override
  public void injectMembers(Authentication object) {
    object.bus = bus.get();
    object.userManager = userManager.get();
    object.openLink = openLink.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
