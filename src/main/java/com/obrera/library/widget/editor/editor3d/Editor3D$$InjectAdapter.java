/*
 * Dagger 1 binding that builds an Editor3D by constructor injection. The linker calls attach to
 * resolve a binding by key for each of the six constructor dependencies, and getDependencies
 * reports them so the graph can be checked. get then reads each current value and passes them to
 * the constructor, creating a new instance on every call.
 */
package com.obrera.library.widget.editor.editor3d;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.widget.editor.editor3d.controller.FreeCameraController;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Editor3D$$InjectAdapter extends Binding<Editor3D> {
    private Binding<AssetManager3D> assetManager;
    private Binding<FreeCameraController> controller;
    private Binding<Application> application;
    private Binding<Bus> bus;
    private Binding<GlobalSettingsManager> globalSettingsManager;
    private Binding<LogRecordManager> logRecordManager;

    public Editor3D$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, false for not singleton,
        // and the class.
        super("com.obrera.library.widget.editor.editor3d.Editor3D", "members/com.obrera.library.widget.editor.editor3d.Editor3D", false, Editor3D.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is a fully qualified type name with no qualifier; Editor3D.class is given as
        // the class that asks for the binding.
        assetManager = (Binding<AssetManager3D>) linker.requestBinding("com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D", Editor3D.class, getClass().getClassLoader());
        controller = (Binding<FreeCameraController>) linker.requestBinding("com.obrera.library.widget.editor.editor3d.controller.FreeCameraController", Editor3D.class, getClass().getClassLoader());
        application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", Editor3D.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Editor3D.class, getClass().getClassLoader());
        globalSettingsManager = (Binding<GlobalSettingsManager>) linker.requestBinding("com.obrera.library.model.manager.GlobalSettingsManager", Editor3D.class, getClass().getClassLoader());
        logRecordManager = (Binding<LogRecordManager>) linker.requestBinding("com.obrera.library.model.manager.LogRecordManager", Editor3D.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into getBindings and none into injectMembersBindings, because Editor3D
        // receives everything through its constructor.
        getBindings.add(assetManager);
        getBindings.add(controller);
        getBindings.add(application);
        getBindings.add(bus);
        getBindings.add(globalSettingsManager);
        getBindings.add(logRecordManager);
    }

    @Override
    public Editor3D get() {
        // The order must match the Editor3D constructor's parameters, and attach must have run
        // first or these fields are null.
        Editor3D result = new Editor3D(assetManager.get(), controller.get(), application.get(), bus.get(), globalSettingsManager.get(), logRecordManager.get());
        return result;
    }
}
