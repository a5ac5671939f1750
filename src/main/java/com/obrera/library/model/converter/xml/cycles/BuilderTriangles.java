/*
 * Appends space-separated text to four buffers as triangles arrive, then emits it all as one
 * state/mesh element through XmlBuilder.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.obrera.library.services.XmlBuilder;

/**
 * Collects triangles and writes them as one Cycles mesh under a shader. The vertices are copied,
 * so builders may reuse theirs. UVs are written only when withUV is set, with v flipped for
 * Cycles' bottom-up images.
 */
class BuilderTriangles {
    private final boolean withUV;
    private final StringBuilder positions = new StringBuilder();
    private final StringBuilder uvs = new StringBuilder();
    private final StringBuilder counts = new StringBuilder();
    private final StringBuilder indexes = new StringBuilder();
    /**
     * Running vertex count, which is also the next index; triangles share no vertices, so the
     * indexes run 0, 1, 2 and onward.
     */
    private int vertexes = 0;

    BuilderTriangles(boolean withUV) {
        this.withUV = withUV;
    }

    BuilderTriangles add(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3) {
        for (MeshPartBuilder.VertexInfo vertex : new MeshPartBuilder.VertexInfo[]{v1, v2, v3}) {
            positions.append(vertex.position.x).append(' ').append(vertex.position.y).append(' ').append(vertex.position.z).append(' ');
            // UVs are collected even when withUV is off; only create decides whether they are
            // written.
            uvs.append(vertex.uv.x).append(' ').append(-vertex.uv.y).append(' ');
            // For example, the second triangle gets the indexes 3 4 5.
            indexes.append(vertexes++).append(' ');
        }
        // Every face has three vertices, so nverts is a run of 3s, one per triangle.
        counts.append("3 ");
        return this;
    }

    /**
     * Writes nothing when no triangle was added.
     */
    void create(XmlBuilder builder, String shader) {
        if (vertexes == 0) return;

        // Each attribute is one space-separated string that ends with a trailing space.
        builder.begin("state").set("shader", shader).begin("mesh")
            .set("P", positions.toString())
            .set("verts", indexes.toString())
            .set("nverts", counts.toString());

        if (withUV) builder.set("UV", uvs.toString());

        builder.end("mesh").end("state");
    }
}
