/*
 * Builds HelperCatalog instances for the Dagger object graph and fills their injected fields.
 * attach must run first: it asks the Linker, by string key, for two constructor bindings (a lazy
 * BuiltInDataManager and the ApplicationConfiguration) and four member bindings. getDependencies
 * reports those bindings so the graph can be checked. get calls the two-argument constructor and
 * then injectMembers, which sets four fields on the new instance.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.LanguageManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperCatalog$$InjectAdapter extends Binding<HelperCatalog> {
  private Binding<Lazy<BuiltInDataManager>> parameter_builtInDataManager;
  private Binding<ApplicationConfiguration> parameter_applicationConfiguration;

  private Binding<Lazy<BuiltInDataManager>> field_builtInDataManager;
  private Binding<Lazy<LanguageManager>> field_languageManager;
  private Binding<Lazy<Application>> field_application;
  private Binding<HelperCache> field_helperCache;

  public HelperCatalog$$InjectAdapter() {
    // The first key provides instances and the second injects members into an existing one. The
    // true flag marks the binding as a singleton, matching @Singleton on HelperCatalog.
    super("com.obrera.library.model.manager.builtin.HelperCatalog", "members/com.obrera.library.model.manager.builtin.HelperCatalog", true, HelperCatalog.class);
  }

  @Override
  public void attach(final Linker linker) {
    this.parameter_builtInDataManager = (Binding<Lazy<BuiltInDataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.BuiltInDataManager>", HelperCatalog.class, this.getClass().getClassLoader());
    this.parameter_applicationConfiguration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperCatalog.class, this.getClass().getClassLoader());

    // The same Lazy key is requested again for the field. injectMembers later writes this
    // binding's value over the one the constructor stored.
    this.field_builtInDataManager = (Binding<Lazy<BuiltInDataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.BuiltInDataManager>", HelperCatalog.class, this.getClass().getClassLoader());
    this.field_languageManager = (Binding<Lazy<LanguageManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LanguageManager>", HelperCatalog.class, this.getClass().getClassLoader());
    this.field_application = (Binding<Lazy<Application>>) linker.requestBinding("dagger.Lazy<com.obrera.library.application.Application>", HelperCatalog.class, this.getClass().getClassLoader());
    this.field_helperCache = (Binding<HelperCache>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperCache", HelperCatalog.class, this.getClass().getClassLoader());
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go in the first set and field values in the second, matching how get
    // and injectMembers use them.
    getBindings.add(this.parameter_builtInDataManager);
    getBindings.add(this.parameter_applicationConfiguration);

    injectMembersBindings.add(this.field_builtInDataManager);
    injectMembersBindings.add(this.field_languageManager);
    injectMembersBindings.add(this.field_application);
    injectMembersBindings.add(this.field_helperCache);
  }

  @Override
  public HelperCatalog get() {
    HelperCatalog result = new HelperCatalog(this.parameter_builtInDataManager.get(), this.parameter_applicationConfiguration.get());
    // Fields are filled only after construction, so the constructor can rely only on its own two
    // arguments, not on languageManager, application or helperCache.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(final HelperCatalog object) {

    object.builtInDataManager = this.field_builtInDataManager.get();
    object.languageManager = this.field_languageManager.get();
    object.application = this.field_application.get();
    object.helperCache = this.field_helperCache.get();
  }

}
