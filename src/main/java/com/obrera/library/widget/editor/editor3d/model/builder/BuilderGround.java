/*
 * Triangulates a ground's wall outline once and hands the same triangles to a PolygonBuilder
 * twice. The floor goes at height 0; for rooms, the ceiling goes at the wall height, facing down.
 * The constructor only records flags and picks materials into data, and build does the work. Which
 * sides show is decided here from the flags; the drawing is left to the builder.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.services.utility.Triangulator;

/**
 * Floor and ceiling of a ground, both over the outline its walls make (the one the plan fills).
 * A room's ceiling is left out on the active floor, so the camera looks into the rooms, and
 * floors and ceilings the room hides are left out. Coordinates are in cm.
 */
public class BuilderGround {
    /**
     * Built in the constructor, so its materials are readable even when build draws nothing.
     */
    public final Data data;

    private final ItemGround ground;
    private final boolean groundLevel;
    private final boolean activeFloor;
    private final boolean floor;
    private final boolean ceiling;
    private final boolean doubleSide;
    private final PolygonBuilder builder;

    /**
     * @param groundLevel the floor stands on the earth, so only its top side shows
     * @param doubleSide  both sides of every polygon show
     */
    public BuilderGround(ItemGround ground, boolean groundLevel, boolean activeFloor, boolean floor, boolean ceiling, boolean doubleSide, PolygonBuilder builder) {
        this.ground = ground;
        this.groundLevel = groundLevel;
        this.activeFloor = activeFloor;
        this.floor = floor;
        this.ceiling = ceiling;
        this.doubleSide = doubleSide;
        this.builder = builder;
        data = new Data(ground);
    }

    public void build() {
        final WallsInfo info = ground.getWallsInfo();
        final Vector2[] path = info.getPath();
        // Fewer than three corners enclose no area, so nothing is built, not even a ceiling.
        if (path.length < 3) {
            return;
        }
        // Clockwise in the plan, so the triangles face up once y is the height.
        final float[] triangles = Triangulator.triangulate(path, false);
        // Only rooms have hide flags and a ceiling; other grounds get a floor alone.
        final ItemRoom room = ground instanceof ItemRoom ? (ItemRoom) ground : null;
        if (floor && (room == null || !room.getFloorHidden())) {
            // A floor above the earth can be seen from below, so it is drawn on both sides;
            // groundLevel false with doubleSide false still gives true.
            builder.buildPolygon(triangles, data.material, 0, false, doubleSide || !groundLevel);
        }
        if (ceiling && room != null && !activeFloor && !room.getCeilingHidden()) {
            // The same triangles are lifted to the wall height and reversed to face down into the
            // room.
            builder.buildPolygon(triangles, data.materialCeiling, info.getHeight(), true, doubleSide);
        }
    }

    public static class Data {
        public final ItemMaterial material;
        /**
         * Null for grounds that are not rooms.
         */
        public final ItemMaterial materialCeiling;

        private Data(ItemGround ground) {
            final ItemMaterial floor = ground.getMaterialFloor();
            // A ground with no floor material gets a fresh default, so material is never null.
            material = floor == null ? new ItemMaterial("floor") : floor;
            // A room's first material slot serves as its ceiling.
            materialCeiling = ground instanceof ItemRoom ? ((ItemRoom) ground).getMaterials()[0] : null;
        }
    }

    public interface PolygonBuilder {
        /**
         * @param vertices three x,z corners (6 floats) per triangle, facing up
         * @param yLayout  height of the polygon
         * @param reverse  the polygon faces down
         */
        void buildPolygon(float[] vertices, ItemMaterial material, float yLayout, boolean reverse, boolean doubleSide);
    }
}
