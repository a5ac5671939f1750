package com.obrera.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.api.support.Builder;
import com.obrera.library.application.Application;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts Main as RunApp does (API on a closed local port) and accepts the privacy dialog. */
public final class MainStart {

    public static Main start() throws Exception {
        System.setProperty(Builder.PROPERTY_URL, "http://127.0.0.1:9");
        // a new process for each test: Application's setup flag is static
        ActiveAndroid.dispose();
        Field complete = Application.class.getDeclaredField("setupComplete");
        complete.setAccessible(true);
        complete.set(null, false);
        Application.setup((Application) RuntimeEnvironment.getApplication());
        HelperActivityMainStartup.clear();
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(60000, () -> main.findViewById(R.id.main_content).getVisibility() == View.VISIBLE || accept(main));
        waitFor(60000, () -> main.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        return main;
    }

    private static boolean accept(Main main) {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
        View button = dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null
                ? ((DialogFragment) dialog).getDialog().findViewById(R.id.button_save) : null;
        if (button != null) button.performClick();
        return button != null;
    }

    /** The last value of an observable, run while the main looper delivers. */
    @SuppressWarnings("unchecked")
    public static <T> T await(rx.Observable<T> observable) throws InterruptedException {
        Object[] result = new Object[3];
        observable.subscribe(value -> result[0] = value, error -> { result[1] = error; result[2] = true; }, () -> result[2] = true);
        waitFor(30000, () -> result[2] != null);
        if (result[1] != null) throw new AssertionError((Throwable) result[1]);
        return (T) result[0];
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
