/*
 * Builds the mesh for an ItemPr. BuilderPr walks the item's geometry and calls back createRect for
 * each textured quad, and the callback adds that quad as its own triangle part, with a material
 * picked from the materials array. buildBackground loads the textures for those materials before
 * build uses them.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

public class Model3DBuilderPr extends Model3DBuilder {
    private final ItemMaterial[] materials;
    private final BuilderPr builderPr;
    /**
     * Four scratch vertices reused by every createRect call; each call overwrites all four before
     * drawing, so none should be kept past the call.
     */
    private final MeshPartBuilder.VertexInfo[] vertexes = new MeshPartBuilder.VertexInfo[]{
            new MeshPartBuilder.VertexInfo(),
            new MeshPartBuilder.VertexInfo(),
            new MeshPartBuilder.VertexInfo(),
            new MeshPartBuilder.VertexInfo()
    };
    /**
     * Set only while build runs, so the rect callback can create materials; it is null at any
     * other time.
     */
    private AssetManager3D manager = null;

    public Model3DBuilderPr(final ItemPr item, @NonNull ItemMaterial[] materials, Vector3 objectScale) {
        this.materials = materials;

        this.builderPr = new BuilderPr(item, objectScale, new BuilderPr.RectBuilder() {
            @Override
            public void createRect(
                    float x00, float y00, float z00, float u00, float v00,
                    float x01, float y01, float z01, float u01, float v01,
                    float x11, float y11, float z11, float u11, float v11,
                    float x10, float y10, float z10, float u10, float v10,
                    float normalX, float normalY, float normalZ,
                    int material,
                    String id) {

                vertexes[0].setPos(x00, y00, z00).setNor(normalX, normalY, normalZ).setUV(u00, v00);
                vertexes[1].setPos(x01, y01, z01).setNor(normalX, normalY, normalZ).setUV(u01, v01);
                vertexes[2].setPos(x11, y11, z11).setNor(normalX, normalY, normalZ).setUV(u11, v11);
                vertexes[3].setPos(x10, y10, z10).setNor(normalX, normalY, normalZ).setUV(u10, v10);

                // material is an index into materials, so it must lie within that array. Each rect
                // goes into a new part named by id.
                MeshPartBuilder part = builder.part(id, GL20.GL_TRIANGLES, 25,
                        manager.createMaterial(item, Model3DBuilderPr.this.materials[material]));
                // The corners are passed in the order 00, 01, 11, 10, so they run around the quad
                // instead of across it.
                part.rect(vertexes[0], vertexes[1], vertexes[2], vertexes[3]);
            }
        });
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
        manager.loadTextures(materials);
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        // builderStart must come before builderPr.build, because the callback adds parts through
        // builder.
        builderStart();

        this.manager = manager;
        this.builderPr.build();
        this.manager = null;

        return builderEnd();
    }
}
