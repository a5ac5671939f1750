/*
 * Shows a start-up preloader for an activity and, once the app's one-time setup and the user's
 * privacy choice are done, replaces itself with the real content helper. If the static complete
 * flag is already set, onCreate builds the content helper at once. Otherwise it runs initialize in
 * the background, then asks for privacy consent, then runs start, and onFinished finally calls
 * create and replays the lifecycle events that arrived in the meantime. The static flags guarded
 * by lock are shared by every instance in the process, so a recreated activity skips the start-up
 * work. Per-instance fields record whether the activity is resumed and which events still have to
 * be forwarded. As a Provider it returns the content helper once one exists and itself before
 * that.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.MenuItem;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.dialog.RemovePersonalData;
import com.obrera.library.activity.fragment.dialog.message.PrivacyMessage;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Provider;

import rx.Subscriber;

/**
 * Implements HelperActivityMain so the host activity can forward its callbacks here before the
 * content helper exists; those callbacks are stored, not acted on.
 */
public class HelperActivityMainStartup implements HelperActivityMain, Provider<HelperActivityMain> {

    /**
     * Guards inProgress, complete and errorMessage, and also the libGdx flag in create.
     */
    private static final Object lock = new Object();
    /**
     * Serializes initializeInternal, so two activities starting at once never run the application
     * setup in parallel.
     */
    private static final Object lockInitialization = new Object();
    /**
     * True while one start run executes its setup steps; a second concurrent run waits on it
     * instead of repeating them.
     */
    private static boolean inProgress = false;
    /**
     * Survives activity recreation; only a successful start run sets it and only clear resets it.
     */
    private static boolean complete = false;
    /**
     * Holds the last setup error text; onCreate clears it and onResume shows it on the preloader.
     */
    private static String errorMessage = null;
    /**
     * Never reset, so the libGdx start-up in create happens at most once per process.
     */
    private static boolean libGdxInitialized = false;

    /**
     * Gates all UI work: the privacy dialog, the error display and the building of the content
     * helper all wait until the activity is resumed.
     */
    private boolean resumed = false;
    /**
     * Set by onPostCreate so that onFinished can replay that call to the content helper later.
     */
    private boolean postCreateComplete = false;
    /**
     * Null until create has run; once it is set, get returns it and onFinished returns early.
     */
    private HelperActivityMain helper = null;
    /**
     * Weak so that the background work does not keep the activity alive; onFinished does nothing
     * once it has been collected.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private Bundle savedInstanceState = null;
    private PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Each remembered field keeps only the latest call of its kind, as an array of its arguments,
     * until onFinished hands it to the content helper.
     */
    private Object[] rememberResult = null;
    private Object[] rememberRequestPermissionsResult = null;
    private boolean callOnStart = false;
    private Intent rememberNewIntent = null;
    /**
     * Set when the privacy message is due while the activity is paused; onResume shows the message
     * and clears the flag.
     */
    private boolean requestShowPrivacyMessage = false;

    @Inject protected Lazy<UserManager> userManager;
    @Inject protected Lazy<BuiltInDataManager> builtInDataManager;
    @Inject protected Lazy<ImageManager> imageManager;
    @Inject protected Lazy<TextureManager> textureManager;
    @Inject protected Lazy<MetricUnitManager> metricUnitManager;
    @Inject protected Lazy<Bus> bus;
    @Inject protected Lazy<ApplicationConfiguration> configuration;
    @Inject protected Lazy<HelperActivityMainContent> helperProvider;
    @Inject protected Lazy<HelperActivityProject3DCardboardContent> helperProviderProject3DCardboard;
    @Inject protected SharedPreferences sharedPreferences;

    @Override
    public HelperActivityMain get() {
        // Callers that fetch the helper through this provider get the content helper after
        // start-up and this placeholder before it.
        return helper != null ? helper : this;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = new WeakReference<>(activity);
        this.savedInstanceState = savedInstanceState;

        HelperDrawer.lockDrawer(activity);
        setupStatusBar(activity);

        // If an earlier activity already completed start-up, the preloader is hidden and the
        // content helper is built straight away. Clearing errorMessage first stops an old failure
        // from being shown again.
        synchronized (lock) {
            errorMessage = null;

            if(complete) {
                preloader.get(activity.findViewById(R.id.preloader_main_content)).hide();
                create(activity);
                return;
            }
        }

        preloader.get(activity.findViewById(R.id.preloader_main_content)).show(R.string.starting_up, true);

        initialize(activity);
    }

    private void initialize(Activity activity) {

        // The work runs off the calling thread. Success leads to the privacy message and failure
        // to setSetupErrorMessage, so start is never reached when initialization fails.
        RxUtils.<Void>background(subscriber -> {
            try {
                synchronized (lockInitialization) {
                    initializeInternal((Application) activity.getApplication());
                }

                subscriber.onCompleted();
            } catch (Throwable e) {
                // Throwables that are not Exceptions are wrapped, so the subscriber always
                // receives an Exception.
                subscriber.onError(e instanceof Exception ? (Exception)e : new Exception(e));
            }
        }).subscribe(dummy -> {}, e -> setSetupErrorMessage((Application) activity.getApplication(), e), () -> showPrivacyMessage(activity));
    }

    /**
     * Blocks its background thread until the built-in data manager reports completion or an error,
     * and rethrows that error so initialize can report it.
     */
    private void initializeInternal(Application application) throws Throwable {
        Application.setup(application);

        //Warm up the image manager
        imageManager.get();

        //Initialize builtin data manager and wait for it to finish
        AtomicReference<Throwable> throwable = new AtomicReference<>(null);
        // finished serves as both the flag and the monitor. The error is stored before finished is
        // set inside the same lock, so the waiting loop never sees finished without the error.
        AtomicBoolean finished = new AtomicBoolean(false);
        builtInDataManager.get().initialize().subscribe(dummy -> {}, e -> {
            synchronized (finished) {
                throwable.set(e);
                finished.set(true);
            }
        }, () -> finished.set(true));

        // Spins with yields instead of blocking; if the observable never terminates, this loop
        // never ends and lockInitialization stays held.
        while (true) {
            synchronized (finished) {
                if (finished.get()) break;
            }
            Thread.yield();
        }

        synchronized (finished) {
            Throwable error = throwable.get();
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * Runs the part of start-up that follows the user's consent on a background thread, then
     * reports to onFinished or setSetupErrorMessage.
     */
    private void start(Application application) {

        RxUtils.<Void>background(subscriber -> {
            Throwable throwable = null;

            boolean execute = true;
            // start is read before setup, so the splash time includes the setup. A setup taking
            // 1,200 ms leaves about 1,800 ms of waiting in the loop below, and one longer than
            // 3,000 ms adds no wait.
            long start = System.currentTimeMillis();

            // A run that finds complete set finishes at once without the minimum wait. A run that
            // finds inProgress set becomes a waiter; for example, when two activities call start
            // together, the second spins until the first clears inProgress.
            synchronized (lock) {
                if (complete) {subscriber.onCompleted(); return;}
                if (inProgress) {
                    execute = false;
                }
                inProgress = true;
            }

            // These calls may throw; the throwable is kept so the flags are updated before the
            // error is reported.
            if (execute) {
                try {
                    //Initialize Google analytics
                    GoogleAnalytics.getInstance(application).setLocalDispatchPeriod(1800);

                    userManager.get().initialize();
                    textureManager.get();
                    metricUnitManager.get();

                } catch (Throwable e2) {
                    throwable = e2;
                }
            } else {
                while (inProgress) {
                    Thread.yield();
                }
            }

            // Only the executing run clears inProgress, and it sets complete only when setup
            // raised nothing, so after a failure a later start executes the setup again.
            synchronized (lock) {
                if (execute) {
                    inProgress = false;
                    if (throwable == null) {
                        complete = true;
                    }
                }
            }

            //Minimum 3 sec wait on splash screen
            while(System.currentTimeMillis() - start < 3000) {
                Thread.yield();
            }

            if (throwable == null) {
                subscriber.onCompleted();
            } else {
                subscriber.onError(throwable);
            }
        }).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                onFinished();
            }
            @Override
            public void onError(Throwable e) {
                setSetupErrorMessage(application, e);
            }
            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

    /**
     * Needs an AppCompatActivity for its fragment manager; any exception here leaves the preloader
     * showing the start error.
     */
    private void showPrivacyMessage(Activity activity) {
        try {
            if (!(activity instanceof AppCompatActivity)) {
                throw new Exception("Activity not instance of AppCompatActivity");
            }

            // While paused, the request is parked and onResume calls back into this method.
            if (!resumed) {
                requestShowPrivacyMessage = true;
                return;
            }

            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            PrivacyMessage.show(appCompatActivity.getSupportFragmentManager(), result -> {
                // The dialog result has three cases. Null asks for personal data removal and then
                // returns to this message, or returns at once if that dialog cannot open; true
                // proceeds to start; false closes the activity.
                if (result == null) {
                    //Personal data deletion request
                    try {
                        RemovePersonalData.show(appCompatActivity.getSupportFragmentManager(), result2 -> showPrivacyMessage(activity));
                    } catch (Exception e) {
                        showPrivacyMessage(activity);
                    }
                } else {
                    if (result) {
                        start((Application) activity.getApplicationContext());
                    } else {
                        activity.finish();
                    }
                }
            });
        } catch (Exception e) {
            preloader.get().show(R.string.error_app_start, false);
        }
    }

    /**
     * Picks the text for the preloader. It is shown now if the activity is resumed, otherwise by
     * the next onResume.
     */
    private void setSetupErrorMessage(Application application, Throwable e) {
        synchronized (lock) {
            // The not-enough-space text is used only for an IOException whose cause is an
            // ErrnoException with errno ENOSPC on Lollipop or later, where ErrnoException exists.
            // Every other error shows its toString and its message joined by " - ".
            if (
                !(e instanceof IOException) ||
                e.getCause() == null ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                !(e.getCause() instanceof ErrnoException) ||
                (((ErrnoException) e.getCause()).errno != OsConstants.ENOSPC)
            ) {
                errorMessage = ErrorMessageException.get(application, e.toString() + " - " + e.getMessage());
            } else {
                errorMessage = ErrorMessageException.get(application, application.getString(R.string.error_not_enough_space));
            }

            if (resumed) {
                preloader.get().show(errorMessage, false);
            }
        }
    }

    /**
     * Tints the status bar with a fixed colour through SystemBarTintManager.
     */
    private void setupStatusBar(Activity activity) {
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setTintColor(0x20000000);
        tintManager.setStatusBarTintEnabled(true);
    }

    /**
     * Called after start and on every resume. It builds the content helper only when start-up is
     * complete, no helper exists yet, and the activity is resumed and still alive, so whichever of
     * start and onResume finishes last does the work.
     */
    private void onFinished() {
        Activity activity = this.activity.get();

        synchronized (lock) {
            if (!complete || helper != null) return;
            if (!resumed || activity == null) return;
        }

        preloader.get().hide();
        create(activity);

        //Call forwarded events
        if (callOnStart) {
            // onStart is replayed before onResume to keep the lifecycle order; onStop clears
            // callOnStart, so an activity that stopped in the meantime gets no onStart.
            helper.onStart();
            callOnStart = false;
        }

        helper.onResume();

        // Each remembered value is read and cleared before it is forwarded, so it is delivered
        // only once.
        Intent rememberNewIntent = this.rememberNewIntent;
        this.rememberNewIntent = null;
        if (rememberNewIntent != null) {
            helper.onNewIntent(rememberNewIntent);
        }

        Object[] rememberResult = this.rememberResult;
        this.rememberResult = null;
        if (rememberResult != null) {
            // The array holds boxed values in argument order, so the casts unbox the request code
            // and the result code.
            helper.onActivityResult((int)rememberResult[0], (int)rememberResult[1], (Intent)rememberResult[2]);
        }

        Object[] rememberRequestPermissionsResult = this.rememberRequestPermissionsResult;
        this.rememberRequestPermissionsResult = null;
        if (rememberRequestPermissionsResult != null) {
            helper.onRequestPermissionsResult((int) rememberRequestPermissionsResult[0], (String[]) rememberRequestPermissionsResult[1], (int[]) rememberRequestPermissionsResult[2]);
        }

        // Replayed last, after onResume, and only if the activity has already reached that
        // callback; savedInstanceState is the bundle from onCreate.
        if (postCreateComplete) {
            helper.onPostCreate(savedInstanceState);
        }
    }

    /**
     * Also called directly by onCreate when start-up finished earlier.
     */
    private void create(Activity activity) {
        synchronized (lock) {
            // Constructing AndroidApplication triggers its class initialization; if that throws
            // ExceptionInInitializerError, the native libraries are loaded directly instead. The
            // flag is set either way, so this block never runs twice.
            if (!libGdxInitialized) {
                //Startup libgdx
                try {
                    AndroidApplication application = new AndroidApplication();
                } catch (ExceptionInInitializerError e) {
                    GdxNativesLoader.load();
                }

                libGdxInitialized = true;
            }
        }

        HelperActivityMain globalInjectedHelper;

        // Main activities get HelperActivityMainContent and all other activities get the Cardboard
        // content helper.
        if (activity instanceof Main) {
            globalInjectedHelper = helperProvider.get();
        } else {
            globalInjectedHelper = helperProviderProject3DCardboard.get();
        }

        // The content helper's onCreate runs before helper is assigned, so get keeps returning
        // this until that call returns.
        globalInjectedHelper.onCreate(activity, savedInstanceState);
        helper = globalInjectedHelper;
    }

    /**
     * resumed is set first so that showPrivacyMessage and onFinished, called below, see the
     * activity as resumed.
     */
    @Override
    public void onResume() {
        resumed = true;

        Activity activity = this.activity.get();

        // A stored error takes precedence over a pending privacy message.
        if (activity != null) {
            synchronized (lock) {
                if (errorMessage != null) {
                    preloader.get().show(errorMessage, false);
                } else if (requestShowPrivacyMessage) {
                    showPrivacyMessage(activity);
                    requestShowPrivacyMessage = false;
                }
            }
        }

        // Covers the case where start finished while the activity was paused.
        onFinished();
    }

    /**
     * Only clears the flag, so the privacy message and the content helper wait for the next
     * onResume.
     */
    @Override
    public void onPause() {
        resumed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        postCreateComplete = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Returns false, which means handled, so back presses are consumed while starting up.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Only the most recent result is kept; an earlier one that was not yet forwarded is
     * overwritten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        rememberResult = new Object[] {requestCode, resultCode, data};
    }

    /**
     * Deferred: onFinished calls helper.onStart if the flag is still set at that point.
     */
    @Override
    public void onStart() {
        callOnStart = true;
    }

    @Override
    public void onStop() {
        callOnStart = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        rememberNewIntent = intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        rememberRequestPermissionsResult = new Object[] {requestCode, permissions, grantResults};
    }

    /**
     * Resets the shared start-up state, so the next onCreate shows the preloader and runs the full
     * start-up again; the libGdx flag is left as it is.
     */
    public static void clear() {
        synchronized (lock) {
            inProgress = false;
            complete = false;
            errorMessage = null;
        }
    }

}
