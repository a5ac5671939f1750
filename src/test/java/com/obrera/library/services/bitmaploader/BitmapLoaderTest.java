/*
 * Checks the project-image path from saving to showing. A bitmap saved through
 * ProjectManager.saveProjectImage is read back through getProjectImageLocal at 64×64, and saving
 * again changes what later loads return. A missing file ends an ImageManager load with an error,
 * and unregistering a BitmapTargetImageView from its BitmapTargetManager clears its ImageView.
 * Loads finish asynchronously, so each step waits on the target's isLoaded before reading its
 * bitmap or error.
 */
package com.obrera.library.services.bitmaploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.obrera.library.AppTest;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.application.Application;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetEmpty;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;

import org.junit.Test;

public class BitmapLoaderTest extends AppTest {

    @Test
    public void projectImageFileReachesTheTargetAtTheAskedSizeThroughTheService() throws Exception {
        MainStart.host(app);
        ProjectManager projects = field(Application.inject(new FolderSelection()), "projectManager");
        Project plan = await(projects.create(null, true, "Plan", "{}".getBytes("UTF-8")));
        // A 300×200 source filled with one color, so the pixel at (32,32) of the 64×64 result has
        // that color however the image is scaled or cropped.
        Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        await(projects.saveProjectImage(app, plan, shot));

        Bitmap shown = load(projects, plan);
        // Both sides come out at the asked 64 even though the source is 3:2.
        assertEquals(64, shown.getWidth());
        assertEquals(64, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(32, 32));

        // the list shows a changed image, not the resized copy kept from before
        shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        await(projects.saveProjectImage(app, plan, shot));
        assertEquals(Color.BLUE, load(projects, plan).getPixel(32, 32));

        // a file that is gone ends the load with an error instead of leaving the target waiting
        BitmapTargetEmpty missing = new BitmapTargetEmpty(true);
        ((ImageManager) field(projects, "imageManager")).getFromFile(app.getFilesDir() + "/gone.png", 64, 64, missing, 1L);
        waitFor(missing::isLoaded);
        assertNull(missing.getBitmap());
        assertNotNull(missing.getError());

        // a row that lets go of its image target (as on a rebind) no longer shows the bitmap, which
        // goes back to the pool for the next load
        ImageView row = new ImageView(app);
        BitmapTargetManager targets = new BitmapTargetManager();
        BitmapTargetImageView shownInRow = targets.register(new BitmapTargetImageView(row));
        projects.getProjectImageLocal(app, null, plan, 64, shownInRow);
        waitFor(shownInRow::isLoaded);
        assertNotNull(row.getDrawable());
        // The row's drawable must be gone after unregistering; BitmapTargetImageView.dispose
        // clears the view only when its drawable still wraps the target's own bitmap.
        targets.unregister(shownInRow);
        assertNull(row.getDrawable());
    }

    /**
     * Loads the project image at 64 into a fresh target and waits for it; any load error fails the
     * test, so callers get only a loaded bitmap.
     */
    private Bitmap load(ProjectManager projects, Project plan) throws Exception {
        BitmapTargetEmpty target = new BitmapTargetEmpty(true);
        projects.getProjectImageLocal(app, null, plan, 64, target);
        waitFor(target::isLoaded);
        assertNull(target.getError());
        return target.getBitmap();
    }
}
