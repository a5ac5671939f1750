package com.obrera.library.activity.fragment.user;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperLicensing;
import com.obrera.library.model.manager.MenuManager;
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
public final class LicenseCheck$$InjectAdapter extends Binding<LicenseCheck> {
  private Binding<HelperLicensing> helperLicensing;
  private Binding<Bus> bus;
  private Binding<MenuManager> menuManager;
  private Binding<OpenLink> openLink;
  private Binding<FragmentController> supertype;

  public LicenseCheck$$InjectAdapter() {
    // Non-null provider key, because this concrete fragment can be built by get.
    super("com.obrera.library.activity.fragment.user.LicenseCheck", "members/com.obrera.library.activity.fragment.user.LicenseCheck", false, LicenseCheck.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    helperLicensing = (Binding<HelperLicensing>) linker.requestBinding("com.obrera.library.activity.helper.HelperLicensing", LicenseCheck.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", LicenseCheck.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", LicenseCheck.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", LicenseCheck.class, getClass().getClassLoader());
    // Requests the members binding of FragmentController so inherited fields are injected too.
    supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", LicenseCheck.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get the dependencies of a binding/provider.  This
   * method can be called at any time after all bindings/providers have been
   * attached.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(helperLicensing);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(openLink);
    // The supertype is a dependency so that it is linked before this binding is used.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance. If other <code>Binding</code>
   * instances are required (such as supertype bindings) they should be
   * injected by this method.
   */
  @Override
  public LicenseCheck get() {
    LicenseCheck result = new LicenseCheck();
    // The constructor runs without dependencies; every field is set only by injectMembers.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override
  public void injectMembers(LicenseCheck object) {
    object.helperLicensing = helperLicensing.get();
    object.bus = bus.get();
    object.menuManager = menuManager.get();
    object.openLink = openLink.get();
    // Inherited fields are filled after this class's own fields.
    supertype.injectMembers(object);
  }

}
