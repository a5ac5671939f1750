/*
 * Builds and fills HelperActivityMainStartup objects for the dependency graph without a singleton
 * scope, so each request yields a fresh object. The linker first resolves ten bindings by their
 * string keys in attach. getDependencies then reports all of them as member-injection
 * dependencies, and get or injectMembers copies each resolved value into the matching field of the
 * target. Nine of the values are Lazy wrappers, so the managers, bus, configuration and content
 * helpers they stand for are not built by injection itself; only SharedPreferences is resolved
 * directly.
 */
package com.obrera.library.activity.helper;

import android.content.SharedPreferences;

import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Extends Binding so the linker can treat the startup helper like any other dependency; the type
 * argument fixes what get returns.
 */
public final class HelperActivityMainStartup$$InjectAdapter extends Binding<HelperActivityMainStartup> {
  /**
   * Each binding field stays null until attach runs, so get and injectMembers rely on linking
   * having happened first.
   */
  private Binding<Lazy<UserManager>> userManager;
  private Binding<Lazy<BuiltInDataManager>> builtInDataManager;
  private Binding<Lazy<ImageManager>> imageManager;
  private Binding<Lazy<TextureManager>> textureManager;
  private Binding<Lazy<MetricUnitManager>> metricUnitManager;
  private Binding<Lazy<Bus>> bus;
  private Binding<Lazy<ApplicationConfiguration>> configuration;
  private Binding<Lazy<HelperActivityMainContent>> helperProvider;
  private Binding<Lazy<HelperActivityProject3DCardboardContent>> helperProviderProject3DCardboard;
  private Binding<SharedPreferences> sharedPreferences;

  public HelperActivityMainStartup$$InjectAdapter() {
    // The first key is the provide key used when the class is requested as a dependency, and the
    // second is the members key used for field injection. Both spell the fully qualified class
    // name, so a rename or package move must change these strings too.
    super("com.obrera.library.activity.helper.HelperActivityMainStartup", "members/com.obrera.library.activity.helper.HelperActivityMainStartup", NOT_SINGLETON, HelperActivityMainStartup.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key must match exactly the key under which that type is provided, including the
    // dagger.Lazy prefix, or this binding cannot be linked. The startup class is passed as the
    // type that requires it.
    userManager = (Binding<Lazy<UserManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.UserManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
    builtInDataManager = (Binding<Lazy<BuiltInDataManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.builtin.BuiltInDataManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
    imageManager = (Binding<Lazy<ImageManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.ImageManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
    textureManager = (Binding<Lazy<TextureManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.TextureManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
    metricUnitManager = (Binding<Lazy<MetricUnitManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.MetricUnitManager>", HelperActivityMainStartup.class, getClass().getClassLoader());
    bus = (Binding<Lazy<Bus>>) linker.requestBinding("dagger.Lazy<com.squareup.otto.Bus>", HelperActivityMainStartup.class, getClass().getClassLoader());
    configuration = (Binding<Lazy<ApplicationConfiguration>>) linker.requestBinding("dagger.Lazy<com.obrera.library.application.ApplicationConfiguration>", HelperActivityMainStartup.class, getClass().getClassLoader());
    helperProvider = (Binding<Lazy<HelperActivityMainContent>>) linker.requestBinding("dagger.Lazy<com.obrera.library.activity.helper.HelperActivityMainContent>", HelperActivityMainStartup.class, getClass().getClassLoader());
    helperProviderProject3DCardboard = (Binding<Lazy<HelperActivityProject3DCardboardContent>>) linker.requestBinding("dagger.Lazy<com.obrera.library.activity.helper.HelperActivityProject3DCardboardContent>", HelperActivityMainStartup.class, getClass().getClassLoader());
    // SharedPreferences is requested without a Lazy wrapper, so it is resolved in full at
    // injection time.
    sharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", HelperActivityMainStartup.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather the dependencies of a component.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because the no-argument constructor needs no inputs. A new
    // injected field needs its binding added here as well as in attach and injectMembers.
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(builtInDataManager);
    injectMembersBindings.add(imageManager);
    injectMembersBindings.add(textureManager);
    injectMembersBindings.add(metricUnitManager);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(configuration);
    injectMembersBindings.add(helperProvider);
    injectMembersBindings.add(helperProviderProject3DCardboard);
    injectMembersBindings.add(sharedPreferences);
  }

  /**
   * Constructs the helper with its no-argument constructor, then runs the same field injection
   * that injectMembers performs.
   */
  @Override
  public HelperActivityMainStartup get() {
    HelperActivityMainStartup result = new HelperActivityMainStartup();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HelperActivityMainStartup object) {
    // Fields are assigned in the order the bindings were requested. The Lazy values are only
    // handles, so the managers they stand for are built when the startup helper calls get on them.
    object.userManager = userManager.get();
    object.builtInDataManager = builtInDataManager.get();
    object.imageManager = imageManager.get();
    object.textureManager = textureManager.get();
    object.metricUnitManager = metricUnitManager.get();
    object.bus = bus.get();
    object.configuration = configuration.get();
    object.helperProvider = helperProvider.get();
    object.helperProviderProject3DCardboard = helperProviderProject3DCardboard.get();
    object.sharedPreferences = sharedPreferences.get();
  }

}
