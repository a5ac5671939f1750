/*
 * Builds the triangles of one room wall and hands each one to a WallBuilder callback, without
 * holding any mesh itself. build() first checks that the wall has positive height and is not
 * hidden, then creates a WallSideDrawInfo that supplies the side triangles and hole outlines. It
 * then emits, in order, the top face, the reveals around holes, end caps where no visible
 * neighbour continues the wall, and the outer and inner sides. Where a neighbour does continue the
 * wall, the extra start and end segments are extruded as extensions of the sides instead of caps.
 * Four scratch VertexInfo objects are overwritten for every triangle, so a WallBuilder must read
 * or copy vertex values during the call rather than keep the objects. Positions go through
 * ItemLayout.to3DScale, and height runs along the Y axis.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.services.utility.Triangulator;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Its fields are final and set in the constructor, and each build() call allocates its own scratch
 * vertices and draw info, so one instance can be built more than once.
 */
public class BuilderWall {

    /**
     * Part selectors for the part argument. Only PART_ALL and PART_ALL_EXCEPT_SIDES build the top
     * and hole reveals; PART_ALL, PART_CLOSE_START and PART_CLOSE_END build the end caps. Only
     * PART_ALL, PART_SIDE_OUTSIDE and PART_SIDE_INSIDE build the flat sides.
     */
    public final static int PART_ALL = 0;
    public final static int PART_ALL_EXCEPT_SIDES = 1;
    public final static int PART_SIDE_OUTSIDE = 2;
    public final static int PART_SIDE_INSIDE = 3;
    public final static int PART_CLOSE_START = 4;
    public final static int PART_CLOSE_END = 5;

    /**
     * Static default wall colour, grey from RGB 200, 200, 200, shared by every instance.
     */
    public static ItemMaterial material = new ItemMaterial(null, Color.rgb(200, 200, 200));

    private final WallsInfo info;
    private final WallsInfoWall wall;
    /**
     * When true, and the part includes the closing mesh, build() adds the horizontal top face at
     * wall height.
     */
    private final boolean closeTop;
    private final WallBuilder builder;
    /**
     * One of the PART_ constants; build(), buildWallClose and buildWallSide all test it to decide
     * which faces to emit.
     */
    private final int part;

    public BuilderWall(WallsInfo info, @NonNull WallsInfoWall wall, boolean closeTop, int part, WallBuilder builder) {
        this.info = info;
        this.wall = wall;
        this.closeTop = closeTop;
        this.builder = builder;
        this.part = part;
    }

    public boolean canBuild() {
        // A zero or negative height, or a hidden wall, makes build() return null.
        return info.getHeight() > 0 && !wall.wall.isHidden();
    }

    public WallSideDrawInfo build() {
        if (!this.canBuild()) return null;

        // Scratch vertices shared by every step: triangles use the first three, and quads for caps
        // and extensions also use the fourth.
        MeshPartBuilder.VertexInfo[] temp = new MeshPartBuilder.VertexInfo[] {
                new MeshPartBuilder.VertexInfo(),
                new MeshPartBuilder.VertexInfo(),
                new MeshPartBuilder.VertexInfo(),
                new MeshPartBuilder.VertexInfo()
        };

        // This local shadows the info field: from here on, info is the draw info and this.info is
        // the walls info.
        WallSideDrawInfo info = new WallSideDrawInfo(this.info, this.wall);

        /* Build closing mesh */
        boolean buildClose = part == PART_ALL || part == PART_ALL_EXCEPT_SIDES;

        if (buildClose && closeTop) buildTop(temp);

        // Reveals need inside and outside hole lists of equal, non-zero length; a null, empty or
        // mismatched list skips every reveal.
        if (buildClose && info.holesInside != null && info.holesOutside != null && info.holesInside.length > 0 && info.holesInside.length == info.holesOutside.length)
            buildWallHolesClose(temp, info);

        // wallNext is only assigned inside the end-cap condition, so getNext runs only when that
        // branch is evaluated.
        WallsInfoWall wallNext, wallPrevious = this.info.getPrevious(wall);

        // Slots 0 and 1 hold the start segments for the outer and inner sides, and slots 2 and 3
        // the end segments; a null slot means no extension on that side.
        LineSegment[] lines = new LineSegment[] {null, null, null, null};

        // For the two side-only parts both cap blocks are skipped, so every slot stays null and no
        // extensions are built.
        if (buildClose || part == PART_CLOSE_START || part == PART_CLOSE_END)
            if (wallPrevious == null || wallPrevious.wall.isHidden() || wallPrevious.middle.direction.isCollinearOpposite(wall.middle.direction)) {
                // Each start segment becomes its own cap quad through the varargs parameter.
                buildWallClose(temp, true, wall.start);
            } else if (wall.start.length > 1 && part != PART_CLOSE_START) {
                lines[0] = wall.start[0];
                lines[1] = wall.start[1];
            }

        if (buildClose || part == PART_CLOSE_START || part == PART_CLOSE_END)
            if ((wallNext = this.info.getNext(wall)) == null || wallNext.wall.isHidden() || wallNext.middle.direction.isCollinearOpposite(wall.middle.direction)) {
                buildWallClose(temp, false, wall.end);
            } else if (wall.end.length > 1 && part != PART_CLOSE_END) {
                lines[2] = wall.end[0];
                lines[3] = wall.end[1];
            }

        // The outer side is laid along wall.bottom and the inner side along wall.top, each with
        // its own start and end extension.
        buildWallSide(temp, info, true, lines[0], lines[2]);
        buildWallSide(temp, info, false, lines[1], lines[3]);

        return info;
    }

    private void buildTop(MeshPartBuilder.VertexInfo[] temp) {
        // The wall's outline path in plan is triangulated and laid flat at wall height.
        Vector2[] points = wall.getPath();

        for (Vector2 point:points) ItemLayout.to3DScale(point);

        // The result is flat x,y pairs, six floats per triangle, read in steps of six below.
        float[] vertices = Triangulator.triangulate(points, false);
        float y = info.getHeight();
        // The unscaled height keys the render plane, while the scaled height places the vertices.
        float height3D = ItemLayout.to3DScale(y);

        RenderPlane relatedPlane = new RenderPlane(y, RenderPlane.SUBLAYER_DEFAULT);

        // Every top triangle faces straight up (+Y).
        temp[0].setNor(0, 1, 0);
        temp[1].setNor(0, 1, 0);
        temp[2].setNor(0, 1, 0);

        for (int i = 0; i < vertices.length; i+=6) {
            builder.buildClose(
                    temp[0].setPos(vertices[i], height3D, vertices[i + 1]),
                    temp[1].setPos(vertices[i + 2], height3D, vertices[i + 3]),
                    temp[2].setPos(vertices[i + 4], height3D, vertices[i + 5]),
                    relatedPlane);
        }
    }

    /**
     * Each hole is a closed polygon of flat x,y pairs, with the inside and outside lists matching
     * point for point; every edge becomes a quad that joins the inside outline to the outside one.
     */
    private void buildWallHolesClose(MeshPartBuilder.VertexInfo[] vertexes, WallSideDrawInfo info) {
        LineSegment bottomLine = wall.bottom, topLine = wall.top;

        for (int i = 0; i < info.holesInside.length; i++){
            float[] holesInside = info.holesInside[i], holesOutside = info.holesOutside[i];

            // A hole whose two outlines differ in point count is skipped, while the other holes
            // are still built.
            if (holesInside.length != holesOutside.length) continue;

            PointF[] vector = new PointF[] {
                    new PointF(),
                    new PointF(),
                    new PointF(),
                    new PointF(),
            };

            Vector2 normal2D = new Vector2();
            Vector3 normal3D = new Vector3();

            for (int ii = 0; ii < holesInside.length; ii += 2){
                vector[0].set(holesInside[ii], holesInside[ii + 1]);
                vector[1].set(holesOutside[ii], holesOutside[ii + 1]);

                // On the last pair the edge wraps to point 0 so the outline closes; with four
                // points (eight floats), ii = 6 joins point 3 back to point 0.
                if (ii == holesInside.length - 2) {
                    vector[2].set(holesInside[0],  holesInside[1]);
                    vector[3].set(holesOutside[0], holesOutside[1]);
                } else {
                    vector[2].set(holesInside[ii + 2],  holesInside[ii + 3]);
                    vector[3].set(holesOutside[ii + 2], holesOutside[ii + 3]);
                }

                // Rotating the edge direction by -90 degrees gives the normal in hole space, where
                // x runs along the wall and y is height; the next line spreads x along the top
                // line's direction.
                normal2D.set(vector[2].x, vector[2].y).sub(vector[0].x, vector[0].y).nor().rotate90(-1);
                normal3D.set(normal2D.x * topLine.direction.x, normal2D.y, normal2D.x * topLine.direction.y);

                // Inside points are placed on the top line and outside points on the bottom line,
                // both with the same normal.
                setVertexProjection(vertexes[0], topLine, vector[0], normal3D);
                setVertexProjection(vertexes[1], bottomLine, vector[1], normal3D);
                setVertexProjection(vertexes[2], topLine, vector[2], normal3D);
                setVertexProjection(vertexes[3], bottomLine, vector[3], normal3D);

                // Triangles 3-1-0 and 2-3-0 together cover the quad; reveals get no render plane.
                builder.buildClose(vertexes[3], vertexes[1], vertexes[0], null);
                builder.buildClose(vertexes[2], vertexes[3], vertexes[0], null);
            }
        }
    }

    /**
     * Maps a hole point to 3D: its x becomes distance from the line's start along the line's
     * direction, and its y becomes height.
     */
    private void setVertexProjection(MeshPartBuilder.VertexInfo vertex, LineSegment line, PointF vector, Vector3 normal3D) {
        float fX = ItemLayout.to3DScale(vector.x);
        // reset clears flags left by earlier use, so the vertex ends up with only a position and a
        // normal, without UV.
        vertex.reset();
        vertex
                .setNor(normal3D)
                .setPos(ItemLayout.to3DScale(line.start.x) + line.direction.x * fX, ItemLayout.to3DScale(vector.y), ItemLayout.to3DScale(line.start.y) + line.direction.y * fX);
    }

    /**
     * Both caps are built for PART_ALL, and each one alone for its own close part; with
     * PART_ALL_EXCEPT_SIDES the caps come from the PART_CLOSE_START and PART_CLOSE_END builds.
     */
    private void buildWallClose(MeshPartBuilder.VertexInfo[] temp, boolean fromStart, LineSegment... lines) {
        // start cap: PART_ALL or PART_CLOSE_START; end cap: PART_ALL or PART_CLOSE_END
        if (!(part == PART_ALL || (fromStart ? part == PART_CLOSE_START : part == PART_CLOSE_END))) return;

        // A plane is kept only when the cap has a single segment; with several segments it stays
        // null for every triangle.
        RenderPlane plane = null;

        for (LineSegment line : lines) {
            Vector2 pos1 = ItemLayout.to3DScale(new Vector2(line.start)), pos2 = ItemLayout.to3DScale(new Vector2(line.end));
            // The rotation sign flips between the start and end caps, so the two caps face
            // opposite ways.
            Vector2 normal = new Vector2(line.direction).rotate90(fromStart ? 1 : -1);
            float h = ItemLayout.to3DScale(this.info.getHeight());

            temp[0].setNor(normal.x, 0, normal.y);
            temp[1].setNor(normal.x, 0, normal.y);
            temp[2].setNor(normal.x, 0, normal.y);
            temp[3].setNor(normal.x, 0, normal.y);

            // The quad corners are top at the segment end, top at its start, bottom at its start
            // and bottom at its end.
            temp[0].setPos(pos2.x, h, pos2.y);
            temp[1].setPos(pos1.x, h, pos1.y);
            temp[2].setPos(pos1.x, 0, pos1.y);
            temp[3].setPos(pos2.x, 0, pos2.y);

            if (lines.length == 1) plane = new RenderPlane(line, info.getOrigin(), RenderPlane.SUBLAYER_DEFAULT);

            // The end cap's winding is reversed to match its flipped normal.
            buildWallCloseTriangle(temp[0], temp[1], temp[2], !fromStart, plane);
            buildWallCloseTriangle(temp[0], temp[2], temp[3], !fromStart, plane);
        }
    }

    private void buildWallCloseTriangle(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, boolean invert, RenderPlane plane) {
        // Inverting swaps the first and last vertex; the recursive call passes false, so it goes
        // straight to buildClose.
        if (invert) buildWallCloseTriangle(v3, v2, v1, false, plane);
        else builder.buildClose(v1, v2, v3, plane);
    }

    private void buildWallSide(MeshPartBuilder.VertexInfo[] temp, WallSideDrawInfo infoSide, boolean outer, LineSegment lineSideStart, LineSegment lineSideEnd) {
        LineSegment line = outer ? wall.bottom : wall.top;
        Vector2 direction = new Vector2(line.direction), pos = ItemLayout.to3DScale(new Vector2(line.start));
        // The outer side's normal is rotated by -90 degrees and the inner side's by +90, so the
        // two sides face away from each other.
        Vector2 normal2D = new Vector2(line.direction).rotate90(outer ? -1 : 1);
        Vector3 normal3D = new Vector3(normal2D.x, 0, normal2D.y);
        // The scaled side length lets the outer U run as w - x, mirroring the texture; with w = 4
        // and x = 1, the outer U is 3 and the inner U is 1.
        float w = ItemLayout.to3DScale(line.length);
        float[] vertices;

        // These arrays hold wall-local pairs, with x along the line and y as height, six floats
        // per triangle.
        if (outer) vertices = infoSide.trianglesOutside; else vertices = infoSide.trianglesInside;

        temp[0].setNor(normal3D);
        temp[1].setNor(normal3D);
        temp[2].setNor(normal3D);

        // Side faces are emitted only for PART_ALL or the matching side part; the extension calls
        // after this block do not test part and depend only on the segments passed in.
        if ((part == PART_ALL) || (part == PART_SIDE_OUTSIDE && outer) || (part == PART_SIDE_INSIDE && !outer)) {
            RenderPlane plane = new RenderPlane(line, this.info.getOrigin(), outer ? RenderPlane.SUBLAYER_OUTSIDE_WALL : RenderPlane.SUBLAYER_INSIDE_WALL);

            for (int i = 0; i < vertices.length; i+=6){
                for (int ii = 0; ii < 3; ii++){
                    float x = ItemLayout.to3DScale(vertices[i + ii * 2]);
                    float y = ItemLayout.to3DScale(vertices[i + ii * 2 + 1]);

                    // V is the negated height, and position moves x along the line's direction
                    // from its scaled start.
                    temp[ii].setUV(outer ? w - x : x, -y).setPos(
                            pos.x + direction.x * x,
                            y,
                            pos.y + direction.y * x
                    );
                }

                builder.buildSide(temp[0], temp[1], temp[2], plane, outer);
            }
        }

        buildWallSideExtension(temp, outer, true, w, lineSideStart);
        buildWallSideExtension(temp, outer, false, w, lineSideEnd);
    }

    private void buildWallSideExtension(MeshPartBuilder.VertexInfo[] temp, boolean outer, boolean fromStart, float wall, LineSegment line) {
        // A null or zero-length segment produces no extension.
        if (line == null || line.length <= 0) return;

        Vector2 pos1 = ItemLayout.to3DScale(new Vector2(line.start)), pos2 = ItemLayout.to3DScale(new Vector2(line.end));
        Vector2 normal = new Vector2(line.direction).rotate90(fromStart ? 1 : -1);
        float h = ItemLayout.to3DScale(this.info.getHeight());
        float dx = ItemLayout.to3DScale(line.length);
        float u1, u2;

        // All four normals are set, because the quad uses temp[3] as well.
        for (MeshPartBuilder.VertexInfo v:temp) v.setNor(normal.x, 0, normal.y);

        // U continues from the side's own U at that end. With w = 4 and dx = 1: outer start gives
        // u1 = 4 and u2 = 5, outer end gives 0 and -1, inner start gives -1 and 0, and inner end
        // gives 5 and 4.
        if (outer) {
            u1 = u2 = fromStart ? wall : 0;
            u2 += (fromStart ? 1 : -1) * dx;
        } else {
            u1 = u2 = fromStart ? 0 : wall;
            u1 += (fromStart ? -1 : 1) * dx;
        }

        // V is the negated height, as on the sides.
        temp[0].setPos(pos2.x, h, pos2.y).setUV(u2, -h);
        temp[1].setPos(pos1.x, h, pos1.y).setUV(u1, -h);
        temp[2].setPos(pos1.x, 0, pos1.y).setUV(u1, 0);
        temp[3].setPos(pos2.x, 0, pos2.y).setUV(u2, 0);

        buildWallSideExtensionTriangle(temp[0], temp[1], temp[2], outer, !fromStart);
        buildWallSideExtensionTriangle(temp[0], temp[2], temp[3], outer, !fromStart);
    }

    private void buildWallSideExtensionTriangle(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, boolean outer, boolean invert) {
        // Same winding swap as for caps, but routed to buildSide with no plane.
        if (invert) buildWallSideExtensionTriangle(v3, v2, v1, outer, false);
        else builder.buildSide(v1, v2, v3, null, outer);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BuilderWallPart {}

    /**
     * buildClose receives top, reveal and cap triangles, and buildSide receives side and extension
     * triangles together with the outer flag; the plane argument may be null.
     */
    public interface WallBuilder {
        void buildClose(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, RenderPlane plane);
        void buildSide(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, RenderPlane plane, boolean outer);
    }
}
