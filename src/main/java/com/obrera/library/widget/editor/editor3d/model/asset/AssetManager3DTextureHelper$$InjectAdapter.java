/*
 * Creates and fills AssetManager3DTextureHelper instances for the dependency graph. attach
 * resolves three bindings by key, and getDependencies reports them as member-injection
 * dependencies. get builds the helper with its no-argument constructor and sets its fields through
 * injectMembers. attach must run before get or injectMembers, because those read the binding
 * fields that attach assigns.
 */
package com.obrera.library.widget.editor.editor3d.model.asset;

import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.LogRecordManager;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that performs field and method injection.
 */
public final class AssetManager3DTextureHelper$$InjectAdapter extends Binding<AssetManager3DTextureHelper> {
  private Binding<Lazy<AssetManager3D>> manager;
  private Binding<ImageManager> imageManager;
  private Binding<LogRecordManager> logRecordManager;

  public AssetManager3DTextureHelper$$InjectAdapter() {
    // The true argument asks for singleton scope, matching the @Singleton annotation on the helper
    // class.
    super("com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3DTextureHelper", "members/com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3DTextureHelper", true, AssetManager3DTextureHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key wraps AssetManager3D in Lazy, so the helper gets a wrapper and the manager is
    // resolved only when that wrapper's get is called.
    manager = (Binding<Lazy<AssetManager3D>>) linker.requestBinding("dagger.Lazy<com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D>", AssetManager3DTextureHelper.class, getClass().getClassLoader());
    imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", AssetManager3DTextureHelper.class, getClass().getClassLoader());
    logRecordManager = (Binding<LogRecordManager>) linker.requestBinding("com.obrera.library.model.manager.LogRecordManager", AssetManager3DTextureHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve dependencies of a type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(manager);
    injectMembersBindings.add(imageManager);
    injectMembersBindings.add(logRecordManager);
  }

  @Override
  public AssetManager3DTextureHelper get() {
    AssetManager3DTextureHelper result = new AssetManager3DTextureHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AssetManager3DTextureHelper object) {
    // Each binding's get supplies the value, and the helper's fields are not private, so this
    // adapter in the same package can assign them directly.
    object.manager = manager.get();
    object.imageManager = imageManager.get();
    object.logRecordManager = logRecordManager.get();
  }

}
