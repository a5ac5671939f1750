package com.obrera.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.eltenix.server.AnalyticsServer;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The run command's host (README, "Run"): starts the API and analytics replacements on this machine,
 * then the app the way Android does (the manifest's Application, then Main), waits for its first
 * screen, optionally opens the screen named by -Dscreen, and writes a PNG of what shows. Left out of
 * the test suite; `mvn -B test -Dtest=RunApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        Server server = Server.start(0);
        System.setProperty("obrera.api.url", server.getUrl());
        AnalyticsServer analytics = new AnalyticsServer("local-dev-app-key", "local-dev-secret-key", 0);
        System.setProperty("eltenix.server.url", analytics.getUrl());
        // the content providers that Android starts from the manifest; the Facebook SDK's settings fetch stays off
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        org.robolectric.shadows.ShadowLog.stream = System.out;

        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // the first start asks for privacy consent: accept it as a user would
        waitFor(main, () -> main.findViewById(R.id.main_content).getVisibility() == View.VISIBLE || accept(main));
        waitFor(main, () -> main.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);

        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            new ContentRequestBuilder(screenClass(screen), null).request();
            idle(3000);
        }

        screenshot(main, screen);
        analytics.stop();
        server.stop();
    }

    private static boolean accept(Main main) {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
        View button = dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null
                ? ((DialogFragment) dialog).getDialog().findViewById(R.id.button_save) : null;
        if (button != null) button.performClick();
        return button != null;
    }

    private static void screenshot(Main main, String screen) throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen" + (screen.isEmpty() ? "" : "-" + screen) + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends FragmentController> screenClass(String name) throws ClassNotFoundException {
        for (String p : new String[]{"", "projects.", "snapshots.", "gallery.", "user.", "menu."}) {
            try {
                return (Class<? extends FragmentController>) Class.forName("com.obrera.library.activity.fragment." + p + name);
            } catch (ClassNotFoundException ignored) { }
        }
        throw new ClassNotFoundException(name);
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitFor(Main main, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                screenshot(main, "failed");
                throw new AssertionError("the app did not reach its first screen");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        idle(1000);
    }
}
