/*
 * Drags a wall's selected points by the mouse offset from the drag start, optionally locked to one
 * axis and snapped to the grid, to rulers and, for rulers only, to nearby points. start snapshots
 * the wall's start point, its end relative to that start, its layout position and each selected
 * point's original position. move derives an offset, and movePoints adds it to every snapshot, so
 * points are placed from where they began rather than moved step by step. start appends to the
 * snapshot list and only stop clears it, so each drag runs start, then move calls, then stop.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

class HelperMoveWall {
    private Vector2 positionStart = new Vector2();
    private Vector2 vector = new Vector2();
    private Vector2 vectorTemp = new Vector2();
    private List<Vector2> listPositions = new ArrayList<>();
    private ViewOptions viewOptions = null;
    private final HelperMoveSnappingRulers helperMoveSnappingRulers;
    private final HelperSnapping helperSnapping = new HelperSnapping();
    private final Vector2 vectorTemp2 = new Vector2();
    private final Vector2 vectorPointStart = new Vector2();
    private final Vector2 vectorPointEndLocal = new Vector2();
    private final Vector2 vectorPointWall = new Vector2();
    private final ItemLayout layout = new ItemLayout();
    private boolean isRuler = false;
    private ItemPoint[] listSnapPoints = null;

    HelperMoveWall(HelperMoveSnappingRulers helperMoveSnappingRulers){
        this.helperMoveSnappingRulers = helperMoveSnappingRulers;
    }

    void start(ItemWall wall, PointF mouse, List<ItemPoint> listSelectedPoints, ItemPoint[] listSnapPoints, ViewOptions viewOptions) {
        this.isRuler = wall instanceof ItemRuler;
        // Point snapping is done only for rulers; for other walls the snap list is dropped, so
        // snap does nothing.
        this.listSnapPoints = !isRuler ? null : listSnapPoints;
        this.viewOptions = viewOptions;

        positionStart.set(mouse.x, mouse.y);

        wall.getPoint(vectorPointStart, true, true);
        // Kept relative to the start point so that a snapped start position can be turned into the
        // matching end position by adding it.
        wall.getPoint(vectorPointEndLocal, true, false).sub(vectorPointStart);
        wall.getLayout(layout).getPosition(vectorPointWall);

        for (ItemPoint point : listSelectedPoints) {
            Vector2 vector = point.getPoint(new Vector2(), false);
            listPositions.add(vector);
        }

    }

    void move(Vector2 mouse, List<ItemPoint> listSelectedPoints) {
        if(viewOptions.moveWallsOnOneDimension && !isRuler) {
            // This is start minus mouse, used only for the magnitude and zero checks; the real
            // offset is set below. For start (10,10) and mouse (13,30) it is (-3,-20), so the
            // vertical branch keeps (0,20).
            vector.set(positionStart).sub(mouse.x, mouse.y);

            // An equal nonzero pair such as (5,5) moves horizontally; with no movement on either
            // axis the points are left untouched.
            if (vector.x == 0 || Math.abs(vector.x) < Math.abs(vector.y)) {
                if (vector.y == 0) {
                    return;
                }
                vector.set(0, mouse.y - positionStart.y);
            } else {
                vector.set(mouse.x - positionStart.x, 0);
            }
        } else {
            vector.set(mouse.x - positionStart.x, mouse.y - positionStart.y);
        }
        movePoints(listSelectedPoints);
    }

    void stop() {
        listPositions.clear();
    }

    private void movePoints(List<ItemPoint> listSelectedPoints) {
        if(viewOptions.gridSnap || viewOptions.snapToRulers) {
            // The wall's start point is moved and snapped, and its difference from the original
            // start becomes the offset for all points.
            vectorTemp.set(vectorPointStart).add(vector);

            helperSnapping.snapToGridPoint(viewOptions, vectorTemp);

            if(viewOptions.snapToRulers) {
                // If the start point finds no ruler to snap to, the end point is tried instead,
                // and the result is shifted back by the wall's extent so vectorTemp again holds a
                // start position.
                if (!helperMoveSnappingRulers.snapPoint(vectorTemp)){
                    helperMoveSnappingRulers.snapPoint(vectorTemp.add(vectorPointEndLocal));
                    vectorTemp.sub(vectorPointEndLocal);
                }
            }

            vector.set(vectorTemp).sub(vectorPointStart);
        }

        snap(listSelectedPoints, vector);

        // listSelectedPoints must hold the same points in the same order as when start took the
        // snapshots.
        for(int i = 0; i < listPositions.size(); i ++){
            Vector2 position = listPositions.get(i);
            ItemPoint point = listSelectedPoints.get(i);

            point.setPoint(position.x + vector.x, position.y + vector.y);
        }
    }

    private void snap(List<ItemPoint> listSelectedPoints, Vector2 vector) {
        if(listSnapPoints != null && viewOptions.snapToPoints) {
            for (ItemPoint pointSnap : listSnapPoints) {
                if(listSelectedPoints.contains(pointSnap)) {
                    continue;
                }

                pointSnap.getPoint(vectorTemp, true);

                for(int i = 0; i < listPositions.size(); i ++){
                    Vector2 position = listPositions.get(i);

                    // The candidate is snapshot plus offset plus layout position; squared
                    // distances are compared with SNAPPING_DISTANCE_2 (225), so points within 15
                    // units snap. The first match shifts the offset so that this point lands
                    // exactly on the snap point, and no further snap points are checked.
                    if(vectorTemp.dst2(vectorTemp2.set(position).add(vector).add(vectorPointWall)) <= Painter.SNAPPING_DISTANCE_2){
                        vector.add(vectorTemp.sub(vectorTemp2));
                        return;
                    }
                }
            }
        }
    }
}
