/*
 * Builds projects from the built-in catalog and checks both the project JSON round trip and
 * catalog queries. add() creates an item from its catalog URI on the active floor, sets its
 * position and rotation, and adds it to the floor. json() serializes a plan through
 * ProjectManager. The round-trip test saves a furnished project, loads it back, and compares the
 * JSON text and item properties, including door and window attachment to room children. The
 * catalog test reads categories and items from the shipped database and checks how ItemListQuery
 * orders and filters them.
 */
package com.obrera.library.model.manager.builtin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrera.library.AppTest;
import com.obrera.library.activity.fragment.gallery.GalleryPager;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.application.Application;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;

import org.junit.Before;
import org.junit.Test;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The built-in data: new projects from it, the project JSON they are saved in, the catalog. */
public class BuiltInDataManagerTest extends AppTest {
    private BuiltInDataManager data;
    private ProjectManager projects;

    @Before
    public void setUp() throws Exception {
        projects = field(Application.inject(new Projects()), "projectManager");
        data = field(Application.inject(new GalleryPager()), "builtInDataManager");
        // Both tests need the catalog loaded, so initialization is awaited before any lookup.
        await(data.initialize());
    }

    private Item add(ItemProject plan, String id, float x, float y, float rotation) {
        // Uids come from plan::getNextFreeUid, which keeps them unique within the project.
        Item item = data.itemBuilder.get().createItemFromUri(ItemBuilder.createItemUri(data.getCatalogItem(id)), plan.getActiveFloor(), plan::getNextFreeUid);
        // getLayout fills the passed ItemLayout. The copy is changed and then set back on the
        // item, with rotation given in degrees about the Y axis.
        item.setLayout(item.getLayout(new ItemLayout()).setPosition(x, y).setRotationY(rotation));
        plan.getActiveFloor().addItem(item, null);
        return item;
    }

    private String json(ItemProject plan) throws Exception {
        // The serialized bytes are turned into a string so that two saves can be compared as text.
        return new String(await(projects.itemProjectToData(plan)));
    }

    @Test
    public void newProjectWithRoomDoorWindowAndFurnitureSavesAndLoadsBackEqual() throws Exception {
        Project project = await(projects.createNew(null, true));
        ItemProject plan = await(projects.getProjectItem(project));
        ItemFloor floor = plan.getActiveFloor();
        // A new project from built-in data starts with a room as the first child of its active
        // floor. The door and window attach to that room's children.
        ItemRoom room = (ItemRoom) floor.getChildren()[0];
        ItemNs bed = (ItemNs) add(plan, "78", 3650, 3750, 0);
        bed.setMaterialSet(bed.getMaterialSets().get(1));
        ((ItemNs) add(plan, "121", 3900, 3750, 90)).setClosed(true);
        add(plan, "401", 3750, 3700, 30);
        add(plan, "pr/1", 3700, 3650, 0);
        ItemDoor door = (ItemDoor) add(plan, "201", 3750, 3890, 0);
        ItemWindow window = (ItemWindow) add(plan, "301", 3850, 3610, 0);
        // attach must report a change. The door, placed near room child 1, and the window, placed
        // near child 3, then carry those children's uids.
        assertTrue(new HelperAttachWindow().attach(floor));
        assertEquals(room.getChildren()[1].getUid(), door.getAttachedTo());
        assertEquals(room.getChildren()[3].getUid(), window.getAttachedTo());

        // The JSON is taken before saving and after loading, so any field lost or altered on that
        // path makes the strings differ.
        String saved = json(plan);
        await(projects.setProjectData(null, project, plan, false));
        ItemProject loaded = projects.getProjectItemInstant(null, project.getId());
        assertEquals(saved, json(loaded));

        List<Class<?>> types = new ArrayList<>();
        for (Item item : loaded.getActiveFloor().getChildren()) types.add(item.getClass());
        // Children keep insertion order: the room first, then the items in the order add() was
        // called.
        assertEquals(Arrays.asList(ItemRoom.class, ItemNs.class, ItemOpenClose.class, ItemNs.class, ItemPr.class, ItemDoor.class, ItemWindow.class), types);
        Item[] items = loaded.getActiveFloor().getChildren();
        // The door, added at (3750, 3890) with rotation 0, is stored at (3750, 3900) with -90. The
        // equal JSON shows it had already moved before the save.
        assertArrayEquals(new Object[]{room.getChildren()[1].getUid(), 3750f, 3900f, -90f},
                new Object[]{((ItemNs) items[5]).getAttachedTo(), layout(items[5]).getPositionX(), layout(items[5]).getPositionY(), layout(items[5]).getRotationY()});
        // The window has a Z position of 90 even though add() only set x, y and rotation.
        assertEquals(90f, layout(items[6]).getPositionZ(), 0);
        assertEquals("78-O", ((ItemNs) items[1]).getMaterialSet().sku);
        assertTrue(((ItemNs) items[2]).getClosed());
        assertEquals(30f, layout(items[3]).getRotationY(), 0);
        // A wall point of the loaded room equals the original's, so the room geometry survives the
        // round trip.
        assertEquals(((ItemRoom) items[0]).getChildren()[2].getPoints()[1].getPoint(), room.getChildren()[2].getPoints()[1].getPoint());
    }

    private static ItemLayout layout(Item item) {
        return item.getLayout(new ItemLayout());
    }

    private String ids(BuiltInDataManager.ItemListQuery query) {
        StringBuilder ids = new StringBuilder();
        // Lists the ids of pr/1 and 401, space-separated, in the order the query returns them.
        for (CatalogItem item : data.getCatalogItems(new String[]{"pr/1", "401"}, query)) ids.append(ids.length() > 0 ? " " : "").append(item.id);
        return ids.toString();
    }

    @Test
    public void catalogQueryFromShippedDatabase() {
        List<String> titles = new ArrayList<>();
        // The children of category 0 are the top-level categories.
        for (CatalogCategory category : data.getCategoryChildren(0)) titles.add(category.title);
        assertEquals(Arrays.asList("Rooms", "Furniture", "Doors and windows", "Primitives", "Grounds"), titles);
        CatalogCategory bedroom = data.getCategoryChildren(2).get(0);
        List<String> items = new ArrayList<>();
        for (CatalogItem item : data.getCatalogItems(bedroom, new BuiltInDataManager.ItemListQuery(false, true, new String[0]))) items.add(item.id + " " + item.metadata.title);
        assertEquals(Arrays.asList("78 Bed", "121 Wardrobe"), items);
        // catalog order, unless unpaid users get the free and unlocked models first; the 3D catalog has no rooms
        assertEquals("401 pr/1", ids(new BuiltInDataManager.ItemListQuery(false, false, null)));
        assertEquals("pr/1 401", ids(new BuiltInDataManager.ItemListQuery(false, true, new String[0])));
        assertEquals("401 pr/1", ids(new BuiltInDataManager.ItemListQuery(false, true, new String[]{"401"})));
        assertTrue(data.getCatalogItems(data.getCategoryChildren(0).get(0), new BuiltInDataManager.ItemListQuery(true, false, null)).isEmpty());
        assertFalse(data.getCatalogItems(data.getCategoryChildren(0).get(0), new BuiltInDataManager.ItemListQuery(false, false, null)).isEmpty());

        // a title's language looked up leaves no connection open, so a data update's reconnect ends
        data.getLanguage("de");
        // subscribeOn runs the reconnect on a new thread, and the await returns only if it
        // completes.
        await(data.reconnect().subscribeOn(Schedulers.newThread()));
    }
}
