/*
 * Robolectric tests on Main, started through MainStart's helpers. One opens the FAB menu on the
 * projects screen, closes it with a tap beside it, then reopens it to start a new project. The
 * other syncs a project to the test server and opens it from the gallery. It then takes the server
 * away to see first the preloader and then the network error, and brings the server back on the
 * same port. Both tests wait on view state with waitFor rather than fixed sleeps.
 */
package com.obrera.library.widget;

import static com.obrera.library.activity.MainStart.find;
import static com.obrera.library.activity.MainStart.get;
import static com.obrera.library.activity.MainStart.idle;
import static com.obrera.library.activity.MainStart.touch;
import static com.obrera.library.activity.MainStart.waitFor;
import static com.obrera.library.activity.MainStart.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.gallery.GalleryPager;
import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.widget.fab.animation.AnimationsCoordinator;
import com.obrera.library.widget.listitem.ListItemGalleryView;
import com.obrera.library.widget.popupview.PopupViewMenu;
import com.obrera.server.Server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

/**
 * The FAB that opens into a menu on the projects screen, and a screen's preloader through a gallery load that fails and is retried.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetsTest {

    // the circular reveal is a RenderNodeAnimator: under native graphics nothing ends it, Robolectric's legacy shadow does
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void fabMenuOpensClosesOnATapOutsideAndItsItemActsAfterClosing() throws Exception {
        Main main = MainStart.launch().get();
        Projects projects = waitForScreen(main, Projects.class);
        View fab = main.findViewById(R.id.action_button);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        // open waits for the coordinator to settle, so the checks that follow see a finished
        // animation.
        PopupViewMenu popup = open(projects, fab);

        // a tap beside the popup closes it and opens nothing
        touch(main.findViewById(R.id.action_button_container), 20, 20, 0, 0);
        AnimationsCoordinator coordinator = coordinator(projects);
        // Closing is finished only when the coordinator is neither open nor animating.
        waitFor(() -> !coordinator.isOpen() && !coordinator.isAnimating());
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        // MainStart.screen returns null here because the tap opened no Project2D screen.
        assertNull(MainStart.screen(main, Project2D.class));

        // the same popup opens again; "New project" closes it, then the project request opens the editor
        assertSame(popup, open(projects, fab));
        // The menu item is found by its text, so this depends on the English string "New project".
        find(popup, TextView.class, view -> "New project".contentEquals(view.getText())).performClick();
        waitForScreen(main, Project2D.class);
        assertEquals(View.INVISIBLE, popup.getVisibility());
    }

    /**
     * Clicks the FAB and waits for the open animation to end. It then finds the first
     * PopupViewMenu in the button container and checks that the popup is shown and the FAB is
     * hidden.
     */
    private static PopupViewMenu open(Projects projects, View fab) {
        fab.performClick();
        AnimationsCoordinator coordinator = coordinator(projects);
        waitFor(() -> coordinator.isOpen() && !coordinator.isAnimating());
        PopupViewMenu popup = find(projects.getActivity().findViewById(R.id.action_button_container), PopupViewMenu.class, view -> true);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(View.INVISIBLE, fab.getVisibility());
        return popup;
    }

    private static AnimationsCoordinator coordinator(Projects projects) {
        // Walks the private fields popupMenu, helper and coordinator in turn.
        return get(get(get(projects, "popupMenu"), "helper"), "coordinator");
    }

    @Test
    public void galleryRecordShowsProgressThenTheLoadErrorAndLoadsAgainWhenTheNetworkIsBack() throws Exception {
        // a user's synced project is in the gallery of projects
        String user = MainStart.post("/user/signup", null, new JSONObject().put("email", "gallery@example.com").put("pass", "secret")).getString("hash");
        // The sync request uploads one project named Shared, with empty JSON data, for the new
        // user whose hash came back from signup.
        MainStart.post("/sync", user, new JSONObject().put("post", new JSONObject().put("projects", new JSONArray().put(new JSONObject().put("name", "Shared").put("data", "{}")))));
        Main main = MainStart.launch().get();
        waitForScreen(main, Projects.class);
        // Opens the gallery of projects directly, without navigating through the UI.
        new ContentRequestBuilder(GalleryProjects.class, null).request();
        View list = waitForScreen(main, GalleryProjects.class).getView();
        waitFor(() -> find(list, ListItemGalleryView.class, view -> view.getTag() instanceof GalleryRecord) != null);

        // the server goes away: a port that takes the connection and never answers, then refuses
        Server server = MainStart.server();
        // The port is kept so that the silent socket and the restarted server use the same
        // address.
        int port = new URL(server.getUrl()).getPort();
        server.stop();
        View screen;
        // The socket is bound but accept is never called, so the OS completes connections into its
        // backlog of 50 and no reply ever comes. The gallery load therefore stays pending while
        // the preloader is checked.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            find(list, ListItemGalleryView.class, view -> view.getTag() instanceof GalleryRecord).performClick();
            screen = waitForScreen(main, GalleryPager.class).getView();
            idle(200);
            View preloader = screen.findViewById(R.id.preloader);
            assertEquals(View.VISIBLE, preloader.getVisibility());
            assertEquals(main.getString(R.string.loading_gallery), ((TextView) preloader.findViewById(R.id.preloader_text)).getText().toString());
        }
        // Once the socket is closed at the end of the try block, the load fails and the error view
        // appears in place of the preloader.
        View error = screen.findViewById(R.id.error_message);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.preloader).getVisibility());
        // The toast is "Error: " followed by the network error text formatted with an empty
        // argument.
        assertEquals("Error: " + main.getString(R.string.error_network, ""), ShadowToast.getTextOfLatestToast());

        // the server is back and the network reports a change: the record loads
        Server.start(port);
        // The connectivity broadcast is what retries the load; no view is touched.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ViewPager pager = screen.findViewById(R.id.pager);
        // One page in the pager and a hidden preloader together mean the record loaded.
        waitFor(() -> pager.getAdapter().getCount() == 1 && screen.findViewById(R.id.preloader).getVisibility() == View.GONE);
        assertEquals(View.GONE, error.getVisibility());
    }
}
