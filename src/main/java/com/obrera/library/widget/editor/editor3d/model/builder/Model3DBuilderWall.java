/*
 * Builds the mesh for one part of a wall. BuilderWall produces triangles and hands them back
 * through buildSide and buildClose, which route them into lazily created parts for the outdoor
 * face, the indoor face and the closing edges. The RenderPlane reported for this builder's own
 * part is kept and passed to builderEnd. The result is wrapped with BuilderWall's side draw info.
 * Textures are loaded in buildBackground, while materials are created during build through the
 * manager, which is held only while build runs.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.graphics.Color;
import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DWall;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

public class Model3DBuilderWall extends Model3DBuilder {
    /**
     * Keeps only the red, green and blue channels of the constant, so the colour is fully opaque.
     */
    public static ItemMaterial materialSelected = new ItemMaterial(null,
            Color.rgb(Color.red(-16731288), Color.green(-16731288), Color.blue(-16731288)));

    private final BuilderWall builderWall;
    private final WallsInfoWall wall;

    /**
     * Created on first use within one build and cleared afterwards, so a later build starts new
     * parts.
     */
    private MeshPartBuilder partBuilderOutside = null;
    private MeshPartBuilder partBuilderInside = null;
    private MeshPartBuilder builderSide = null;
    private AssetManager3D manager = null;
    private RenderPlane plane = null;

    public Model3DBuilderWall(final WallsInfo info, @NonNull final WallsInfoWall wall, boolean topMaterial, final int part) {
        this.wall = wall;

        BuilderWall.WallBuilder wallBuilder = new BuilderWall.WallBuilder() {
            @Override
            public void buildClose(
                    MeshPartBuilder.VertexInfo v0,
                    MeshPartBuilder.VertexInfo v1,
                    MeshPartBuilder.VertexInfo v2,
                    RenderPlane plane) {
                // Only a close part records the plane of closing triangles.
                if (part == BuilderWall.PART_CLOSE_START || part == BuilderWall.PART_CLOSE_END) Model3DBuilderWall.this.plane = plane;
                MeshPartBuilder builderSide = getBuilderClose();
                builderSide.triangle(v0, v1, v2);
            }

            @Override
            public void buildSide(
                    MeshPartBuilder.VertexInfo v0,
                    MeshPartBuilder.VertexInfo v1,
                    MeshPartBuilder.VertexInfo v2,
                    RenderPlane plane,
                    boolean outside) {
                // Since && binds tighter than ||, the plane is recorded for an inside triangle
                // when this is the inside part, or for an outside triangle when this is the
                // outside part.
                if (part == BuilderWall.PART_SIDE_INSIDE && !outside || part == BuilderWall.PART_SIDE_OUTSIDE && outside) Model3DBuilderWall.this.plane = plane;
                MeshPartBuilder partBuilder = getBuilderSide(outside);

                partBuilder.triangle(v0, v1, v2);
            }
        };

        builderWall = new BuilderWall(info, wall, topMaterial, part, wallBuilder);
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
        // Nothing is loaded when BuilderWall cannot build this wall; build returns null in that
        // case.
        if (!this.builderWall.canBuild()) return;

        ItemWall itemWall = (ItemWall)this.wall.wall;

        manager.loadTexture(BuilderWall.material);
        // Both side materials are loaded, matching the outdoor and indoor parts that
        // createBuilderSide may create.
        manager.loadTexture(itemWall.getMaterialSide(false));
        manager.loadTexture(itemWall.getMaterialSide(true));
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        Model3DWall item = null;
        if (this.builderWall.canBuild()) {
            builderStart();

            this.manager = manager;
            WallSideDrawInfo sideDrawInfo = this.builderWall.build();
            this.manager = null;

            // Dropping the cached parts makes the next build create fresh ones inside its own
            // builderStart session, instead of reusing parts of the finished model.
            partBuilderOutside = null;
            partBuilderInside = null;
            builderSide = null;

            // plane holds whatever the callbacks last recorded; if the model is null, item stays
            // null.
            Model3D model = builderEnd(plane);
            if (model != null) item = new Model3DWall(model, sideDrawInfo);
        }
        return item;
    }

    public MeshPartBuilder getBuilderSide(boolean outside) {
        if (outside) {
            if (partBuilderOutside == null) partBuilderOutside = createBuilderSide(true);
            return partBuilderOutside;
        } else {
            if (partBuilderInside == null) partBuilderInside = createBuilderSide(false);
            return partBuilderInside;
        }
    }

    private MeshPartBuilder createBuilderSide(boolean outside) {
        ItemWall itemWall = (ItemWall)this.wall.wall;
        // The outdoor face uses getMaterialSide(false) and the indoor face uses
        // getMaterialSide(true). manager is set only during build, so this must not run outside
        // it.
        return builder.part(outside?"outdoor":"indoor", GL20.GL_TRIANGLES, 25, manager.createMaterial(itemWall, itemWall.getMaterialSide(!outside)));
    }

    public MeshPartBuilder getBuilderClose() {
        if (builderSide == null) {
            // All closing triangles share one material, given the id side, in a single part.
            Material material = manager.createMaterial(null, BuilderWall.material);
            material.id = "side";
            builderSide = builder.part("side", GL20.GL_TRIANGLES, 25, material);
        }
        return builderSide;
    }
}
