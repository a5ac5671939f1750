/*
 * Represents a measuring line on a floor as a wall with no uids and a default width of 20. Its
 * drawables are a room-style wall plus measurements, built from wall info computed by WallsBuilder
 * for this ruler alone. reset recomputes that info and pushes it into every existing drawable.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.wall.WallsBuilder;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoomMeasurements;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemRuler extends ItemWall {


    public ItemRuler(Vector2 start, Vector2 end, ItemFloor parentFloor) {
        // Both the ruler and its points get null uids.
        super(null, new ItemPoint(null, start), new ItemPoint(null, end));
        setParentItem(parentFloor);
        width = 20f;
    }

    public ItemRuler(ItemRuler item, ProviderUid providerUid) {
        super(item, providerUid);
        setParentItem(item.getParentItem());
    }

    @Override
    protected DrawablesEditor createDrawables() {
        // The builder result is keyed by wall; without an entry for this ruler no drawables are
        // created.
        WallsInfoWall info = WallsBuilder.build(this).get(this);
        return info == null ? null : DrawablesEditor.create(
                new DrawableWallRoom(info),
                new DrawableWallRoomMeasurements(info)
        );
    }

    public void reset() {
        DrawablesEditor drawables = getDrawableInstances();
        if (drawables != null) {
            for (DrawableEditor drawable : drawables.list) {
                ((DrawableWallRoom) drawable).reset(WallsBuilder.build(this).get(this));
            }
        }
    }

    @Override
    public int getMinimumWidth() {
        // The cast applies before the division, so the integer part is halved; e.g. 20 gives 10
        // and 25.5 gives 12.
        return (int) width / 2;
    }
}
