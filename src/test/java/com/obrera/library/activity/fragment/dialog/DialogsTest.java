/*
 * Drives the app's dialogs the way its screens open them: removing a project from a row's popup
 * menu, the support form inside About, project settings with undo and redo, and the wish list with
 * its PDF export. Each test launches Main through MainStart, opens the dialog through a menu, a
 * DialogEvent on the bus or WishList.show, and reaches managers and the shown dialog through
 * private fields read by name. Stored state is checked with ActiveAndroid Select queries.
 * withSavesHeld holds and then releases the background saves. ShadowPdfDocument stands in for
 * Android's native PDF writer so the export can run.
 */
package com.obrera.library.activity.fragment.dialog;

import static com.obrera.library.activity.MainStart.dialog;
import static com.obrera.library.activity.MainStart.dialogButton;
import static com.obrera.library.activity.MainStart.find;
import static com.obrera.library.activity.MainStart.get;
import static com.obrera.library.activity.MainStart.waitFor;
import static com.obrera.library.activity.MainStart.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.dialog.about.About;
import com.obrera.library.activity.fragment.dialog.about.SupportView;
import com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings;
import com.obrera.library.activity.fragment.dialog.wishlist.WishList;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.services.ObservableComputationOneAtATime;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.widget.editor.editaction.MaterialSetAction;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.projectsettings.ProjectSettingCheckboxView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.obrera.server.Server;
import com.squareup.otto.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void confirmDeleteFromAProjectRowKeepsOnNoAndDeletesOnYes() throws Exception {
        Main main = MainStart.launch().get();
        Projects projects = waitForScreen(main, Projects.class);
        ProjectManager manager = get(projects, "projectManager");
        User user = ((UserManager) get(projects, "userManager")).getLoggedIn();
        Bus bus = get(projects, "bus");
        // A fresh project is created and the list is told to refresh through the bus, so there is
        // a row to act on.
        Project project = MainStart.await(manager.createNew(user, true));
        bus.post(new ProjectManager.ProjectChangeEvent());
        // The same removal runs twice: answered with button_cancel the project must still be
        // stored, answered with button_save it must be gone, which the assertion expresses by
        // comparing the answer with the row's presence.
        for (int answer : new int[]{R.id.button_cancel, R.id.button_save}) {
            waitFor(() -> find(projects.getView(), ListItemProjectView.class, row -> true) != null);
            find(projects.getView(), ListItemProjectView.class, row -> true).findViewById(R.id.button_menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The popup's listener is called directly with the remove entry, as a tap on that
            // entry would call it.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_remove));
            // The click is retried through waitFor until MainStart.click reports success, because
            // the question dialog appears after the menu call returns.
            waitFor(() -> MainStart.click(dialogButton(main, answer)));
            waitFor(() -> dialog(main) == null);
            assertEquals(answer == R.id.button_cancel, new Select().from(Project.class).where("Id = ?", project.getId()).executeSingle() != null);
        }

        // a refresh while the question shows binds the row to a newer project: the project chosen is the one deleted
        Project chosen = MainStart.await(manager.createNew(user, true));
        bus.post(new ProjectManager.ProjectChangeEvent());
        // The row is chosen by the Project in its tag, not by its place in the list, so the menu
        // opened is the one for the chosen project.
        waitFor(() -> find(projects.getView(), ListItemProjectView.class, row -> chosen.getId().equals(((Project) row.getTag()).getId())) != null);
        ListItemProjectView row = find(projects.getView(), ListItemProjectView.class, view -> chosen.getId().equals(((Project) view.getTag()).getId()));
        row.findViewById(R.id.button_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_remove));
        // The question is showing once its save button exists; only then is the newer project
        // created.
        waitFor(() -> dialogButton(main, R.id.button_save) != null);
        Project newer = MainStart.await(manager.createNew(user, true));
        bus.post(new ProjectManager.ProjectChangeEvent());
        // The same row view now carrying the newer project shows that the refresh rebound the row
        // while the question was open.
        waitFor(() -> newer.getId().equals(((Project) row.getTag()).getId()));
        waitFor(() -> MainStart.click(dialogButton(main, R.id.button_save)));
        waitFor(() -> dialog(main) == null);
        // The project chosen when the menu was opened is deleted, and the newer one now bound to
        // that row is kept.
        assertNull(new Select().from(Project.class).where("Id = ?", chosen.getId()).executeSingle());
        assertNotNull(new Select().from(Project.class).where("Id = ?", newer.getId()).executeSingle());
    }

    @Test
    public void supportFormRefusesBadEmailAndSendsGoodRequest() throws Exception {
        Main main = MainStart.launch().get();
        Server server = MainStart.server();
        // The server's list is emptied so that index 0 below is the request this test sends.
        server.supportRequests.clear();
        ((Bus) get(waitForScreen(main, Projects.class), "bus")).post(new DialogEvent<>(About.class));
        // About is opened by posting a DialogEvent on the projects screen's bus; the support form
        // lives inside it.
        waitFor(() -> dialogButton(main, R.id.button_send) != null);
        // The form is looked for in the dialog window's decor view, since a dialog's views are not
        // inside the activity's view tree.
        SupportView form = find(((DialogFragment) dialog(main)).getDialog().getWindow().getDecorView(), SupportView.class, view -> true);
        View send = form.findViewById(R.id.button_send);
        ((EditText) form.findViewById(R.id.email)).setText("someone@example.com");
        // The send button stays hidden while the description is empty, even with a valid e-mail,
        // and hides again when the e-mail is cut to someone@.
        assertTrue("an empty description blocks sending", send.getVisibility() != View.VISIBLE);
        ((EditText) form.findViewById(R.id.description)).setText("The door does not open");
        ((EditText) form.findViewById(R.id.email)).setText("someone@");
        assertTrue("a bad e-mail blocks sending", send.getVisibility() != View.VISIBLE);
        ((EditText) form.findViewById(R.id.email)).setText("someone@example.com");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // Sending reaches the test server in the background, so the test waits until a request has
        // arrived.
        waitFor(() -> !server.supportRequests.isEmpty());
        assertEquals("someone@example.com", server.supportRequests.get(0).getString("email"));
        // The description the server receives may have more text after the user's words, hence
        // startsWith.
        assertTrue(server.supportRequests.get(0).getString("description").startsWith("The door does not open"));
        assertTrue("the app's version code and name", server.supportRequests.get(0).getString("description").contains("Version: 1_1.0"));
    }

    @Test
    public void projectSettingsTitleAndMetricUnitChangesAreStoredUndoableHistoryActions() throws Exception {
        Main main = MainStart.launch().get();
        MainStart.openNewProject(main);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings list is read only once its adapter is set, as the rows below are built from
        // it.
        waitFor(() -> dialog(main) instanceof ProjectSettings && dialog(main).getView() != null
                && ((ListView) dialog(main).getView().findViewById(R.id.list)).getAdapter() != null);
        MetricUnitManager units = get(dialog(main), "metricUnitManager");
        MetricUnit before = units.get();
        // The unit to switch to is whichever of the first two is not current, index 1 when the
        // first is current and index 0 otherwise, so the list needs at least two units.
        MetricUnit other = units.getList()[units.getList()[0] == before ? 1 : 0];
        ListView list = dialog(main).getView().findViewById(R.id.list);
        View row = null;
        // Rows are built from the adapter one by one; the loop has no limit of its own and stops
        // only when a checkbox row titled with the other unit is found.
        for (int i = 0; row == null; i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (view instanceof ProjectSettingCheckboxView && other.getTitle().equals(((TextView) view.findViewById(R.id.title)).getText().toString())) row = view;
        }
        // Clicking the row's compound button switches the current unit at once, which assertSame
        // checks by identity.
        find(row, CompoundButton.class, view -> true).performClick();
        assertSame(other, units.get());
        Project project = get(dialog(main), "model");
        String titleBefore = project.title;
        // Clicking the first row brings up the title_project field that the next line reads from
        // the dialog's view.
        list.getAdapter().getView(0, null, list).performClick();
        EditText title = dialog(main).getView().findViewById(R.id.title_project);
        // The title edits and the save run while the save thread is held, so their saves queue up
        // behind the blocker and the title stored at the end can be checked once they have run.
        withSavesHeld(main, project.getId(), "Kitchen plan", () -> {
            title.setText("");
            title.setText("Kitchen plan");
            MainStart.click(dialogButton(main, R.id.button_save));
            waitFor(() -> dialog(main) == null);
        });
        // The first undo takes back the title, the later history entry, and leaves the unit as it
        // was.
        withSavesHeld(main, project.getId(), titleBefore, () -> shadowOf(main).clickMenuItem(R.id.action_undo));
        assertSame(other, units.get());
        // The second undo takes back the unit; idle gives it time to apply before assertSame.
        shadowOf(main).clickMenuItem(R.id.action_undo);
        MainStart.idle(100);
        assertSame(before, units.get());
        shadowOf(main).clickMenuItem(R.id.action_redo);
        MainStart.idle(100);
        assertSame(other, units.get());
        // The second redo brings the title back, and it must be stored again.
        withSavesHeld(main, project.getId(), "Kitchen plan", () -> shadowOf(main).clickMenuItem(R.id.action_redo));
    }

    /** The steps run while the save thread is held by an earlier task (once no save of the project runs), then the saves
     * go on; when they have ended, the stored title and the toolbar's are the one expected. */
    private static void withSavesHeld(Main main, long id, String expected, Runnable steps) {
        // running is ObservableComputationOneAtATime's static map, keyed by task name; a key
        // setProjectData_ followed by the id marks a save of this project.
        Map<String, ?> running = ReflectionHelpers.getStaticField(ObservableComputationOneAtATime.class, "running");
        // The map is read under its own lock, the same object that saves() in Project2DTest locks.
        BooleanSupplier saved = () -> { synchronized (running) { return !running.containsKey("setProjectData_" + id); } };
        waitFor(saved);
        // A task waiting on the latch is scheduled first on the sequential scheduler, so the saves
        // started by steps wait behind it until countDown.
        CountDownLatch hold = new CountDownLatch(1);
        SchedulersExtended.sequential().createWorker().schedule(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        steps.run();
        hold.countDown();
        // A one-value observable subscribed on the same scheduler is awaited, so the tasks queued
        // ahead of it have run by then.
        MainStart.await(rx.Observable.just(0).subscribeOn(SchedulersExtended.sequential()));
        // The save may still be marked in the map, so the map is polled again before the store is
        // read.
        waitFor(saved);
        assertEquals(expected, new Select().from(Project.class).where("Id = ?", id).<Project>executeSingle().title);
        // The toolbar title is polled rather than read once, as it may be set later than the
        // store.
        waitFor(() -> expected.equals(String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle())));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void wishListListsTheFurnitureByMaterialSetAndWritesAPdf() throws Exception {
        Main main = MainStart.launch().get();
        // Two copies of catalog item 78 are added, each taken as the active floor's last child,
        // and each is given its default material set through a history event.
        Project2D screen = MainStart.openNewProject(main);
        HelperEditor helper = get(screen, "helper");
        Bus bus = get(screen, "bus");
        ItemProject project = ((Editor2D) screen.getView().findViewById(R.id.editor)).getScene().getItemProject();
        for (int i = 0; i < 2; i++) {
            assertTrue(helper.addItem(((BuiltInDataManager) get(helper, "builtInDataManager")).getCatalogItem("78"), null));
            Item[] items = project.getActiveFloor().getChildren();
            ItemNs bed = (ItemNs) items[items.length - 1];
            // the properties popup's material set list posts the chosen set
            bus.post(new EditorHistoryChangedEvent(new MaterialSetAction(bed, bed.getMaterialSets().getDefault()), new MaterialSetAction(bed, null), null));
            // The idle lets the history event be applied before the next copy is added.
            MainStart.idle(50);
        }
        WishList.show(bus, project);
        waitFor(() -> dialog(main) instanceof WishList && dialog(main).getView() != null
                && ((ListView) dialog(main).getView().findViewById(R.id.list)).getAdapter() != null);
        ListView list = dialog(main).getView().findViewById(R.id.list);
        View save = dialog(main).getView().findViewById(R.id.button_save);
        // The two copies with the same material set make one row, titled with a count of 2.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bed, white \u00d7 2", find(list.getAdapter().getView(0, null, list), TextView.class,
                view -> view.getText().toString().startsWith("Bed")).getText().toString());

        assertEquals(main.getString(R.string.save_to_pdf), ((TextView) save).getText().toString());

        // "Save to PDF" builds the document and asks where to write it; the picked file gets it
        save.performClick();
        // Saving starts a document picker for a result; the test waits until it is started and
        // then answers it.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("wishlist.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(main.getCacheDir(), "picked.pdf");
        // The result points at a real file in the cache directory, so the PDF written there can be
        // read back.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> dialog(main) == null);
        // The bytes are what ShadowPdfDocument writes: its header, then one line for the single
        // page with the size nativeStartPage received.
        assertEquals("%PDF-1.4\npage 595x841\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
    }

    /** Android's PDF writer is native code that Robolectric lacks: pages draw on a plain canvas, and the file lists them. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        /**
         * One line per page finished on this document, in order; nativeWriteTo writes them out.
         */
        private final StringBuilder pages = new StringBuilder();
        /**
         * Static because nativeStartPage is static and has no instance to write to; it holds the
         * size of the page most recently started until nativeFinishPage records it.
         */
        private static String size;

        @Implementation
        protected long nativeCreateDocument() {
            // A non-zero handle; the other shadow methods do not read it.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            size = width + "x" + height;
            // Returns the native handle of a canvas over a real bitmap of the page's size, so the
            // drawing done on the page has a working canvas behind it.
            return ReflectionHelpers.getField(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)), "mNativeCanvasWrapper");
        }

        @Implementation
        protected void nativeFinishPage(long document) {
            pages.append("page ").append(size).append('\n');
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // Writes the header and the page lines as ASCII; the chunk buffer is not used.
            out.write(("%PDF-1.4\n" + pages).getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }
}
