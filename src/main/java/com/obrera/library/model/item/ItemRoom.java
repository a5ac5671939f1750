/*
 * Models a room, a ground item bounded by walls, adding a height, a wall width, a numeric type
 * with a looked-up title, a title position, and three materials (ceiling, inside walls, outside
 * walls) on top of the inherited floor material. Setters that change what is drawn push the new
 * value into the first drawable when drawables already exist. createDrawables builds that drawable
 * from the current fields. It also splits a wall into two halves at its midpoint, and collects the
 * non-structural items that must move with the room, namely windows attached to one of its
 * children and other items attached to the room itself.
 */
package com.obrera.library.model.item;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGround;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ItemRoom extends ItemGround {

    public static final float DEFAULT_HEIGHT = 270;
    public static final String DEFAULT_ROOM_TYPE = "0";

    /**
     * Public and read directly by ItemWall.getHeight for walls whose parent is a room.
     */
    public float height = DEFAULT_HEIGHT;
    private float wallsWidth = ItemWall.WALL_WIDTH_DEFAULT;
    private String title = null;
    private String type = DEFAULT_ROOM_TYPE;
    private PointF titlePosition = new PointF();
    private ItemMaterial materialCeiling = new ItemMaterial("ceil");
    private ItemMaterial materialWallInside = new ItemMaterial("indoor");
    private ItemMaterial materialWallOutside = new ItemMaterial("outdoor");
    private boolean floorHidden = false;
    private boolean ceilingHidden = false;

    /**
     * Walls come from the superclass copy using the provider. Materials go through setMaterials so
     * the copy gets new material objects carrying this room's slot names.
     */
    public ItemRoom(ItemRoom item, ItemFloor itemFloor, ProviderUid provider) {
        super(item, provider);
        height = item.height;
        title = item.title;
        type = item.type;
        floorHidden = item.floorHidden;
        ceilingHidden = item.ceilingHidden;
        titlePosition.set(item.titlePosition);
        setMaterials(item.materialCeiling, item.materialWallInside, item.materialWallOutside);
        setParentItem(itemFloor);
    }

    public ItemRoom(String uid, ItemWall[] walls, ItemFloor itemFloor) {
        super(uid, walls, itemFloor);
        resetWalls();
    }

    public void setType(String type, BuiltInDataManager builtInDataManager) {
        // Parsed through Double so both "3" and "3.0" store "3"; a non-numeric string throws
        // NumberFormatException.
        int typeLocal = Double.valueOf(type).intValue();
        this.type = String.valueOf(typeLocal);

        RoomTitle roomTitle = builtInDataManager.getRoomTitle(typeLocal);
        // An unknown type leaves an empty title rather than null.
        this.title = roomTitle == null ? "" : roomTitle.title;

        resetTitle();
    }

    /**
     * Reports the common width when every wall has the same width, otherwise the stored value;
     * e.g. walls 10,10 give 10, while walls 10,20 or no walls give wallsWidth.
     */
    public float getWallsWidth() {
        if (walls != null && walls.length > 0) {
            boolean allEqual = true;
            for (ItemWall wall : walls) {
                if (wall.width != walls[0].width) {
                    allEqual = false;
                    break;
                }
            }
            if (allEqual) {
                return walls[0].width;
            }
        }
        return getWallsWidthRaw();
    }

    public float getWallsWidthRaw() {
        return wallsWidth;
    }

    public void setWallsWidth(float width) {
        this.wallsWidth = width;
    }

    public String getType() {
        return type;
    }

    public void setTitlePosition(Vector2 position) {
        titlePosition.set(position.x, position.y);
        resetTitle();
    }

    public void setTitlePosition(PointF position) {
        titlePosition.set(position);
        resetTitle();
    }

    public PointF getTitlePosition(PointF position) {
        // Copies into the caller's object so the stored position cannot be changed from outside.
        position.set(titlePosition);
        return position;
    }

    public void setMaterials(Map<String, ItemMaterial> materials) {
        // Uses the keys "floor", "ceil", "indoor" and "outdoor", the same keys getMaterialMap
        // writes.
        this.setMaterialFloor(materials.get("floor"));
        this.setMaterials(materials.get("ceil"), materials.get("indoor"), materials.get("outdoor"));
    }

    @Override
    public Map<String, ItemMaterial> getMaterialMap() {
        // Extends the superclass map, which holds the floor material, with the order used by
        // getMaterials: ceiling, inside, outside.
        Map<String, ItemMaterial> map = super.getMaterialMap();
        ItemMaterial[] materials = getMaterials();
        map.put("ceil", materials[0]);
        map.put("indoor", materials[1]);
        map.put("outdoor", materials[2]);
        return map;
    }

    public void setMaterials(ItemMaterial ceiling, ItemMaterial wallInside, ItemMaterial wallOutside) {
        // Each incoming material is rebuilt with this room's own slot name, so a material with any
        // name lands as "ceil", "indoor" or "outdoor".
        this.materialCeiling = new ItemMaterial(ceiling, this.materialCeiling.name);
        this.materialWallInside = new ItemMaterial(wallInside, this.materialWallInside.name);
        this.materialWallOutside = new ItemMaterial(wallOutside, this.materialWallOutside.name);
    }

    public ItemMaterial[] getMaterials() {
        // Callers receive new ItemMaterial objects, not the stored fields.
        return new ItemMaterial[]{new ItemMaterial(materialCeiling), getMaterialWall(true), getMaterialWall(false)};
    }

    public ItemMaterial getMaterialWall(boolean inside) {
        return new ItemMaterial(inside ? materialWallInside : materialWallOutside);
    }

    public void resetTitle() {
        DrawablesEditor drawables = getDrawables();
        // Assumes the first drawable is the DrawableRoom that createDrawables puts there; with no
        // drawables only the stored title remains.
        if (drawables != null) ((DrawableRoom) drawables.list[0]).setRoomTitle(title, titlePosition);
    }

    @Override
    protected DrawablesEditor createDrawables() {
        // A room without walls has no drawables, so resetTitle and setFloorHidden then only store
        // their values.
        if (walls == null || walls.length < 1) return null;

        DrawableRoom drawable = new DrawableRoom(this);
        if (materialFloor != null)
            drawable.setMaterial(materialFloor);
        drawable.setFloorHidden(floorHidden);
        drawable.setRoomTitle(title, titlePosition);

        return DrawablesEditor.create(drawable);
    }

    public void resetDrawables() {
        resetDrawable();
        for (ItemWall itemWall : this.walls) {
            itemWall.resetDrawable();
        }
    }

    /**
     * Returns the whole new wall list, with the given wall replaced by its two halves, plus the
     * halves alone; the second value is null when the wall is not in this room.
     */
    public Pair<ItemWall[], ItemWall[]> splitWall(@NonNull ItemWall item, ProviderUid provider) {

        List<ItemWall> result = new ArrayList<>();

        ItemWall[] list = null;

        for (ItemWall itemWall : walls) {
            if (item.equals(itemWall)) {

                // A one-wall room also gets a clone with its points swapped, e.g. wall
                // (0,0)-(100,0) yields (100,0)-(0,0), (0,0)-(50,0) and (50,0)-(100,0).
                if (walls.length == 1) {

                    Vector2 temp = new Vector2();

                    ItemWall itemWallClone = new ItemWall(itemWall, provider);

                    ItemPoint[] points = itemWallClone.getPoints();
                    // The x is read from the call's result before temp.y is evaluated, so both
                    // coordinates come from the same point.
                    points[0].setPoint(itemWall.getPoint(temp, false, false).x, temp.y);
                    points[1].setPoint(itemWall.getPoint(temp, false, true).x, temp.y);

                    result.add(itemWallClone);
                }

                list = splitWallOnMiddle(itemWall, provider);
                Collections.addAll(result, list);

            } else {
                result.add(itemWall);
            }
        }

        return new Pair<>(result.toArray(new ItemWall[result.size()]), list);
    }

    public void setWalls(ItemWall[] walls) {

        // Only create new list if array different
        if (this.walls != walls) {
            this.walls = createWalls(walls);
        }

        // Reset walls every time they are set
        resetWalls();

        // Reset the ground drawable right away
        DrawablesEditor drawables = getDrawables();
        if (drawables != null) {
            ((DrawableGround) drawables.list[0]).reset();
        }
    }

    /**
     * Consumes four uids: two walls and one new point for each. The outer points are the original
     * wall's point objects.
     */
    private ItemWall[] splitWallOnMiddle(@NonNull ItemWall item, ProviderUid provider) {

        ItemPoint[] points = item.getPoints();

        Vector2 point0 = points[0].getPoint(new Vector2(), false);
        Vector2 point1 = points[1].getPoint(new Vector2(), false);

        Vector2 vector = new Vector2(point1).sub(point0);
        float length = vector.len();
        // Normalises, scales by half the length and adds the start, giving the midpoint; e.g.
        // (0,0)-(100,0) gives (50,0). A zero-length wall keeps a zero vector under libGDX nor, so
        // the midpoint is the start.
        vector.nor().scl(length * 0.5f).add(point0);

        ItemWall[] list = new ItemWall[]{

                new ItemWall(provider.createUid(), points[0], new ItemPoint(provider.createUid(), vector)),
                new ItemWall(provider.createUid(), new ItemPoint(provider.createUid(), vector), points[1]),
        };

        ItemLayout layout = getLayout(new ItemLayout());
        ItemMaterial[] materials = item.getMaterials();

        // The halves take the original wall's visibility, width and materials, plus this room as
        // parent and its layout.
        for (ItemWall itemWall : list) {
            itemWall.hidden = item.hidden;
            itemWall.width = item.width;
            itemWall.setMaterials(materials);
            itemWall.setParentItem(this);
            itemWall.setLayout(layout);
        }

        return list;
    }

    public ItemNs[] getItemsMovedTogether() {

        // Candidates are the siblings of this room, the children of its parent.
        Item[] children = getParentItem().getChildren();
        List<ItemNs> list = new ArrayList<>();

        for (Item item : children) {
            if (item instanceof ItemNs) {

                ItemNs itemNs = (ItemNs) item;
                String uid = itemNs.getAttachedTo();

                if (uid != null) {

                    // Windows match when attached to the uid of any child of this room; other
                    // items must be attached to the room's own uid.
                    if (itemNs instanceof ItemWindow) {

                        // Check if any wall of this room contain this window
                        for (Item itemWall : getChildren()) {
                            if (uid.equals(itemWall.getUid())) {
                                list.add(itemNs);
                                break;
                            }
                        }

                    } else {

                        if (uid.equals(this.getUid())) {
                            list.add(itemNs);
                        }
                    }
                }
            }
        }

        return list.toArray(new ItemNs[list.size()]);
    }

    public void setFloorHidden(boolean hidden) {
        this.floorHidden = hidden;
        DrawablesEditor drawables = getDrawables();
        if (drawables != null) ((DrawableGround) drawables.list[0]).setFloorHidden(hidden);
    }

    public boolean getFloorHidden() {
        return floorHidden;
    }

    public void setCeilingHidden(boolean hidden) {
        // Only stored; unlike the floor flag no drawable is updated.
        this.ceilingHidden = hidden;
    }

    public boolean getCeilingHidden() {
        return ceilingHidden;
    }

}
