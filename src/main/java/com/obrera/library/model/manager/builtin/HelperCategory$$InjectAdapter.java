/*
 * Creates HelperCategory instances and fills their four injected fields. attach must run first to
 * resolve the bindings by string key. HelperCategory has no constructor arguments, so
 * getDependencies lists all four as member bindings, and get calls the no-argument constructor and
 * then injectMembers.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.LanguageManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperCategory$$InjectAdapter extends Binding<HelperCategory> {
  private Binding<Lazy<BuiltInDataManager>> builtInDataManager;
  private Binding<HelperCatalog> helperCatalog;
  private Binding<Application> application;
  private Binding<LanguageManager> languageManager;

  public HelperCategory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on HelperCategory.
    super("com.obrera.library.model.manager.builtin.HelperCategory", "members/com.obrera.library.model.manager.builtin.HelperCategory", true, HelperCategory.class);
  }

  @Override
  public void attach(final Linker linker) {
    this.builtInDataManager = (Binding<Lazy<BuiltInDataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.BuiltInDataManager>", HelperCategory.class, this.getClass().getClassLoader());
    // HelperCatalog is requested directly, not through Lazy, so injecting a HelperCategory also
    // obtains the HelperCatalog instance; only BuiltInDataManager stays lazy.
    this.helperCatalog = (Binding<HelperCatalog>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperCatalog", HelperCategory.class, this.getClass().getClassLoader());
    this.application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", HelperCategory.class, this.getClass().getClassLoader());
    this.languageManager = (Binding<LanguageManager>) linker.requestBinding("com.obrera.library.model.manager.LanguageManager", HelperCategory.class, this.getClass().getClassLoader());
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this.builtInDataManager);
    injectMembersBindings.add(this.helperCatalog);
    injectMembersBindings.add(this.application);
    injectMembersBindings.add(this.languageManager);
  }

  @Override
  public HelperCategory get() {
    HelperCategory result = new HelperCategory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(final HelperCategory object) {

    // Application and LanguageManager are set as plain instances, unlike HelperCatalog's Lazy
    // fields of the same types.
    object.builtInDataManager = this.builtInDataManager.get();
    object.helperCatalog = this.helperCatalog.get();
    object.application = this.application.get();
    object.languageManager = this.languageManager.get();
  }

}
