/*
 * Wires Dagger 1 member injection into Editor3DCardboard. attach asks the Linker for one binding
 * per injected dependency, keyed by type name. getDependencies reports those nine bindings so the
 * object graph can be checked, and injectMembers copies each binding's value into the matching
 * protected field of the editor. attach must run before the other two methods, because until then
 * every binding field is null. No supertype binding is requested, so injection covers only these
 * nine fields.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Editor3DCardboard$$InjectAdapter extends Binding<Editor3DCardboard> {
    /**
     * Each field holds the linked binding for the editor field of the same name and stays null
     * until attach runs.
     */
    private Binding<AssetManager3D> assetManager;
    private Binding<ProjectManager> projectManager;
    private Binding<Application> applicationAndroid;
    private Binding<UserManager> userManager;
    private Binding<Bus> bus;
    private Binding<ApplicationConfiguration> configuration;
    private Binding<GlobalSettingsManager> globalSettingsManager;
    private Binding<LogRecordManager> logRecordManager;
    /**
     * The key wraps the factory in a Provider, so the editor receives a provider and calls get()
     * when its graphics are built, not a single factory fixed at injection time.
     */
    private Binding<Provider<GlSurfaceViewFactoryCardboard>> glSurfaceViewFactoryCardboardProvider;

    public Editor3DCardboard$$InjectAdapter() {
        // The null provide key means this binding cannot construct an Editor3DCardboard; it only
        // injects members of an existing instance, under the "members/" key. false marks it as not
        // a singleton, and the class is recorded as what required it.
        super(null, "members/com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboard", false, Editor3DCardboard.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Passing Editor3DCardboard.class as the requester lets the linker name the class in a
        // missing-binding error. The adapter's own class loader is used to resolve each key.
        assetManager = (Binding<AssetManager3D>) linker.requestBinding("com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D", Editor3DCardboard.class, getClass().getClassLoader());
        projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", Editor3DCardboard.class, getClass().getClassLoader());
        applicationAndroid = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", Editor3DCardboard.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", Editor3DCardboard.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Editor3DCardboard.class, getClass().getClassLoader());
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", Editor3DCardboard.class, getClass().getClassLoader());
        globalSettingsManager = (Binding<GlobalSettingsManager>) linker.requestBinding("com.obrera.library.model.manager.GlobalSettingsManager", Editor3DCardboard.class, getClass().getClassLoader());
        logRecordManager = (Binding<LogRecordManager>) linker.requestBinding("com.obrera.library.model.manager.LogRecordManager", Editor3DCardboard.class, getClass().getClassLoader());
        // For a Provider key the linker returns a binding whose get() yields a Provider, not a
        // GlSurfaceViewFactoryCardboard.
        glSurfaceViewFactoryCardboardProvider = (Binding<Provider<GlSurfaceViewFactoryCardboard>>) linker.requestBinding("javax.inject.Provider<com.obrera.library.widget.editor.editor3dcardboard.GlSurfaceViewFactoryCardboard>", Editor3DCardboard.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All bindings go into injectMembersBindings and none into getBindings, since this adapter
        // only injects fields and has no constructor dependencies.
        injectMembersBindings.add(assetManager);
        injectMembersBindings.add(projectManager);
        injectMembersBindings.add(applicationAndroid);
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(globalSettingsManager);
        injectMembersBindings.add(logRecordManager);
        injectMembersBindings.add(glSurfaceViewFactoryCardboardProvider);
    }

    /**
     * Sets the injectable fields of {@code object} from the bound
     * dependencies.
     */
    @Override
    public void injectMembers(Editor3DCardboard object) {
        // Each get() returns whatever the bound dependency supplies, which may be shared or new
        // depending on how that type is bound elsewhere.
        object.assetManager = assetManager.get();
        object.projectManager = projectManager.get();
        object.applicationAndroid = applicationAndroid.get();
        object.userManager = userManager.get();
        object.bus = bus.get();
        object.configuration = configuration.get();
        object.globalSettingsManager = globalSettingsManager.get();
        object.logRecordManager = logRecordManager.get();
        object.glSurfaceViewFactoryCardboardProvider = glSurfaceViewFactoryCardboardProvider.get();
    }
}
