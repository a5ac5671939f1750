/*
 * Dagger binding that builds a SynchronizationTask and fills its injected fields. attach asks the
 * linker for one binding per dependency, getDependencies reports those bindings to the graph, and
 * get creates a task and hands it to injectMembers, which copies each binding's value into the
 * matching field. attach must run before get or injectMembers, because the binding fields stay
 * null until it does.
 */
package com.obrera.library.api.synchronization;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SynchronizationTask$$InjectAdapter extends Binding<SynchronizationTask> {
  private Binding<FolderManager> folderManager;
  private Binding<ProjectManager> projectManager;
  private Binding<SharedPreferences> preferences;
  private Binding<ObreRa> api;
  private Binding<Bus> bus;
  private Binding<Lazy<UserManager>> userManager;
  private Binding<Lazy<LogRecordManager>> logManager;

  public SynchronizationTask$$InjectAdapter() {
    // The first key is the one used to provide the task, the second the one used to inject members
    // into an existing instance; false marks the binding as not a singleton, so each get() returns
    // a new task.
    super("com.obrera.library.api.synchronization.SynchronizationTask", "members/com.obrera.library.api.synchronization.SynchronizationTask", false, SynchronizationTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each request uses the task class as the requester and this adapter's class loader to resolve
    // the key.
    folderManager = (Binding<FolderManager>) linker.requestBinding("com.obrera.library.model.manager.FolderManager", SynchronizationTask.class, getClass().getClassLoader());
    projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", SynchronizationTask.class, getClass().getClassLoader());
    preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", SynchronizationTask.class, getClass().getClassLoader());
    api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", SynchronizationTask.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SynchronizationTask.class, getClass().getClassLoader());
    // The key asks for a Lazy wrapper, so the UserManager itself is only obtained when the task
    // calls get() on it.
    userManager = (Binding<Lazy<UserManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.UserManager>", SynchronizationTask.class, getClass().getClassLoader());
    logManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", SynchronizationTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings are members-injection dependencies and none are get-bindings, because the
    // task is built with its no-argument constructor and filled only through fields.
    injectMembersBindings.add(folderManager);
    injectMembersBindings.add(projectManager);
    injectMembersBindings.add(preferences);
    injectMembersBindings.add(api);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(userManager);
    injectMembersBindings.add(logManager);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public SynchronizationTask get() {
    SynchronizationTask result = new SynchronizationTask();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SynchronizationTask object) {
    // Each assignment reads the binding linked in attach; the two Lazy fields receive wrappers,
    // not the managers themselves.
    object.folderManager = folderManager.get();
    object.projectManager = projectManager.get();
    object.preferences = preferences.get();
    object.api = api.get();
    object.bus = bus.get();
    object.userManager = userManager.get();
    object.logManager = logManager.get();
  }
}
