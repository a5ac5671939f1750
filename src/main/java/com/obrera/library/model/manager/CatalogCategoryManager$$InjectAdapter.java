/*
 * Lets Dagger build a CatalogCategoryManager. ImageManager goes to the constructor,
 * builtInDataManager is set as a field, and then Manager's own members are injected. attach must
 * run before get or injectMembers, because the bindings stay null until the linker resolves them.
 */
package com.obrera.library.model.manager;

import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CatalogCategoryManager$$InjectAdapter extends Binding<CatalogCategoryManager> {
  private Binding<ImageManager> imageManagerBinding;
  private Binding<BuiltInDataManager> builtInDataManagerBinding;
  private Binding<Manager> supertypeBinding;

  public CatalogCategoryManager$$InjectAdapter() {
    // The third argument true marks the binding as a singleton, in line with the class's
    // @Singleton.
    super("com.obrera.library.model.manager.CatalogCategoryManager", "members/com.obrera.library.model.manager.CatalogCategoryManager", true, CatalogCategoryManager.class);
  }

  @Override
  public void attach(Linker linker) {
    imageManagerBinding = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", CatalogCategoryManager.class, getClass().getClassLoader());
    builtInDataManagerBinding = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", CatalogCategoryManager.class, getClass().getClassLoader());
    supertypeBinding = (Binding<Manager>) linker.requestBinding("members/com.obrera.library.model.manager.Manager", CatalogCategoryManager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor dependency goes into getBindings, while field and supertype injection go
    // into injectMembersBindings.
    getBindings.add(imageManagerBinding);
    injectMembersBindings.add(builtInDataManagerBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public CatalogCategoryManager get() {
    // Fields are injected only after construction, so the constructor cannot use
    // builtInDataManager.
    CatalogCategoryManager result = new CatalogCategoryManager(imageManagerBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CatalogCategoryManager object) {
    object.builtInDataManager = builtInDataManagerBinding.get();
    // Manager's members are injected after this class's own field.
    supertypeBinding.injectMembers(object);
  }
}
