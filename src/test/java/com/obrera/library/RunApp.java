/*
 * One test method runs everything in order: the local analytics server, MainStart's launch (which
 * also starts the API server), an optional content request for the named screen, then the
 * screenshot, and finally both servers are stopped. screenClass maps a bare class name onto the
 * app's fragment packages, and screenshot draws the decor view into a bitmap.
 */
package com.obrera.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.eltenix.server.AnalyticsServer;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        AnalyticsServer analytics = new AnalyticsServer("local-dev-app-key", "local-dev-secret-key", 0);
        // Set before Main is launched, so the analytics URL is in place from the app's start.
        System.setProperty("eltenix.server.url", analytics.getUrl());
        // Prints Robolectric's captured android.util.Log output to the console.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // the API replacement, the manifest's providers, Main; the first start's privacy consent accepted as a user would
        Main main = MainStart.launch().get();
        // Gives the first screen a second of looper pumping to finish loading before anything else
        // happens.
        MainStart.idle(1000);

        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            new ContentRequestBuilder(screenClass(screen), null).request();
            // 150 rounds of idle(20) pump the looper for at least three seconds in all while the
            // requested screen loads.
            for (int i = 0; i < 150; i++) MainStart.idle(20);
        }

        screenshot(main, screen);
        analytics.stop();
        MainStart.server().stop();
    }

    private static void screenshot(Main main, String screen) throws Exception {
        View root = main.getWindow().getDecorView();
        // With w360dp-h640dp at xhdpi, which is 2 pixels per dp, the bitmap is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory: no -Dscreen gives target/screen.png, and
        // -Dscreen=Settings gives target/screen-Settings.png.
        File file = new File("target", "screen" + (screen.isEmpty() ? "" : "-" + screen) + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends FragmentController> screenClass(String name) throws ClassNotFoundException {
        // The packages are tried in order, starting with the fragment package itself, and the
        // first one that has the class wins; "SnapshotList", for example, resolves in snapshots.
        for (String p : new String[]{"", "projects.", "snapshots.", "gallery.", "user.", "menu."}) {
            try {
                return (Class<? extends FragmentController>) Class.forName("com.obrera.library.activity.fragment." + p + name);
            } catch (ClassNotFoundException ignored) { }
        }
        // Reached only when no package has the class.
        throw new ClassNotFoundException(name);
    }
}
