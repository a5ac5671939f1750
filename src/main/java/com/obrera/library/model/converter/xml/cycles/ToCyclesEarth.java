/*
 * Writes the earth's ground plane into the Cycles scene. It first writes the shader under a fixed
 * name, then a transform element holding one quad that refers to that shader by name. The size is
 * turned from cm to metres before the corners are made, so a 2000 × 1500 cm earth gives corners up
 * to (20, Y, 15) and UVs up to (20, 15).
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ItemConverterData;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemLayout;

/**
 * The earth as the 3D editor draws it: one rectangle of its size with its material, UVs in metres.
 * It lies a little below 0 so it doesn't overlap the ground floor's floors.
 */
public class ToCyclesEarth implements Converter<ItemConverterData<ItemEarth>, Void> {
    /**
     * Shared by the material and the mesh; both must use the same string or the mesh refers to a
     * shader that was never written.
     */
    private static final String SHADER = "__earth__";
    private static final float Y = -0.005f;
    private final static ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();
    private final static ToCyclesItemMaterial converterMaterial = new ToCyclesItemMaterial();

    @Override
    public Void convert(ItemConverterData<ItemEarth> data) throws Exception {
        final Vector2 size = ItemLayout.to3DScale(data.item.getSize(new Vector2()));
        // In plan, the corners run (0,0), (0,h), (w,h), (w,0), and the two triangles below split
        // the quad along the diagonal from corner 0 to corner 2.
        final MeshPartBuilder.VertexInfo[] vertexes = new MeshPartBuilder.VertexInfo[]{
            new MeshPartBuilder.VertexInfo().setPos(0, Y, 0).setUV(0, 0),
            new MeshPartBuilder.VertexInfo().setPos(0, Y, size.y).setUV(0, size.y),
            new MeshPartBuilder.VertexInfo().setPos(size.x, Y, size.y).setUV(size.x, size.y),
            new MeshPartBuilder.VertexInfo().setPos(size.x, Y, 0).setUV(size.x, 0)
        };

        // Written before the transform opens, so the shader element sits outside it; the zOffset
        // passed here is 0.
        converterMaterial.convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(data.builder, data.state, data.item.getMaterial(), 0, SHADER, data.item));

        converterLayout.begin(data);
        new BuilderTriangles(true)
            .add(vertexes[0], vertexes[1], vertexes[2])
            .add(vertexes[0], vertexes[2], vertexes[3])
            .create(data.builder, SHADER);
        converterLayout.end(data);

        return null;
    }
}
