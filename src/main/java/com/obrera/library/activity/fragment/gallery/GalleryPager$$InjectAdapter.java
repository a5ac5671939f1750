/*
 * Supplies GalleryPager instances to a Dagger 1 object graph and fills their injected fields. The
 * linker first calls attach, which looks up one binding per injected field by its key string, plus
 * a members binding for FragmentController. getDependencies then reports all of these so the graph
 * can be checked. Later, get or injectMembers pull a value from each binding into the matching
 * field. The bindings are only set in attach, so get and injectMembers must not run before it.
 */
package com.obrera.library.activity.fragment.gallery;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.model.manager.FavoriteManager;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class GalleryPager$$InjectAdapter extends Binding<GalleryPager> {
  private Binding<GalleryRecordManager> manager;
  private Binding<ImageManager> imageManager;
  private Binding<MenuManager> menuManager;
  private Binding<BuiltInDataManager> builtInDataManager;
  private Binding<FavoriteManager> favoriteManager;
  private Binding<UserManager> userManager;
  private Binding<Bus> bus;
  private Binding<SnapshotManager> snapshotManager;
  private Binding<MenuItemFavoriteListener> menuItemFavoriteListener;
  private Binding<MenuItemListenerGalleryItemSave> menuItemListenerGalleryItemSave;
  /**
   * Binding for the superclass under its members key. It is used only to inject
   * FragmentController's own fields, never to create an instance.
   */
  private Binding<FragmentController> supertype;

  /**
   * Registers GalleryPager under its provide key and its members key. The false argument marks the
   * binding as not a singleton, so each get call builds a new GalleryPager.
   */
  public GalleryPager$$InjectAdapter() {
    super("com.obrera.library.activity.fragment.gallery.GalleryPager", "members/com.obrera.library.activity.fragment.gallery.GalleryPager", false, GalleryPager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified type. It passes GalleryPager as the
    // requester and this class's loader so the linker can resolve and report the key.
    manager = (Binding<GalleryRecordManager>) linker.requestBinding("com.obrera.library.model.manager.GalleryRecordManager", GalleryPager.class, getClass().getClassLoader());
    imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", GalleryPager.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", GalleryPager.class, getClass().getClassLoader());
    builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", GalleryPager.class, getClass().getClassLoader());
    favoriteManager = (Binding<FavoriteManager>) linker.requestBinding("com.obrera.library.model.manager.FavoriteManager", GalleryPager.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", GalleryPager.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", GalleryPager.class, getClass().getClassLoader());
    snapshotManager = (Binding<SnapshotManager>) linker.requestBinding("com.obrera.library.model.manager.SnapshotManager", GalleryPager.class, getClass().getClassLoader());
    menuItemFavoriteListener = (Binding<MenuItemFavoriteListener>) linker.requestBinding("com.obrera.library.activity.fragment.gallery.MenuItemFavoriteListener", GalleryPager.class, getClass().getClassLoader());
    menuItemListenerGalleryItemSave = (Binding<MenuItemListenerGalleryItemSave>) linker.requestBinding("com.obrera.library.activity.fragment.gallery.MenuItemListenerGalleryItemSave", GalleryPager.class, getClass().getClassLoader());
    // The members prefix asks for a binding that only injects fields into an existing
    // FragmentController, which is what the superclass step in injectMembers needs.
    supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", GalleryPager.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eleven bindings go into the members set and none into the get set. GalleryPager is built
    // with its no-argument constructor, so every dependency arrives through fields.
    injectMembersBindings.add(manager);
    injectMembersBindings.add(imageManager);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(builtInDataManager);
    injectMembersBindings.add(favoriteManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(snapshotManager);
    injectMembersBindings.add(menuItemFavoriteListener);
    injectMembersBindings.add(menuItemListenerGalleryItemSave);
    injectMembersBindings.add(supertype);
  }

  @Override
  public GalleryPager get() {
    // Construction uses the no-argument constructor; the instance is only usable after
    // injectMembers has filled its fields.
    GalleryPager result = new GalleryPager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GalleryPager object) {
    // Fields are assigned in declaration order. If a binding's get throws, the exception aborts
    // the rest and leaves the later fields unset.
    object.manager = manager.get();
    object.imageManager = imageManager.get();
    object.menuManager = menuManager.get();
    object.builtInDataManager = builtInDataManager.get();
    object.favoriteManager = favoriteManager.get();
    object.userManager = userManager.get();
    object.bus = bus.get();
    object.snapshotManager = snapshotManager.get();
    object.menuItemFavoriteListener = menuItemFavoriteListener.get();
    object.menuItemListenerGalleryItemSave = menuItemListenerGalleryItemSave.get();
    // Superclass fields are filled last by delegating to the FragmentController members binding,
    // so fields of both classes are set once this returns.
    supertype.injectMembers(object);
  }

}
