/*
 * Runs two synchronization scenarios against a local test server. The first one simulates two
 * devices in one process. device() stores the current default preferences under the active device
 * name, restores the other device's preferences, and reopens ActiveAndroid on a database file
 * named after that device. The injected managers stay in memory throughout. A project made offline
 * is uploaded at sign-up and received on the tablet. It is then deleted there, and the phone's
 * next run removes it too. The second scenario launches Main, posts a project straight to the
 * server's sync endpoint, and waits for that project to appear in the Projects list.
 */
package com.obrera.library.model.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.obrera.library.AppTest;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.api.support.Builder;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.server.Server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Projects synchronized through the API replacement between two devices of one account. */
public class ProjectSyncTest extends AppTest {
    /**
     * Preference snapshots keyed by device name. A name never seen before starts from empty
     * preferences.
     */
    private final Map<String, Map<String, ?>> preferences = new HashMap<>();
    private static final String PHONE = "ObreRa"; // the app's own database
    /**
     * The device whose preferences and database are active at the moment. It starts as the phone.
     */
    private String device = PHONE;

    /** Another device: its own database file and preferences (the managers in memory stay). */
    @SuppressWarnings("unchecked")
    private void device(String name) throws Exception {
        // The HashMap copy keeps the stored snapshot apart from the clear() that follows.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.put(device, new HashMap<>(shared.getAll()));
        SharedPreferences.Editor editor = shared.edit().clear();
        // The assignment inside the call switches the device before the lookup, so the loop
        // restores the new device's snapshot. Only String, Long, Integer, Boolean and string-set
        // values are written back.
        for (Map.Entry<String, ?> entry : preferences.getOrDefault(device = name, new HashMap<>()).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
        }
        // commit() writes synchronously, so the swapped preferences are in place before the
        // database is switched.
        editor.commit();
        ActiveAndroid.dispose();
        // The app's own ActiveAndroid configuration is reused through reflection, with
        // setAccessible allowing the call. Only the database name changes, to the device name plus
        // .sqlite.
        Method configuration = Application.class.getDeclaredMethod("createActiveAndroidConfiguration");
        configuration.setAccessible(true);
        ActiveAndroid.initialize(((Configuration.Builder) configuration.invoke(app)).setDatabaseName(name + ".sqlite").create());
    }

    @Test
    public void offlineProjectReachesSecondDeviceAndItsDeletionComesBack() throws Exception {
        // Port 0 lets the server take a free port. Its URL reaches the API builder through the
        // system property.
        Server server = Server.start(0);
        System.setProperty(Builder.PROPERTY_URL, server.getUrl());
        Projects screen = Application.inject(new Projects());
        UserManager users = field(screen, "userManager");
        ProjectManager projects = field(screen, "projectManager");
        await(users.builtInDataManager.initialize());

        Project offline = await(projects.createNew(null, true));
        User user = await(users.signUp("sync@example.com", "secret"));
        // sign-up hands the offline project to the account and synchronizes; runs go one at a time
        await(users.synchronization.synchronize(null));
        Project uploaded = projects.getInstant(user, offline.getId());
        // A server uid plus a cleared modifiedLocally flag show that the upload completed.
        assertNotNull(uploaded.uid);
        assertFalse(uploaded.modifiedLocally);

        // The tablet starts with an empty database and no preferences, so only the login below
        // gives it a session.
        device("tablet");
        await(users.login("sync@example.com", "secret"));
        await(users.synchronization.synchronize(null));
        List<Project> received = await(projects.get(user, (Folder) null));
        assertEquals(1, received.size());
        Project copy = projects.getInstant(user, received.get(0).getId());
        assertEquals(uploaded.uid, copy.uid);
        assertEquals(offline.title, copy.title);
        assertArrayEquals(offline.data, copy.data);

        projects.delete(copy);
        await(users.synchronization.synchronize(null));
        assertTrue(await(projects.get(user, (Folder) null)).isEmpty());
        // Null here shows that the row is gone, not merely hidden from this user or flagged
        // deleted.
        assertNull(projects.getInstantEvenIfDeletedOrOtherUser(copy.getId()));

        // The phone's database still holds the project until its own run fetches the deletion.
        device(PHONE);
        assertNotNull(projects.getInstant(user, offline.getId()));
        // as the app does when it starts
        await(users.synchronization.synchronize(null));
        assertNull(projects.getInstant(user, offline.getId()));
        server.stop();
    }

    @Test
    public void projectFromASecondDeviceIsListedInTheOpenProjectsAfterTheNextSynchronization() throws Exception {
        Main main = MainStart.launch().get();
        Projects screen = MainStart.waitForScreen(main, Projects.class);
        Synchronization synchronization = field(screen, "synchronization");
        await(((UserManager) field(screen, "userManager")).signUp("two@example.com", "secret"));
        await(synchronization.synchronize(null)); // after the sign-up's own run

        // Signs in as a second client over HTTP. The returned hash identifies that session on the
        // sync post.
        String tablet = MainStart.post("/user/signin", null, new JSONObject().put("email", "two@example.com").put("pass", "secret")).getString("hash");
        // Adds a project on the server as another device would, bypassing the app's managers.
        MainStart.post("/sync", tablet, new JSONObject().put("post", new JSONObject().put("projects", new JSONArray().put(new JSONObject().put("name", "From the tablet").put("data", "{}")))));
        // This run is not awaited: its result is seen only through the list update polled for
        // below.
        synchronization.synchronize(); // the next run, as removing a folder starts it
        // The new row is found by the Project in a view's tag. assertSame then shows that the
        // existing Projects screen was refreshed rather than replaced.
        waitFor(() -> MainStart.find(screen.getView(), View.class, view -> view.getTag() instanceof Project && "From the tablet".equals(((Project) view.getTag()).title)) != null);
        assertSame(screen, MainStart.screen(main, Projects.class));
    }
}
