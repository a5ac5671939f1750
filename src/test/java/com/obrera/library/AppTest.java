/*
 * Base for tests that need the app set up but no activity. Each test gets the Application that
 * Robolectric created and has its database reopened through Application.setup, then disposed again
 * afterwards. The static helpers only delegate to MainStart, so these tests wait on the looper and
 * reach injected fields the same way the activity tests do.
 */
package com.obrera.library;

import com.activeandroid.ActiveAndroid;
import com.obrera.library.activity.MainStart;
import com.obrera.library.api.support.Builder;
import com.obrera.library.application.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import rx.Observable;

/**
 * Starts the manifest's application as the main activity does (Application.setup) and reaches the
 * managers through the object graph. The API points at a closed local port unless a test starts
 * its replacement. One configuration for all, so that they share one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startApp() throws Exception {
        // Set before setup runs, so API requests fail to connect unless a test points this
        // property elsewhere.
        System.setProperty(Builder.PROPERTY_URL, "http://127.0.0.1:9");
        app = (Application) RuntimeEnvironment.getApplication();
        // Runs for every test, because each test gets a new Application while the static setup
        // flag could still be set from the last one.
        reopenDatabase();
    }

    @After
    public void closeDatabase() {
        // Disposed after every test so that the next setup opens the database anew.
        ActiveAndroid.dispose();
    }

    /** A new process: Application's setup flag is static, so it is cleared as a process start would. */
    protected void reopenDatabase() throws Exception {
        ActiveAndroid.dispose();
        Field complete = Application.class.getDeclaredField("setupComplete");
        complete.setAccessible(true);
        // The field is static, so the target is null; it is private and reached by reflection.
        complete.set(null, false);
        Application.setup(app);
    }

    /** A field the graph injected into a screen or manager (a Lazy is resolved). */
    protected static <T> T field(Object owner, String name) {
        return MainStart.get(owner, name);
    }

    protected static <T> T await(Observable<T> observable) {
        return MainStart.await(observable);
    }

    protected static Throwable awaitError(Observable<?> observable) {
        return MainStart.awaitError(observable);
    }

    protected static void waitFor(BooleanSupplier condition) {
        MainStart.waitFor(condition);
    }
}
