/*
 * Drives Project2D's editor on a new project: adding catalog items, dragging one and undoing the
 * move, selecting by tap, splitting a wall and changing its width, adding and reordering floors,
 * opening popups and tapping their buttons, running the room popup's Layout assistant, and storing
 * and reopening the project. show sets screen, editor and project together, and reopen sets them
 * again for the new editor. Undo and redo go through the toolbar menu, each followed by a short
 * idle. Pending saves are counted in ObservableComputationOneAtATime's running map.
 */
package com.obrera.library.activity.fragment.projects;

import static com.obrera.library.activity.MainStart.find;
import static com.obrera.library.activity.MainStart.get;
import static com.obrera.library.activity.MainStart.touch;
import static com.obrera.library.activity.MainStart.waitFor;
import static com.obrera.library.activity.MainStart.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.view.View;
import android.widget.Button;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.ObservableComputationOneAtATime;
import com.obrera.library.widget.editor.editaction.WallWidthAction;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.event.EditorFloorModifiedEvent;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.popup.floors.FloorsPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryModifiedEvent;
import com.obrera.library.widget.editor.propertiesbar.PropertiesBarView;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The 2D editor on a new project from the projects screen, driven as Project2D drives its HelperEditor:
 * the catalog's add call, touches on the plan, the toolbar menu and the popups' bus events.
 */
@RunWith(RobolectricTestRunner.class)
public class Project2DTest {
    private Main main;
    private Project2D screen;
    private Editor2D editor;
    private ItemProject project;

    /**
     * Must be called again after any reopen, or the fields keep pointing at the old editor and its
     * scene.
     */
    private void show(Project2D screen) {
        this.screen = screen;
        editor = screen.getView().findViewById(R.id.editor);
        project = editor.getScene().getItemProject();
    }

    private void openNewProject() throws Exception {
        main = MainStart.launch().get();
        show(MainStart.openNewProject(main));
    }

    /**
     * Adds catalog item 78 through the helper and returns the active floor's last child, so the
     * added item is expected at the end; the length check makes sure exactly one child was added.
     */
    private Item addBed() {
        Item[] before = project.getActiveFloor().getChildren();
        assertTrue(screen.helper.addItem(((BuiltInDataManager) get(screen.helper, "builtInDataManager")).getCatalogItem("78"), null));
        Item[] after = project.getActiveFloor().getChildren();
        assertEquals(before.length + 1, after.length);
        return after[after.length - 1];
    }

    /**
     * Turns the item's plan position into a point on the editor view, where touch sends its
     * events.
     */
    private PointF onScreen(Item item) {
        return editor.unproject(position(item));
    }

    private static Vector3 position(Item item) {
        return item.getLayout(new ItemLayout()).getPosition(new Vector3());
    }

    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        // The action may finish after the click returns, so the test idles briefly before reading
        // its result.
        MainStart.idle(100);
    }

    /** A popup over the plan, laid out inside the window. */
    private PopupView popup() {
        // Takes the first shown PopupView under main_content and checks that it has a height and
        // lies fully within the window's height.
        PopupView popup = find(main.findViewById(R.id.main_content), PopupView.class, View::isShown);
        int[] at = new int[2];
        popup.getLocationInWindow(at);
        assertTrue(popup.getHeight() > 0 && at[1] >= 0 && at[1] + popup.getHeight() <= main.getWindow().getDecorView().getHeight());
        return popup;
    }

    /** A tap at the view's place on the screen, as a finger gives it to the window. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Touches the decor view at the view's centre in window coordinates, so the event is
        // dispatched to whatever lies on top at that point, as a finger's would be.
        touch(main.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0, 0);
    }

    private boolean barShown() {
        return !((PropertiesBarView) screen.getView().findViewById(R.id.properties_bar)).isHidden();
    }

    @Test
    public void catalogItemMovedIsUndoneToTheStartAndRedone() throws Exception {
        openNewProject();
        ItemFloor floor = project.getActiveFloor();
        // The floor's child count before the add, which two undos must bring back.
        int start = floor.getChildren().length;
        Item bed = addBed();
        String uid = bed.getUid();
        Vector3 added = position(bed);
        screen.helper.select(bed);
        MainStart.idle(100);
        PointF point = onScreen(bed);
        // the painter's thread moves the item in its frames: the finger stays until a frame after the last step is drawn
        Object painter = get(editor, "painterData"), lock = get(painter, "renderingLock");
        // Drags from the item's point by 100 and 50; the finger is held until, under
        // renderingLock, the painter has no request pending and no frame in progress.
        touch(editor, point.x, point.y, 100, 50, () -> {
            synchronized (lock) {
                return !MainStart.<Boolean>get(painter, "renderingRequest") && !MainStart.<Boolean>get(painter, "renderingInProgress");
            }
        });
        Vector3 moved = position(project.getChild(uid));
        assertFalse(moved.equals(added));

        // The first undo returns the item to where it was added and the second removes it; two
        // redos then restore both the add and the move.
        menu(R.id.action_undo);
        assertEquals(added, position(project.getChild(uid)));
        menu(R.id.action_undo);
        assertEquals(start, floor.getChildren().length);
        assertNull(project.getChild(uid));
        menu(R.id.action_redo);
        menu(R.id.action_redo);
        assertEquals(moved, position(project.getChild(uid)));
    }

    @Test
    public void tapOnAnItemSelectsItAndShowsThePropertiesBar() throws Exception {
        openNewProject();
        Item bed = addBed();
        assertFalse(barShown());
        PointF point = onScreen(bed);
        // A tap without movement at the item's point selects it and shows the properties bar.
        touch(editor, point.x, point.y, 0, 0);
        assertSame(bed, editor.getSelectedItem());
        assertTrue(barShown());
        // a tap beside the room, on the earth, clears the selection
        touch(editor, 2, 2, 0, 0);
        assertNull(editor.getSelectedItem());
        assertFalse(barShown());
    }

    @Test
    public void wallSplitAndItsWidthChanged() throws Exception {
        openNewProject();
        // Child 0 of the active floor is taken as the new project's room.
        ItemRoom room = (ItemRoom) project.getActiveFloor().getChildren()[0];
        int walls = room.getChildren().length;
        // The split acts on the selected wall, the room's first, and must leave the room with one
        // more wall.
        screen.helper.select(room.getChildren()[0]);
        MainStart.idle(100);
        menu(R.id.action_item_split_wall);
        assertEquals(walls + 1, room.getChildren().length);

        // Child 1 is taken as the wall whose width is changed.
        ItemWall wall = room.getChildren()[1];
        // Both widths are cast to long so the values put in the actions are whole numbers.
        long width = (long) wall.width, roomWidth = (long) room.getWallsWidth();
        // the wall's properties popup posts the change on the bus
        screen.bus.post(new EditorHistoryChangedEvent(new WallWidthAction(wall, width + 15, roomWidth), new WallWidthAction(wall, width, roomWidth), null));
        MainStart.idle(100);
        // The wall is read again from the project by its uid rather than through the old
        // reference.
        assertEquals(width + 15, ((ItemWall) project.getChild(wall.getUid())).width, 0);
        menu(R.id.action_undo);
        assertEquals(width, ((ItemWall) project.getChild(wall.getUid())).width, 0);
    }

    @Test
    public void floorAddedAndReordered() throws Exception {
        openNewProject();
        ItemFloor first = project.getActiveFloor();
        // the floors popup posts what its floor dialog made
        ItemFloor floor = new ItemFloor(project.getNextFreeUid());
        floor.title = "Attic";
        // Index 1 puts the new floor after the first one.
        screen.bus.post(new EditorFloorModifiedEvent(floor, null, 1));
        MainStart.idle(200);
        ItemFloor added = project.getFloor(1);
        assertEquals("Attic", added.title);
        assertEquals(floor.getUid(), added.getUid());

        // After this event the added floor must be first and the old first floor second; undo must
        // put the old one back at index 0.
        screen.bus.post(new EditorFloorModifiedEvent(added, null, 5, 0, 1));
        MainStart.idle(200);
        assertSame(added, project.getFloor(0));
        assertSame(first, project.getFloor(1));
        menu(R.id.action_undo);
        assertSame(first, project.getFloor(0));
    }

    @Test
    public void popupsShowOverThePlanAndTheirButtonsTakeATap() throws Exception {
        openNewProject();
        screen.helper.select(addBed());
        MainStart.idle(100);
        // With the added item selected, the paint action opens the item properties popup.
        menu(R.id.action_item_paint);
        PopupView popup = popup();
        assertTrue(popup instanceof ItemPropertiesPopupView);
        // The close button is tapped through the window, so the tap must reach it over the plan; a
        // closed popup has no parent left.
        tap(get(popup, "buttonClose"));
        assertNull(popup.getParent());

        menu(R.id.action_floors);
        popup = popup();
        assertTrue(popup instanceof FloorsPopupView);
        tap(get(popup, "buttonClose"));
        assertNull(popup.getParent());

        // With the room selected, the same action opens the room properties popup instead.
        screen.helper.select(project.getActiveFloor().getChildren()[0]);
        MainStart.idle(100);
        menu(R.id.action_item_paint);
        assertTrue(popup() instanceof ItemRoomPropertiesPopupView);

        // a press on the room height's plus raises the room one step; Undo takes it back
        ItemRoom room = (ItemRoom) project.getActiveFloor().getChildren()[0];
        float height = room.height;
        View plus = popup().findViewById(R.id.room_height).findViewById(R.id.plus);
        // The plus is touched at its centre; any rise in height passes, as the test sets no step
        // size.
        touch(plus, plus.getWidth() / 2f, plus.getHeight() / 2f, 0, 0);
        assertTrue(((ItemRoom) project.getChild(room.getUid())).height > height);
        menu(R.id.action_undo);
        // Undo must bring back exactly the old height.
        assertEquals(height, ((ItemRoom) project.getChild(room.getUid())).height, 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone's screen, where the room popup ends with its button
    public void layoutButtonOfTheRoomPopupReplacesItsFurnitureAndIsStored() throws Exception {
        openNewProject();
        ItemRoom room = (ItemRoom) project.getActiveFloor().getChildren()[0];
        // before holds the new project's items; after two items are added, old keeps only those
        // two.
        List<String> before = describe(project);
        addBed();
        assertTrue(screen.helper.addItem(((BuiltInDataManager) get(screen.helper, "builtInDataManager")).getCatalogItem("121"), null));
        List<String> old = describe(project);
        old.removeAll(before);
        screen.helper.select(room);
        MainStart.idle(100);
        menu(R.id.action_item_paint);
        PopupView popup = popup();
        // The Layout button is found by its text, which changes while the assistant runs and reads
        // Layout again once it stops.
        Button layout = find(popup, Button.class, button -> "Layout".contentEquals(button.getText()));
        // the assistant lays out the room again and again until stopped, each layout replacing the last and saved:
        // a second tap stops it as soon as the first layout is in the project's history
        boolean[] stopped = {false};
        // The listener clicks the button again at the first history change, which stops the
        // assistant after one layout.
        Object stop = new Object() {
            @Subscribe
            public void modified(ProjectHistoryModifiedEvent event) {
                // performClick returns true only when a click listener ran, so stopped turns true
                // only on a click that took effect.
                if (!stopped[0]) stopped[0] = layout.performClick();
            }
        };
        screen.bus.register(stop);
        tap(layout);
        // The text back at Layout means the assistant has stopped, and only then is the listener
        // removed.
        waitFor(() -> "Layout".contentEquals(layout.getText()));
        screen.bus.unregister(stop);

        List<String> furniture = describe(project);
        // None of the items added by hand may remain, compared by class, uid and position.
        assertTrue(Collections.disjoint(old, furniture));
        furniture.removeAll(before);
        // The layout must have put at least one new item in the room.
        assertFalse(furniture.isEmpty());
        tap(get(popup, "buttonClose"));
        reopen();
        List<String> stored = describe(project);
        stored.removeAll(before);
        // The items read back after the reopen must be the same as those the layout left.
        assertEquals(furniture, stored);
    }

    @Test
    public void projectSavedOnLeaveReloadsWithTheSameItems() throws Exception {
        openNewProject();
        addBed();
        List<String> items = describe(project);
        reopen();
        // Class, uid and position of every item on the active floor must match after storing and
        // reloading.
        assertEquals(items, describe(project));
    }

    /** Back to the projects screen and into the project again, once its edit is stored. */
    private void reopen() {
        // The project's id is taken from the screen's arguments so its row can be found again.
        String id = screen.getArguments().getString("id");
        main.onBackPressed();
        // each edit is stored a second after it was made (the editor's delayed save), one after another; the list
        // reads the store
        Map<String, Queue<?>> running = get(new ObservableComputationOneAtATime(), "running");
        // Each pass waits only for the count to drop, then counts again, so queued saves can
        // finish one after another until none is left.
        for (int saves = saves(running); saves > 0; saves = saves(running)) {
            int before = saves;
            waitFor(() -> saves(running) < before);
        }
        Projects projects = waitForScreen(main, Projects.class);
        // The row is found by the id of the Project in its tag, since its place in the list may
        // change.
        waitFor(() -> find(projects.getView(), View.class, view -> view.getTag() instanceof Project && id.equals(String.valueOf(((Project) view.getTag()).getId()))) != null);
        find(projects.getView(), View.class, view -> view.getTag() instanceof Project && id.equals(String.valueOf(((Project) view.getTag()).getId()))).performClick();
        // openEditor gives the new Project2D, and show points the fields at its editor.
        show(MainStart.openEditor(main));
    }

    /** The project saves running and waiting. */
    private static int saves(Map<String, Queue<?>> running) {
        synchronized (running) {
            // Each save key counts its running save plus those waiting in its queue.
            return running.entrySet().stream().filter(entry -> entry.getKey().startsWith("setProjectData_")).mapToInt(entry -> 1 + entry.getValue().size()).sum();
        }
    }

    private static List<String> describe(ItemProject project) {
        List<String> items = new ArrayList<>();
        // Each entry is class name, uid and position, so lists compare items by identity and
        // place, not by object.
        for (Item item : project.getActiveFloor().getChildren()) items.add(item.getClass().getSimpleName() + " " + item.getUid() + " " + position(item));
        return items;
    }
}
