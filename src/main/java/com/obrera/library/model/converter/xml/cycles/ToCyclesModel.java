/*
 * Writes each triangle mesh part of a libGDX ModelData as its own Cycles mesh XML file in a target
 * directory. Positions and normals are read once per mesh and repeated in every part file of that
 * mesh, while indices, per-corner UVs and triangle counts are written per part. After all files
 * exist, each model node with a first part is recorded with that part's file, material id and its
 * mesh's lights. The returned LoadedModelData also keeps the model's materials for later material
 * conversion.
 */
package com.obrera.library.model.converter.xml.cycles;

import android.util.Pair;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNode;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodePart;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMeshExtended;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Singleton;

@Singleton
public class ToCyclesModel implements Converter<Pair<ModelData, File>, ToCyclesModel.LoadedModelData> {
    /**
     * A shared formatter that uses English symbols, so the decimal separator is a point whatever
     * the device locale is. It prints up to six fraction digits and no trailing zeros: 2.0 prints
     * "2", 1.5 prints "1.5" and 0.1234567 prints "0.123457".
     */
    private static final DecimalFormat format = createFormat();

    private static DecimalFormat createFormat() {
        final DecimalFormat instance = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        instance.setMaximumFractionDigits(6);
        return instance;
    }

    public LoadedModelData convert(final Pair<ModelData, File> data) throws Exception {
        // An existing directory is reused. If the path is missing and cannot be created, or is an
        // existing file, an IOException is thrown before anything is written.
        if (!data.second.isDirectory() && !data.second.mkdirs()) {
            throw new IOException("Cannot create directory: " + data.second.getAbsolutePath());
        }

        final ModelData model = data.first;
        final LoadedModelData loadedModelData = new LoadedModelData(model);

        for (int i = 0; i < model.meshes.size; i++) {
            final StringBuilder builderFloats = new StringBuilder();
            final StringBuilder builderFloatsNormal = new StringBuilder();
            final ModelMeshExtended mesh = (ModelMeshExtended)model.meshes.get(i);
            // Offsets are counted in floats within one interleaved vertex, and pointComponents
            // becomes the stride. For Position(3), Normal(3), TexCoord(2), the stride is 8, the
            // position offset 0, the normal offset 3 and the UV offset 6.
            int pointPositionOffset = 0, pointPositionOffsetNormal = -1, pointPositionOffsetUV = 0, pointComponents = 0, j;

            for (j = 0; j < mesh.attributes.length; j++) {
                final VertexAttribute attribute = mesh.attributes[j];

                if (attribute.usage == VertexAttributes.Usage.Position) {
                    pointPositionOffset = pointComponents;
                } else if (attribute.usage == VertexAttributes.Usage.TextureCoordinates) {
                    pointPositionOffsetUV = pointComponents;
                } else if (attribute.usage == VertexAttributes.Usage.Normal) {
                    pointPositionOffsetNormal = pointComponents;
                }

                pointComponents += attribute.numComponents;
            }

            // Writes x y z for every vertex by stepping one stride at a time from the position
            // offset. When no attribute is a Position, the offset stays 0 and the first three
            // floats of each vertex are used.
            for (j = pointPositionOffset; j < mesh.vertices.length; j += pointComponents) {
                builderFloats
                    .append(format.format(mesh.vertices[j]))
                    .append(' ')
                    .append(format.format(mesh.vertices[j + 1]))
                    .append(' ')
                    .append(format.format(mesh.vertices[j + 2]))
                    .append(' ');
            }

            // Without a normal attribute the offset stays -1, so this loop is skipped;
            // the N attribute is written only when this string is non-empty.
            for (j = pointPositionOffsetNormal; j >= 0 && j < mesh.vertices.length; j += pointComponents) {
                builderFloatsNormal
                    .append(format.format(mesh.vertices[j]))
                    .append(' ')
                    .append(format.format(mesh.vertices[j + 1]))
                    .append(' ')
                    .append(format.format(mesh.vertices[j + 2]))
                    .append(' ');
            }

            final String floats = builderFloats.toString();
            final String floatsNormal = builderFloatsNormal.toString();

            // Every part of the mesh gets its own file containing the full position and normal
            // lists, so indices in "verts" keep pointing into the mesh-wide vertex order.
            for (j = 0; j < mesh.parts.length; j++) {
                final ModelMeshPart part = mesh.parts[j];

                // A non-triangle part aborts the conversion with an exception, though files
                // already written for earlier parts remain.
                if (part.primitiveType != GL20.GL_TRIANGLES) {
                    throw new Exception("Unsupported primitive type");
                }

                final StringBuilder UVs = new StringBuilder();
                final StringBuilder vertexCounts = new StringBuilder();
                final StringBuilder vertexes = new StringBuilder();

                for (int k = 0; k < part.indices.length; k++) {
                    // The UV of index n is read at UV offset + n × stride. With stride 8 and UV
                    // offset 6, index 5 reads floats 46 and 47.
                    final int uvIndex = pointPositionOffsetUV + (int)part.indices[k] * pointComponents;
                    vertexes.append(part.indices[k]).append(' ');
                    // UVs are written once per index, so each triangle corner carries its own UV.
                    // V is written as -1 - v, so v = 0.25 is stored as -1.25.
                    UVs.append(format.format(mesh.vertices[uvIndex])).append(' ').append(format.format(-1f - mesh.vertices[uvIndex + 1])).append(' ');

                    // One "3" is appended at every third index, giving one per triangle, so 6
                    // indices produce "3 3 ".
                    if ((k % 3) == 0) vertexCounts.append("3 ");
                }

                // The file name comes from mesh and part ids through getFile, the same helper
                // addNodes uses, so node records point at these files.
                final XmlBuilder builder = new XmlBuilder("cycles", getFile(data.second, mesh.id, part.id)).begin("mesh");

                if (!floatsNormal.isEmpty()) {
                    builder.set("N", floatsNormal);
                }

                builder
                    .set("P", floats)
                    .set("verts", vertexes.toString())
                    .set("nverts", vertexCounts.toString())
                    .set("UV", UVs.toString())
                    .end("mesh")
                    .finish();
            }
        }

        addNodes(data.second, model, loadedModelData);
        return loadedModelData;
    }

    private File getFile(final File directory, final String meshId, final String partId) {
        return new File(directory, "part_" + meshId + "_" + partId + ".xml");
    }

    /**
     * Only the first part of each node is recorded. The node's mesh is found by id with a linear
     * search, and when no mesh matches, the recorded lights are null.
     */
    private void addNodes(final File directory, final ModelData modelData, final LoadedModelData data) {
        for (final ModelNode node : modelData.nodes) {
            if ((node.parts != null) && (node.parts.length > 0) && (node.parts[0] != null)) {
                final ModelNodePart part = node.parts[0];
                ModelMeshExtended meshExtended = null;

                for (final ModelMesh mesh : modelData.meshes) {
                    if (node.meshId.equals(mesh.id)) {
                        meshExtended = (ModelMeshExtended)mesh;
                        break;
                    }
                }

                data.addNodePart(getFile(directory, node.meshId, part.meshPartId), part.materialId, meshExtended == null ? null : meshExtended.lights);
            }
        }
    }

    static class LoadedModelDataPart {
        public final File file;
        public final String materialId;
        public final ModelMeshExtended.LightModelMesh[] lights;

        private LoadedModelDataPart(final File file, final String materialId, final ModelMeshExtended.LightModelMesh[] lights) {
            this.file = file;
            this.materialId = materialId;
            this.lights = lights;
        }
    }

    /**
     * Collects one entry per node in node order, and copies the model's materials into an array at
     * construction.
     */
    static class LoadedModelData {
        public final List<LoadedModelDataPart> parts = new ArrayList<>();
        public final ModelMaterial[] materials;

        LoadedModelData(final ModelData data) {
            this.materials = data.materials.toArray(ModelMaterial.class);
        }

        private void addNodePart(final File file, final String materialId, final ModelMeshExtended.LightModelMesh[] lights) {
            parts.add(new LoadedModelDataPart(file, materialId, lights));
        }
    }
}
