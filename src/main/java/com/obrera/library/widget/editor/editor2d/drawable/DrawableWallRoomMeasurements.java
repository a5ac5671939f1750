/*
 * Draws a dimension line beside a room wall: a white line with arrowheads at both ends and the
 * wall's top length written in a gap. DrawWallInfo precomputes the line path, the text and the
 * text path from the wall info and the paint, and is rebuilt on every reset. drawWall replaces the
 * wall fill entirely and only paints that cached geometry. Nothing is drawn for a hidden wall,
 * when the measurement option is off and the wall is not a ruler, or when the text does not fit.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.services.Fonts;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableWallRoomMeasurements extends DrawableWallRoom {

    private final DrawWallInfo wallDrawInfo = new DrawWallInfo();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    public DrawableWallRoomMeasurements(final WallsInfoWall info) {
        super(info);

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Fonts.getDefault());
        // Text size also decides whether the label fits, since DrawWallInfo measures the text with
        // this paint.
        paint.setTextSize(10f);

        // Builds the first measurement, because the reset call made from the super constructor was
        // skipped.
        resetWallDrawInfo();
    }

    @Override
    protected void drawWall(final Canvas canvas, final boolean hidden, final boolean selected, final ViewOptions viewOptions) {
        synchronized (wallDrawInfo) {
            if (!wallDrawInfo.empty && !hidden && (viewOptions.measurements || isForRuler())) {
                paint.setStyle(Paint.Style.FILL);
                // The fill pass makes the closed arrowheads solid. The stroke pass draws the open
                // line pieces, which a fill alone leaves invisible.
                canvas.drawPath(wallDrawInfo.path, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(wallDrawInfo.path, paint);

                paint.setStyle(Paint.Style.FILL);
                // The vertical offset is textSize/2 - 2, which is 3 for size 10; it moves the
                // baseline down so the text sits roughly centred on the line.
                canvas.drawTextOnPath(wallDrawInfo.text, wallDrawInfo.pathText, 0f, paint.getTextSize() / 2f - 2f, paint);
            }
        }
    }

    private void resetWallDrawInfo() {
        // wallDrawInfo and paint are still null while the super constructor runs reset, because
        // subclass fields are initialised only after it returns; this guard skips that early call.
        if (info != null && wallDrawInfo != null) {
            synchronized (wallDrawInfo) {
                wallDrawInfo.reset(info, isForRuler(), paint);
            }
        }
    }

    @Override
    public void reset(final WallsInfoWall info) {
        super.reset(info);
        resetWallDrawInfo();
    }

    @Override
    public int getLevel() {
        return -2;
    }

    private static class DrawWallInfo {

        private String text = null;
        private final Path path = new Path();
        private final Path pathText = new Path();
        private boolean empty;
        private final Vector2 startArrow = new Vector2();
        private final Vector2 endArrow = new Vector2();

        private void reset(final WallsInfoWall info, final boolean renderForRuler, final Paint paint) {
            final float size = 3;

            // Perpendicular shift off the top segment. Rulers shift by half the wall width; other
            // walls shift by width minus 5, clamped to 0..5. For example, width 8 gives 3, width
            // 20 gives 5 and width 4 gives 0.
            final Vector2 offset = new Vector2(info.top.direction).rotate90(-1).scl(
                    renderForRuler ? info.wall.getWidth() / 2f :
                            MathUtils.clamp(info.wall.getWidth() - 5, 0f, 5f)
            );

            final Vector2 start = new Vector2(info.top.start).add(offset);
            final Vector2 end = new Vector2(info.top.end).add(offset);

            final Vector2 direction = new Vector2(end).sub(start);
            final Vector2 directionN = new Vector2(direction).nor();
            final Vector2 directionN90 = new Vector2(directionN).rotate90(1);

            final float distance = direction.len();

            final double angle = direction.angle();
            // The top length is rounded, then divided by 100, so 253.6 becomes 2.54 before
            // formatting.
            text = MetricUnitManager.getInstance().get().formatWithSmall(Math.round(info.top.length) / 100f);
            // end is recomputed from start along the unit direction over the full distance, which
            // lands on the same point.
            end.x = start.x + directionN.x * distance;
            end.y = start.y + directionN.y * distance;

            final float spaceLength = size * 2;
            // Length of each line piece between an end and the label, less a margin of 3. With
            // distance 100 and text width 30 it is (100-30)/2-3 = 32, leaving a gap of 36 for the
            // text.
            final float spaceLengthHalf = (distance - paint.measureText(text)) / 2f - size;

            // When the label is too wide for the wall, no path is built and drawWall skips
            // drawing.
            empty = spaceLengthHalf <= 0f;
            pathText.reset();
            path.reset();
            if (!empty) {

                // Arrowhead bases sit 6 in from each end.
                startArrow.set(start.x + directionN.x * spaceLength, start.y + directionN.y * spaceLength);
                endArrow.set(end.x - directionN.x * spaceLength, end.y - directionN.y * spaceLength);

                //Reverse the text path so the text is never drawn upside down.
                if (angle >= 90 && angle <= 270) {
                    pathText.moveTo(end.x, end.y);
                    pathText.lineTo(start.x, start.y);
                } else {
                    pathText.moveTo(start.x, start.y);
                    pathText.lineTo(end.x, end.y);
                }

                path.moveTo(start.x, start.y);
                path.lineTo(start.x + directionN.x * spaceLengthHalf, start.y + directionN.y * spaceLengthHalf);

                path.moveTo(end.x - directionN.x * spaceLengthHalf, end.y - directionN.y * spaceLengthHalf);
                path.lineTo(end.x, end.y);

                // Each arrowhead is a triangle from the tip at the line end to two points 3 on
                // either side of its base.
                path.moveTo(start.x, start.y);
                path.lineTo(startArrow.x + directionN90.x * size, startArrow.y + directionN90.y * size);
                path.lineTo(startArrow.x + directionN90.x * -size, startArrow.y + directionN90.y * -size);

                path.moveTo(end.x, end.y);
                path.lineTo(endArrow.x + directionN90.x * size, endArrow.y + directionN90.y * size);
                path.lineTo(endArrow.x + directionN90.x * -size, endArrow.y + directionN90.y * -size);
                path.close();
            }
        }
    }
}
