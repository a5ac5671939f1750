/*
 * Converts a visible wall into Cycles geometry with three triangle groups: the closing faces, the
 * outside face and the inside face. BuilderWall fills these groups through callbacks during
 * build(), using the walls info from the wall's parent ground. The two sides each get their own
 * material from the wall's side materials. The groups are then written inside the layout
 * converter's begin and end. The result is false when the wall is hidden, has no walls-info entry,
 * or cannot be built.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ItemConverterData;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderWall;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

public class ToCyclesWall implements Converter<ItemConverterData<ItemWall>, Boolean> {
    /**
     * The shader id shared by the closing faces of every wall. Unlike the side shaders, convert
     * makes no converterMaterial call for it.
     */
    public static final String SHADER_WALL_CLOSE = "__wall_close__";
    private final static ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();
    private final static ToCyclesItemMaterial converterMaterial = new ToCyclesItemMaterial();

    @Override
    public Boolean convert(ItemConverterData<ItemWall> data) throws Exception {
        if (data.item.hidden) return false;

        final BuilderTriangles sidesClose = new BuilderTriangles(false);
        final BuilderTriangles sideOutside = new BuilderTriangles(true);
        final BuilderTriangles sideInside = new BuilderTriangles(true);
        // Assumes the parent item is an ItemGround; any other parent makes this cast fail.
        final WallsInfo info = ((ItemGround) data.item.getParentItem()).getWallsInfo();
        final WallsInfoWall wall = info.get(data.item);

        if (wall == null) return false;

        // The callbacks only collect triangles into the three groups. Side triangles use the order
        // (bottom2, bottom1, top1) and closing triangles (top1, bottom2, bottom1).
        final BuilderWall builder = new BuilderWall(info, wall, true, 0, new BuilderWall.WallBuilder() {
            @Override
            public void buildSide(final MeshPartBuilder.VertexInfo bottom1, final MeshPartBuilder.VertexInfo bottom2, final MeshPartBuilder.VertexInfo top1, final RenderPlane plane, final boolean outside) {
                (outside ? sideOutside : sideInside)
                    .add(bottom2, bottom1, top1);
            }

            @Override
            public void buildClose(final MeshPartBuilder.VertexInfo bottom1, final MeshPartBuilder.VertexInfo bottom2, final MeshPartBuilder.VertexInfo top1, final RenderPlane plane) {
                sidesClose.add(top1, bottom2, bottom1);
            }
        });

        if (!builder.canBuild()) return false;

        // Must run before the groups are created, since the groups receive their triangles only
        // during build().
        builder.build();

        // The outside shader takes getMaterialSide(false) and the inside shader
        // getMaterialSide(true), as passed through !outside below.
        final String shaderOutside = createWallSideShader(data, wall, true);
        final String shaderInside = createWallSideShader(data, wall, false);
        final ItemConverterData<ItemWall> dataGeometry = new ItemConverterData<>(data.builder, data.state, data.item, data.zOffset);

        converterLayout.begin(data);
        {
            // The closing faces are written first with the shared id, then the outside and inside
            // faces with the per-wall ids.
            sidesClose.create(dataGeometry.builder, SHADER_WALL_CLOSE);
            sideOutside.create(dataGeometry.builder, shaderOutside);
            sideInside.create(dataGeometry.builder, shaderInside);
        }
        converterLayout.end(data);

        return true;
    }

    private String createWallSideShader(final ItemConverterData<ItemWall> data, final WallsInfoWall wall, final boolean outside) throws Exception {
        // Ids take the form "__wall_<hashCode>_outside" or "__wall_<hashCode>_inside", matching
        // the names passed to the side groups in convert.
        final String shader = "__wall_" + data.item.hashCode() + "_" + (outside ? "outside" : "inside");

        converterMaterial.convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(
            data.builder,
            data.state,
            ((ItemWall) wall.wall).getMaterialSide(!outside),
            0,
            shader,
            data.item
        ));

        return shader;
    }
}
