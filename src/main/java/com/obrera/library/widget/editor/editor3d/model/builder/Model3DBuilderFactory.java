/*
 * Chooses the Model3DBuilder subclass for an item by testing its runtime type against grid, Pr,
 * Ns, wall and ground in that order, so a class matching several tests takes the first. An item of
 * any other type, or one that fails a precondition, yields null. Walls are only built when their
 * parent is an ItemRoom and the wall is neither hidden nor zero; the room's walls info supplies
 * the per-wall data. Ground items need at least two child walls. zOffset, isOnActiveFloor and
 * ceiling are passed on to ground builders, and wallPart goes to wall builders.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;

public class Model3DBuilderFactory {

    /**
     * Scratch objects reused across calls to read an item's layout scale.
     */
    private final Vector3 vector3 = new Vector3();
    private final ItemLayout layout = new ItemLayout();

    public Model3DBuilder factory(Item item, float zOffset, boolean isOnActiveFloor, boolean ceiling, int wallPart) {

        Model3DBuilder builder = null;

        if (item instanceof ItemGrid) {

            builder = new Model3DBuilderGrid((ItemGrid)item);

        } else if (item instanceof ItemPr) {

            ItemPr itemPr = (ItemPr) item;
            ItemMaterial[] materials = itemPr.getMaterials();

            // A Pr item with null materials or fewer than seven gets no builder.
            if (materials != null && materials.length >= 7)
                builder = new Model3DBuilderPr(itemPr, materials, item.getLayout(layout).getScale(vector3));

        } else if (item instanceof ItemNs) {

            builder = new Model3DBuilderModel((ItemNs)item);

        } else if (item instanceof ItemWall) {

            ItemWall itemWall = (ItemWall) item;
            Item itemParent = itemWall.getParentItem();

            if (!(itemParent instanceof ItemRoom) || itemWall.hidden || itemWall.isZero()) return null;

            ItemRoom itemRoom = (ItemRoom)itemParent;
            WallsInfo info = itemRoom.getWallsInfo();
            WallsInfoWall wall = info.get(itemWall);

            if (wall != null)
                builder = new Model3DBuilderWall(info,  wall, isOnActiveFloor || itemRoom.getCeilingHidden(), wallPart);

        } else if (item instanceof ItemGround) {

            // The children are cast to ItemWall[]; null or fewer than two walls means no ground
            // builder.
            ItemWall[] walls = ((ItemWall[])item.getChildren());

            if (walls == null || walls.length < 2) return null;

            builder = new Model3DBuilderGround((ItemGround)item, zOffset, isOnActiveFloor, ceiling);
        }

        return builder;
    }
}
