/*
 * Emits the six faces of a primitive item as rectangles through a RectBuilder, one call per face.
 * Each call carries the face's outward normal, its material slot and an id made from the item uid
 * and face name. The scale is copied in the constructor, so later changes to the caller's vector
 * don't affect build.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemPr;

/**
 * The box of a primitive: a unit cube standing on y = 0 and centred on x and z, which the item's
 * layout scales. Each face is one rectangle with the material of its slot (0 top, 1 front, 2
 * right, 3 back, 4 left, 5 bottom); texture coordinates are multiplied by the object scale, so a
 * texture keeps its size however far the box is stretched.
 */
public class BuilderPr {
    private final ItemPr item;
    private final Vector3 scale;
    private final RectBuilder builder;

    /**
     * @param scale the layout scale: x width, y depth, z height
     */
    public BuilderPr(ItemPr item, Vector3 scale, RectBuilder builder) {
        this.item = item;
        this.scale = new Vector3(scale);
        this.builder = builder;
    }

    public void build() {
        // The scale axes map to the box as w on x, d on z and h on y, so depth sizes the z-running
        // edges and height the vertical ones.
        final float w = scale.x, d = scale.y, h = scale.z;
        // Corners go counterclockwise seen from outside: bottom left, bottom right, top right, top left.
        rect(-.5f, 1, .5f, .5f, 1, .5f, .5f, 1, -.5f, -.5f, 1, -.5f, w, d, 0, 1, 0, 0, "top");
        // Side faces pass a negative v size, so v runs from 0 at the bottom to -h at the top: with
        // height 2.5, the top edge gets v = -2.5.
        rect(-.5f, 0, .5f, .5f, 0, .5f, .5f, 1, .5f, -.5f, 1, .5f, w, -h, 0, 0, 1, 1, "front");
        // The right and left faces run along z, so their u size is the depth, not the width.
        rect(.5f, 0, .5f, .5f, 0, -.5f, .5f, 1, -.5f, .5f, 1, .5f, d, -h, 1, 0, 0, 2, "right");
        rect(.5f, 0, -.5f, -.5f, 0, -.5f, -.5f, 1, -.5f, .5f, 1, -.5f, w, -h, 0, 0, -1, 3, "back");
        rect(-.5f, 0, -.5f, -.5f, 0, .5f, -.5f, 1, .5f, -.5f, 1, -.5f, d, -h, -1, 0, 0, 4, "left");
        // The bottom's winding gives the normal (0,-1,0), so it faces outward from below.
        rect(-.5f, 0, -.5f, .5f, 0, -.5f, .5f, 0, .5f, -.5f, 0, .5f, w, d, 0, -1, 0, 5, "bottom");
    }

    /**
     * u runs along the first edge and v along the second, sized su and sv for the whole face.
     */
    private void rect(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                      float su, float sv, float nx, float ny, float nz, int material, String id) {
        // Corners 0 to 3 get uv (0,0), (su,0), (su,sv), (0,sv): the top of a box 2 wide and 3 deep
        // spans u 0..2 and v 0..3.
        builder.createRect(
                x0, y0, z0, 0, 0,
                x1, y1, z1, su, 0,
                x2, y2, z2, su, sv,
                x3, y3, z3, 0, sv,
                nx, ny, nz, material, item.getUid() + "_" + id);
    }

    /**
     * Corners come in the order 00, 01, 11, 10, which rect fills with its corners 0 to 3 in turn.
     */
    public interface RectBuilder {
        void createRect(float x00, float y00, float z00, float u00, float v00,
                        float x01, float y01, float z01, float u01, float v01,
                        float x11, float y11, float z11, float u11, float v11,
                        float x10, float y10, float z10, float u10, float v10,
                        float normalX, float normalY, float normalZ,
                        int material, String id);
    }
}
