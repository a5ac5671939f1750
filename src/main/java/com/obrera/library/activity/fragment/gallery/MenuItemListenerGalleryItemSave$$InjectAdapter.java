/*
 * Dagger binding for MenuItemListenerGalleryItemSave. attach requests the ImageManager and
 * SnapshotManager bindings, get builds the listener through its no-argument constructor, and
 * injectMembers sets both fields from those bindings. attach must run first, since get and
 * injectMembers read the binding fields it assigns.
 */
package com.obrera.library.activity.fragment.gallery;

import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.SnapshotManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MenuItemListenerGalleryItemSave$$InjectAdapter extends Binding<MenuItemListenerGalleryItemSave> {
  private Binding<ImageManager> imageManager;
  private Binding<SnapshotManager> snapshotManager;

  public MenuItemListenerGalleryItemSave$$InjectAdapter() {
    // Provide key, members key with the members/ prefix, and false for not a singleton, so every
    // get() returns a fresh listener.
    super("com.obrera.library.activity.fragment.gallery.MenuItemListenerGalleryItemSave", "members/com.obrera.library.activity.fragment.gallery.MenuItemListenerGalleryItemSave", false, MenuItemListenerGalleryItemSave.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", MenuItemListenerGalleryItemSave.class, getClass().getClassLoader());
    snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", MenuItemListenerGalleryItemSave.class, getClass().getClassLoader());
  }

  /**
   * Both managers are listed only as member-injection dependencies, since construction needs no
   * arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imageManager);
    injectMembersBindings.add(snapshotManager);
  }

  @Override public MenuItemListenerGalleryItemSave get() {
    MenuItemListenerGalleryItemSave result = new MenuItemListenerGalleryItemSave();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MenuItemListenerGalleryItemSave object) {
    object.imageManager = imageManager.get();
    object.snapshotManager = snapshotManager.get();
  }

}
