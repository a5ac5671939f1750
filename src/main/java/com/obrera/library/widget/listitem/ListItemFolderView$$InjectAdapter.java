/*
 * Members-injection binding for ListItemFolderView. attach requests a binding for each field type
 * by its fully qualified class name, getDependencies reports those three bindings to the linker,
 * and injectMembers copies their current instances into the view's FolderManager, Bus and
 * MenuManager fields.
 */
package com.obrera.library.widget.listitem;

import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.MenuManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ListItemFolderView$$InjectAdapter extends Binding<ListItemFolderView> {
  private Binding<FolderManager> folderManager;
  private Binding<Bus> bus;
  private Binding<MenuManager> menuManager;

  public ListItemFolderView$$InjectAdapter() {
    // The null provide key and "members/" key mean this binding only fills fields; it never
    // constructs the view. false marks it as not a singleton.
    super(null, "members/com.obrera.library.widget.listitem.ListItemFolderView", false, ListItemFolderView.class);
  }

  /**
   * Used by the injector to prepare to inject types.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    folderManager = (Binding<FolderManager>) linker.requestBinding("com.obrera.library.model.manager.FolderManager", ListItemFolderView.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ListItemFolderView.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", ListItemFolderView.class, getClass().getClassLoader());
  }

  /**
   * Used to retrieve any other bindings that this binding depends on,
   * including those with scoped dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(folderManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(menuManager);
  }

  /**
   * Fulfill members requiring injection.
   */
  @Override
  public void injectMembers(ListItemFolderView object) {
    // attach must have run first; otherwise these binding fields are still null.
    object.folderManager = folderManager.get();
    object.bus = bus.get();
    object.menuManager = menuManager.get();
  }
}
