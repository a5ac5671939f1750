/*
 * Builds and fills About for the Dagger object graph. attach requests bindings for the seven
 * injected fields and for the members of the Dialog base class. getDependencies lists all eight as
 * members-injection dependencies, since About is created with its no-argument constructor.
 * injectMembers copies each binding's value into the matching field and then injects the inherited
 * fields.
 */
package com.obrera.library.activity.fragment.dialog.about;

import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class About$$InjectAdapter extends Binding<About> {
  private Binding<ApplicationConfiguration> configuration;
  private Binding<UserManager> userManager;
  private Binding<Bus> bus;
  private Binding<MenuManager> menuManager;
  private Binding<InstallationManager> installationManager;
  private Binding<SupportViewFactory> supportViewFactory;
  private Binding<OpenLink> openLink;
  private Binding<Dialog> supertype;

  public About$$InjectAdapter() {
    // Provide key and members key for About; false marks it as not a singleton, so each get call
    // creates a new dialog.
    super("com.obrera.library.activity.fragment.dialog.about.About", "members/com.obrera.library.activity.fragment.dialog.about.About", false, About.class);
  }

  @Override
  public void attach(Linker linker) {
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", About.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", About.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", About.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", About.class, getClass().getClassLoader());
    installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", About.class, getClass().getClassLoader());
    supportViewFactory = (Binding<SupportViewFactory>) linker.requestBinding("com.obrera.library.activity.fragment.dialog.about.SupportViewFactory", About.class, getClass().getClassLoader());
    openLink = (Binding<OpenLink>) linker.requestBinding("com.obrera.library.widget.openlink.OpenLink", About.class, getClass().getClassLoader());
    // The "members/" key asks only for the base class's field injection, not for a way to
    // construct Dialog.
    supertype = (Binding<Dialog>) linker.requestBinding("members/com.obrera.library.activity.fragment.dialog.Dialog", About.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(installationManager);
    injectMembersBindings.add(supportViewFactory);
    injectMembersBindings.add(openLink);
    injectMembersBindings.add(supertype);
  }

  @Override
  public About get() {
    About result = new About();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(About object) {
    // createContentView and the text loaders read these fields, so a dialog that skipped this
    // injection would find them null.
    object.configuration = configuration.get();
    object.userManager = userManager.get();
    object.bus = bus.get();
    object.menuManager = menuManager.get();
    object.installationManager = installationManager.get();
    object.supportViewFactory = supportViewFactory.get();
    object.openLink = openLink.get();
    // Runs after the subclass fields, letting the base-class binding fill its own fields.
    supertype.injectMembers(object);
  }

}
