/*
 * Holds the state shared between callers and a rendering loop that waits on renderingLock: the
 * view matrix, zoom and pan gestures, a snapshot of the scene's drawables, and the selected item's
 * move or rotate in progress. Callers change fields under lock and then call renderingRequest,
 * which sets a flag and notifies renderingLock. setScene pauses rendering, waits for loadable
 * drawables, rebuilds the snapshot and resumes. A move or rotate goes through a
 * ModifyingSelectedState token: a start call returns it, modify calls must pass that same token,
 * and a stop call clears it.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.TextureView;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorCanvas;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorLoadable;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class Data {

	/**
	 * Half the display density, applied as a canvas scale and in map/unmap; a display density of 3
	 * gives 1.5.
	 */
	public final float density;

	/**
	 * These flags and renderingLock are shared with the rendering loop: renderingRequest wakes it,
	 * renderingRequestStop asks it to end, and renderingStop waits for renderingThreadOnline to
	 * become false.
	 */
	boolean renderingInProgress = false;
	boolean renderingRequest = false;
	boolean renderingRequestStop = false;
	boolean renderingThreadOnline = false;
	boolean renderingThreadInitialized = false;
	final Object renderingLock = new Object();

	/**
	 * While true, renderingRequest drops requests; setScene holds it true while the scene loads.
	 */
	private boolean renderingDisabled = false;

	/**
	 * Starts true so the first frame draws; invalidate sets it again.
	 */
	boolean invalidated = true;

	private boolean moving = false;

	PointF
		zoomCenter = new PointF();

	/**
	 * startZooming acts only from ZOOMING_IDLE and endZooming only from ZOOMING_STARTED.
	 */
	int
		zooming = Painter.ZOOMING_IDLE;

	TextureView
		textureView = null;

	final Object
		lock = new Object();

	/**
	 * View transform applied before the density scale; it is the only value saved to instance
	 * state.
	 */
	private final Matrix
		matrix = new Matrix();

	Scene2D
		scene = null;

	/**
	 * Request flag and result slot for renderToImage, both guarded by lock.
	 */
	boolean
		renderToImage = false;

	Bitmap
		renderedImage = null;

	/**
	 * Scratch values for map and unmap, guarded by synchronizing on matrixTemp rather than lock.
	 */
	private final Matrix
		matrixTemp = new Matrix();

	private final float[]
		pointsTemp = {0, 0};

	/**
	 * Whole-pixel pan offset built up by move; setMoving and startZooming reset it to zero.
	 */
	final Point
		pointMove = new Point();

	private ModifyingSelectedState
		modifyingState = null;

	private final Object
		lockSceneLoading = new Object();

	/**
	 * Holds 0.5 in x and 4 in y.
	 */
	final PointF
		zoomLimits = new PointF(0.5f, 4);

	float
		zoom = 1;

	float
		zoomingStart = zoom;

	ViewOptions
		viewOptions = new ViewOptions.Builder().build();

	private final DrawableEditorCanvas
		drawableEditorCanvas = new DrawableEditorCanvas();

	Item
		itemSelected = null;

	/**
	 * Snapshot rows of {DrawableEditor, Boolean in selection, RectF bounds}; resetPicture replaces
	 * the whole array under lock.
	 */
	Object[][]
		drawables = new Object[][]{};

	final Rect
		sceneBounds = new Rect();

	public Data(TextureView view){
		textureView = view;
		density = textureView.getResources().getDisplayMetrics().density / 2;
	}

	/**
	 * Dropped while rendering is disabled, so a request made during a scene load is not queued.
	 */
	private void renderingRequest(){
		synchronized (renderingLock){
			if (!renderingDisabled){
				renderingRequest = true;
				renderingLock.notify();
			}
		}
	}

	public boolean isRenderingOnline(){
		synchronized (renderingLock){
			return renderingThreadOnline;
		}
	}

	public boolean isRenderingInitialized(){
		synchronized (renderingLock){
			return renderingThreadOnline && renderingThreadInitialized;
		}
	}

	/**
	 * Sends the stop request once, then yields until the loop reports offline; returns only after
	 * renderingThreadOnline is false.
	 */
	public void renderingStop(){
		while (true){
			synchronized (renderingLock){
				if (!renderingThreadOnline){
					break;
				}
				else if (!renderingRequestStop){
					renderingRequestStop = true;
					renderingLock.notify();
				}
			}
			Thread.yield();
		}
	}

	/**
	 * Drops any active modification first, then disables requests and waits up to about 2 s for
	 * the frame in progress to end.
	 */
	private void renderingPause(){
		forceStopModifyingSelected();
		synchronized (renderingLock){
			renderingDisabled = true;
		}
		waitForRepaintInternal();
	}

	private void renderingResume(){
		synchronized (renderingLock){
			renderingDisabled = false;
		}
	}

	public void invalidate(){
		synchronized (lock){
			invalidated = true;
		}
		renderingRequest();
	}

	/**
	 * Clears any pan; only the first call of a gesture sets the start level and centre.
	 */
	public void startZooming(float level, float x, float y){
		synchronized (lock){
			moving = false;
			pointMove.set(0, 0);
			if (zooming == Painter.ZOOMING_IDLE){
				zooming = Painter.ZOOMING_STARTED;
				zoom = zoomingStart = level;
				zoomCenter.set(x, y);
			}
		}
		renderingRequest();
	}

	/**
	 * Zoom is multiplicative: from 1, two calls with 1.2 give 1.44.
	 */
	public void zoom(float change){
		synchronized (lock){
			zoom *= change;
		}
		renderingRequest();
	}

	public void endZooming(){
		synchronized (lock){
			if (zooming == Painter.ZOOMING_STARTED){
				zooming = Painter.ZOOMING_FINISHED;
			}
		}
		renderingRequest();
	}

	public void setMoving(boolean moving){
		synchronized (lock){
			this.moving = moving;
			pointMove.set(0, 0);
		}
		renderingRequest();
	}

	public boolean getMoving(){
		return moving;
	}

	/**
	 * The density flag means the deltas are already scaled. Otherwise, at density 1.5 a change of
	 * 10 becomes 15. The int cast drops fractions, so a 0.9 delta moves nothing.
	 */
	public void move(float changeX, float changeY, boolean density){
		synchronized (lock){
			if (!density){
				changeX *= this.density;
				changeY *= this.density;
			}
			pointMove.offset((int) changeX, (int) changeY);
		}
		renderingRequest();
	}

	/**
	 * A frame already running may predate the latest request, so in that case it waits through a
	 * second repaint.
	 */
	private void waitForNextRepaintInternal(){
		boolean draw;
		synchronized (lock){
			draw = renderingInProgress;
		}
		waitForRepaintInternal();
		if (draw){
			waitForRepaintInternal();
		}
	}

	/**
	 * Polls every 100 ms, at most 20 times, so it returns after 100 ms to about 2 s. Interrupts
	 * are swallowed, and it returns after the limit even if rendering is still in progress.
	 */
	private void waitForRepaintInternal(){
		renderingRequest();
		for (int i = 0; i < 20; i++){
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored){
			}
			synchronized (renderingLock){
				if (!renderingInProgress){
					break;
				}
			}
		}
	}

	/**
	 * Runs the blocking wait on the thread pool and emits one null when done.
	 */
	public Observable<Void> waitForRepaint(){
		return Observable.<Void>create(subscriber -> {
			waitForRepaintInternal();
			subscriber.onNext(null);
			subscriber.onCompleted();
		}).subscribeOn(SchedulersExtended.threadPool());
	}

	public ModifyingSelectedState startModifyingSelected(PointF position){
		return startModifyingSelected(position, null);
	}

	public ModifyingSelectedState startModifyingSelected(float rotation){
		return startModifyingSelected(null, rotation);
	}

	/**
	 * Returns null if rendering is disabled, not initialized, or another modification is active.
	 * This takes renderingLock while holding lock, the same order used by resetPicture through
	 * invalidate.
	 */
	private ModifyingSelectedState startModifyingSelected(PointF position, Float rotation){
		ModifyingSelectedState stateO = null;
		synchronized (lock){
			if (renderingDisabled || !isRenderingInitialized() || modifyingState != null){
				return stateO;
			}
			if (rotation != null){
				stateO = modifyingState = new ModifyingSelectedState(scene.getSelected(), rotation);
			}
			else {
				stateO = modifyingState = new ModifyingSelectedState(scene.getSelected(), position);
			}
		}
		renderingRequest();
		return stateO;
	}

	/**
	 * Clears without a render request or snapshot rebuild; used by renderingPause.
	 */
	void forceStopModifyingSelected(){
		synchronized (lock){
			modifyingState = null;
		}
	}

	public void stopModifyingSelected(){
		stopModifyingSelected(true, null);
	}

	public void stopModifyingSelected(ModifyingSelectedState stateO){
		stopModifyingSelected(false, stateO);
	}

	/**
	 * Returns early only when nothing is active. A non-matching token without force clears
	 * nothing, but it still requests a render and rebuilds the snapshot.
	 */
	private void stopModifyingSelected(boolean force, ModifyingSelectedState stateO){
		synchronized (lock){
			if (modifyingState == null){
				return;
			}
			else if (force || modifyingState == stateO){
				modifyingState = null;
			}
		}
		renderingRequest();
		resetPicture();
	}

	ModifyingSelectedState getModifyingSelectedState(){
		synchronized (lock){
			return modifyingState;
		}
	}

	boolean isModifyingSelected(){
		synchronized (lock){
			return modifyingState != null;
		}
	}

	/**
	 * Reacquires lock reentrantly through isModifyingSelected().
	 */
	public boolean isModifyingSelected(ModifyingSelectedState stateMod){
		synchronized (lock){
			return isModifyingSelected() && modifyingState == stateMod;
		}
	}

	/**
	 * Ignores calls with a stale or null token, so an old gesture cannot move a newer selection.
	 */
	public void modifySelectedMove(ModifyingSelectedState stateMod, PointF positionNew){
		synchronized (lock){
			if (modifyingState != stateMod || stateMod == null){
				return;
			}
			stateMod.setPoint(positionNew);
		}
		renderingRequest();
	}

	public void modifySelectedRotate(ModifyingSelectedState stateMod, float rotation){
		synchronized (lock){
			if (modifyingState != stateMod || stateMod == null){
				return;
			}
			stateMod.setAngle(rotation);
		}
		renderingRequest();
	}

	public Observable<Integer> setScene(ViewOptions options){
		return setScene(scene, options);
	}

	/**
	 * Scene and options are assigned on the calling thread at once; the load runs in the
	 * background and emits progress 50, 60 and 100. lockSceneLoading keeps concurrent loads one at
	 * a time.
	 */
	public Observable<Integer> setScene(Scene2D pScene, ViewOptions options){
		scene = pScene;
		this.viewOptions = options;
		return RxUtils.background((subscriber) -> {
			synchronized (lockSceneLoading){
				renderingPause();

				subscriber.onNext(50);

				waitForDrawablesLoad();

				subscriber.onNext(60);

				resetPicture();
				renderingResume();
				renderingRequest();

				subscriber.onNext(100);

				subscriber.onCompleted();
			}
		});
	}

	/**
	 * Checks the first pending drawable every 10 ms and drops it once loaded; returns only when
	 * all have loaded.
	 */
	private void waitForDrawablesLoad(){
		Scene2D scene = this.scene;
		List<DrawableEditor> drawables;
		if (scene == null){
			drawables = new ArrayList<>();
		}
		else {
			drawables = scene.getDrawables();
		}
		List<DrawableEditorLoadable> drawablesLoading = new ArrayList<>();
		for (DrawableEditor drawable : drawables){
			if (drawable instanceof DrawableEditorLoadable){
				drawablesLoading.add((DrawableEditorLoadable) drawable);
			}
		}
		while (!drawablesLoading.isEmpty()){
			if (drawablesLoading.get(0).getIsLoaded()){
				drawablesLoading.remove(0);
			}
			else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e){
				}
			}
		}
	}

	/**
	 * Builds the new snapshot without holding lock, then swaps it in under lock. With no scene it
	 * uses empty drawables, bounds of 0,0 to 800,8000, and no selection.
	 */
	private void resetPicture(){
		Scene2D scene = this.scene;
		List<DrawableEditor> drawables;
		if (scene == null){
			drawables = new ArrayList<>();
		}
		else {
			drawables = scene.getDrawables();
		}
		RectF bounds;
		if (scene == null){
			bounds = new RectF(0, 0, 800, 8000);
		}
		else {
			bounds = scene.getBounds();
		}
		Item selected = scene == null ? null : scene.getSelected();
		List<DrawableEditor> selectedList = new ArrayList<>();
		if (selected != null){
			selectedList.addAll(selected.getDrawableInstanceTreeList());
		}
		Object[][] drawablesAndOrder = new Object[drawables.size()][];
		for (int i = 0; i < drawables.size(); i++){
			DrawableEditor drawable = drawables.get(i);
			// A drawable is marked selected if it appears in the selected item's drawable instance
			// tree.
			drawablesAndOrder[i] = new Object[]{drawable, selectedList.contains(drawable), drawable.getBounds(new RectF())};
		}
		synchronized (lock){
			this.drawables = drawablesAndOrder;
			itemSelected = selected;
			// Rounds outward: RectF(0.2, 0, 10.5, 5) becomes Rect(0, 0, 11, 5).
			bounds.roundOut(sceneBounds);
			invalidate();
		}
	}

	//region Instance state

	public Bundle saveInstanceState(){
		float[] values = new float[9];
		matrix.getValues(values);
		Bundle bundle = new Bundle();
		bundle.putFloatArray("matrix", values);
		return bundle;
	}

	public void restoreInstanceState(Bundle bundle){
		// The bundle must hold the nine-value array written by saveInstanceState.
		matrix.setValues(bundle.getFloatArray("matrix"));
	}

	//endregion

	//region Public modify

	public PointF map(PointF point){
		// Maps a view point to scene units through the inverted matrix and then divides by
		// density; with an identity matrix and density 1.5, (30, 60) becomes (20, 40). It changes
		// and returns the argument.
		synchronized (matrixTemp){
			pointsTemp[0] = point.x;
			pointsTemp[1] = point.y;
			matrix.invert(matrixTemp);
			matrixTemp.mapPoints(pointsTemp);
			point.set(pointsTemp[0] / density, pointsTemp[1] / density);
		}
		return point;
	}

	/**
	 * The reverse of map: scales by density, applies the matrix, and sets z to 0.
	 */
	public Vector3 unmap(Vector3 vector){
		synchronized (matrixTemp){
			pointsTemp[0] = vector.x * density;
			pointsTemp[1] = vector.y * density;
			matrix.mapPoints(pointsTemp);
			vector.set(pointsTemp[0], pointsTemp[1], 0);
		}
		return vector;
	}

	/**
	 * Needs a scene; rebuilds the snapshot only when scene.setSelected reports a change.
	 */
	public void setSelected(Item item){
		if (scene.setSelected(item)){
			resetPicture();
		}
	}

	/**
	 * Runs on the subscribing thread and blocks it. It emits whatever renderedImage holds after
	 * the wait, which is null if no frame stored one.
	 */
	public Observable<Bitmap> renderToImage(){
		return Observable.create((subscriber) -> {
			synchronized (lock){
				renderToImage = true;
				renderedImage = null;
			}
			waitForNextRepaintInternal();
			Bitmap image;
			synchronized (lock){
				image = renderedImage;
				renderToImage = false;
				renderedImage = null;
			}
			subscriber.onNext(image);
			subscriber.onCompleted();
		});
	}

	/**
	 * Returns the live matrix rather than a copy, so changes to it affect rendering.
	 */
	public Matrix getMatrix(){
		synchronized (lock){
			return matrix;
		}
	}

	public void setMatrix(Matrix matrix){
		synchronized (lock){
			this.matrix.set(matrix);
		}
	}

	//endregion

	//region Render

	DrawableEditorCanvas setupCanvas(Canvas canvas, Matrix matrix){
		synchronized (lock){
			return drawableEditorCanvas.setup(canvas, setCanvasMatrix(canvas, matrix == null ? this.matrix : matrix), viewOptions);
		}
	}

	/**
	 * The density scale is applied after the matrix, so drawing units are multiplied by density.
	 */
	private Matrix setCanvasMatrix(Canvas canvas, Matrix matrix){
		synchronized (lock){
			canvas.setMatrix(matrix);
			canvas.scale(density, density);
			return matrix;
		}
	}

	//endregion

	public void dispose(){
		renderingStop();
		synchronized (lock){
			drawables = new DrawableEditor[][]{};
		}
		scene = null;
	}

	//region Static

	public static class ModifyingSelectedState {
		final Item item;
		final PointF point;
		final PointF pointInitial;
		Float angle;

		/**
		 * Copies the position so the caller's PointF is not shared.
		 */
		private ModifyingSelectedState(Item item, PointF position){
			this.item = item;
			this.point = new PointF(position.x, position.y);
			this.pointInitial = new PointF(position.x, position.y);
			this.angle = null;
		}

		private ModifyingSelectedState(Item item, float rotation){
			this.item = item;
			this.point = null;
			this.pointInitial = null;
			this.angle = rotation;
		}

		/**
		 * Does nothing for rotation states, whose point is null.
		 */
		private void setPoint(PointF position){
			if (point != null){
				point.set(position);
			}
		}

		private void setAngle(float rotation){
			angle = rotation;
		}
	}

	//endregion
}
