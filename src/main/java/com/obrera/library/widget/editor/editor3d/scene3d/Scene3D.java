/*
 * Holds the 3D editor scene and draws it with libGDX. One Scene3DRenderData snapshot is swapped
 * whole under a single lock, by set, removeAndAdd and unloadAll, while render copies the reference
 * under that lock and draws from it. A frame refreshes the shadow map if it was invalidated, then
 * draws three batch passes: opaque geometry sorted by shader, coplanar layers in their given
 * order, and blended geometry. Selection lives in a SelectionHelper, and rebuilds are queued to
 * Model3DLoaderTask. Those tasks come back through removeAndAdd, where an iteration counter drops
 * results that belong to an older scene.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;
import android.support.annotation.NonNull;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ScreenUtils;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.wall.Wall;
import com.obrera.library.model.item.wall.WallsInfo;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.ObservableComputationOneAtATime;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;
import com.obrera.library.widget.editor.editor3d.model.Model3DWall;
import com.obrera.library.widget.editor.editor3d.model.ModelRepeatLoader;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.WallSideDrawInfo;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;
import com.obrera.library.widget.editor.event.EditorWarningEvent;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class Scene3D {

	private final GlobalSettingsManager globalSettingsManager;
	private final Scene3DBatch batch;
	private final Scene3DEnvironmentWithShadow environment;
	/**
	 * Guards renderData, the selection helper, rendering, disposed, sceneSetIteration and the
	 * moving and settings flags, so every access to these goes through synchronized blocks on this
	 * object.
	 */
	private final Object lock = new Object();
	private final Context context;
	private final Bus bus;
	private final SelectionHelper helper;
	private final LogRecordManager logRecordManager;
	/**
	 * Fixed at construction from the current buffer format and reused for every glClear in this
	 * class.
	 */
	private final int clearMask;

	/**
	 * Ground plane y = 0 with an upward normal.
	 */
	public static final Plane PLANE_GROUND = new Plane(new Vector3(0, 1, 0), 0);
	private final DirectionalLight light = new DirectionalLight();
	private AssetManager3D modelLoader;
	private final ModelRepeatLoader loaderRepeat = new ModelRepeatLoader();
	/**
	 * Starts with no project and the empty constructor form, so getItemProject returns null until
	 * set or another swap stores a project.
	 */
	private Scene3DRenderData renderData = new Scene3DRenderData(null);
	private boolean disposed = false;
	private final HelperTargetLines helperTargetLines = new HelperTargetLines();
	private Model3DBuilderInstance builderPlaceholder = null;
	private boolean globalSettingChanged = false;
	/**
	 * True while a frame is drawn from its snapshot; set waits for it to drop before swapping the
	 * scene.
	 */
	private boolean rendering = false;
	/**
	 * Incremented only by set; removeAndAdd compares a caller's value against it to ignore work
	 * queued for an earlier scene.
	 */
	private long sceneSetIteration = 0;
	private boolean movingItem = false;
	/**
	 * Item whose target lines are currently shown; null when none are active.
	 */
	private Item movingItemStarted = null;
	private final HelperRenderTransparentWalls helperRenderTransparentWalls = new HelperRenderTransparentWalls();

	public Scene3D(AssetManager3D modelLoader, Context context, GlobalSettingsManager globalSettingsManager, LogRecordManager logRecordManager, boolean shadows, Bus bus, boolean readOnly) {
		helper = new SelectionHelper(readOnly);
		this.bus = bus;
		this.context = context.getApplicationContext();
		this.modelLoader = modelLoader;
		this.globalSettingsManager = globalSettingsManager;
		this.logRecordManager = logRecordManager;

		batch = new Scene3DBatch(this.context, logRecordManager);
		environment = new Scene3DEnvironmentWithShadow(shadows);

		// Ambient light is mid grey at full alpha; the directional light below is the same grey
		// and points along +Y until resetLight aims it.
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f));
		environment.add(light.set(.5f, .5f, .5f, 0, 1, 0));

		// The coverage bit is added only when the buffer format reports coverage sampling, so the
		// clears also reset that buffer.
		clearMask = GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0);
		Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
		try {
			// A failed shadow setup is posted as a warning event instead of thrown, so the scene
			// is still built, just without the requested shadows.
			environment.setShadow(this.context, globalSettingsManager.getShadowType());
		} catch (ErrorMessageException e) {
			bus.post(new EditorWarningEvent(e));
		}
	}

	/**
	 * Created lazily and reused until clearBuilderPlaceholder drops it, after which the next call
	 * builds a fresh one.
	 */
	public Model3DBuilderInstance getBuilderPlaceholder() {
		if (builderPlaceholder == null) {
			builderPlaceholder = Model3DBuilderInstance.createBuilderPlaceholder();
		}
		return builderPlaceholder;
	}

	public void clearBuilderPlaceholder() {
		builderPlaceholder = null;
	}

	public void resetLight(Camera camera) {
		// Copies the camera's direction, so the light stays fixed until this is called again.
		light.direction.set(camera.direction);
	}

	public void set(Model3DInstance[] list, ItemProject itemProject) {
		// wait until the current frame has finished rendering
		while(true) {
			synchronized (lock) {
				if (!rendering) {
					setListAndProject(list, itemProject);
					sceneSetIteration++;
					helper.clearSelect(list);
					break;
				}
			}
			Thread.yield();
		}
		// Runs outside the lock; the shadow map is redrawn on the next frame.
		invalidateShadowMap();
	}

	public ItemProject getItemProject() {
		synchronized (lock) {
			return renderData.itemProject;
		}
	}

	public void renderSetup() {
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glClearColor(1, 1, 1, 1);
	}

	public void render(Camera camera, ViewOptions viewOptions) {
		// The snapshot and selection are read once under the lock, so the drawing below runs
		// without holding it.
		Scene3DRenderData renderData;
		Model3DInstance selectionTemp;
		synchronized (lock) {
			if (disposed) {
				return;
			}
			rendering = true;
			renderData = this.renderData;
			selectionTemp = helper.getSelection();
			// Target lines follow the selection while moving: lines for a different or deselected
			// item are dropped, then new ones start for the current selection's item. Once moving
			// stops, any active lines are released.
			if (movingItem) {
				if (movingItemStarted != null && (selectionTemp == null || movingItemStarted != selectionTemp.item)) {
					helperTargetLines.dispose();
					movingItemStarted = null;
				}
				if (selectionTemp != null && movingItemStarted != selectionTemp.item) {
					helperTargetLines.start(movingItemStarted = selectionTemp.item, renderData.itemProject.getEarth());
				}
			} else if (movingItemStarted != null) {
				helperTargetLines.dispose();
				movingItemStarted = null;
			}
		}
		resetGlobalSettingsChanged();
		try {
			renderInternal(camera, viewOptions, renderData, selectionTemp);
		} catch (Throwable e) {
			synchronized (lock) {
				// Every failure, Error included, is rethrown as a GdxRuntimeException that records
				// whether a selection existed and whether the scene was disposed.
				throw new GdxRuntimeException("Rendering failed, selection is " + (selectionTemp == null ? "null" : "not empty") + ", " + (disposed ? "disposed" : "undisposed"), e);
			}
		} finally {
			synchronized (lock) {
				// Always cleared, even on failure, so a waiting set call can proceed.
				rendering = false;
			}
		}
	}

	private void resetGlobalSettingsChanged() {
		// Clears the flag under the lock but applies the change outside it, so one request is
		// handled by exactly one frame.
		synchronized (lock) {
			if (!globalSettingChanged) {
				return;
			}
			globalSettingChanged = false;
		}
		try {
			environment.setShadow(context, globalSettingsManager.getShadowType());
		} catch (ErrorMessageException e) {
			bus.post(new EditorWarningEvent(e));
		}
		// Discards the batch's current shader provider after the shadow setting is reapplied.
		batch.getShaderProvider().dispose();
	}

	public byte[] renderToImage(Camera camera, ViewOptions viewOptions, int width, int height) throws Throwable {
		// Holding the lock across the whole capture blocks set and the other locked calls until
		// the pixels are read; render takes the same lock again, which Java allows for the holding
		// thread.
		synchronized (lock) {
			FrameBuffer frameBuffer = new FrameBuffer(Pixmap.Format.RGB888, width, height, true);
			frameBuffer.begin();
			renderSetup();
			Gdx.gl.glClear(clearMask);
			render(camera, viewOptions);
			// Pixels come from the bound framebuffer, which is the offscreen one until end
			// restores the default target.
			byte[] bytes = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);
			frameBuffer.end();
			frameBuffer.dispose();
			return bytes;
		}
	}

	private void resetGridScale(ViewOptions viewOptions, Model3DInstance instance) {
		// Only grid instances reach this, and the item is cast to ItemGrid below.
		Material material = instance.instance.materials.first();
		if (material == null) {
			return;
		}
		TextureAttributeExtended attribute = (TextureAttributeExtended) material.get(TextureAttribute.Diffuse);
		// The texture scale follows the view's grid size; for example, gridSize 20 gives a scale
		// of 2, and nothing changes if the attribute already holds 2.
		float scale = viewOptions.gridSize / 10f;
		if (attribute == null || scale == attribute.scale) {
			return;
		}
		// Replaces the diffuse attribute with one rebuilt from the grid item's own material
		// texture at the new scale.
		material.set(new TextureAttributeExtended(attribute.textureDescription.texture, null, new Texture(((ItemGrid) instance.item).getMaterial().texture, scale, null)));
	}

	private void renderInternal(Camera camera, ViewOptions viewOptions, Scene3DRenderData renderData, Model3DInstance selection) {

		// The shadow map is refreshed before the screen is cleared, so its own clear does not
		// erase the frame.
		renderShadowMap(environment.getShadowMapRenderer(), camera, viewOptions, renderData.list);
		Gdx.gl.glClear(clearMask);

		// Transparent walls are handled by their helper from the same snapshot before any batch
		// pass.
		helperRenderTransparentWalls.render(viewOptions, camera, renderData);

		batch.begin(camera);
		try {
			batch.setSortType(Scene3DRenderableSorter.SORT_BY_SHADER);

			// The selection copy and the target lines are drawn without an environment, so the
			// scene lights are not applied to them.
			if (selection != null) {
				batch.render(selection.instance, (Environment) null);
			}
			Model3DInstance line = helperTargetLines.getModelInstance();
			if (line != null && viewOptions.targetLines) {
				batch.render(line.instance, (Environment) null);
			}

			renderGeneric(camera, viewOptions, false);

		} finally {
			batch.end();
		}

		batch.begin(camera);
		try {
			// Coplanar surfaces are drawn unsorted because their order is the layer order from
			// renderData.
			batch.setSortType(Scene3DRenderableSorter.SORT_NONE);

			renderCoplanar(camera, viewOptions, renderData);

		} finally {
			batch.end();
		}

		batch.begin(camera);
		try {
			// Blended pass goes last, after all opaque and coplanar geometry has written depth.
			batch.setSortType(Scene3DRenderableSorter.SORT_BLENDED);

			renderGeneric(camera, viewOptions, true);

		} finally {
			batch.end();
		}
	}

	private void renderGeneric(Camera camera, ViewOptions viewOptions, boolean renderTransparent) {
		// Reads the renderData field directly rather than a snapshot argument like the other
		// passes.
		for (Model3DInstance modelInstance : renderData.renderGeneric) {
			RenderableProvider provider = modelInstance.providerOpaque;
			if (renderTransparent) {
				provider = modelInstance.providerTransparent;
			}
			renderInstance(camera, viewOptions, modelInstance, provider, environment);
		}
	}

	private void renderInstance(Camera camera, ViewOptions viewOptions, Model3DInstance modelInstance, RenderableProvider provider, Environment environment) {
		// Draws a grid whatever the frustum or object setting. Any other instance is drawn only if
		// it is inside the camera frustum and is not an object while objects are hidden.
		if (
				!((!viewOptions.objects && modelInstance.isObject) || !camera.frustum.boundsInFrustum(modelInstance.bounds)) ||
						modelInstance.isGrid
				) {
			// Earth grids skip the gridRender switch and rescaling; other grids are hidden when
			// gridRender is off and rescaled to the view's grid size otherwise.
			if (modelInstance.isGrid && !(modelInstance.item instanceof ItemEarth)) {
				if (viewOptions.gridRender) {
					resetGridScale(viewOptions, modelInstance);
				} else {
					return;
				}
			}
			batch.render(provider, environment);
		}
	}

	private void renderCoplanar(Camera camera, ViewOptions viewOptions, Scene3DRenderData renderData) {
		// Each inner array is a group of layer indices, and every index is drawn in array order.
		int[][] layersOrder = renderData.getRenderLayers();
		for (int[] plane : layersOrder) {
			for (int layer : plane) {
				renderCoplanarPlane(camera, viewOptions, renderData, layer);
			}
		}
	}

	private void renderCoplanarPlane(Camera camera, ViewOptions viewOptions, Scene3DRenderData renderData, int layer) {
		// Surfaces without depth writes are drawn first and get the scene environment; the regular
		// coplanar list that follows is drawn without one.
		renderCoplanarLayer(camera, viewOptions, renderData.renderCoplanarNoDepthWrite[layer], environment);
		renderCoplanarLayer(camera, viewOptions, renderData.renderCoplanar[layer], null);
	}

	private void renderCoplanarLayer(Camera camera, ViewOptions viewOptions, Model3DInstance[] list, Environment environment) {
		// Reads the plane from the first entry, so every layer passed in must be non-empty.
		Plane plane = list[0].model.plane.getPlane();
		Model3DInstance modelInstance;
		// horizontal plane seen from below: render in reverse order
		if (plane.normal.x == 0 && plane.normal.y == 1 && plane.normal.z == 0 && camera.position.y < ItemLayout.to3DScale(plane.d)) {
			for (int i = list.length - 1; i >= 0; i--) {
				modelInstance = list[i];
				RenderableProvider provider = modelInstance.provider;
				renderInstance(camera, viewOptions, modelInstance, provider, environment);
			}
		} else {
			for (int i = 0; i < list.length; i++) {
				modelInstance = list[i];
				RenderableProvider provider = modelInstance.provider;
				renderInstance(camera, viewOptions, modelInstance, provider, environment);
			}
		}
	}

	private void renderShadowMap(ShadowMapBatch shadowMapRenderer, Camera camera, ViewOptions viewOptions, Model3DInstance[] list) {
		// Skips work when shadows are off or when the renderer reports, for this camera, that no
		// redraw is needed.
		if (shadowMapRenderer == null || !shadowMapRenderer.invalidate(camera)) {
			return;
		}
		batch.invalidate(shadowMapRenderer);
		shadowMapRenderer.begin(camera);
		Gdx.gl.glClear(clearMask);
		for (Model3DInstance modelInstance : list) {
			// Walls always cast shadows; ItemNs and ItemPr items cast them only while objects are
			// visible.
			if (((modelInstance.item instanceof ItemWall) || viewOptions.objects && ((modelInstance.item instanceof ItemNs) || (modelInstance.item instanceof ItemPr)))) {
				shadowMapRenderer.render(modelInstance.instance, (Environment) null);
			}
		}
		shadowMapRenderer.end();
	}

	public void invalidateShadowMap() {
		// Only marks the map as stale; it is redrawn by the next renderShadowMap call.
		ShadowMapBatch renderer = environment.getShadowMapRenderer();
		if (renderer != null) {
			renderer.invalidate();
		}
	}

	public boolean getIsOnSelected(Ray ray) {
		synchronized (lock) {
			return helper.getIsOnSelected(ray);
		}
	}

	public boolean select(Ray ray, ViewOptions viewOptions) {
		// Picking is refused while models are still loading, and a pick failure is logged and
		// reported as no selection.
		if (modelLoader.isLoadingFinished()) {
			try {
				synchronized (lock) {
					return helper.select(ray, viewOptions, renderData, helperRenderTransparentWalls);
				}
			} catch (GdxRuntimeException e) {
				logRecordManager.saveAndPost(new LogRecord("3d_model_select", null, e)).subscribe();
			}
		}
		return false;
	}

	public Model3DInstance[] getSelected() {
		synchronized (lock) {
			return helper.getSelected();
		}
	}

	public Item getSelectedItem() {
		Model3DInstance[] instances = getSelected();
		// Assumes a non-null selection array holds at least one instance.
		return instances == null ? null : instances[0].item;
	}

	public boolean setSelected(Item item) {
		synchronized (lock) {
			return helper.setSelected(item, renderData.list);
		}
	}

	public Model3DInstance getSelection() {
		synchronized (lock) {
			return helper.getSelection();
		}
	}

	public void clearSelect() {
		synchronized (lock) {
			helper.clearSelect(renderData.list);
		}
	}

	public boolean isDisposed() {
		synchronized (lock) {
			return disposed;
		}
	}

	public void repeatLoaderStart() {
		loaderRepeat.start(context, this, modelLoader);
	}

	public void repeatLoaderStop() {
		loaderRepeat.stop(context);
	}

	public void repeatLoaderRestart() {
		loaderRepeat.restart(context, this, modelLoader);
	}

	public void dispose(Context context) {
		// isDisposed takes the same lock again, and the flag makes a second dispose call return at
		// once.
		synchronized (lock) {
			if (isDisposed()) {
				return;
			}
			disposed = true;
		}
		try {
			// Shadows are switched off with the context passed in, and errors during teardown are
			// ignored.
			environment.setShadow(context, "NONE");
		} catch (ErrorMessageException e) {}
		loaderRepeat.dispose(context);
		synchronized (lock) {
			helperTargetLines.dispose();
			batch.dispose();
		}
	}

	public void unloadAll() {
		synchronized (lock) {
			clearSelect();
			clearBuilderPlaceholder();
			// Keeps the current project but empties the instance list; the iteration is not
			// bumped, so pending removeAndAdd results still apply.
			setListAndProject(new Model3DInstance[] {}, renderData.itemProject);
		}
	}

	public void removeAndAdd(@NonNull Item[] itemsToRemove, Model3DInstance[] instancesToAdd, Item selectAfter, long iteration) {
		synchronized (lock) {
			// Results queued before the last set call carry an older iteration and are dropped
			// here.
			if (iteration != sceneSetIteration) {
				return;
			}
			clearSelect();

			List<Item> itemRemove = new ArrayList<>();
			List<Model3DInstance> instancesRemove = new ArrayList<>();
			List<Model3DInstance> newInstances = new ArrayList<>();

			for (Item itemRemoveParent : itemsToRemove) {
				// Removing an item also removes every item in its tree, so children go with their
				// parent.
				itemRemove.addAll(itemRemoveParent.getTreeList());
			}
			// Surviving instances keep their order, and new instances are appended after them.
			for (Model3DInstance model3DInstance : renderData.list) {
				if (itemRemove.contains(model3DInstance.item)) {
					instancesRemove.add(model3DInstance);
				} else {
					newInstances.add(model3DInstance);
				}
			}
			if (instancesToAdd != null && instancesToAdd.length > 0) {
				Collections.addAll(newInstances, instancesToAdd);
			}

			setListAndProject(newInstances.toArray(new Model3DInstance[newInstances.size()]), renderData.itemProject);

			// Models are unregistered only after the new snapshot has replaced the old one, and
			// placeholders are skipped.
			for (Model3DInstance model3DInstance : instancesRemove) {
				if (!model3DInstance.placeholder) {
					modelLoader.unregisterModel(model3DInstance.model);
				}
			}

			if (selectAfter != null) {
				setSelected(selectAfter);
			}
		}
		invalidateShadowMap();
	}

	private void setListAndProject(Model3DInstance[] list, ItemProject itemProject) {
		synchronized (lock) {
			// A disposed scene keeps only the project, so nothing is drawn or picked after
			// dispose.
			if (disposed) {
				renderData = new Scene3DRenderData(itemProject);
			} else {
				renderData = new Scene3DRenderData(itemProject, list);
			}
		}
	}

	public void modify(Runnable callback) {
		synchronized (lock) {
			// Runs the callback under the scene lock, so it cannot overlap a snapshot read, a swap
			// or a selection change.
			callback.run();
		}
	}

	public void modifyLayout(Item item, boolean select) {
		// Does nothing if no instance belongs to the item, though the shadow map is still
		// invalidated.
		for (Model3DInstance modelInstance : renderData.list) {
			if (modelInstance.item == item) {
				if(select) {
					setSelected(item);
				}
				modifyLayout(item);
				break;
			}
		}
		invalidateShadowMap();
	}

	private void modifyLayout(Item item) {
		modifyLayout(item, (ItemLayout) null);
	}

	public void modifyLayout(Item item, ItemLayout layout) {
		if (item == null) {
			return;
		}

		synchronized (lock) {
			if (layout == null) {
				// With no layout given, the item's current layout is read into a new ItemLayout.
				layout = item.getLayout(new ItemLayout());
			}
			for (Model3DInstance modelInstance : renderData.list) {
				if (modelInstance.item == item) {
					modelInstance.setLayout(layout);
				}
			}
			Item itemSelected = getSelectedItem();
			// The selection is a separate instance, so it is moved along with the item's scene
			// instances.
			if (itemSelected != null && item == itemSelected) {
				Model3DInstance selectionTemp = getSelection();
				if (selectionTemp != null) {
					selectionTemp.setLayout(layout);
				}
			}
			// Bounds are recomputed so frustum tests and picking use the new position.
			renderData.recalculateBounds(item);
		}
		invalidateShadowMap();
	}

	public void rebuildWalls(boolean deep) {
		synchronized (lock) {
			List<Item> items = new ArrayList<>();
			// Collects each wall, the walls of every ground item and, in deep mode, every ground
			// item that is not a room, each added once.
			for (Item item : renderData.listItems) {
				if (item instanceof ItemGround) {
					if (deep && !(item instanceof ItemRoom) && !items.contains(item)) {
						items.add(item);
					}
					for (ItemWall itemWall : ((ItemGround) item).getChildren()) {
						if (!items.contains(itemWall)) {
							items.add(itemWall);
						}
					}
				} else if (item instanceof ItemWall && !items.contains(item)) {
					items.add(item);
				}
			}
			List<Item> rebuilds = items;
			// Deep mode rebuilds each wall's parent ground once instead of the wall itself, and a
			// room's walls are first reset from its children.
			if (deep) {
				rebuilds = new ArrayList<>();
				for (Item item : items) {
					if (item instanceof ItemWall) {
						ItemGround itemParent = (ItemGround) item.getParentItem();
						if (!rebuilds.contains(itemParent)) {
							rebuilds.add(itemParent);
							if (itemParent instanceof ItemRoom) {
								((ItemRoom) itemParent).setWalls(itemParent.getChildren());
							}
						}
					} else if (!rebuilds.contains(item)) {
						rebuilds.add(item);
					}
				}
			}
			rebuildItems(rebuilds, null);
		}
	}

	public void rebuildWallsHoles() {
		// Runs on a computation thread under the "rebuild_holes" key and reads the snapshot
		// reference once under the lock.
		ObservableComputationOneAtATime.create("rebuild_holes", Observable.<Void>create(subscriber -> {
			List<Item> items = new ArrayList<>();
			Scene3DRenderData renderData;
			synchronized (lock) {
				renderData = this.renderData;
			}
			for (Model3DInstance modelInstance : renderData.list) {
				if (modelInstance.model instanceof Model3DWall && modelInstance.item instanceof ItemWall) {
					Item parent = modelInstance.item.getParentItem();
					if (parent instanceof ItemRoom) {
						WallsInfo wallsInfo = ((ItemRoom) parent).getWallsInfo();
						if (wallsInfo != null) {
							WallsInfoWall wallInfo = wallsInfo.get((Wall) modelInstance.item);
							WallSideDrawInfo info = ((Model3DWall) modelInstance.model).info;
							// A room wall is rebuilt when its draw info is missing or differs from
							// info freshly built from the room's current walls data; walls in a
							// room without walls info are skipped.
							if (wallInfo == null || info == null || !new WallSideDrawInfo(wallsInfo, wallInfo).equals(info)) {
								items.add(modelInstance.item);
							}
						}
					}
				}
			}
			rebuildItems(items, "rebuild_holes");
			subscriber.onCompleted();
		})).subscribe(new Subscriber<Void>() {
			@Override
			public void onCompleted() {}
			@Override
			public void onError(Throwable e) {
				// Failures are only logged, never rethrown to the caller.
				logRecordManager.saveAndPost(new LogRecord("editor3d_holes", null, e)).subscribe();
			}
			@Override
			public void onNext(Void aVoid) {}
		});
	}

	private void rebuildItems(List<Item> list, String groupId) {
		// An empty list queues no task.
		if (list.isEmpty()) {
			return;
		}
		Model3DLoaderTask.queue(
			list.toArray(new Item[list.size()]),
			modelLoader,
			this,
			false,
			groupId
		);
	}

	public ItemNs[] getNotLoadedNs() {
		List<ItemNs> list = new ArrayList<>();
		synchronized (lock) {
			for (Model3DInstance modelInstance : renderData.list) {
				// Placeholder instances of ItemNs are the ones whose real model is not loaded yet.
				if (modelInstance.placeholder && modelInstance.item instanceof ItemNs) {
					list.add((ItemNs) modelInstance.item);
				}
			}
		}
		return list.toArray(new ItemNs[list.size()]);
	}

	public static float getCameraDistanceScale(Context context) {
		// Minimum screen size in dp divided by 320; for example, 480 dp gives 1.5.
		return SystemInformation.getScreenSizeDpMin(context) / 320f;
	}

	public void globalSettingChanged() {
		synchronized (lock) {
			// Only sets a flag; the next render reapplies the shadow type on the render thread.
			globalSettingChanged = true;
		}
	}

	/**
	 * Callers read this before queuing work and pass it back to removeAndAdd.
	 */
	public long getSceneSetIteration() {
		synchronized (lock) {
			return sceneSetIteration;
		}
	}

	public void setMoving(boolean moving) {
		synchronized (lock) {
			// The next render starts or drops target lines to match this flag.
			movingItem = moving;
		}
	}

	public Scene3DRenderData.NavigationObstacle[] getNavigationObstacles() {
		synchronized (lock) {
			return renderData.getNavigationObstacles();
		}
	}

}
