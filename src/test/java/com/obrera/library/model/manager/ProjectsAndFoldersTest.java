/*
 * Creates, moves, renames, duplicates and deletes projects and folders through the managers
 * injected into FolderSelection. It reopens the database between steps, so each assert checks
 * stored rows rather than objects held in memory.
 */
package com.obrera.library.model.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrera.library.AppTest;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import org.junit.Test;

import java.util.List;

public class ProjectsAndFoldersTest extends AppTest {

    @Test
    public void projectsAndFoldersSurviveReopeningTheDatabase() throws Exception {
        FolderSelection screen = Application.inject(new FolderSelection());
        FolderManager folders = field(screen, "folderManager");
        ProjectManager projects = field(screen, "projectManager");
        User user = ((UserManager) field(screen, "userManager")).getLoggedIn();
        // Initialization must finish before createNew, which builds the project's data from the
        // built-in data.
        await(((BuiltInDataManager) field(projects, "builtInDataManager")).initialize());

        folders.createNew(user, "Kitchen", Folder.TYPE_PROJECTS);
        // get(0) relies on Kitchen being the user's only projects folder in the fresh database.
        Folder kitchen = await(folders.getForType(user, Folder.TYPE_PROJECTS)).get(0);
        Project plan = await(projects.createNew(user, true));
        await(projects.move(user, plan.getId(), kitchen));
        // Reloaded after the move so that the rename and save work on the moved project.
        plan = projects.getInstant(user, plan.getId());
        plan.title = "Flat";
        await(projects.save(user, plan));
        // The duplicate stays in Kitchen, which is why two projects are expected there. Its title
        // is the original's plus the localized copy suffix.
        Project copy = await(projects.duplicate(user, app, plan.getId()));
        kitchen.title = "Home";
        folders.save(user, kitchen);

        reopenDatabase();
        // Fetched again because the object held from before the reopen no longer reflects the
        // database.
        kitchen = folders.getById(user, kitchen.getId());
        assertEquals("Home", kitchen.title);
        List<Project> inKitchen = await(projects.get(user, kitchen));
        assertEquals(2, inKitchen.size());
        assertEquals("Flat " + app.getString(R.string.copy), projects.getInstant(user, copy.getId()).title);
        assertArrayEquals(projects.getInstant(user, plan.getId()).data, projects.getInstant(user, copy.getId()).data);
        assertTrue(projects.getInstant(user, plan.getId()).data.length > 0);

        projects.delete(projects.getInstant(user, copy.getId()));
        // Deleting the folder keeps the original project: afterwards one project remains without a
        // folder filter, and no projects folder is left.
        folders.delete(kitchen);
        reopenDatabase();
        assertNull(projects.getInstant(user, copy.getId()));
        assertEquals(1, await(projects.get(user, (Folder) null)).size());
        assertTrue(await(folders.getForType(user, Folder.TYPE_PROJECTS)).isEmpty());
    }
}
