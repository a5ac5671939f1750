/*
 * Dagger binding for MenuItemListenerGalleryCategory. attach looks up the UserManager and
 * BuiltInDataManager bindings, and get builds the listener with its no-argument constructor.
 * injectMembers then copies one value from each binding into the field of the same name. attach
 * must run before get or injectMembers, because both read the binding fields it assigns.
 */
package com.obrera.library.activity.fragment.gallery;

import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MenuItemListenerGalleryCategory$$InjectAdapter extends Binding<MenuItemListenerGalleryCategory> {
  private Binding<UserManager> userManager;
  private Binding<BuiltInDataManager> builtInDataManager;

  public MenuItemListenerGalleryCategory$$InjectAdapter() {
    // The second key, with the members/ prefix, is the member-injection key; false marks the
    // binding as not a singleton, so each get() builds a new listener.
    super("com.obrera.library.activity.fragment.gallery.MenuItemListenerGalleryCategory", "members/com.obrera.library.activity.fragment.gallery.MenuItemListenerGalleryCategory", false, MenuItemListenerGalleryCategory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", MenuItemListenerGalleryCategory.class, getClass().getClassLoader());
    builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", MenuItemListenerGalleryCategory.class, getClass().getClassLoader());
  }

  /**
   * Both managers are member-injection dependencies only; getBindings stays empty because
   * construction takes no arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(builtInDataManager);
  }

  @Override public MenuItemListenerGalleryCategory get() {
    MenuItemListenerGalleryCategory result = new MenuItemListenerGalleryCategory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MenuItemListenerGalleryCategory object) {
    object.userManager = userManager.get();
    object.builtInDataManager = builtInDataManager.get();
  }

}
