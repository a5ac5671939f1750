/*
 * Test harness for Main, shared by the activity tests and RunApp. server() starts the API
 * replacement once per JVM and points the app's URL properties at it. start() resets the app's
 * static state whenever Robolectric hands out a new Application, binds the service and billing
 * store, and builds Main; launch() then pumps the looper until a screen shows. Every wait goes
 * through waitFor and idle, which drain the main looper between short sleeps, so work that
 * background threads post back gets delivered. get and field reach private fields by reflection.
 */
package com.obrera.library.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.application.Application;
import com.obrera.library.services.ObservableComputationOneAtATime;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.event.EditorProjectLoadedEvent;
import com.obrera.library.widget.listitem.ListItemNewView;
import com.obrera.server.Server;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Starts Main as the run command's host does (API replacement on 127.0.0.1, the manifest's providers and
 * service, the store, the first-start privacy consent accepted) and waits on the main looper for what the
 * app does meanwhile.
 */
public final class MainStart {
    /** The shop's products (SKU, price), as its owner puts them on the server and in the store's console. */
    private static final String[][] PRODUCTS = {{"catalog6500_anonymous", "19.99"}, {"snapshot_unlimited", "4.99"}};
    /**
     * Static, so one server serves every test in the JVM; it is never reset between tests.
     */
    private static Server server;
    /**
     * The Application that start last reset state for, compared by identity to detect a new test.
     */
    private static android.app.Application started;

    /** The API replacement, started once with the shop's products, that the app and its image hosts are pointed at. */
    public static Server server() throws IOException {
        // Only on the first call; later calls reuse the running server and its products.
        if (server == null) {
            server = Server.start(0);
            try {
                for (String[] product : PRODUCTS) server.addProduct(product[0], true, product[1], null);
            } catch (JSONException e) {
                // The products are fixed, so a JSONException is turned into an unchecked test
                // failure.
                throw new AssertionError(e);
            }
        }
        // Set on every call, not just the first, so a test that changed these properties gets them
        // back.
        for (String setting : new String[]{"obrera.api.url", "obrera.images.url", "obrera.files.url", "obrera.project.images.url"}) System.setProperty(setting, server.getUrl());
        return server;
    }

    /**
     * What a device gives the app: the manifest's background service, bound as Android binds it (here
     * in-process), and the installed store (its stand-in) holding the shop's products at their prices.
     */
    public static void host(android.app.Application app) {
        Intent intent = new Intent(app, BackgroundExecutorService.class);
        // The service is created but not started; only its binder matters, and it is registered
        // below so that a bindService for this component receives it in the same process.
        BackgroundExecutorService service = Robolectric.buildService(BackgroundExecutorService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        IInAppBillingService.Stub store = new IInAppBillingService.Stub();
        try {
            // The price is in millionths, computed through BigDecimal, so "19.99" becomes exactly
            // 19990000 with no floating-point rounding and is shown as "$19.99".
            for (String[] product : PRODUCTS) store.addProduct("inapp", product[0], new BigDecimal(product[1]).movePointRight(6).longValue(), "USD", "$" + product[1]);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // Matched on the billing action with the store's package set, so a bind with that Intent
        // reaches the in-process billing service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "billing"), store);
    }

    /** A JSON request to the API replacement, as another device of the user would send it. */
    public static JSONObject post(String path, String user, JSONObject body) throws Exception {
        // Goes through server(), so the server starts here if nothing has started it yet.
        HttpURLConnection connection = (HttpURLConnection) new URL(MainStart.server().getUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // A null user sends no X-User-Hash header, as for a signup.
        if (user != null) connection.setRequestProperty("X-User-Hash", user);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw an IOException, so the caller sees a failed
        // request as an exception.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so the whole body is read
            // as one token; an empty body throws NoSuchElementException.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Main created and resumed, its start not yet through. */
    public static ActivityController<Main> start(Intent intent) throws IOException {
        // Started before the activity, so the URL properties are already set when the app starts.
        server();
        // Robolectric gives each test a new Application, ends the last one (its database closed) and drops the
        // main thread's queue, while the app's once-per-process state lives on in the sandbox: the app starts
        // anew in each test, and computations that waited on the dropped queue, or the dialog it showed, are gone
        if (started != RuntimeEnvironment.getApplication()) {
            started = RuntimeEnvironment.getApplication();
            // Runs only for the first start under a new Application; a second start in the same
            // test skips this reset and the hosting below.
            HelperActivityMainStartup.clear();
            try {
                field(Application.class, "setupComplete").set(null, false);
                ((Map<?, ?>) field(ObservableComputationOneAtATime.class, "running").get(null)).clear();
                field(Dialog.class, "activeDialog").set(null, null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            // Every task the Facebook SDK hands to its executor is dropped, so none of its
            // background work runs.
            FacebookSdk.setExecutor(command -> { });
            // Creates the provider as the manifest would at process start, which initialises the
            // SDK.
            Robolectric.setupContentProvider(FacebookInitProvider.class);
            host(started);
        }
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    /** Main at its first screen. */
    public static ActivityController<Main> launch(Intent intent) throws IOException {
        ActivityController<Main> controller = start(intent);
        Main main = controller.get();
        // click returns false while no dialog or button is showing, so this keeps pumping until
        // either a screen is present or the consent's save button has been clicked once.
        waitFor(() -> screen(main, FragmentController.class) != null || click(dialogButton(main, R.id.button_save)));
        // The screen may exist before its view does, and callers read getView().
        waitFor(() -> screen(main, FragmentController.class) != null && screen(main, FragmentController.class).getView() != null);
        return controller;
    }

    public static ActivityController<Main> launch() throws IOException {
        // The Intent the launcher sends when the app's icon is tapped.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The dialog that DialogEvent opened (tag "dialog"), or null. */
    public static Fragment dialog(Main main) {
        return main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** A button of the open dialog, or null while none shows. */
    public static View dialogButton(Main main, int id) {
        Fragment dialog = dialog(main);
        // The fragment can be added before its Dialog is created, so both are checked.
        return dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null ? ((DialogFragment) dialog).getDialog().findViewById(id) : null;
    }

    public static boolean click(View view) {
        // performClick returns true only when a click listener ran, so a button without one counts
        // as not clicked and waitFor keeps trying.
        return view != null && view.performClick();
    }

    /** The screen in the content when it is of that type, else null. */
    public static <T extends FragmentController> T screen(Main main, Class<T> type) {
        FragmentControllerProxy proxy = (FragmentControllerProxy) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // The content fragment is a proxy whose private "content" field holds the screen;
        // contentInstanceOf is checked first so that the cast matches.
        return proxy == null || !proxy.contentInstanceOf(type) ? null : type.cast(get(proxy, "content"));
    }

    public static <T extends FragmentController> T waitForScreen(Main main, Class<T> type) {
        waitFor(() -> screen(main, type) != null && screen(main, type).getView() != null);
        return screen(main, type);
    }

    /** A new project from the projects screen's "new" tile, in the 2D editor. */
    public static Project2D openNewProject(Main main) {
        Projects projects = waitForScreen(main, Projects.class);
        // The tile is added only after the list loads, so this waits for it.
        waitFor(() -> find(projects.getView(), ListItemNewView.class, view -> true) != null);
        find(projects.getView(), ListItemNewView.class, view -> true).performClick();
        return openEditor(main);
    }

    /** The 2D editor screen once its project is loaded; Android starts the painter when the editor's surface is ready. */
    public static Project2D openEditor(Main main) {
        Project2D screen = waitForScreen(main, Project2D.class);
        Editor2D editor = screen.getView().findViewById(R.id.editor);
        boolean[] loaded = {false};
        Object listener = new Object() {
            @Subscribe
            public void loaded(EditorProjectLoadedEvent event) {
                // Once a non-loading event arrives, the flag stays true whatever comes after it.
                loaded[0] |= !event.loading;
            }
        };
        // Registered before the surface is given, so the loaded event that the surface leads to
        // cannot pass unseen.
        Bus bus = get(screen, "bus");
        bus.register(listener);
        // Android gives the surface once the view is laid out: here only after the project has loaded, as a device can
        waitFor(() -> editor.getWidth() > 0 && editor.getHeight() > 0 && get(get(screen, "helper"), "item") != null);
        long settled = System.currentTimeMillis() + 500;
        // Pumps the looper for a further half second before the surface is given.
        waitFor(() -> System.currentTimeMillis() > settled);
        // The callback Android makes when the texture is ready, called here directly with the
        // laid-out size and a null texture.
        editor.onSurfaceTextureAvailable(null, editor.getWidth(), editor.getHeight());
        waitFor(() -> loaded[0]);
        // Unregistered so the listener does not stay on the screen's bus after this call.
        bus.unregister(listener);
        return screen;
    }

    /** The first view of that type in the tree that passes the check. */
    public static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> check) {
        // Pre-order, depth first: the view itself is checked before its children, and the first
        // match in child order wins.
        if (type.isInstance(view) && check.test(type.cast(view))) return type.cast(view);
        // Runs zero times when the view is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, check);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger put down at (x, y), drawn by (dx, dy) and lifted; a tap when both are 0. */
    public static void touch(View view, float x, float y, float dx, float dy) {
        // The lift condition is always true, so the finger is never held.
        touch(view, x, y, dx, dy, () -> true);
    }

    /** The same, with the finger held until {@code lift} passes. */
    public static void touch(View view, float x, float y, float dx, float dy, BooleanSupplier lift) {
        // Every event of the gesture shares this one down time.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only for a drag: five moves, each a fifth further along and 20 ms apart, so dx = 100
        // moves to x+20, x+40 and so on up to x+100.
        for (int i = 1; i <= 5 && (dx != 0 || dy != 0); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
            idle(20);
        }
        // Pumps the looper while the finger is held; a condition that never passes fails after a
        // minute.
        waitFor(lift);
        // The finger lifts at the drag's end point.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(200);
    }

    /** A field the app keeps to itself, as the test needs it (a Lazy the graph injected is resolved). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object object, String name) {
        // Walks up from the runtime class, so private fields of superclasses are found; the lowest
        // class that declares the name wins.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Object value = field(type, name).get(object);
                // Lazy.get() may create the object on first use.
                return (T) (value instanceof dagger.Lazy ? ((dagger.Lazy<?>) value).get() : value);
            } catch (NoSuchFieldError ignored) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // No class in the chain declares the name.
        throw new AssertionError(name);
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // An Error rather than a checked exception, so get() can catch it per class and
            // start() can call field() without a throws clause.
            throw new NoSuchFieldError(name);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 60 seconds; each round pumps the looper and sleeps about 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    /** The last value of an observable, run while the main looper delivers. */
    @SuppressWarnings("unchecked")
    public static <T> T await(rx.Observable<T> observable) {
        Object[] result = run(observable);
        // An error ends the test as an AssertionError with that error as its cause.
        if (result[1] != null) throw new AssertionError((Throwable) result[1]);
        // Null when the observable completed without emitting anything.
        return (T) result[0];
    }

    /** The error an observable ends with. */
    public static Throwable awaitError(rx.Observable<?> observable) {
        Object[] result = run(observable);
        if (result[1] == null) throw new AssertionError("ended without an error");
        return (Throwable) result[1];
    }

    // value, error, ended: set on whichever thread the observable ends on
    private static Object[] run(rx.Observable<?> observable) {
        // Slot 0 holds the last value, slot 1 the error and slot 2 the ended flag; the array is
        // atomic because the callbacks may run on other threads while this thread polls.
        AtomicReferenceArray<Object> result = new AtomicReferenceArray<>(3);
        // Each onNext overwrites slot 0, so only the last value is kept; an error also marks the
        // end.
        observable.subscribe(value -> result.set(0, value), error -> { result.set(1, error); result.set(2, true); }, () -> result.set(2, true));
        // Waits for completion or an error, for at most waitFor's minute.
        waitFor(() -> result.get(2) != null);
        return new Object[]{result.get(0), result.get(1)};
    }

    public static void idle(long millis) {
        // Drained before and after the sleep, so tasks that other threads posted during it run
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
