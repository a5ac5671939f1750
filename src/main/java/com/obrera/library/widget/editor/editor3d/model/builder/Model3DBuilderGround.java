/*
 * Adapts BuilderGround to libGDX: BuilderGround triangulates the ground or room surface and calls
 * back buildPolygon once per polygon, and each call becomes its own mesh part. The callback reads
 * the manager field, which build sets only while builderGround.build() runs, so polygons can only
 * be built from inside build. Each callback also records the surface height in y when the surface
 * is not hidden, and build turns y into the model's render plane. Room items use a floor or
 * ceiling sublayer and other ground uses the ground sublayer. buildBackground loads both the floor
 * and the ceiling material textures ahead of time.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

public class Model3DBuilderGround extends Model3DBuilder {

    final private BuilderGround builderGround;
    final private boolean room;
    final private int sublayer;
    private AssetManager3D manager = null;
    /**
     * Height of the last polygon built; it stays null when the surface is hidden or nothing is
     * built, and then the model gets no plane.
     */
    private Float y = null;

    public Model3DBuilderGround(final ItemGround itemGround, final float zOffset, final boolean isOnActiveFloor, final boolean ceiling) {

        boolean ground = true;

        room = itemGround instanceof ItemRoom;

        // A room whose floor, or whose ceiling when building the ceiling, is hidden clears the
        // ground flag, so y is never recorded.
        if (room && (ceiling ? ((ItemRoom)itemGround).getCeilingHidden() : ((ItemRoom)itemGround).getFloorHidden())) ground = false;

        if (room) {
            sublayer = ceiling ? RenderPlane.SUBLAYER_ROOM_CEILING : RenderPlane.SUBLAYER_ROOM_FLOOR;
        } else {
            sublayer = RenderPlane.SUBLAYER_GROUND;
        }

        final boolean finalGround = ground;

        builderGround = new BuilderGround(itemGround, zOffset <= 0, isOnActiveFloor, !ceiling, ceiling, false,
            new BuilderGround.PolygonBuilder() {
                @Override
                public void buildPolygon(float[] vertices, ItemMaterial material, float yLayout, boolean reverse, boolean doubleSide) {

                    // Double-sided polygons turn off face culling on their own material instance.
                    Material renderMaterial = manager.createMaterial(itemGround, material);

                    if (doubleSide) renderMaterial.set(IntAttribute.createCullFace(GL20.GL_NONE));

                    MeshPartBuilder part = builder.part(reverse ? "ceil" : "floor", GL20.GL_TRIANGLES,
                            VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates,
                            renderMaterial);

                    // Every polygon overwrites y, so the last polygon built decides the plane
                    // height.
                    if (finalGround) y = zOffset + yLayout;

                    MeshPartBuilder.VertexInfo v1 = new MeshPartBuilder.VertexInfo();
                    MeshPartBuilder.VertexInfo v2 = new MeshPartBuilder.VertexInfo();
                    MeshPartBuilder.VertexInfo v3 = new MeshPartBuilder.VertexInfo();
                    Vector3 vector3 = new Vector3();
                    Vector3 normal = new Vector3(0, reverse ? -1 : 1, 0);
                    // Reversed faces mirror U, so x = 2 maps to U = -2.
                    float uFactor =  reverse ?-1 : 1;

                    for (int i = 0; i < vertices.length; i+=6) {
                        v1.reset();
                        v2.reset();
                        v3.reset();

                        // UVs come from the scaled X and Z positions, so the texture is laid out
                        // in world units.
                        v1.setNor(normal)
                                .setPos(ItemLayout.to3DScale(vector3.set(vertices[i], yLayout, vertices[i + 1])))
                                .setUV(v1.position.x * uFactor, v1.position.z);

                        v2.setNor(normal)
                                .setPos(ItemLayout.to3DScale(vector3.set(vertices[i + 2], yLayout, vertices[i + 3])))
                                .setUV(v2.position.x * uFactor, v2.position.z);

                        v3.setNor(normal)
                                .setPos(ItemLayout.to3DScale(vector3.set(vertices[i + 4], yLayout, vertices[i + 5])))
                                .setUV(v3.position.x * uFactor, v3.position.z);

                        // For reversed faces v1 and v3 are swapped, flipping the winding to match
                        // the downward normal.
                        part.triangle(reverse ? v3 : v1, v2, reverse ? v1 : v3);
                    }
                }
            }
        );
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
        manager.loadTexture(builderGround.data.material);
        manager.loadTexture(builderGround.data.materialCeiling);
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        builderStart();

        // manager has to be set before builderGround.build(), since the callback creates materials
        // through it, and it is cleared afterwards.
        this.manager = manager;
        builderGround.build();
        this.manager = null;

        // The plane uses the raw height stored in y together with the sublayer chosen in the
        // constructor.
        return builderEnd(y != null ? new RenderPlane(y, sublayer) : null);
    }
}
