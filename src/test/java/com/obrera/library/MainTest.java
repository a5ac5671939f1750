package com.obrera.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.eltenix.server.AnalyticsServer;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.application.Application;
import com.squareup.otto.Bus;
import com.obrera.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts Main as RunApp does with the API and analytics replacements running (MainStart points the API at a closed port), privacy accepted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MainTest {
    protected Server server;
    protected Main main;
    private AnalyticsServer analytics;

    @Before
    public void startMain() throws Exception {
        // a new process: the start flags are static
        Field complete = Application.class.getDeclaredField("setupComplete");
        complete.setAccessible(true);
        complete.set(null, false);
        HelperActivityMainStartup.clear();
        server = Server.start(0);
        System.setProperty("obrera.api.url", server.getUrl());
        analytics = new AnalyticsServer("local-dev-app-key", "local-dev-secret-key", 0);
        System.setProperty("eltenix.server.url", analytics.getUrl());
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> main.findViewById(R.id.main_content).getVisibility() == View.VISIBLE || click(dialog(), R.id.button_save));
        waitFor(() -> main.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
    }

    @After
    public void stopMain() {
        analytics.stop();
        server.stop();
        ActiveAndroid.dispose();
    }

    protected Bus bus() throws Exception {
        return field(field(main, "helper"), "bus");
    }

    /** A field the graph injected into a screen or helper (a Lazy is resolved). */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(owner);
                return (T) (value instanceof dagger.Lazy ? ((dagger.Lazy<?>) value).get() : value);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }

    /** The dialog that DialogEvent opened (tag "dialog"), or null. */
    protected DialogFragment dialog() {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null ? (DialogFragment) dialog : null;
    }

    protected static boolean click(DialogFragment dialog, int id) {
        View button = dialog == null ? null : dialog.getDialog().findViewById(id);
        if (button != null) button.performClick();
        return button != null;
    }

    @SuppressWarnings("unchecked")
    protected <T> T screen(Class<T> type) throws Exception {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            Object content = f instanceof FragmentControllerProxy ? field(f, "content") : null;
            if (type.isInstance(content)) return (T) content;
        }
        return null;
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
