/*
 * Dagger binding that builds the singleton BackgroundExecutorBitmapClient. attach looks up
 * bindings for the three constructor arguments and for the members of the BackgroundExecutorClient
 * superclass. get constructs the client from them and then injects the superclass members. attach
 * has to run before get or injectMembers, since both read the bindings it fills.
 */
package com.obrera.library.services.bitmaploader.background;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorClient;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A per-type binding.
 */
public final class BackgroundExecutorBitmapClient$$InjectAdapter extends Binding<BackgroundExecutorBitmapClient> {
  /**
   * These bindings stay null until attach fills them in.
   */
  private Binding<Application> application;
  private Binding<BitmapCache> cache;
  private Binding<DataManager> dataManager;
  private Binding<BackgroundExecutorClient> supertype;

  public BackgroundExecutorBitmapClient$$InjectAdapter() {
    // Registers both the provision key and the members key for the client class; the true flag
    // matches the @Singleton annotation on the client.
    super("com.obrera.library.services.bitmaploader.background.BackgroundExecutorBitmapClient", "members/com.obrera.library.services.bitmaploader.background.BackgroundExecutorBitmapClient", true, BackgroundExecutorBitmapClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", BackgroundExecutorBitmapClient.class, getClass().getClassLoader());
    cache = (Binding<BitmapCache>) linker.requestBinding("com.obrera.library.services.bitmaploader.cache.BitmapCache", BackgroundExecutorBitmapClient.class, getClass().getClassLoader());
    dataManager = (Binding<DataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.DataManager", BackgroundExecutorBitmapClient.class, getClass().getClassLoader());
    // The superclass binding is looked up by its members key and is used only to inject fields,
    // never to construct an object.
    supertype = (Binding<BackgroundExecutorClient>) linker.requestBinding("members/com.obrera.library.services.backgroundexecutor.BackgroundExecutorClient", BackgroundExecutorBitmapClient.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependencies for an injectable type.  This simply
   * adds the member bindings to the given list.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(application);
    getBindings.add(cache);
    getBindings.add(dataManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BackgroundExecutorBitmapClient get() {
    // The constructor arguments come from the three get bindings, and the superclass fields are
    // injected only afterwards, on the finished object.
    BackgroundExecutorBitmapClient result = new BackgroundExecutorBitmapClient(application.get(), cache.get(), dataManager.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundExecutorBitmapClient object) {
    supertype.injectMembers(object);
  }

}
