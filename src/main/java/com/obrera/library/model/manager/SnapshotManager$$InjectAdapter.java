/*
 * Tells Dagger's linker how to build a SnapshotManager. attach looks up one binding per
 * constructor argument by its string key, plus the member-injection binding of the Manager
 * superclass. getDependencies reports those same bindings to the graph. get resolves each
 * argument, calls the constructor, then runs injectMembers, which hands the new object to the
 * superclass binding. attach must have run before get or injectMembers, because every binding
 * field is null until then.
 */
package com.obrera.library.model.manager;

import com.obrera.library.activity.helper.HelperExportToFile;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SnapshotManager>} wrapping field and constructor
 * bindings and injecting fields and methods for the {@link SnapshotManager}
 * class.
 *
 * @see SnapshotManager
 */
public final class SnapshotManager$$InjectAdapter extends Binding<SnapshotManager> {
  /**
   * Each field holds the binding that attach resolved for one constructor parameter. The Lazy ones
   * supply a Lazy wrapper rather than a built instance.
   */
  private Binding<ObreRa> api;
  private Binding<FolderManager> folderManager;
  private Binding<ImageManager> imageManager;
  private Binding<Lazy<ProjectManager>> projectManager;
  private Binding<Formatter> formatter;
  private Binding<Bus> bus;
  private Binding<FromItemProject> converterProject;
  private Binding<Lazy<Synchronization>> synchronization;
  private Binding<Lazy<HelperExportToFile>> helperExportToFile;
  private Binding<ApplicationConfiguration> configuration;
  private Binding<Lazy<com.obrera.library.model.manager.UserManager>> userManager;
  /**
   * Binding for the members of Manager, keyed with the members/ prefix. It injects the
   * superclass's fields and methods instead of providing a Manager.
   */
  private Binding<com.obrera.library.model.manager.Manager> supertype;

  /**
   * {@code Binding<SnapshotManager>} constructor which will bind the
   * field and constructor bindings to this object.
   */
  public SnapshotManager$$InjectAdapter() {
    // Passes the provide key and the members key for SnapshotManager. The true flag marks the
    // binding as a singleton, in line with the @Singleton on the class.
    super("com.obrera.library.model.manager.SnapshotManager", "members/com.obrera.library.model.manager.SnapshotManager", true, SnapshotManager.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", SnapshotManager.class, getClass().getClassLoader());
    folderManager = (Binding<FolderManager>) linker.requestBinding("com.obrera.library.model.manager.FolderManager", SnapshotManager.class, getClass().getClassLoader());
    imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", SnapshotManager.class, getClass().getClassLoader());
    // Lazy dependencies are requested under the type written out in full as a key string, with the
    // dagger.Lazy wrapper included.
    projectManager = (Binding<Lazy<ProjectManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.ProjectManager>", SnapshotManager.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", SnapshotManager.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SnapshotManager.class, getClass().getClassLoader());
    converterProject = (Binding<FromItemProject>) linker.requestBinding("com.obrera.library.model.converter.json.to.FromItemProject", SnapshotManager.class, getClass().getClassLoader());
    synchronization = (Binding<Lazy<Synchronization>>) linker.requestBinding("dagger.Lazy<com.obrera.library.api.synchronization.Synchronization>", SnapshotManager.class, getClass().getClassLoader());
    helperExportToFile = (Binding<Lazy<HelperExportToFile>>) linker.requestBinding("dagger.Lazy<com.obrera.library.activity.helper.HelperExportToFile>", SnapshotManager.class, getClass().getClassLoader());
    configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", SnapshotManager.class, getClass().getClassLoader());
    userManager = (Binding<Lazy<com.obrera.library.model.manager.UserManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.UserManager>", SnapshotManager.class, getClass().getClassLoader());
    // Unlike the other requests, this one asks for Manager's members binding and passes two extra
    // flags. getDependencies reports it as an inject-members dependency, not a get dependency.
    supertype = (Binding<com.obrera.library.model.manager.Manager>) linker.requestBinding("members/com.obrera.library.model.manager.Manager", SnapshotManager.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Lists every binding that get reads, so the graph knows what must be linked before get can
    // run.
    getBindings.add(api);
    getBindings.add(folderManager);
    getBindings.add(imageManager);
    getBindings.add(projectManager);
    getBindings.add(formatter);
    getBindings.add(bus);
    getBindings.add(converterProject);
    getBindings.add(synchronization);
    getBindings.add(helperExportToFile);
    getBindings.add(configuration);
    getBindings.add(userManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @return The injected {@link SnapshotManager} instance.
   */
  @Override
  public SnapshotManager get() {
    // Arguments must follow the constructor's parameter order exactly.
    SnapshotManager result = new SnapshotManager(api.get(), folderManager.get(), imageManager.get(), projectManager.get(), formatter.get(), bus.get(), converterProject.get(), synchronization.get(), helperExportToFile.get(), configuration.get(), userManager.get());
    // Superclass members are injected only after the constructor returns, so the constructor can't
    // rely on Manager's injected fields.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(SnapshotManager object) {
    // SnapshotManager declares no injected fields of its own, so member injection goes straight to
    // the Manager binding.
    supertype.injectMembers(object);
  }

}
