/*
 * Provides ProjectManager instances to the Dagger object graph. attach asks the Linker for one
 * binding per constructor argument, keyed by type name, plus a members binding for the Manager
 * superclass. getDependencies reports those bindings so the graph can check and link them. get
 * reads each binding in constructor order, calls the constructor, then injects inherited fields.
 * attach must run before get or injectMembers, since every binding field stays null until then.
 */
package com.obrera.library.model.manager;

import com.obrera.library.activity.helper.HelperExportToFile;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.model.converter.json.from.ToItemProject;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Can be injected with field and constructor dependencies using {@code @Inject}.
 */
public final class ProjectManager$$InjectAdapter extends Binding<ProjectManager> {
  /**
   * Each of these fields holds the binding for one constructor argument and is filled only in
   * attach; the Lazy-typed ones yield a dagger.Lazy wrapper, so the wrapped object is not built
   * when the manager is.
   */
  private Binding<Bus> bus;
  private Binding<Lazy<Synchronization>> synchronization;
  private Binding<Formatter> formatter;
  private Binding<Lazy<FromItemProject>> converterToJson;
  private Binding<Lazy<ToItemProject>> converterFromJson;
  private Binding<Lazy<FolderManager>> folderManager;
  private Binding<ImageManager> imageManager;
  private Binding<BuiltInDataManager> builtInDataManager;
  private Binding<Lazy<LogRecordManager>> logRecordManager;
  private Binding<Lazy<HelperExportToFile>> helperExportToFile;
  private Binding<Lazy<GalleryRecordManager>> galleryRecordManager;
  private Binding<Lazy<ObreRa>> api;
  private Binding<Lazy<Application>> application;
  /**
   * Members-injection binding for the Manager superclass, used to fill fields ProjectManager
   * inherits; it is not a constructor argument.
   */
  private Binding<Manager> supertype;

  public ProjectManager$$InjectAdapter() {
    // Registers the provider key and the members key for ProjectManager; the true flag marks the
    // binding as a singleton, matching the @Singleton on the class.
    super("com.obrera.library.model.manager.ProjectManager", "members/com.obrera.library.model.manager.ProjectManager", true, ProjectManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and a dagger.Lazy<...> key requests the wrapper rather
    // than the object, which is how the lazy constructor parameters get their type.
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ProjectManager.class, getClass().getClassLoader());
    synchronization = (Binding<Lazy<Synchronization>>) linker.requestBinding("dagger.Lazy<com.obrera.library.api.synchronization.Synchronization>", ProjectManager.class, getClass().getClassLoader());
    formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", ProjectManager.class, getClass().getClassLoader());
    converterToJson = (Binding<Lazy<FromItemProject>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.converter.json.to.FromItemProject>", ProjectManager.class, getClass().getClassLoader());
    converterFromJson = (Binding<Lazy<ToItemProject>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.converter.json.from.ToItemProject>", ProjectManager.class, getClass().getClassLoader());
    folderManager = (Binding<Lazy<FolderManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.FolderManager>", ProjectManager.class, getClass().getClassLoader());
    imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", ProjectManager.class, getClass().getClassLoader());
    builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", ProjectManager.class, getClass().getClassLoader());
    logRecordManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", ProjectManager.class, getClass().getClassLoader());
    helperExportToFile = (Binding<Lazy<HelperExportToFile>>) linker.requestBinding("dagger.Lazy<com.obrera.library.activity.helper.HelperExportToFile>", ProjectManager.class, getClass().getClassLoader());
    galleryRecordManager = (Binding<Lazy<GalleryRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.GalleryRecordManager>", ProjectManager.class, getClass().getClassLoader());
    api = (Binding<Lazy<ObreRa>>) linker.requestBinding("dagger.Lazy<com.obrera.library.api.ObreRa>", ProjectManager.class, getClass().getClassLoader());
    application = (Binding<Lazy<Application>>) linker.requestBinding("dagger.Lazy<com.obrera.library.application.Application>", ProjectManager.class, getClass().getClassLoader());
    // The members/ prefix asks for field injection rather than a provider, and the false flag lets
    // linking succeed even if Manager declares no @Inject members.
    supertype = (Binding<Manager>) linker.requestBinding("members/com.obrera.library.model.manager.Manager", ProjectManager.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings while the superclass goes into
    // injectMembersBindings, mirroring how get and injectMembers use them.
    getBindings.add(bus);
    getBindings.add(synchronization);
    getBindings.add(formatter);
    getBindings.add(converterToJson);
    getBindings.add(converterFromJson);
    getBindings.add(folderManager);
    getBindings.add(imageManager);
    getBindings.add(builtInDataManager);
    getBindings.add(logRecordManager);
    getBindings.add(helperExportToFile);
    getBindings.add(galleryRecordManager);
    getBindings.add(api);
    getBindings.add(application);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public ProjectManager get() {
    // Argument order must match the ProjectManager constructor exactly; Lazy bindings hand over an
    // unresolved Lazy, so those collaborators are not created here.
    ProjectManager result = new ProjectManager(bus.get(), synchronization.get(), formatter.get(), converterToJson.get(), converterFromJson.get(), folderManager.get(), imageManager.get(), builtInDataManager.get(), logRecordManager.get(), helperExportToFile.get(), galleryRecordManager.get(), api.get(), application.get());
    // Inherited fields are injected only after construction, so the ProjectManager constructor
    // cannot rely on them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(ProjectManager object) {
    // Only superclass fields are filled here; ProjectManager itself receives everything through
    // its constructor.
    supertype.injectMembers(object);
  }
}
