/*
 * Editor2D is a TextureView that draws a 2D scene through a Painter fed by one shared Data object
 * (painterData), and turns touch, pinch and joystick input into panning, zooming and dragging or
 * rotating the selected item. Surface callbacks create, resize and drop the Painter under
 * painterLock. Scene loading goes through painterData.setScene and then places the view once at
 * the helper's default position. The single activeNavigation field keeps touch and joystick
 * navigation from running at the same time. Most input paths read the helper, so it is expected to
 * be set through setHelper before use.
 */
package com.obrera.library.widget.editor.editor2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.EditActionProvider;
import com.obrera.library.widget.editor.editor2d.painter.Data;
import com.obrera.library.widget.editor.editor2d.painter.Painter;
import com.obrera.library.widget.editor.editor2d.painter.PainterResources;
import com.obrera.library.widget.editor.helper.HelperEditor;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Editor2D extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, Editor {

	/**
	 * Which input source currently owns navigation; touch handlers and onDirectionalEvent each act
	 * only when the mode is NONE or their own.
	 */
	private static final int NAVIGATION_NONE = 0;
	private static final int NAVIGATION_TOUCH = 1;
	private static final int NAVIGATION_JOYSTICK = 2;

	private Painter painter = null;
	/**
	 * Guards replacing or dropping the Painter across surface callbacks, so a renderer is stopped
	 * before its successor is created.
	 */
	private final Object painterLock = new Object();

	private Scene2D scene = null ;
	/**
	 * Makes the initial default positioning run once; setState also sets it so a restored view is
	 * not overwritten.
	 */
	private boolean scenePositioned = false;
	private final PointF mouseLast = new PointF();

	private HelperEditor helper = null;
	private boolean laidOut = false;
	private final Vector2 vectorMoveStart = new Vector2();
	private final Vector2 vectorTemp = new Vector2();
	/**
	 * State passed to setState before any scene existed; setScene(Scene2D) applies it once a scene
	 * arrives.
	 */
	private Bundle restoreState = null;

	private int activeNavigation = NAVIGATION_NONE;

	/**
	 * With reloadInProgress and lock, collapses setScene() calls made during a reload into one
	 * follow-up reload.
	 */
	private boolean requestedReload = false;
	private boolean reloadInProgress = false;
	private final Object lock = new Object();

	private PointF lastPoint = new PointF();
	private PointF pointEvent = new PointF();
	private boolean zoomed = false;
	/**
	 * moved marks a pan past the 4 dp threshold, movedSelected a drag of the selected item past 2
	 * px, and moveStarted a helper.moveStart that still needs moveEnd.
	 */
	private boolean moved = false;
	private boolean movedSelected = false;
	private boolean moveStarted = false;

	/**
	 * Handle for the drag or rotation of the selected item in progress; null when none is active.
	 */
	private Data.ModifyingSelectedState modifyingSelectedState = null;
	private final Data painterData = new Data(this);
	private final ScaleGestureDetector scaleGestureDetector;

	public Editor2D(Context context) {
		this(context, null);
	}

	public Editor2D(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Editor2D(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setOpaque(false);
		setOnTouchListener(this);
		setSurfaceTextureListener(this);

		scaleGestureDetector = new ScaleGestureDetector(context, this);
		// Sets the detector's "mMinSpan" field to 0 by reflection; if that throws, the error is
		// swallowed and the detector keeps its own value.
		try { ReflectionSupport.setFieldValue(scaleGestureDetector, scaleGestureDetector.getClass(), "mMinSpan", 0); } catch (Throwable t) { }
	}

	/**
	 * Reloads the current scene data with the helper's view options. If a reload is running, only
	 * a flag is set, so three calls during one load cause a single extra reload after it ends.
	 */
	public void setScene() {

		synchronized (lock) {
			if (reloadInProgress) {
				requestedReload = true;
			} else {
				reloadInProgress = true;

				painterData.setScene(helper.getViewOptions()).subscribe(new Subscriber<Integer>() {
					@Override
					public void onCompleted() {

						synchronized (lock) {
							reloadInProgress = false;

							// Runs in both onCompleted and onError, so a failed load still frees
							// the flag and honours a queued request.
							if (requestedReload) {
								requestedReload = false;
								setScene();
							}
						}
					}

					@Override
					public void onError(Throwable e) {

						synchronized (lock) {
							reloadInProgress = false;

							if (requestedReload) {
								requestedReload = false;
								setScene();
							}
						}
					}

					@Override
					public void onNext(Integer progress) {}
				});
			}
		}
	}

	public Scene2D getScene() {
		return scene;
	}

	/**
	 * Stores the scene, applies any pending state, and returns an Observable that starts loading
	 * only when subscribed. Load progress is capped at 99, so 100 is emitted only after
	 * positioning finishes.
	 */
	public Observable<LoadingData> setScene(final Scene2D scene) {

		this.scene = scene;
		if (restoreState != null)
			setState(restoreState);

		return Observable.create(subscriber -> {
			// Local copy, because disposeObserve can null the field from a pool thread.
			HelperEditor helper = this.helper;
			painterData.setScene(this.scene, helper == null ? null : helper.getViewOptions()).subscribe(new Subscriber<Integer>() {
				@Override
				public void onCompleted() {

					// Positioning is observed on the main thread, so the final 100 and completion
					// reach the subscriber there.
					positionScene(getMeasuredWidth(), getMeasuredHeight()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
						@Override
						public void onCompleted() {
							subscriber.onCompleted();
						}

						@Override
						public void onError(Throwable e) {
							subscriber.onError(e);
						}

						@Override
						public void onNext(Void aVoid) {
							subscriber.onNext(new LoadingData(100));
						}
					});
				}

				@Override
				public void onError(Throwable e) {
					subscriber.onError(e);
				}

				@Override
				public void onNext(Integer progress) {
					// A reported progress of 100 is passed on as 99.
					subscriber.onNext(new LoadingData(Math.min(progress, 99)));
				}
			});
		});
	}

	/**
	 * Returns an immediate single null when there is no scene, it is already positioned, the size
	 * is unknown or there is no helper. Otherwise it centres the view on the default position.
	 * Example: width 1081 and density 3 give 1081 / 2 = 540 by integer division, then 540 / 3 =
	 * 180, so the move targets center.x - 180.
	 */
	private Observable<Void> positionScene(int width, int height) {

		HelperEditor helper = this.helper;
		Observable<Void> observable;

		if (scene == null || scenePositioned || width <= 0 || height <= 0 || helper == null) {
			observable = Observable.just(null);
		} else {
			scenePositioned = true;
			PointF center = helper.getDefaultPosition();
			painterData.move(center.x - width / 2 / painterData.density, center.y - height / 2 / painterData.density, false);
			observable = painterData.waitForRepaint();
		}

		return observable;
	}

	/**
	 * Polls every 10 ms on a new thread until rendering is initialized, failing with "Rendering
	 * stopped" if rendering goes offline first; interrupts are ignored.
	 */
	public Observable<Void> waitForInitialization() {
		return RxUtils.backgroundNewThread(subscriber -> {
			while (!painterData.isRenderingInitialized()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) { }

				if (!painterData.isRenderingOnline()) {
					subscriber.onError(new Exception("Rendering stopped"));
					return;
				}
			}
			subscriber.onCompleted();
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Only the first layout triggers positioning; setScene may run before the view is
		// measured, and scenePositioned ensures whichever path first has all inputs does the work.
		if (!laidOut) {
			laidOut = true;
			positionScene(right - left, bottom - top).observeOn(AndroidSchedulers.mainThread()).subscribe();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

		// Stops the old renderer before a Painter for the new surface size replaces it.
		synchronized (painterLock) {
			if (painter != null)
				painterData.renderingStop();
			painter = new Painter(painterData, width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

		synchronized (painterLock) {
			// Rebuilds only when the size really differs from the current Painter.
			if (painter != null && (painter.getWidth() != width || painter.getHeight() != height)) {
				painterData.renderingStop();
				painter = new Painter(painterData, width, height);
			}
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

		synchronized (painterLock) {
			painterData.renderingStop();
			painter = null;
		}

		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Without a scene, or while the joystick owns navigation, touches are not consumed. Pinch
		// handling gets the first chance, then single-finger moves.
		return scene == null ? false : (activeNavigation == NAVIGATION_NONE || activeNavigation == NAVIGATION_TOUCH) && (onTouchSceneZoom(event) || onTouchMove(event));
	}

	/**
	 * Starts a drag only when the top item under the finger is the one already selected and no
	 * modification is running; returns true in that case.
	 */
	private boolean onDownOnItem(MotionEvent event) {

		boolean result = false;

		if (scene != null) {

			pointEvent.set(event.getX(), event.getY());

			Item item = scene.getTopItemAtPoint(painterData.map(pointEvent), helper.getViewOptions());

			if (item != null && item.equals(scene.getSelected())) {

				lastPoint.set(event.getX(), event.getY());
				movedSelected = false;

				if (modifyingSelectedState == null) {

					modifyingSelectedState = painterData.startModifyingSelected(pointEvent);

					if (helper != null) {
						moveStarted = true;
						helper.moveStart();
					}

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Drags the selected item while a modification is active. Returns false while the finger is
	 * still in the 2 px dead zone and true otherwise, including when the point has not changed.
	 */
	private boolean onMoveItem(MotionEvent event) {

		boolean result = false;

		if (painterData.isModifyingSelected(modifyingSelectedState)) {

			pointEvent.set(event.getX(), event.getY());

			if (!lastPoint.equals(pointEvent)) {

				// Example: from (100,100) to (101,101) is about 1.41 px and is ignored; to
				// (102,102) is about 2.83 px and moves the item.
				if (movedSelected || new Vector2(lastPoint.x, lastPoint.y).sub(pointEvent.x, pointEvent.y).len() > 2) {

					lastPoint.set(pointEvent);
					movedSelected = true;

					painterData.modifySelectedMove(modifyingSelectedState, painterData.map(pointEvent));
				} else {
					return result;
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Ends a helper move if one was started. A finished drag with no movement re-selects the
	 * selected item. Otherwise the tap selects the top item, or clears the selection for no item,
	 * an ItemEarth, or an ItemGround while an ItemNs or ItemPr is selected.
	 */
	private void onUpOnItem(MotionEvent event) {

		if (helper != null && moveStarted) {
			moveStarted = false;
			helper.moveEnd();
		}

		if (painterData.isModifyingSelected(modifyingSelectedState)) {
			painterData.stopModifyingSelected(modifyingSelectedState);
			modifyingSelectedState = null;

			if (!movedSelected && helper != null)
				helper.select(scene.getSelected());
		} else {

			pointEvent.set(event.getX(), event.getY());

			if (helper != null) {

				Item item = scene.getTopItemAtPoint(painterData.map(pointEvent), helper.getViewOptions());

				helper.hideItemSelectedViews();

				Item itemSelected = getSelectedItem();

				if (item == null || item instanceof ItemEarth || ((item instanceof ItemGround) && itemSelected != null && (itemSelected instanceof ItemNs || itemSelected instanceof ItemPr))) {
					helper.select(null);
					return;
				} else {
					helper.select(item);
				}
			}
		}

		movedSelected = false;
	}

	@Override
	public Observable<Void> setSelected(Item item) {
		// The selection change runs on the main thread when subscribed.
		return Observable.<Void>create(subscriber -> {
			painterData.setSelected(item);
			subscriber.onCompleted();
		}).subscribeOn(AndroidSchedulers.mainThread());
	}

	@Override
	public Item getSelectedItem() {

		return scene == null ? null : scene.getSelected();
	}

	private boolean onTouchSceneZoom(MotionEvent event) {

		// Acts only during a running scale gesture or with exactly two pointers, and not while the
		// selected item is being modified; an IllegalArgumentException from the detector yields
		// false.
		if (scaleGestureDetector.isInProgress() || event.getPointerCount() == 2) {

			if (!painterData.isModifyingSelected(modifyingSelectedState)) {

				try {
					return scaleGestureDetector.onTouchEvent(event);
				} catch (IllegalArgumentException e) {}
			}
		}

		return false;
	}

	private boolean onTouchMove(MotionEvent event) {

		switch (event.getActionMasked()) {
			default:
				return false;

			case MotionEvent.ACTION_DOWN:

				zoomed = false;
				activeNavigation = NAVIGATION_TOUCH;

				vectorMoveStart.set(event.getX(), event.getY());

				// A touch not on the selected item cancels any modification and starts panning
				// from the raw screen position.
				if (!onDownOnItem(event)) {

					painterData.stopModifyingSelected(modifyingSelectedState);
					modifyingSelectedState = null;

					painterData.setMoving(true);
					mouseLast.set(event.getRawX(), event.getRawY());
				}
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				activeNavigation = NAVIGATION_NONE;

				// A gesture that included a pinch ends without tap selection.
				if (zoomed) {
					zoomed = false;
					return true;
				} else if (!moved) {
					onUpOnItem(event);
				}

				if (painterData.getMoving()) {
					painterData.setMoving(false);
					moved = false;
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if ((!moved && onMoveItem(event))) {
					return true;
				} else if (painterData.getMoving()) {
					if (mouseLast.x == event.getRawX() && mouseLast.y == event.getRawY()) {
						return true;
					} else if (!moved) {
						// Threshold is 4 dp: pixel distance divided by display density. With
						// density 3, 10 px is about 3.3 dp and is ignored; 12 px is 4 dp and
						// starts the pan.
						if ((vectorTemp.set(vectorMoveStart).sub(event.getX(), event.getY()).len() / getContext().getResources().getDisplayMetrics().density) < 4) {
							return true;
						} else {
							moved = true;
						}
					}

					// Panning clears any selection.
					if (scene.getSelected() != null)
						helper.select(null);

					// The delta is last minus current, so a finger moving 20 px right calls
					// move(-20, 0, true).
					painterData.move(Math.round(mouseLast.x - event.getRawX()), Math.round(mouseLast.y - event.getRawY()), true);
					mouseLast.set(event.getRawX(), event.getRawY());

					return true;
				}
				break;
		}

		return false;
	}

	//Scene based zoom
	@Override
	public boolean onScale(ScaleGestureDetector detector) {

		painterData.zoom(detector.getScaleFactor());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// A pinch claims touch navigation and sets zoomed, so the lifting finger is not taken as a
		// tap.
		activeNavigation = NAVIGATION_TOUCH;
		zoomed = true;
		painterData.startZooming(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

		activeNavigation = NAVIGATION_NONE;
		painterData.endZooming();
	}

	public void repaint() {

		painterData.invalidate();
	}

	/**
	 * Maps a view point to scene coordinates on a copy, so the caller's point is left unchanged.
	 */
	@Override
	public PointF project(PointF point) {

		PointF point1 = new PointF(point.x, point.y);

		painterData.map(point1);

		return point1;
	}

	/**
	 * Unmaps a copy of the scene point and returns only its x and y.
	 */
	@Override
	public PointF unproject(Vector3 point) {

		Vector3 point1 = new Vector3(point);

		painterData.unmap(point1);

		return new PointF(point1.x, point1.y);
	}

	@Override
	public void setHelper(HelperEditor helper) {
        this.helper = helper;
	}

	/**
	 * Starts a rotation only if no modification is active; aroundY is not used here.
	 */
	@Override
	public void rotateStart(float angle, boolean aroundY) {

		if (modifyingSelectedState == null)
			modifyingSelectedState = painterData.startModifyingSelected(angle);
	}

	@Override
	public void rotateEnd() {

		painterData.stopModifyingSelected(modifyingSelectedState);
		modifyingSelectedState = null;
	}

	@Override
	public void rotate(float angle, boolean aroundY) {
		painterData.modifySelectedRotate(modifyingSelectedState, angle);
	}

	/**
	 * The 2D editor ignores the move and vertical move calls.
	 */
	@Override
	public void moveStart() {}

	@Override
	public void moveUpDown(float z) {}

	@Override
	public void moveEnd() {}

	@Override
	public void execute(EditAction action, ItemProject itemProject, BuiltInDataManager builtInDataManager) {

		// A new provider is built for each action, and execute always runs before update.
		EditActionProvider provider = new EditActionProvider(itemProject, builtInDataManager, scene, helper);
		action.execute(provider);
		action.update(provider);
	}

	@Override
	public Observable<LoadingData> setItemProject(ItemProject item) {

		// Sets the project on the scene, and on its onNext reloads the scene through
		// setScene(scene), forwarding that progress and completion. Completion of setProject
		// itself is not forwarded. Needs scene and helper to be set.
		return Observable.create(subscriber ->
			scene.setProject(item, helper.getRulers(), helper.isReadOnly()).subscribe(new Subscriber<Void>() {
				@Override
				public void onCompleted() {
				}

				@Override
				public void onError(Throwable e) {
					subscriber.onError(e);
				}

				@Override
				public void onNext(Void aVoid) {
					setScene(scene).subscribe(subscriber);
				}
			})
		);
	}

	@Override
	public Bundle getState() {

		// The painter state goes under "painter", and the scene writes its own entries into the
		// same bundle.
		Bundle bundle = new Bundle();
		bundle.putBundle("painter", painterData.saveInstanceState());

		if (scene != null)
			scene.saveState(bundle);

		return bundle;
	}

	@Override
	public void setState(Bundle bundle) {

		// Marked positioned even when there is no scene yet, so the default position cannot
		// replace the restored view later.
		scenePositioned = true;

		if (scene == null) {

			restoreState = bundle;
		} else {

			restoreState = null;

			Bundle data = bundle.getBundle("painter");
			if (data != null) {
				painterData.restoreInstanceState(data);
				// An existing Painter rebuilds its matrix from the restored data.
				if (painter != null)
					painter.resetMatrixFromData();
			}

			if (scene != null)
				scene.restoreState(bundle);
		}
	}

	@Override
	public Observable<Void> disposeObserve() {

		// Runs on the thread pool. Clears the shared PainterResources, disposes the painter data
		// and drops the scene and helper, then emits one null and completes.
		return Observable.<Void>create(subscriber -> {
			PainterResources.INSTANCE.clear();
			painterData.dispose();
			scene = null;
			helper = null;

			subscriber.onNext(null);
			subscriber.onCompleted();
		}).subscribeOn(SchedulersExtended.threadPool());
	}

	@Override
	public Observable<Bitmap> renderToImage() {

		return painterData.renderToImage();
	}

	@Override
	public RenderCamera getRenderCamera() {

		Scene2D scene = this.scene;

		// Maps the view centre and corners to scene space and uses the smaller mapped extent as
		// size. The camera sits size / 2 / tan(37.5°) above the active floor. Example: size 10
		// gives 5 / 0.767, about 6.52. Scene y becomes the camera's z, and the target lies at
		// floor height one unit back in z.
		PointF positionRightBottom = new PointF(getMeasuredWidth(), getMeasuredHeight());
		PointF position = new PointF(positionRightBottom.x / 2, positionRightBottom.y / 2);
		PointF positionLeftTop = new PointF(0, 0);

		ItemProject itemProject = scene == null ? null : scene.getItemProject();

		float floorZ = itemProject == null ? 0 : itemProject.getActiveFloorZ();

		painterData.map(position);
		painterData.map(positionLeftTop);
		painterData.map(positionRightBottom);

		float size = Math.min(Math.abs(positionRightBottom.x - positionLeftTop.x), Math.abs(positionRightBottom.y - positionLeftTop.y));

		return new RenderCamera(
			new Vector3(position.x, (float) (size / 2 / Math.tan(Math.toRadians(37.5))) + floorZ, position.y),
            new Vector3(position.x, floorZ, position.y - 1),
            50
		);
	}

	/**
	 * Joystick panning runs only when touch is not navigating. The first event claims navigation,
	 * stops any modification and starts moving, and a zero left direction releases it.
	 * directionRight is not used.
	 */
	@Override
	public void onDirectionalEvent(Vector2 directionLeft, Vector2 directionRight) {

		if (activeNavigation == Editor2D.NAVIGATION_NONE || activeNavigation == Editor2D.NAVIGATION_JOYSTICK) {

			if (activeNavigation == Editor2D.NAVIGATION_NONE) {
				this.activeNavigation = Editor2D.NAVIGATION_JOYSTICK;
				painterData.stopModifyingSelected();
				painterData.setMoving(true);
			}

			if (directionLeft.isZero()) {
				activeNavigation = Editor2D.NAVIGATION_NONE;
				painterData.setMoving(false);
			} else {
				// Both components are scaled by 10, because scl changes the vector in place before
				// x and y are read.
				painterData.move(directionLeft.scl(10).x, directionLeft.y, false);
			}
		}
	}
}
