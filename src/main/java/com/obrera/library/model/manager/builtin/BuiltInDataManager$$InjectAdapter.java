/*
 * Builds BuiltInDataManager instances for the Dagger 1 object graph and fills their injected
 * fields. attach asks the Linker for one binding per dependency by its key string, and
 * getDependencies reports those bindings as members-injection dependencies. get creates a
 * BuiltInDataManager with its no-argument constructor and then calls injectMembers, which assigns
 * each field from its binding. attach must run before get or injectMembers, because the binding
 * fields stay null until then.
 */
package com.obrera.library.model.manager.builtin;

import android.content.SharedPreferences;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Holds one binding per injected field of BuiltInDataManager. The four Lazy bindings hand out Lazy
 * wrappers, so those dependencies are only created when the manager first calls get() on them.
 */
public final class BuiltInDataManager$$InjectAdapter extends Binding<BuiltInDataManager> {
  private Binding<Formatter> formatter;
  private Binding<LanguageManager> languageManager;
  private Binding<SharedPreferences> sharedPreferences;
  private Binding<HelperItem> helperItem;
  private Binding<HelperCategory> helperCategory;
  private Binding<HelperCatalog> helperCatalog;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<HelperCache> helperCache;
  private Binding<Application> application;
  private Binding<Lazy<ItemBuilder>> itemBuilder;
  private Binding<Lazy<FromItemProject>> converterProject;
  private Binding<Lazy<DataManager>> dataManager;
  private Binding<Lazy<HelperMaterials>> helperMaterials;

  public BuiltInDataManager$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key. The true flag
    // marks the binding as a singleton, matching the @Singleton annotation on BuiltInDataManager.
    super("com.obrera.library.model.manager.builtin.BuiltInDataManager", "members/com.obrera.library.model.manager.builtin.BuiltInDataManager", true, BuiltInDataManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name. BuiltInDataManager.class is passed as the
    // requesting class so that a missing binding is reported against it.
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", BuiltInDataManager.class, getClass().getClassLoader());
    languageManager = (Binding<LanguageManager>) linker.requestBinding("com.obrera.library.model.manager.LanguageManager", BuiltInDataManager.class, getClass().getClassLoader());
    sharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", BuiltInDataManager.class, getClass().getClassLoader());
    helperItem = (Binding<HelperItem>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperItem", BuiltInDataManager.class, getClass().getClassLoader());
    helperCategory = (Binding<HelperCategory>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperCategory", BuiltInDataManager.class, getClass().getClassLoader());
    helperCatalog = (Binding<HelperCatalog>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperCatalog", BuiltInDataManager.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", BuiltInDataManager.class, getClass().getClassLoader());
    helperCache = (Binding<HelperCache>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperCache", BuiltInDataManager.class, getClass().getClassLoader());
    application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", BuiltInDataManager.class, getClass().getClassLoader());
    // Keys for Lazy dependencies wrap the target type in dagger.Lazy<...>, so the Linker supplies
    // a binding that returns a Lazy instead of the instance itself.
    itemBuilder = (Binding<Lazy<ItemBuilder>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.item.builder.ItemBuilder>", BuiltInDataManager.class, getClass().getClassLoader());
    converterProject = (Binding<Lazy<FromItemProject>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.converter.json.to.FromItemProject>", BuiltInDataManager.class, getClass().getClassLoader());
    dataManager = (Binding<Lazy<DataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.DataManager>", BuiltInDataManager.class, getClass().getClassLoader());
    helperMaterials = (Binding<Lazy<HelperMaterials>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.HelperMaterials>", BuiltInDataManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because all of
    // them are set on fields after construction rather than passed to a constructor.
    injectMembersBindings.add(formatter);
    injectMembersBindings.add(languageManager);
    injectMembersBindings.add(sharedPreferences);
    injectMembersBindings.add(helperItem);
    injectMembersBindings.add(helperCategory);
    injectMembersBindings.add(helperCatalog);
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(helperCache);
    injectMembersBindings.add(application);
    injectMembersBindings.add(itemBuilder);
    injectMembersBindings.add(converterProject);
    injectMembersBindings.add(dataManager);
    injectMembersBindings.add(helperMaterials);
  }

  @Override
  public BuiltInDataManager get() {
    // The constructor takes no arguments, so the instance has null dependency fields until
    // injectMembers fills them.
    BuiltInDataManager result = new BuiltInDataManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BuiltInDataManager object) {
    // Fields are assigned directly, which needs them to be non-private. BuiltInDataManager
    // therefore declares them protected in the same package as this class.
    object.formatter = formatter.get();
    object.languageManager = languageManager.get();
    object.sharedPreferences = sharedPreferences.get();
    object.helperItem = helperItem.get();
    object.helperCategory = helperCategory.get();
    object.helperCatalog = helperCatalog.get();
    object.configuration = configuration.get();
    object.helperCache = helperCache.get();
    object.application = application.get();
    object.itemBuilder = itemBuilder.get();
    object.converterProject = converterProject.get();
    object.dataManager = dataManager.get();
    object.helperMaterials = helperMaterials.get();
  }
}
