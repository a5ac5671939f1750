/*
 * Draws a live preview of a pinch zoom by scaling the last rendered bitmap around the zoom center
 * instead of redrawing the scene, and bakes the final scale into the shared view matrix when the
 * gesture ends. onZoomChanged is called from the render loop; it reads the zoom state under
 * data.lock and keeps one scale counter for the length of a gesture. It returns true after drawing
 * a preview frame so the loop skips its other handlers. When zooming out, the shrunken bitmap
 * leaves screen margins, which are filled from a second bitmap rendered once per gesture at the
 * zoom limit.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

class HelperPaintZoom {
    private final PointF zoomCenter = new PointF();
    private final Matrix matrixTemp = new Matrix();
    private final Matrix matrixTemp2 = new Matrix();
    private final Matrix matrixTemp3 = new Matrix();
    /**
     * Zoom of the last drawn frame; a started gesture whose zoom still equals it needs no new
     * frame.
     */
    private float zoomOld = 1.0f;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean initializedBigImage = false;
    private HelperPaintZoomScaleCounter scaleCounter = null;
    private final Rect tempRect = new Rect();
    private final Rect tempRectBounds = new Rect();
    private final RectF tempRectBoundsSmall = new RectF();
    private final HelperMatrix helperMatrix;

    HelperPaintZoom(HelperMatrix helperMatrix) {
        this.helperMatrix = helperMatrix;
    }

    boolean onZoomChanged(Painter painter, Painter.CanvasAndBitmaps canvasAndBitmaps, Data data, Matrix matrixChange, int width, int height) {
        float scale;

        synchronized (data.lock){
            if(data.zooming == Painter.ZOOMING_IDLE || (data.zooming == Painter.ZOOMING_STARTED && zoomOld == data.zoom)){
                return false;
            }

            zoomCenter.set(data.zoomCenter);

            // Created on the first frame of a gesture and dropped when it finishes, so each
            // gesture measures scale from its own starting state.
            if(scaleCounter == null){
                scaleCounter = new HelperPaintZoomScaleCounter(data, matrixChange, zoomCenter, width, height);
            }

            scale = scaleCounter.getScale(zoomOld = data.zoom);

            // At the end the preview scale is applied to matrixChange, the state returns to idle
            // and a full redraw is requested; returning false lets the loop's other handlers
            // perform that redraw.
            if(data.zooming == Painter.ZOOMING_FINISHED){
                initializedBigImage = false;
                scaleCounter = null;

                matrixTemp.setScale(scale, scale, zoomCenter.x, zoomCenter.y);
                matrixChange.postConcat(matrixTemp);

                data.zooming = Painter.ZOOMING_IDLE;
                helperMatrix.setMatrix(matrixChange, width, height, data.sceneBounds.width(), data.sceneBounds.height(), data);
                data.invalidate();

                return false;
            }

            // Any state value other than the three zoom constants returns here without drawing.
            if(data.zooming != Painter.ZOOMING_STARTED){
                return true;
            }

            matrixTemp.setScale(scale, scale, zoomCenter.x, zoomCenter.y);
        }


        // Makes sure the first bitmap holds the current picture before it is scaled.
        painter.initializeCanvasBitmap(canvasAndBitmaps);
        Canvas c = data.textureView.lockCanvas();

        if (c != null) {
            c.drawColor(Color.WHITE);

            // A scale below 1 shrinks the picture, leaving uncovered screen around it.
            if(scale < 1){
                if(!initializedBigImage){
                    initializedBigImage = true;

                    // Rendered once per gesture into the second bitmap at the zoom limit, so later
                    // frames only rescale it.
                    matrixTemp3.set(matrixChange);
                    matrixTemp3.postScale(
                            data.zoomLimits.x / scaleCounter.scaleMatrix,
                            data.zoomLimits.x / scaleCounter.scaleMatrix,
                            zoomCenter.x,
                            zoomCenter.y
                    );

                    canvasAndBitmaps.canvasBitmap2.drawColor(Color.WHITE);
                    painter.drawOnCanvasPictureClipped(canvasAndBitmaps.canvasBitmap2, false, matrixTemp3);
                }

                // Both matrices scale about the same center, so their factors multiply to the live
                // scale. With zoomLimits.x 0.5 and scaleMatrix 2 the big image was drawn at 0.25;
                // for scale 0.6 this factor is 2 × 0.6 / 0.5 = 2.4, and 0.25 × 2.4 = 0.6.
                matrixTemp2.setScale(
                    scaleCounter.scaleMatrix * scale / data.zoomLimits.x,
                    scaleCounter.scaleMatrix * scale / data.zoomLimits.x,
                    zoomCenter.x,
                    zoomCenter.y
                );

                drawBigImage(
                        c,
                        canvasAndBitmaps.bitmap2,
                        matrixTemp2,
                        width,
                        height,
                        getBoundsImageSmallScaled(canvasAndBitmaps.bitmap, matrixTemp)
                );
            }

            // The sharper current bitmap is drawn last, on top of the filled margins.
            c.drawBitmap(canvasAndBitmaps.bitmap, matrixTemp, paint);
            data.textureView.unlockCanvasAndPost(c);
        }

        return true;
    }

    /**
     * Returns the shared tempRectBounds, so the result is only valid until the next call.
     */
    private Rect getBoundsImageSmallScaled(Bitmap bitmap, Matrix matrix) {
        tempRectBoundsSmall.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(tempRectBoundsSmall);
        tempRectBoundsSmall.round(tempRectBounds);

        return tempRectBounds;
    }

    /**
     * Fills only the strips outside the small image's screen bounds. Each strip overlaps the
     * bounds by one pixel to hide rounding gaps, and the top and bottom strips span only the
     * bounds' width because the side strips already cover the full height.
     */
    private void drawBigImage(Canvas c, Bitmap bitmapBigImage, Matrix matrix, int screenWidth, int screenHeight, Rect bounds) {
        if(bounds.left > 0){
            tempRect.set(0, 0, bounds.left + 1, screenHeight);
            drawBigImageClipped(c, bitmapBigImage, matrix, tempRect);
        }
        if(bounds.right < screenWidth){
            tempRect.set(bounds.right - 1, 0, screenWidth, screenHeight);
            drawBigImageClipped(c, bitmapBigImage, matrix, tempRect);
        }
        if(bounds.top > 0){
            tempRect.set(bounds.left, 0, bounds.right, bounds.top + 1);
            drawBigImageClipped(c, bitmapBigImage, matrix, tempRect);
        }
        if(bounds.bottom < screenHeight){
            tempRect.set(bounds.left, bounds.bottom - 1, bounds.right, screenHeight);
            drawBigImageClipped(c, bitmapBigImage, matrix, tempRect);
        }
    }

    /**
     * save and restore keep this clip from affecting later draws on the same canvas.
     */
    private void drawBigImageClipped(Canvas c, Bitmap bitmapBigImage, Matrix matrix, Rect rect) {
        c.save();
        c.clipRect(rect);
        c.drawBitmap(bitmapBigImage, matrix, paint);
        c.restore();
    }
}
