/*
 * Converts a parametric ItemPr into Cycles data. It first writes one material per entry of the
 * item's material list, then wraps the generated geometry in the layout converter's begin and end
 * calls. BuilderPr delivers geometry as flat quads, and each quad is split into two triangles and
 * written with the shader id of its material index. The quad therefore refers to the material
 * written earlier under the same id.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ItemConverterData;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderPr;

import javax.inject.Singleton;

@Singleton
public class ToCyclesPr implements Converter<ItemConverterData<ItemPr>, Void> {
    private final static ToCyclesItemMaterial converterShader = new ToCyclesItemMaterial();
    private final static ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();

    @Override
    public Void convert(final ItemConverterData<ItemPr> data) throws Exception {
        final ItemLayout layout = data.item.getLayout(new ItemLayout());
        int i;

        // Materials are emitted before the layout begins, with ids built by getShaderId from the
        // item uid and the array index.
        for (i = 0; i < data.item.getMaterials().length; i++) {
            converterShader.convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(
                data.builder,
                data.state,
                data.item.getMaterials()[i], 0,
                getShaderId(data, i),
                data.item));
        }

        converterLayout.begin(data);

        final ItemConverterData<ItemPr> dataGeometry = new ItemConverterData<>(data.builder, data.state, data.item, data.zOffset);

        // The layout scale is multiplied by 100 / textureMapping, so a textureMapping of 50
        // doubles every axis and 200 halves it.
        new BuilderPr(
            data.item,
            layout.getScale(new Vector3()).scl(100f / data.item.textureMapping),
            new BuilderPr.RectBuilder() {
                public void createRect(
                    float x0, float y0, float z0, float u0, float v0,
                    float x1, float y1, float z1, float u1, float v1,
                    float x2, float y2, float z2, float u2, float v2,
                    float x3, float y3, float z3, float u3, float v3,
                    float xn, float yn, float zn, int material, String name
                ) {
                    // All four corners share the quad's single normal, so each rectangle is
                    // flat-shaded.
                    final MeshPartBuilder.VertexInfo[] vertexes = new MeshPartBuilder.VertexInfo[]{
                            new MeshPartBuilder.VertexInfo().setPos(x0, y0, z0).setUV(u0, v0).setNor(xn, yn, zn),
                            new MeshPartBuilder.VertexInfo().setPos(x1, y1, z1).setUV(u1, v1).setNor(xn, yn, zn),
                            new MeshPartBuilder.VertexInfo().setPos(x2, y2, z2).setUV(u2, v2).setNor(xn, yn, zn),
                            new MeshPartBuilder.VertexInfo().setPos(x3, y3, z3).setUV(u3, v3).setNor(xn, yn, zn),
                    };

                    // The quad 0-1-2-3 becomes triangles (2, 1, 0) and (0, 3, 2), which share the
                    // diagonal from corner 0 to corner 2.
                    new BuilderTriangles(true)
                        .add(vertexes[2], vertexes[1], vertexes[0])
                        .add(vertexes[0], vertexes[3], vertexes[2])
                        .create(dataGeometry.builder, getShaderId(dataGeometry, material));
                }
            }).build();

        converterLayout.end(data);

        return null;
    }

    /**
     * For item uid 7 and material index 2 this yields "__pr__7_2". Both the material loop and the
     * geometry callback use it, which keeps their ids in step.
     */
    private static String getShaderId(final ItemConverterData<ItemPr> data, final int material) {
        return "__pr__" + data.item.getUid() + "_" + material;
    }
}
