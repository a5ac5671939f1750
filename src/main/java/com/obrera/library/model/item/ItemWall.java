/*
 * Models a wall as a segment between two point items, with a width, a hidden flag, and inside and
 * outside materials. The points are its children and get their parent and layout from the wall.
 * Its drawables depend on the parent ground: a room wall gets a room-style drawable with
 * measurements, while any other ground gets a plain wall drawable. Material lookup falls back from
 * the wall's own material to the room's wall material and then to a default texture.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.wall.Wall;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoomMeasurements;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.HashMap;
import java.util.Map;

public class ItemWall extends Item implements Wall {

    public static final float WALL_WIDTH_DEFAULT = 10.0f;
    public static final String DEFAULT_TEXTURE_WALL = "wallp_1_1";
    public static final String DEFAULT_TEXTURE_WALL_OUTSIDE = "bricks_1";

    public boolean hidden = false;
    public float width = WALL_WIDTH_DEFAULT;

    private ItemMaterial materialInside = new ItemMaterial("indoor");
    private ItemMaterial materialOutside = new ItemMaterial("outdoor");
    private ItemPoint[] points;

    public ItemWall(ItemWall item, ProviderUid provider) {
        super(item, provider);
        materialInside = ItemMaterial.clone(item.materialInside);
        materialOutside = ItemMaterial.clone(item.materialOutside);
        hidden = item.hidden;
        width = item.width;
        // New point objects with provider uids, so the copy does not share points with the
        // original.
        points = new ItemPoint[]{new ItemPoint(item.points[0], provider), new ItemPoint(item.points[1], provider)};
    }

    public ItemWall(String uid, ItemPoint start, ItemPoint end) {
        super(uid);
        this.points = new ItemPoint[]{start, end};
    }

    public ItemPoint[] getPoints() {
        return points;
    }

    @Override
    public Vector2 getPoint(Vector2 vector, boolean scene, boolean start) {
        return points[start ? 0 : 1].getPoint(vector, scene);
    }

    public Vector2 getVector(Vector2 vector) {
        // The start's x and y are saved because the next getPoint call overwrites the same vector;
        // e.g. start (10,0) and end (40,20) give (30,20).
        float x = getPoint(vector, true, true).x;
        float y = vector.y;
        return getPoint(vector, true, false).sub(x, y);
    }


    @Override
    public void setParentItem(Item item) {
        super.setParentItem(item);

        // Skip while the points are not assigned yet
        if (this.points[0] == null || this.points[1] == null) {
            return;
        }

        this.points[0].setParentItem(this);
        this.points[1].setParentItem(this);
    }

    @Override
    protected DrawablesEditor createDrawables() {
        ItemGround parent = getParentGround();
        WallsInfoWall info = parent.getWallInfo(this);
        // Room walls get two drawables sharing the same info; walls of any other ground get one.
        return parent instanceof ItemRoom ? DrawablesEditor.create(
                new DrawableWallRoom(info),
                new DrawableWallRoomMeasurements(info)
        ) : DrawablesEditor.create(new DrawableWall(info));
    }

    public ItemGround getParentGround() {
        Item parent = getParentItem();
        // A parent that is not ground yields null.
        parent = parent instanceof ItemGround ? (ItemGround) parent : null;
        return (ItemGround) parent;
    }

    void updateInfo(WallsInfoWall info) {
        DrawablesEditor drawables = getDrawables();
        if (drawables != null) {
            for (DrawableEditor drawable : drawables.list) {
                ((DrawableWall) drawable).reset(info);
            }
        }
    }

    public Map<String, ItemMaterial> getMaterialMap() {
        ItemMaterial[] materials = getMaterials();
        Map<String, ItemMaterial> map = new HashMap<>();

        // Walls outside a room report no materials, so the map is empty.
        if (materials != null) {
            map.put("indoor", materials[0]);
            map.put("outdoor", materials[1]);
        }

        return map;
    }

    public void setMaterials(ItemMaterial[] materials) {
        setMaterial(materials[0], true);
        setMaterial(materials[1], false);
    }

    public void setMaterials(Map<String, ItemMaterial> materials) {
        // A missing key installs the default texture for that side.
        setMaterial(materials.containsKey("indoor") ? materials.get("indoor") : null, true);
        setMaterial(materials.containsKey("outdoor") ? materials.get("outdoor") : null, false);
    }

    private void setMaterial(ItemMaterial material, boolean inside) {
        if (material == null) {
            material = createMaterialDefault(inside);
        } else {
            // Renamed to the side's slot name so setMaterial routes it to the right field.
            material = new ItemMaterial(material, getMaterialName(inside));
        }
        setMaterial(material);
    }

    private String getMaterialName(boolean inside) {
        return inside ? "indoor" : "outdoor";
    }

    public ItemMaterial createMaterialDefault(boolean inside) {
        return new ItemMaterial(getMaterialName(inside), inside ? DEFAULT_TEXTURE_WALL : DEFAULT_TEXTURE_WALL_OUTSIDE);
    }

    public void setMaterial(ItemMaterial material) {
        // Routes by name; a material with any other name is ignored.
        if ("indoor".equals(material.name)) {
            this.materialInside = new ItemMaterial(material, this.materialInside.name);
        } else if ("outdoor".equals(material.name)) {
            this.materialOutside = new ItemMaterial(material, this.materialOutside.name);
        }
    }

    public ItemMaterial[] getMaterials() {
        // Only walls whose parent is a room report materials; others get null.
        return getParentItem() instanceof ItemRoom ? new ItemMaterial[]{
                new ItemMaterial(materialInside),
                new ItemMaterial(materialOutside)
        } : null;
    }

    public ItemMaterial getMaterialSide(boolean inside) {
        ItemMaterial material = inside ? this.materialInside : this.materialOutside;

        // An empty own material falls back to the parent room's wall material and then to the
        // default texture for that side.
        if (material == null || material.getIsEmpty()) {
            ItemGround parent = (ItemGround) getParentItem();
            if (parent != null && parent instanceof ItemRoom) {
                material = ((ItemRoom) parent).getMaterialWall(inside);
            }

            if (material == null || material.getIsEmpty()) {
                material = createMaterialDefault(inside);
            }
        }

        return material;
    }

    @Override
    protected void onLayoutChanged(ItemLayout layout) {
        super.onLayoutChanged(layout);

        if (points != null) {
            for (ItemPoint item : points) {
                item.setLayout(layout);
            }
        }
    }

    @Override
    public Item[] getChildren() {
        return points;
    }

    @Override
    public boolean isZero() {
        // Zero length when both end points have equal positions.
        return points[0].getPoint().equals(points[1].getPoint());
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public int getMinimumWidth() {
        // Fixed at 5 for walls; ItemRuler overrides this to half its width.
        return 5;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public Vector2 getOrigin(Vector2 vector) {
        return getParentItem().getLayoutPosition(vector);
    }

    @Override
    public float getHeight() {
        ItemGround ground = getParentGround();
        // Only walls of a room have a height; any other parent gives 0.
        return ground != null && ground instanceof ItemRoom ? ((ItemRoom) ground).height : 0;
    }
}
