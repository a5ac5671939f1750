/*
 * Draws one wall of a floor plan as a closed polygon and tests whether a touch point hits it.
 * reset builds the outline path in the wall's local coordinates and caches its bounds. layout sets
 * a translation matrix from the item's position, and draw, getBounds and contains all apply that
 * matrix. Hit testing first checks the screen bounds widened by WALL_AURA, then the exact outline,
 * then two strips around the top and bottom segments; the strips are built lazily and dropped on
 * every reset. The path and the matrix each have their own lock because reset, layout, drawing and
 * hit testing all read or rebuild them.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.ColorInt;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableWall implements DrawableEditor {

    /**
     * Half-width of the hit strips around the top and bottom segments, and the margin added around
     * the screen bounds in contains.
     */
    private static final int WALL_AURA = 20;

    /**
     * Local-to-screen transform: layout replaces it with a pure translation, and the copy
     * constructor copies it from the source.
     */
    private final Matrix matrix = new Matrix();

    protected WallsInfoWall info = null;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path path = new Path();
    private Polygon[] boundsPolygons = null;
    private final RectF bounds = new RectF();

    /**
     * Null fill means getColorDefault picks the colour; null stroke means the outline reuses the
     * fill colour.
     */
    private Integer colorFill = null;
    private Integer colorStroke = null;

    public DrawableWall(final WallsInfoWall info) {
        reset(info);

        // Width 0 gives a hairline outline one pixel wide whatever the canvas scale.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Starts from the default colours and takes over the other drawable's position.
     */
    public DrawableWall(final DrawableWall drawableWall) {
        this(drawableWall.info);
        matrix.set(drawableWall.matrix);
    }

    /**
     * Outline order is bottom.start, then the end of each start segment in order, then the ends of
     * the end segments backwards, then bottom.end, closed. With null info the path stays empty and
     * bounds keep their previous value.
     */
    public void reset(final WallsInfoWall info) {
        this.info = info;
        // Rebuilt under the path lock so drawWall and contains never read a half-built outline.
        synchronized (path) {
            path.reset();
            if (info != null) {
                path.moveTo(info.bottom.start.x, info.bottom.start.y);
                for (int i = 0; i < info.start.length; i++) {
                    path.lineTo(info.start[i].end.x, info.start[i].end.y);
                }
                for (int i = info.end.length - 1; i >= 0; i--) {
                    path.lineTo(info.end[i].end.x, info.end[i].end.y);
                }
                path.lineTo(info.bottom.end.x, info.bottom.end.y);
                path.close();
                path.computeBounds(bounds, false);
            }
        }
        // Forces getPolygonsBounds to rebuild the hit strips from the new info.
        boundsPolygons = null;
    }

    @Override
    public void draw(final DrawableEditorCanvas cavnas, final boolean selected, final Item activeItem) {
        // Hidden walls are drawn only while selected; walls whose isZero is true are never drawn.
        if (info != null && (!info.wall.isHidden() || selected) && !info.wall.isZero()) {
            final Canvas canvas = cavnas.canvas;
            canvas.save();
            synchronized (matrix) {
                // concat keeps the canvas's existing view transform and adds this wall's
                // translation on top of it.
                canvas.concat(matrix);
            }
            drawWall(canvas, info.wall.isHidden(), selected, cavnas.viewOptions);
            canvas.restore();
        }
    }

    /**
     * Fixed level for plain walls; the room and measurement subclasses return -3 and -2.
     */
    @Override
    public int getLevel() {
        return -6;
    }

    protected void drawWall(final Canvas canvas, final boolean hidden, final boolean selected, final ViewOptions viewOptions) {
        paint.setColor(getColor(hidden, selected));
        paint.setStyle(Paint.Style.FILL);
        synchronized (path) {
            canvas.drawPath(path, paint);
            // A custom stroke colour replaces the fill colour for the outline only.
            if (colorStroke != null) {
                paint.setColor(colorStroke);
            }
            // The outline is drawn only with a fully opaque colour. The default colours here have
            // alpha 0x66 and 0x33, so they give a fill with no outline.
            if (Color.alpha(paint.getColor()) >= 0xff) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }
        }
    }

    public void setPaint(@ColorInt final Integer colorFill, @ColorInt final Integer colorStroke, final boolean antiAlias) {
        this.colorFill = colorFill;
        this.colorStroke = colorStroke;
        paint.setAntiAlias(antiAlias);
    }

    private int getColor(final boolean hidden, final boolean selected) {
        return colorFill == null ? getColorDefault(hidden, selected) : colorFill;
    }

    protected int getColorDefault(final boolean hidden, final boolean selected) {
        return selected ? 0x6600b368 : 0x335f6975;
    }

    @Override
    public void layout(final ItemLayout layout) {
        // setTranslate discards any earlier transform, so the matrix holds only the position from
        // the latest layout.
        final Vector2 temp = new Vector2();
        synchronized (matrix) {
            matrix.setTranslate(layout.getPosition(temp).x, temp.y);
        }
    }

    /**
     * Returns the argument untouched when there is no info. Otherwise it returns the cached local
     * bounds mapped through the matrix, which a translation only shifts.
     */
    @Override
    public RectF getBounds(final RectF bounds) {
        if (info != null) {
            bounds.set(DrawableWall.this.bounds);
            synchronized (matrix) {
                matrix.mapRect(bounds);
            }
        }
        return bounds;
    }

    /**
     * Built on first use and cached until the next reset; stays null while info is null.
     */
    private Polygon[] getPolygonsBounds() {
        Polygon[] result = boundsPolygons;
        if (result == null) {
            final WallsInfoWall wall = this.info;
            if (wall != null) {
                final Vector2 temp = new Vector2();
                result = new Polygon[]{
                        createPolygonBounds(wall.top, temp),
                        createPolygonBounds(wall.bottom, temp),
                };
                boundsPolygons = result;
            }
        }
        return result;
    }

    /**
     * The direction rotated 90 degrees and scaled by 20 gives the perpendicular offset. For
     * segment (0,0)-(100,0) with direction (1,0), the offset is (0,20) and the corners are
     * (0,-20), (0,20), (100,20), (100,-20): a strip 40 wide.
     */
    private Polygon createPolygonBounds(final LineSegment lineSegment, final Vector2 temp) {
        final Vector2 offset = temp.set(lineSegment.direction).rotate90(1).scl(WALL_AURA);
        return new Polygon(new float[]{
                lineSegment.start.x - offset.x,
                lineSegment.start.y - offset.y,

                lineSegment.start.x + offset.x,
                lineSegment.start.y + offset.y,

                lineSegment.end.x + offset.x,
                lineSegment.end.y + offset.y,

                lineSegment.end.x - offset.x,
                lineSegment.end.y - offset.y,
        });
    }

    @Override
    public boolean contains(final PointF point) {
        synchronized (matrix) {
            // getBounds already includes the matrix, so this cheap rectangle test widens the
            // screen bounds by 20 with no matrix before the exact tests run.
            if (info != null && Helper.contains(this, point, WALL_AURA)) {
                synchronized (path) {
                    // Exact test against the outline mapped into screen space.
                    if (Helper.contains(path, matrix, point)) {
                        return true;
                    }
                }
                final Polygon[] polygons = getPolygonsBounds();
                if (polygons != null) {
                    // The strips keep thin walls easy to hit: a point within 20 local units of the
                    // top or bottom segment counts as a hit.
                    for (final Polygon polygon : polygons) {
                        if (Helper.contains(polygon, matrix, point)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
