/*
 * Builds one flat rectangle on the Y = 0 plane, from the origin to the item's scaled size, facing
 * up. Whether the item is an ItemEarth decides three things: the part name, whether alpha blending
 * is added to the material (only the non-earth grid gets it), and the render sublayer. UVs equal
 * the scaled X and Z positions, so the texture repeats once per scaled unit instead of stretching
 * across the rectangle. buildBackground loads the material's texture, and build creates the
 * material from the same asset manager.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

public class Model3DBuilderGrid extends Model3DBuilder {

    private final ItemMaterial material;
    private final Vector2 size;
    private final boolean earth;

    public Model3DBuilderGrid(ItemGrid item) {
        earth = item instanceof ItemEarth;
        this.material = item.getMaterial();
        this.size = ItemLayout.to3DScale(item.getSize(new Vector2()));
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
        manager.loadTexture(this.material);
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        builderStart();

        Material material = manager.createMaterial(null, this.material);

        // Only the grid blends with source alpha.
        if (!earth) material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));

        MeshPartBuilder part = builder.part(earth ? "earth" : "grid", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates,
                material);

        // The corners go around the rectangle from the origin, and each UV matches its X and Z
        // position; size 3 by 2 puts the far corner at (3, 0, 2) with UV (3, 2).
        MeshPartBuilder.VertexInfo vertices[] = new MeshPartBuilder.VertexInfo[] {
                new MeshPartBuilder.VertexInfo().setPos(0, 0, 0)   .setUV(0,       0),
                new MeshPartBuilder.VertexInfo().setPos(0, 0, size.y).setUV(0,       size.y),
                new MeshPartBuilder.VertexInfo().setPos(size.x, 0, size.y).setUV(size.x, size.y),
                new MeshPartBuilder.VertexInfo().setPos(size.x, 0, 0)   .setUV(size.x, 0)
        };

        for (MeshPartBuilder.VertexInfo vertex:vertices) vertex.setNor(0, 1, 0);

        part.rect(vertices[0], vertices[1], vertices[2], vertices[3]);

        // The model's render plane sits at height 0.
        return builderEnd(new RenderPlane(0, earth ? RenderPlane.SUBLAYER_DEFAULT : RenderPlane.SUBLAYER_GRID));
    }
}
