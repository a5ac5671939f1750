/*
 * Drives the sign-up, sign-in, profile and data-removal screens of a launched Main through their
 * views. Before each test a fresh activity is started, and the UserManager and MenuManager are
 * taken from an injected Login. Screens are reached either by a content request or by clicking the
 * drawer row whose fragment class matches; both helpers wait until the menu reports that class
 * active. A field rejected by the form shows up as the error colour on its EditText, and a network
 * failure shows up as the latest toast. The Facebook test routes the SDK's Graph host to a local
 * HttpServer through a JVM-wide URL handler.
 */
package com.obrera.library.activity.fragment.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginDialogResult;
import com.obrera.library.AppTest;
import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.menu.MainMenuAdapter;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.server.Server;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Sign-in screens as a user drives them, against the API replacement. The shipped configuration
 * is anonymous-only: the drawer has no profile header, Login or logout, so the screens are opened
 * the way the About and purchase dialogs' links open them, and the profile shows on Settings.
 */
public class AuthenticationTest extends AppTest {
    /**
     * The activity launched before each test; every view lookup goes through its content frame.
     */
    private Main main;
    /**
     * getLoggedIn on this manager is polled as the outcome of each sign-in attempt.
     */
    private UserManager users;
    private MenuManager menu;

    @Before
    public void start() throws Exception {
        main = MainStart.launch().get();
        // An injected Login that is never shown, used only to reach its managers through its
        // fields.
        Login screen = Application.inject(new Login());
        users = screen.userManager;
        menu = screen.menuManager;
    }

    private void open(Class<?> screen) throws Exception {
        // The request names the menu as the previous screen, and the helper returns only once the
        // menu reports the requested class active.
        new ContentRequestBuilder(screen, null).setPreviousActive(menu).request();
        waitFor(() -> menu.getActiveClass() == screen);
    }

    private void openFromDrawer(Class<?> screen) throws Exception {
        ListView list = main.findViewById(R.id.list_menu);
        // Every adapter row is scanned and each MenuItemMenu whose fragmentClass matches is
        // clicked; other row kinds are skipped, and without a match the wait below is never
        // satisfied.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MainMenuAdapter.MenuItemMenu && ((MainMenuAdapter.MenuItemMenu) item).data.fragmentClass == screen) list.performItemClick(null, i, i);
        }
        waitFor(() -> menu.getActiveClass() == screen);
    }

    private View view(int id) {
        // The search covers R.id.content only, so views of the drawer are not found.
        return main.findViewById(R.id.content).findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private boolean flagged(int id) {
        // A field counts as flagged when its current text colour equals R.color.error.
        return ((EditText) view(id)).getCurrentTextColor() == ContextCompat.getColor(main, R.color.error);
    }

    @Test
    public void signUpThenSignInWithWrongAndRightPassword() throws Exception {
        open(SignUp.class);
        String email = "sue@example.com";
        // "sue" has no domain, so the email field is flagged and the submit button stays gone even
        // with a password typed.
        type(R.id.email, "sue");
        type(R.id.password, "secret");
        assertTrue(flagged(R.id.email));
        assertEquals(View.GONE, view(R.id.button_submit).getVisibility());
        type(R.id.email, email);
        view(R.id.button_submit).performClick();
        // A sign-up both logs the user in and moves to Projects, and the test waits for both.
        waitFor(() -> users.getLoggedIn() != null && menu.getActiveClass() == Projects.class);

        // Logging out first means the Login form below starts with no one signed in.
        await(users.logout()); // what an account build's drawer entry "log out" calls; this one has none
        open(Login.class);
        type(R.id.email, email);
        type(R.id.password, "wrong");
        view(R.id.button_submit).performClick();
        // A refused password is waited for through the colour of the field, then the email flag
        // and the hidden submit button are checked as well.
        waitFor(() -> flagged(R.id.password));
        assertTrue(flagged(R.id.email));
        assertEquals(View.GONE, view(R.id.button_submit).getVisibility());
        assertNull("the server's refusal is not a network error", ShadowToast.getTextOfLatestToast());
        assertNull(users.getLoggedIn());

        // The email typed before stays in place; only the password is replaced before the second
        // submit.
        type(R.id.password, "secret");
        view(R.id.button_submit).performClick();
        waitFor(() -> users.getLoggedIn() != null && menu.getActiveClass() == Projects.class);
        openFromDrawer(Settings.class);
        // Once signed in, Settings shows the name container and fills input_name with the user's
        // name.
        assertEquals(View.VISIBLE, view(R.id.profile_name_container).getVisibility());
        assertEquals(users.getLoggedIn().name, ((EditText) view(R.id.input_name)).getText().toString());
        assertEquals(email, users.getLoggedIn().email);
    }

    @Test
    public void signInWhileTheServerIsDownShowsTheNetworkErrorAndKeepsTheForm() throws Exception {
        open(Login.class);
        type(R.id.email, "sue@example.com");
        type(R.id.password, "secret");
        // Stopping the shared server makes the submit fail as a network error rather than as a
        // refusal.
        Server server = MainStart.server();
        server.stop();
        try {
            view(R.id.button_submit).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The expected text is "Error: " followed by error_network formatted with an empty
            // argument.
            assertEquals("Error: " + main.getString(R.string.error_network, ""), ShadowToast.getTextOfLatestToast());
            // Unlike a refused password, a network failure flags no field and leaves submit
            // visible, so the user can try again.
            assertFalse(flagged(R.id.password));
            assertEquals(View.VISIBLE, view(R.id.button_submit).getVisibility());
        } finally {
            // The server restarts on the port read back from its URL, so later tests reach the
            // same address; the finally block runs this even when an assertion fails.
            Server.start(new URL(server.getUrl()).getPort());
        }
    }

    @Test
    public void savedProfilePictureShowsOnReopeningSettings() throws Exception {
        // The user signs up through the manager instead of the form, and the app still moves to
        // Projects.
        await(users.signUp("pic@example.com", "secret"));
        waitFor(() -> menu.getActiveClass() == Projects.class);
        openFromDrawer(Settings.class);
        // A 200×200 solid red PNG in the cache directory, which is the file the gallery result
        // hands back below.
        File picture = new File(app.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the user picks it in the gallery, as the chooser hands it back
        view(R.id.button_icon_profile).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // The intent the screen started is answered with RESULT_OK and the file's Uri as data, as
        // a chooser returns a picked image.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(this::showsRedPicture);
        view(R.id.button_save).performClick();
        // The save has finished once the logged-in user carries an image.
        waitFor(() -> users.getLoggedIn().image != null);

        main.onBackPressed(); // settings has no drawer
        // Going back from Settings returns to Projects, and reopening Settings makes it load the
        // saved picture again.
        waitFor(() -> menu.getActiveClass() == Projects.class);
        openFromDrawer(Settings.class);
        waitFor(this::showsRedPicture);
    }

    /** The middle of the profile picture as drawn is red (the server keeps it as a JPEG). */
    private boolean showsRedPicture() {
        View icon = view(R.id.icon_profile);
        // A missing icon or one not yet laid out counts as not showing, so the callers keep
        // polling.
        if (icon == null || icon.getWidth() == 0) return false;
        Bitmap shot = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(shot));
        // Only the centre pixel is sampled. The limits allow for JPEG drift: pure red (255, 0, 0)
        // passes, and so does (250, 10, 8).
        int colour = shot.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        return Color.red(colour) > 200 && Color.green(colour) < 60 && Color.blue(colour) < 60;
    }

    /**
     * The provider's side of a Facebook login: the Graph API's "me" for a test domain is answered on
     * 127.0.0.1; other https addresses keep the JDK's handler (the factory is set once per JVM).
     */
    private static void answerGraphLocally(String url) throws IOException {
        // The base URL goes into a system property, so that a handler installed by an earlier test
        // in this JVM still forwards to this test's server.
        System.setProperty("test.graph.url", url);
        // Created before the factory is set, so it keeps the JDK's https handler; using it as the
        // context below keeps that handler for every other https address.
        URL jdk = new URL("https://localhost/");
        try {
            // Returning null for protocols other than https leaves their default handlers in
            // place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL address) throws IOException {
                    if (!"graph.facebook.test".equals(address.getHost())) return new URL(jdk, address.toExternalForm()).openConnection();
                    // The request is sent to the local server instead, keeping its path and query
                    // from getFile.
                    URLConnection connection = new URL(System.getProperty("test.graph.url") + address.getFile()).openConnection();
                    connection.setDoOutput(true); // the SDK streams even a GET, which Android's connection allows and the JDK's only with output on
                    return connection;
                }
            });
        } catch (Error alreadySet) {
            // an earlier test of this JVM set it
        }
        // With this domain the SDK's Graph requests go to graph.facebook.test, the host the
        // handler above catches.
        FacebookSdk.setFacebookDomain("facebook.test");
        // Confirms the redirection took effect: the opened connection's host is 127.0.0.1.
        assertEquals("127.0.0.1", new URL("https://graph.facebook.test/").openConnection().getURL().getHost());
    }

    @Test
    public void facebookLoginResultSignsIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            // Only "me" with the token fb-token gets id 1001 and status 200; any other request
            // gets a 400 error body with code 190.
            boolean me = exchange.getRequestURI().getPath().endsWith("/me") && exchange.getRequestURI().getQuery().contains("access_token=fb-token");
            byte[] body = (me ? "{\"id\":\"1001\"}" : "{\"error\":{\"message\":\"bad\",\"code\":190}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(me ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        graph.start();
        answerGraphLocally("http://127.0.0.1:" + graph.getAddress().getPort());

        open(Login.class);
        view(R.id.login_with_facebook).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(64206, started.requestCode);
        // The token's user id 1001 matches the id the local Graph answers for "me".
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "1001", Collections.singleton("email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // Hands back a successful login result carrying that token, as the SDK's login activity
        // would.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, LoginDialogResult.success(started.intent, token));
        waitFor(() -> users.getLoggedIn() != null && menu.getActiveClass() == Projects.class);
        assertEquals("facebook user", users.getLoggedIn().name);
        // Restores the SDK's usual domain and stops the local Graph server.
        FacebookSdk.setFacebookDomain("facebook.com");
        graph.stop(0);
    }

    @Test
    public void dataRemovalWipesLocalProjectsAndSignsOut() throws Exception {
        // A project is created for the user so that the removal has local data to wipe.
        ProjectManager projects = field(Application.inject(new Projects()), "projectManager");
        String email = "del@example.com";
        User user = await(users.signUp(email, "secret"));
        Project project = await(projects.createNew(user, true));
        waitFor(() -> menu.getActiveClass() == Projects.class);

        openFromDrawer(Settings.class);
        // The removal input is masked: the password variation bit is set in its input type.
        assertTrue((((EditText) view(R.id.input_personal_data_removal)).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        type(R.id.input_personal_data_removal, "secret");
        view(R.id.button_personal_data_remove).performClick();
        // Removal both signs the user out and removes the project, even from the lookup that
        // ignores deletion and owner.
        waitFor(() -> users.getLoggedIn() == null && projects.getInstantEvenIfDeletedOrOtherUser(project.getId()) == null);
        assertTrue(await(projects.get(user, (Folder) null)).isEmpty());
        // awaitError expects the login to fail, because the account was removed on the server too.
        awaitError(users.login(email, "secret")); // the account is gone
        // then the app restarts
        waitFor(main::isFinishing);
        // The next activity started is Main, which is the app restarting.
        assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
