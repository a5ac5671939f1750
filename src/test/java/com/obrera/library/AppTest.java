package com.obrera.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.obrera.library.activity.MainStart;
import com.obrera.library.api.support.Builder;
import com.obrera.library.application.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import rx.Observable;
import rx.Subscriber;

/**
 * Starts the manifest's application as the main activity does (Application.setup) and reaches the
 * managers through the object graph. The API points at a closed local port unless a test starts
 * its replacement. One configuration for all, so that they share one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalSockets.ShadowServer.class, LocalSockets.ShadowClient.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startApp() throws Exception {
        System.setProperty(Builder.PROPERTY_URL, "http://127.0.0.1:9");
        app = (Application) RuntimeEnvironment.getApplication();
        reopenDatabase();
    }

    @After
    public void closeDatabase() {
        ActiveAndroid.dispose();
    }

    /** A new process: Application's setup flag is static, so it is cleared as a process start would. */
    protected void reopenDatabase() throws Exception {
        ActiveAndroid.dispose();
        Field complete = Application.class.getDeclaredField("setupComplete");
        complete.setAccessible(true);
        complete.set(null, false);
        Application.setup(app);
    }

    /** A field the graph injected into a screen or manager (a Lazy is resolved). */
    protected static <T> T field(Object owner, String name) {
        return MainStart.get(owner, name);
    }

    /** The last value of an observable, run while the main looper delivers. */
    @SuppressWarnings("unchecked")
    protected static <T> T await(Observable<T> observable) throws Exception {
        Object[] result = run(observable);
        if (result[1] != null) throw new AssertionError(result[1]);
        return (T) result[0];
    }

    /** The error an observable ends with. */
    protected static Throwable awaitError(Observable<?> observable) throws Exception {
        Object[] result = run(observable);
        if (result[1] == null) throw new AssertionError("ended without an error");
        return (Throwable) result[1];
    }

    private static Object[] run(Observable<?> observable) throws Exception {
        final AtomicReferenceArray<Object> result = new AtomicReferenceArray<>(3);
        observable.subscribe(new Subscriber<Object>() {
            @Override public void onCompleted() { result.set(2, true); }
            @Override public void onError(Throwable e) { result.set(1, e); result.set(2, true); }
            @Override public void onNext(Object value) { result.set(0, value); }
        });
        waitFor(() -> result.get(2) != null);
        return new Object[]{result.get(0), result.get(1)};
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
