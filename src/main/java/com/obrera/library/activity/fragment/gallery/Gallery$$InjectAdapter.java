/*
 * Fills the nine injected fields of an existing Gallery for Dagger. attach looks up one binding
 * per field by its key through the Linker, and it also looks up FragmentController's members
 * binding. getDependencies reports all of these so the graph can link them before use.
 * injectMembers copies each binding's value into the matching field and then passes the same
 * object to the superclass binding. attach must run before the other two methods, because until
 * then every binding field is null.
 */
package com.obrera.library.activity.fragment.gallery;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * The null provide key and the members/ key make this a members-only binding: it fills a Gallery
 * created elsewhere and never builds one itself. The false flag marks it as not a singleton.
 */
public final class Gallery$$InjectAdapter extends Binding<Gallery> {
  private Binding<GalleryRecordManager> manager;
  private Binding<ImageManager> imageManager;
  private Binding<Bus> bus;
  private Binding<MenuManager> menuManager;
  private Binding<BuiltInDataManager> builtInDataManager;
  private Binding<UserManager> userManager;
  private Binding<ApplicationConfiguration> applicationConfiguration;
  private Binding<MenuItemListenerGallerySort> menuItemListenerGallerySort;
  private Binding<MenuItemListenerGalleryCategory> menuItemListenerGalleryCategory;
  /**
   * Members binding of the superclass, used to fill the fields Gallery inherits from
   * FragmentController.
   */
  private Binding<FragmentController> supertype;

  public Gallery$$InjectAdapter() {
    super(null, "members/com.obrera.library.activity.fragment.gallery.Gallery", false, Gallery.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name, with Gallery named as the requester
    // and this class's loader used to resolve the binding.
    manager = (Binding<GalleryRecordManager>) linker.requestBinding("com.obrera.library.model.manager.GalleryRecordManager", Gallery.class, getClass().getClassLoader());
    imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", Gallery.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Gallery.class, getClass().getClassLoader());
    menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", Gallery.class, getClass().getClassLoader());
    builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", Gallery.class, getClass().getClassLoader());
    userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", Gallery.class, getClass().getClassLoader());
    applicationConfiguration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", Gallery.class, getClass().getClassLoader());
    menuItemListenerGallerySort = (Binding<MenuItemListenerGallerySort>) linker.requestBinding("com.obrera.library.activity.fragment.gallery.MenuItemListenerGallerySort", Gallery.class, getClass().getClassLoader());
    menuItemListenerGalleryCategory = (Binding<MenuItemListenerGalleryCategory>) linker.requestBinding("com.obrera.library.activity.fragment.gallery.MenuItemListenerGalleryCategory", Gallery.class, getClass().getClassLoader());
    // The members/ prefix asks for FragmentController's injector rather than a provider of
    // FragmentController instances, so the inherited fields are filled as well.
    supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", Gallery.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Only injectMembersBindings is filled. getBindings stays empty because no Gallery is
   * constructed here, so there are no constructor dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(manager);
    injectMembersBindings.add(imageManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(menuManager);
    injectMembersBindings.add(builtInDataManager);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(applicationConfiguration);
    injectMembersBindings.add(menuItemListenerGallerySort);
    injectMembersBindings.add(menuItemListenerGalleryCategory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(Gallery object) {
    // Each get() resolves its dependency at the moment of injection, so what the fragment receives
    // depends on how that binding is scoped.
    object.manager = manager.get();
    object.imageManager = imageManager.get();
    object.bus = bus.get();
    object.menuManager = menuManager.get();
    object.builtInDataManager = builtInDataManager.get();
    object.userManager = userManager.get();
    object.applicationConfiguration = applicationConfiguration.get();
    object.menuItemListenerGallerySort = menuItemListenerGallerySort.get();
    object.menuItemListenerGalleryCategory = menuItemListenerGalleryCategory.get();
    // Gallery's own fields are set first and the inherited ones last, through the superclass
    // binding.
    supertype.injectMembers(object);
  }

}
