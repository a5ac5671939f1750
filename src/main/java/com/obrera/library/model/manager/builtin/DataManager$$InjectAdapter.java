/*
 * Supplies DataManager instances to a Dagger object graph. attach looks up a binding for each of
 * the eight DataManager constructor dependencies by its string key. getDependencies reports those
 * bindings to the graph, and get builds a DataManager from their current values. attach must run
 * before get or getDependencies, because until then every binding field is null.
 */
package com.obrera.library.model.manager.builtin;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * An injector for com.obrera.library.model.manager.builtin.DataManager.  Use this to inject
 * the members of an instance of com.obrera.library.model.manager.builtin.DataManager.
 */
public final class DataManager$$InjectAdapter extends Binding<DataManager> {
  /**
   * Each field holds the binding for one DataManager constructor parameter, and all of them stay
   * null until attach fills them.
   */
  private Binding<Application> application;
  private Binding<BackgroundExecutorFileClient> client;
  private Binding<ObreRa> api;
  private Binding<SharedPreferences> preferences;
  private Binding<BuiltInDataManager> builtInDataManager;
  private Binding<Lazy<UserManager>> userManager;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<HelperMaterials> helperMaterials;

  public DataManager$$InjectAdapter() {
    // Passes the key DataManager is provided under and its members-injection key. The true marks
    // the binding as a singleton, matching @Singleton on DataManager, and DataManager.class is
    // given as the class requiring the dependencies.
    super("com.obrera.library.model.manager.builtin.DataManager", "members/com.obrera.library.model.manager.builtin.DataManager", true, DataManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", DataManager.class, getClass().getClassLoader());
    client = (Binding<BackgroundExecutorFileClient>) linker.requestBinding("com.obrera.library.services.filedownloader.BackgroundExecutorFileClient", DataManager.class, getClass().getClassLoader());
    api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", DataManager.class, getClass().getClassLoader());
    preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", DataManager.class, getClass().getClassLoader());
    builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", DataManager.class, getClass().getClassLoader());
    // The key names the Lazy wrapper rather than UserManager itself. DataManager therefore gets a
    // deferred handle, and UserManager is built only when DataManager first calls get on it.
    userManager = (Binding<Lazy<UserManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.UserManager>", DataManager.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", DataManager.class, getClass().getClassLoader());
    helperMaterials = (Binding<HelperMaterials>) linker.requestBinding("com.obrera.library.model.manager.builtin.HelperMaterials", DataManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into getBindings. injectMembersBindings is left untouched because
    // every dependency arrives through the constructor.
    getBindings.add(application);
    getBindings.add(client);
    getBindings.add(api);
    getBindings.add(preferences);
    getBindings.add(builtInDataManager);
    getBindings.add(userManager);
    getBindings.add(configuration);
    getBindings.add(helperMaterials);
  }

  @Override
  public DataManager get() {
    // Arguments must follow the DataManager constructor's parameter order. api and helperMaterials
    // are not stored by DataManager; its constructor only hands them to HelperDataUpdate.
    DataManager result = new DataManager(application.get(), client.get(), api.get(), preferences.get(), builtInDataManager.get(), userManager.get(), configuration.get(), helperMaterials.get());
    return result;
  }

}
