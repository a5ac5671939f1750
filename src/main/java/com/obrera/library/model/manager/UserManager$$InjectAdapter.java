/*
 * Builds and fills UserManager instances for the Dagger object graph by resolving one binding per
 * injected field and copying each binding's value into the matching field. The linker must call
 * attach first, because every binding field is null until then. getDependencies then reports those
 * bindings so the graph can link and check them. After that, get or injectMembers can run. Lazy
 * keys give UserManager deferred handles, so those managers are only created when first used.
 * Fields declared by Manager are filled last, through the supertype binding.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UserManager$$InjectAdapter extends Binding<UserManager> {
    /**
     * One binding per injected field of UserManager, plus one for Manager's members; all are
     * assigned in attach and read in injectMembers.
     */
    private Binding<Bus> bus;
    private Binding<ObreRa> api;
    private Binding<SharedPreferences> preferences;
    /**
     * Lazy bindings hand out a deferred handle, so the manager behind it is only built when
     * UserManager first calls get on it.
     */
    private Binding<Lazy<FolderManager>> folderManager;
    private Binding<Lazy<ProjectManager>> projectManager;
    private Binding<Lazy<SnapshotManager>> snapshotManager;
    private Binding<Lazy<TextureManager>> textureManager;
    private Binding<Synchronization> synchronization;
    private Binding<ImageManager> imageManager;
    private Binding<InstallationManager> installationManager;
    private Binding<BuiltInDataManager> builtInDataManager;
    private Binding<Lazy<LogRecordManager>> logRecordManager;
    private Binding<Lazy<PaymentManager>> paymentManager;
    private Binding<Formatter> formatter;
    private Binding<ApplicationConfiguration> configuration;
    private Binding<Lazy<DatabaseManager>> databaseManager;
    private Binding<Lazy<StatisticsManager>> statisticsManager;
    private Binding<Lazy<Application>> application;
    /**
     * Members-only binding for the superclass: it fills Manager's injected fields on an existing
     * object and never constructs a Manager.
     */
    private Binding<Manager> supertype;

    public UserManager$$InjectAdapter() {
        // The first key is for providing instances and the second for injecting members into
        // existing ones. The true flag marks the binding as a singleton, matching @Singleton on
        // UserManager, so the graph keeps one shared instance.
        super("com.obrera.library.model.manager.UserManager", "members/com.obrera.library.model.manager.UserManager", true, UserManager.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names. UserManager.class is passed as the requiring type
        // for linker error reports, and this class loader is used to find the adapter for each
        // key.
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", UserManager.class, getClass().getClassLoader());
        api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", UserManager.class, getClass().getClassLoader());
        preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", UserManager.class, getClass().getClassLoader());
        // A Lazy key includes the generic argument in the key string, so it must spell the wrapped
        // type's full name exactly.
        folderManager = (Binding<Lazy<FolderManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.FolderManager>", UserManager.class, getClass().getClassLoader());
        projectManager = (Binding<Lazy<ProjectManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.ProjectManager>", UserManager.class, getClass().getClassLoader());
        snapshotManager = (Binding<Lazy<SnapshotManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.SnapshotManager>", UserManager.class, getClass().getClassLoader());
        textureManager = (Binding<Lazy<TextureManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.TextureManager>", UserManager.class, getClass().getClassLoader());
        synchronization = (Binding<Synchronization>) linker.requestBinding("com.obrera.library.api.synchronization.Synchronization", UserManager.class, getClass().getClassLoader());
        imageManager = (Binding<ImageManager>) linker.requestBinding("com.obrera.library.model.manager.ImageManager", UserManager.class, getClass().getClassLoader());
        installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", UserManager.class, getClass().getClassLoader());
        builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", UserManager.class, getClass().getClassLoader());
        logRecordManager = (Binding<Lazy<LogRecordManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.LogRecordManager>", UserManager.class, getClass().getClassLoader());
        paymentManager = (Binding<Lazy<PaymentManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.payments.PaymentManager>", UserManager.class, getClass().getClassLoader());
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", UserManager.class, getClass().getClassLoader());
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", UserManager.class, getClass().getClassLoader());
        databaseManager = (Binding<Lazy<DatabaseManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.DatabaseManager>", UserManager.class, getClass().getClassLoader());
        statisticsManager = (Binding<Lazy<StatisticsManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.statistics.StatisticsManager>", UserManager.class, getClass().getClassLoader());
        application = (Binding<Lazy<Application>>) linker.requestBinding("dagger.Lazy<com.obrera.library.application.Application>", UserManager.class, getClass().getClassLoader());
        // The members/ prefix asks only for field injection into Manager. The two extra flags let
        // linking succeed even if Manager declares no injectable members.
        supertype = (Binding<Manager>) linker.requestBinding("members/com.obrera.library.model.manager.Manager", UserManager.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members set and none into getBindings, because
        // UserManager is built with its no-argument constructor and receives everything through
        // fields.
        injectMembersBindings.add(bus);
        injectMembersBindings.add(api);
        injectMembersBindings.add(preferences);
        injectMembersBindings.add(folderManager);
        injectMembersBindings.add(projectManager);
        injectMembersBindings.add(snapshotManager);
        injectMembersBindings.add(textureManager);
        injectMembersBindings.add(synchronization);
        injectMembersBindings.add(imageManager);
        injectMembersBindings.add(installationManager);
        injectMembersBindings.add(builtInDataManager);
        injectMembersBindings.add(logRecordManager);
        injectMembersBindings.add(paymentManager);
        injectMembersBindings.add(formatter);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(databaseManager);
        injectMembersBindings.add(statisticsManager);
        injectMembersBindings.add(application);
        injectMembersBindings.add(supertype);
    }

    @Override
    public UserManager get() {
        // Builds the object with its plain constructor and then injects fields, so none of the
        // injected fields can be read inside UserManager's constructor.
        UserManager result = new UserManager();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UserManager object) {
        // Each binding's get returns the instance for that key. The Bus, ObreRa and other non-Lazy
        // values are resolved now, during injection.
        object.bus = bus.get();
        object.api = api.get();
        object.preferences = preferences.get();
        // Stores the Lazy handle itself rather than a FolderManager, so FolderManager is not
        // created here.
        object.folderManager = folderManager.get();
        object.projectManager = projectManager.get();
        object.snapshotManager = snapshotManager.get();
        object.textureManager = textureManager.get();
        object.synchronization = synchronization.get();
        object.imageManager = imageManager.get();
        object.installationManager = installationManager.get();
        object.builtInDataManager = builtInDataManager.get();
        object.logRecordManager = logRecordManager.get();
        object.paymentManager = paymentManager.get();
        object.formatter = formatter.get();
        object.configuration = configuration.get();
        object.databaseManager = databaseManager.get();
        object.statisticsManager = statisticsManager.get();
        object.application = application.get();
        // The superclass's fields are filled after UserManager's own fields, so they are set
        // before injectMembers returns.
        supertype.injectMembers(object);
    }
}
