package com.obrera.library.activity.fragment.gallery;

import static com.obrera.library.activity.MainStart.await;
import static com.obrera.library.activity.MainStart.find;
import static com.obrera.library.activity.MainStart.get;
import static com.obrera.library.activity.MainStart.waitFor;
import static com.obrera.library.activity.MainStart.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.listitem.ListItemGalleryView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class GalleryPagerTest {

    /** Another user's project in the gallery of projects: its page shows one heart at a time, and Back goes to the list. */
    @Test
    public void recordPageShowsOneHeartAndGoesBackToTheList() throws Exception {
        String author = MainStart.post("/user/signup", null, new JSONObject().put("email", "author@example.com").put("pass", "secret")).getString("hash");
        MainStart.post("/sync", author, new JSONObject().put("post", new JSONObject().put("projects", new JSONArray().put(new JSONObject().put("name", "Loft").put("data", "{}")))));
        Main main = MainStart.launch().get();
        Projects projects = waitForScreen(main, Projects.class);
        await(((UserManager) get(projects, "userManager")).signUp("fan@example.com", "secret"));
        // the sign-in's own synchronization and its request of the first screen are through
        await(((Synchronization) get(projects, "synchronization")).synchronize(null));

        // as the drawer's gallery row requests it
        new ContentRequestBuilder(GalleryProjects.class, null).request();
        GalleryProjects gallery = waitForScreen(main, GalleryProjects.class);
        waitFor(() -> loft(gallery) != null);
        loft(gallery).performClick();
        waitForScreen(main, GalleryPager.class);

        Menu actions = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> visible(actions, R.id.action_favorite_add));
        assertFalse(visible(actions, R.id.action_favorite_remove));
        actions.findItem(R.id.action_favorite_add).getActionView().performClick();
        waitFor(() -> visible(actions, R.id.action_favorite_remove));
        assertFalse(visible(actions, R.id.action_favorite_add));

        main.onBackPressed();
        GalleryProjects back = waitForScreen(main, GalleryProjects.class);
        assertFalse(main.isFinishing());
        waitFor(() -> loft(back) != null);

        // Back while the page still loads its records: the loads end with the page, none reaches it
        // afterwards (an uncaught error, which ends the app on a device)
        Throwable[] uncaught = {null};
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> uncaught[0] = error);
        loft(back).performClick();
        waitForScreen(main, GalleryPager.class);
        main.onBackPressed();
        GalleryProjects list = waitForScreen(main, GalleryProjects.class);
        MainStart.idle(1000);
        assertNull(uncaught[0]);

        // a category is chosen and, while its page still loads, all of them again: the list ends
        // with the first page of the last choice
        list.setListCategory("0");
        list.setListCategory(Gallery.CATEGORY_ALL);
        waitFor(() -> list.getListFilter().last != null);

        // offline, asking twice for the list waits once for the network, and its return loads the list
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        int listeners = networkListeners();
        network.setActiveNetworkInfo(null);
        list.setListCategory("0");
        list.setListCategory(Gallery.CATEGORY_ALL);
        assertEquals(listeners + 1, networkListeners());
        network.setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> list.getListFilter().last != null);
        assertEquals(listeners, networkListeners());
    }

    private static ListItemGalleryView loft(Gallery gallery) {
        return find(gallery.getView(), ListItemGalleryView.class, view -> view.getTag() instanceof GalleryRecord && "Loft".equals(((GalleryRecord) view.getTag()).title));
    }

    private static int networkListeners() {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
    }

    private static boolean visible(Menu menu, int id) {
        return menu.findItem(id) != null && menu.findItem(id).isVisible();
    }
}
