/*
 * Turns a ground into Cycles meshes. BuilderGround hands each polygon, floor or ceiling, to a
 * callback that converts its flat coordinates into metre-scale triangles and queues them with
 * their material. After the build, every queued material becomes a shader named by the ground uid
 * and an index. All meshes are then written inside one transform for the ground's layout. The two
 * lists stay in step, so mesh i always uses material i.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ConvertState;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ItemConverterData;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderGround;

import java.util.ArrayList;
import java.util.List;

/**
 * Floor and, for a room, ceiling polygons of a ground, built by the 3D editor's BuilderGround. A
 * ceiling the camera is above is left out, as it would cover the view.
 * Returns the number of meshes written.
 */
public class ToCyclesGround implements Converter<ToCyclesGround.ItemConverterDataGround, Integer> {
    private final static ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();
    private final static ToCyclesItemMaterial converterMaterial = new ToCyclesItemMaterial();

    @Override
    public Integer convert(final ItemConverterDataGround data) throws Exception {
        final ItemGround item = data.item;
        final List<ItemMaterial> materials = new ArrayList<>();
        final List<BuilderTriangles> meshes = new ArrayList<>();

        // Not built as the editor's active floor, which leaves room ceilings out.
        new BuilderGround(item, data.zOffset <= 0, false, true, true, false, (vertices, material, yLayout, reverse, doubleSide) -> {
            // The ceiling test is in metres: with zOffset 3, yLayout 270 cm and the camera at 5.8,
            // 5.8 >= 3 + 2.7, so the ceiling is dropped; at 5.6 it is kept.
            if (reverse && data.cameraZ >= data.zOffset + ItemLayout.to3DScale(yLayout)) return;

            final BuilderTriangles triangles = new BuilderTriangles(true);
            final MeshPartBuilder.VertexInfo[] corners = {new MeshPartBuilder.VertexInfo(), new MeshPartBuilder.VertexInfo(), new MeshPartBuilder.VertexInfo()};
            final Vector3 position = new Vector3();
            // Ceilings mirror u and turn the winding as the 3D editor does.
            final float uFactor = reverse ? -1 : 1;

            // vertices holds x, y pairs in cm, six floats per triangle; plan y becomes z and
            // yLayout the height before scaling.
            for (int i = 0; i < vertices.length; i += 6) {
                for (int j = 0; j < 3; j++) {
                    ItemLayout.to3DScale(position.set(vertices[i + j * 2], yLayout, vertices[i + j * 2 + 1]));
                    // UVs are the metre position itself, so texture coordinates follow the floor's
                    // real size, with u negated on ceilings.
                    corners[j].setPos(position).setUV(position.x * uFactor, position.z);
                }
                // For a ceiling, corners 0 and 2 trade places, so triangle (a, b, c) is written as
                // (c, b, a).
                triangles.add(reverse ? corners[2] : corners[0], corners[1], reverse ? corners[0] : corners[2]);
            }

            materials.add(material);
            meshes.add(triangles);
        }).build();

        // All shaders are written before the transform opens, as each mesh below names one of
        // them.
        for (int i = 0; i < meshes.size(); i++) {
            converterMaterial.convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(data.builder, data.state, materials.get(i), 0, getShaderId(item, i), item));
        }

        converterLayout.begin(data);
        for (int i = 0; i < meshes.size(); i++) {
            meshes.get(i).create(data.builder, getShaderId(item, i));
        }
        converterLayout.end(data);

        // Zero when BuilderGround produced no polygons; an empty transform is still written in
        // that case.
        return meshes.size();
    }

    /**
     * Unique per ground and polygon index, e.g. "__ground_" + uid + "_0" for the first mesh.
     */
    private static String getShaderId(ItemGround item, int index) {
        return "__ground_" + item.getUid() + "_" + index;
    }

    public static class ItemConverterDataGround extends ItemConverterData<ItemGround> {
        /**
         * Camera height in the same metre units as zOffset, compared with zOffset plus the scaled
         * ceiling height.
         */
        final float cameraZ;

        public ItemConverterDataGround(XmlBuilder builder, ConvertState state, ItemGround item, float zOffset, float cameraZ) {
            super(builder, state, item, zOffset);
            this.cameraZ = cameraZ;
        }
    }
}
