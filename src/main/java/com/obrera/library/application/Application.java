/*
 * Application subclass that holds the process-wide Dagger object graph and sets up the
 * ActiveAndroid database. onCreate records the instance. In the main process it initializes Fonts;
 * in any other process it sets up ActiveAndroid at once. In the main process, setup must be called
 * to build the graph and the database. The static inject and get helpers go through a graph that
 * is created on first use, and they throw if onCreate has not yet recorded the instance.
 * Subclasses supply the feature configuration by overriding createConfigurationApplication.
 */
package com.obrera.library.application;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.obrera.library.model.DownloadedFile;
import com.obrera.library.model.Folder;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.SupportRequest;
import com.obrera.library.model.TextureUser;
import com.obrera.library.model.payments.Payment;
import com.obrera.library.services.Fonts;

import dagger.ObjectGraph;

public class Application extends android.app.Application {
    /**
     * Shared by setupActiveAndroid and setup and guarded by lock, so the database is initialized
     * at most once per process.
     */
    private static boolean setupComplete = false;
    private static Application instance;

    private static final Object lock = new Object();
    private static final Object lockGraph = new Object();

    private ObjectGraph graph;

    @Override
    public void onCreate() {
        // Assigned first so the static helpers can reach this instance during the rest of startup.
        instance = this;

        super.onCreate();

        // The main process only loads fonts here; its database and graph are set up when setup is
        // called.
        if (getIsMainApplicationProcess()) {
            Fonts.init();
        } else {
            setupActiveAndroid();
        }
    }

    private static void setupActiveAndroid() {
        synchronized (lock) {
            if (!setupComplete) {
                // Relies on instance, so it needs onCreate to have run first.
                ActiveAndroid.initialize(instance.createActiveAndroidConfiguration().create());
                setupComplete = true;
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so classes from secondary dex files can load
        // before onCreate.
        MultiDex.install(this);
    }

    protected Configuration.Builder createActiveAndroidConfiguration() {

        final Configuration.Builder configuration = new Configuration.Builder(this);

        configuration.setDatabaseName("ObreRa.sqlite");
        // Raising this number is how ActiveAndroid knows an existing database needs upgrading.
        configuration.setDatabaseVersion(9);

        // These nine model classes are the tables this configuration registers.
        configuration.addModelClass(Folder.class);
        configuration.addModelClass(Project.class);
        configuration.addModelClass(Snapshot.class);
        configuration.addModelClass(SnapshotLocal.class);
        configuration.addModelClass(SupportRequest.class);
        configuration.addModelClass(TextureUser.class);
        configuration.addModelClass(LogRecord.class);
        configuration.addModelClass(DownloadedFile.class);
        configuration.addModelClass(Payment.class);

        return configuration;
    }

    /**
     * True only when a running process has this process's pid and a name equal to the package
     * name; other processes of the app run under different names, and a missing ActivityManager
     * also gives false.
     */
    private boolean getIsMainApplicationProcess() {

        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (android.os.Process.myPid() == process.pid && getApplicationInfo().packageName.equals(process.processName)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected Object[] createConfigurationDependencies() {
        // The graph gets one module, built from the application configuration, which is null in
        // this base class.
        return new Object[]{new DaggerConfiguration(this, createConfigurationApplication())};
    }

    public ApplicationConfiguration createConfigurationApplication() {
        return null;
    }

    /**
     * Creates the graph once, under its own lock, and returns the same graph after that.
     */
    private ObjectGraph getGraph() {
        synchronized (lockGraph) {
            if (graph == null) {
                graph = ObjectGraph.create(createConfigurationDependencies());
            }

            return graph;
        }
    }

    /**
     * The nested lock in setupActiveAndroid is the same monitor, and Java monitors are reentrant,
     * so this thread does not block itself.
     */
    public static void setup(Application application) {
        synchronized (lock) {
            if (!setupComplete) {
                application.getGraph();
                setupActiveAndroid();
                setupComplete = true;
            }
        }
    }

    public static <T> T inject(T object) {
        return getApplicationGraph().inject(object);
    }

    public static <T> T get(Class<T> type) {
        return getApplicationGraph().get(type);
    }

    /**
     * Throws until onCreate has assigned instance.
     */
    private static ObjectGraph getApplicationGraph() {
        if (instance == null) {
            throw new RuntimeException("Application not set");
        }
        return instance.getGraph();
    }
}
