/*
 * Dagger binding that injects a GalleryRecordManager into MenuItemListenerGallerySort. attach
 * resolves the binding by key, and get constructs the listener with no arguments and fills its
 * manager field through injectMembers.
 */
package com.obrera.library.activity.fragment.gallery;

import com.obrera.library.model.manager.GalleryRecordManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MenuItemListenerGallerySort$$InjectAdapter extends Binding<MenuItemListenerGallerySort> {
  private Binding<GalleryRecordManager> manager;

  public MenuItemListenerGallerySort$$InjectAdapter() {
    // false makes the binding unscoped, so each get() yields a new listener rather than a shared
    // one.
    super("com.obrera.library.activity.fragment.gallery.MenuItemListenerGallerySort", "members/com.obrera.library.activity.fragment.gallery.MenuItemListenerGallerySort", false, MenuItemListenerGallerySort.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    manager = (Binding<GalleryRecordManager>) linker.requestBinding("com.obrera.library.model.manager.GalleryRecordManager", MenuItemListenerGallerySort.class, getClass().getClassLoader());
  }

  /**
   * The manager is a member-injection dependency only, as construction takes no arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(manager);
  }

  @Override public MenuItemListenerGallerySort get() {
    MenuItemListenerGallerySort result = new MenuItemListenerGallerySort();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MenuItemListenerGallerySort object) {
    object.manager = manager.get();
  }

}
