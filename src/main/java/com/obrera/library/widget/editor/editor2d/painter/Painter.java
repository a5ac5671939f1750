/*
 * Runs the editor's rendering on its own thread, drawing the scene's drawables onto a TextureView
 * from state shared through Data. The thread sleeps on data.renderingLock until a render is
 * requested, then handles an image export, a zoom preview, a modification of the selection and a
 * full redraw after invalidation, in that order. Panning is handled only when none of the last
 * three acted. Panning reuses two off-screen bitmaps: the previous frame is copied shifted by the
 * pan delta, only the newly exposed strips are drawn, and the two are swapped. Drawing state is
 * read under data.lock, thread lifecycle flags under data.renderingLock.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.services.Image;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorCanvas;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoom;

import java.util.ArrayList;
import java.util.List;

public class Painter extends Thread {
    private final Data data;
    private final int width;
    private final int height;
    private final Matrix matrixChange = new Matrix();
    private final RectF rect = new RectF();
    private final Point pointDelta = new Point();
    private final Rect sceneBoundsTemp = new Rect();
    private final RectF clipRectTemp = new RectF();

    private final Object lock = new Object();
    /**
     * True while the first off-screen bitmap matches the screen; a full redraw to the screen
     * clears it so the next pan or zoom renders that bitmap again.
     */
    private boolean initializedCanvasBitmap = false;
    /**
     * Set while panning so that a full redraw is requested once movement stops.
     */
    private boolean moved = false;
    private final HelperMatrix helperMatrix = new HelperMatrix();
    private final HelperModify helperModify = new HelperModify();
    private final HelperPaintZoom helperPaintZoom = new HelperPaintZoom(helperMatrix);

    static final int SNAPPING_DISTANCE = 15;
    /**
     * Squared so callers can compare it with squared distances without taking a root: 15 × 15 =
     * 225.
     */
    static final int SNAPPING_DISTANCE_2 = SNAPPING_DISTANCE * SNAPPING_DISTANCE;

    static final int ZOOMING_IDLE = 0;
    static final int ZOOMING_STARTED = 1;
    static final int ZOOMING_FINISHED = 2;

    public Painter(Data data, int width, int height) {
        super("Painter");

        this.data = data;
        this.width = width;
        this.height = height;

        resetMatrixFromData();

        data.invalidate();

        // The thread starts here, after every field is set and a full redraw has been requested,
        // so its first pass draws the scene.
        start();
    }

    public void resetMatrixFromData() {
        synchronized (data.lock){
            matrixChange.set(data.getMatrix());
            helperMatrix.setMatrix(matrixChange, data);
        }
    }

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    /**
     * bitmap holds the current frame; bitmap2 receives the next shifted frame or serves as scratch
     * for the zoom-out margins.
     */
    static class CanvasAndBitmaps {
        Bitmap bitmap;
        Canvas canvasBitmap;
        Bitmap bitmap2;
        Canvas canvasBitmap2;

        private CanvasAndBitmaps(Bitmap bitmap, Bitmap bitmap2) {
            this.bitmap = bitmap;
            this.canvasBitmap = new Canvas(bitmap);
            this.bitmap2 = bitmap2;
            this.canvasBitmap2 = new Canvas(bitmap2);
        }

        /**
         * Bitmaps and canvases are swapped together so each canvas keeps drawing into its own
         * bitmap.
         */
        private void swap(){
            Bitmap tempBitmap = bitmap;
            bitmap = bitmap2;
            bitmap2 = tempBitmap;

            Canvas tempBitmapCanvas = canvasBitmap;
            canvasBitmap = canvasBitmap2;
            canvasBitmap2 = tempBitmapCanvas;
        }
    }

    private void swap(CanvasAndBitmaps canvasAndBitmaps) {
        synchronized (lock){
            canvasAndBitmaps.swap();
        }
    }

    /**
     * Redraws only the area in rect; used to fill the strips exposed by panning.
     */
    private void drawOnCanvasPictureRect(Canvas destinationCanvas) {
        destinationCanvas.save();
        destinationCanvas.clipRect(rect);
        drawOnCanvasPictureClipped(destinationCanvas, false,null);
        destinationCanvas.restore();
    }

    /**
     * Each entry of data.drawables is {drawable, selected flag, bounds}; the array is taken under
     * data.lock and drawn after the lock is released. With bigImage, fresh entries are built with
     * selection cleared, so data.drawables itself is unchanged and no selected item is passed. A
     * non-null matrixDrawablesOverride is handed to data.setupCanvas.
     */
    void drawOnCanvasPictureClipped(Canvas destinationCanvas, boolean bigImage, Matrix matrixDrawablesOverride) {
        if(destinationCanvas == null){
            return;
        }

        Object[][] drawables;
        Item itemSelected = null;

        synchronized (data.lock){
            // With no drawables the destination canvas is left untouched.
            if(data.drawables.length <= 0){
                return;
            }

            if (bigImage) {
                List<Object[]> drawablesList = new ArrayList<>();

                // Ruler walls are left out and selection is cleared when rendering to an image
                for (Object[] drawableWithSelectedAndBounds : data.drawables) {
                    if (drawableWithSelectedAndBounds[0] instanceof DrawableWallRoom && ((DrawableWallRoom) drawableWithSelectedAndBounds[0]).isForRuler()) {
                        continue;
                    }
                    if ((Boolean) drawableWithSelectedAndBounds[1]) {
                        drawablesList.add(new Object[]{drawableWithSelectedAndBounds[0], false, drawableWithSelectedAndBounds[2]});
                    } else {
                        drawablesList.add(drawableWithSelectedAndBounds);
                    }
                }

                drawables = drawablesList.toArray(new Object[drawablesList.size()][]);
            } else {
                drawables = data.drawables;
                itemSelected = data.itemSelected;
            }
        }

        destinationCanvas.save();

        DrawableEditorCanvas canvas = data.setupCanvas(destinationCanvas, matrixDrawablesOverride);
        clipRectTemp.set(destinationCanvas.getClipBounds());

        RectF bounds;

        for (Object[] drawableWithSelectedAndBounds : drawables) {
            bounds = (RectF) drawableWithSelectedAndBounds[2];

            // Drawables without bounds are always drawn; the rest only where they meet the clip,
            // so strip redraws skip most of the scene.
            if (bounds == null || RectF.intersects(clipRectTemp, bounds)) {
                ((DrawableEditor) drawableWithSelectedAndBounds[0]).draw(canvas, (Boolean) drawableWithSelectedAndBounds[1], itemSelected);
            }
        }

        destinationCanvas.restore();
    }

    /**
     * Pending pan deltas are first folded into the matrix so the full redraw uses the current
     * position.
     */
    private boolean onInvalidated() {
        if(!data.invalidated){
            return false;
        }

        onChanged();
        invalidate();

        return true;
    }

    private Bitmap createBitmap(){
        return Image.createBitmapQuiet(width, height, Bitmap.Config.ARGB_8888);
    }

    private void invalidate() {
        // If no canvas can be locked, data.invalidated stays set.
        Canvas c = data.textureView.lockCanvas();

        if (c != null){
            synchronized (data.lock) {
                data.invalidated = false;
            }

            if (data.textureView.isAvailable()) {
                drawOnCanvasPictureClipped(c, false, null);

                data.textureView.unlockCanvasAndPost(c);
                // The screen now shows a fresh picture, so the off-screen bitmap is treated as
                // stale.
                initializedCanvasBitmap = false;
            }
        }
    }

    void initializeCanvasBitmap(CanvasAndBitmaps canvasAndBitmaps){
        if(!initializedCanvasBitmap){
            drawOnCanvasPictureClipped(canvasAndBitmaps.canvasBitmap, false, null);
            initializedCanvasBitmap = true;
        }
    }

    private void onMoved(CanvasAndBitmaps canvasAndBitmaps) {
        synchronized (data.lock) {
            // No pending movement: once a pan that drew frames has ended, a full redraw replaces
            // the shifted frames.
            if (data.pointMove.x == 0 && data.pointMove.y == 0) {
                if (moved && !data.getMoving()) {
                    moved = false;
                    data.invalidate();
                }
                return;
            }
        }

        onChanged();

        // pointDelta now holds the negated movement consumed by onChanged.
        if (pointDelta.x != 0 || pointDelta.y != 0) {
            moved = true;

            if (!initializedCanvasBitmap) {
                drawOnCanvasPictureClipped(canvasAndBitmaps.canvasBitmap, false, null);
                initializedCanvasBitmap = true;
            } else {
                // The previous frame is copied into the second bitmap offset by the delta, then
                // only the uncovered areas are redrawn.
                canvasAndBitmaps.canvasBitmap2.drawBitmap(canvasAndBitmaps.bitmap, pointDelta.x, pointDelta.y, null);

                if (pointDelta.x != 0) {
                    rect.top = 0;
                    rect.bottom = height;

                    if (pointDelta.x > 0) {
                        rect.left = 0;
                        rect.right = pointDelta.x;
                    } else {
                        rect.right = width;
                        rect.left = width + pointDelta.x;
                    }

                    drawOnCanvasPictureRect(canvasAndBitmaps.canvasBitmap2);
                }

                if (pointDelta.y != 0) {
                    // The horizontal strip skips the columns already drawn by the vertical strip.
                    // For delta (30,-20) on 1080×1920 the vertical strip is x 0–30 at full height,
                    // then the horizontal strip is x 30–1080, y 1900–1920.
                    rect.left = Math.max(0, pointDelta.x);
                    rect.right = width + Math.min(pointDelta.x, 0);

                    if (pointDelta.y > 0) {
                        rect.top = 0;
                        rect.bottom = pointDelta.y;
                    } else {
                        rect.bottom = height;
                        rect.top = height + pointDelta.y;
                    }

                    drawOnCanvasPictureRect(canvasAndBitmaps.canvasBitmap2);
                }

                // After the swap, bitmap holds the new frame, used both for the screen and as the
                // source for the next pan.
                swap(canvasAndBitmaps);
            }

            Canvas c = data.textureView.lockCanvas();
            if (c != null) {
                c.drawBitmap(canvasAndBitmaps.bitmap, 0, 0, null);
                data.textureView.unlockCanvasAndPost(c);
            }
        }
    }

    private void onChanged() {
        synchronized (data.lock) {
            // pointMove collects movement between frames; it is negated and reset here so each
            // movement is applied exactly once.
            pointDelta.set(-data.pointMove.x, -data.pointMove.y);
            data.pointMove.set(0, 0);
            sceneBoundsTemp.set(data.sceneBounds);
        }

        if (pointDelta.x != 0 || pointDelta.y != 0) {
            helperMatrix.setMatrix(pointDelta, matrixChange, getWidth(), getHeight(), sceneBoundsTemp.width(), sceneBoundsTemp.height(), data);
        }
    }

    /**
     * Returns true while the selection is being modified so the loop skips the other handlers;
     * once finishing, it returns false if data is invalidated so onInvalidated can redraw.
     */
    private boolean onMovingSelected(CanvasAndBitmaps canvasAndBitmaps) {
        boolean movedSelected = false;
        if (helperModify.canExecute(data)) {
            if (helperModify.isFinishing(data)) {
                synchronized (data.lock) {
                    if (!data.invalidated) {
                        movedSelected = true;
                    }
                }
            } else {
                helperModify.execute(data, canvasAndBitmaps.canvasBitmap, canvasAndBitmaps.bitmap);
                movedSelected = true;
            }
        }
        return movedSelected;
    }

    /**
     * Retries every 25 ms, keeping any bitmap already created, until both exist; catching
     * Throwable also absorbs errors such as OutOfMemoryError. It returns null only when a stop is
     * requested, and run's loop checks renderingRequestStop before the result is used.
     */
    private CanvasAndBitmaps createCanvasAndBitmaps(){
        Bitmap[] bitmaps = new Bitmap[]{null, null};

        while (true) {
            try {
                if (bitmaps[0] == null) {
                    bitmaps[0] = createBitmap();
                }

                if (bitmaps[1] == null) {
                    bitmaps[1] = createBitmap();
                }

                if (bitmaps[0] != null && bitmaps[1] != null) {
                    return new CanvasAndBitmaps(bitmaps[0], bitmaps[1]);
                }
            } catch (Throwable ignored) {
            }

            try {
                Thread.sleep(25);
            } catch (InterruptedException ignored) {
            }

            synchronized (data.renderingLock) {
                if (data.renderingRequestStop) {
                    return null;
                }
            }
        }
    }

    @Override
    public void run() {
        synchronized (data.renderingLock){
            data.renderingThreadOnline = true;
        }

        try {
            CanvasAndBitmaps canvasAndBitmaps = createCanvasAndBitmaps();

            synchronized (data.renderingLock){
                data.renderingThreadInitialized = true;
            }

            while(true) {

                boolean renderToImage = false;

                synchronized (data.renderingLock) {
                    data.renderingInProgress = false;

                    if (data.renderingRequestStop) {
                        break;
                    }

                    // Blocks when no request is pending; once wait returns, the iteration
                    // proceeds.
                    if (!data.renderingRequest) {
                        try {
                            data.renderingLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    data.renderingRequest = false;
                    data.renderingInProgress = true;

                    renderToImage = data.renderToImage;
                }

                if (renderToImage) {
                    renderToImage();
                }

                // The short-circuit order sets priority: the first handler that returns true ends
                // this iteration.
                if(       helperPaintZoom.onZoomChanged(this, canvasAndBitmaps, data, matrixChange, width, height)
                        || onMovingSelected(canvasAndBitmaps)
                        || onInvalidated()
                        ){
                    continue;
                }

                onMoved(canvasAndBitmaps);
            }

        } finally {
            // On exit, any selection modification and zoom are ended so Data is left idle, and the
            // rendering flags are reset so a new Painter can be started.
            synchronized (data.lock) {
                data.stopModifyingSelected(null);

                try {
                    helperModify.isFinishing(data);
                } catch (Throwable ignored) {
                } finally {
                    data.forceStopModifyingSelected();
                    data.zooming = ZOOMING_IDLE;
                }
            }

            synchronized (data.renderingLock){
                data.renderingRequestStop = false;
                data.renderingThreadInitialized = false;
                data.renderingThreadOnline = false;
            }
        }
    }

    /**
     * Draws the whole scene for export, without ruler walls or selection, into a new bitmap and
     * publishes it under data.lock; a failure leaves renderedImage unchanged.
     */
    private void renderToImage() {
        try {
            Bitmap bitmap = createBitmap();
            Canvas c = new Canvas(bitmap);

            drawOnCanvasPictureClipped(c, true, null);

            synchronized (data.lock) {
                data.renderedImage = bitmap;
            }
        } catch (Throwable ignored){}
    }
}
