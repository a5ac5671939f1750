/*
 * Supplies MenuItemFavoriteListener instances to a Dagger 1 object graph. attach resolves the
 * single FavoriteManager binding, and getDependencies reports it as a field dependency. get builds
 * a listener with its no-argument constructor, then injectMembers sets favoriteManager from that
 * binding.
 */
package com.obrera.library.activity.fragment.gallery;

import com.obrera.library.model.manager.FavoriteManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MenuItemFavoriteListener$$InjectAdapter extends Binding<MenuItemFavoriteListener> {
  private Binding<FavoriteManager> favoriteManager;

  public MenuItemFavoriteListener$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get returns a new listener.
    super("com.obrera.library.activity.fragment.gallery.MenuItemFavoriteListener", "members/com.obrera.library.activity.fragment.gallery.MenuItemFavoriteListener", false, MenuItemFavoriteListener.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The binding stays null until this runs, so get and injectMembers depend on attach having
    // been called first.
    favoriteManager = (Binding<FavoriteManager>) linker.requestBinding("com.obrera.library.model.manager.FavoriteManager", MenuItemFavoriteListener.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(favoriteManager);
  }

  @Override
  public MenuItemFavoriteListener get() {
    MenuItemFavoriteListener result = new MenuItemFavoriteListener();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MenuItemFavoriteListener object) {
    object.favoriteManager = favoriteManager.get();
  }

}
