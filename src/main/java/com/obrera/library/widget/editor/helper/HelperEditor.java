/*
 * Runs a project editor screen on top of a 2D or 3D Editor. setup synchronizes account data and
 * textures, then loads the project into the model and item fields and hands them to the Listener.
 * After loading, each user edit becomes a forward/back EditAction pair: it is recorded in the
 * project history, executed on the editor, repainted and saved. The class also builds and handles
 * the action bar menu, tracks selection and move/rotate gestures through a locked in-progress
 * counter, and switches modes. stop ends the session: it sets the stopping flag that later
 * callbacks check, and may save a preview image before the editor is disposed.
 */
package com.obrera.library.widget.editor.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.activity.Project3DCardboard;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.FragmentControllerActivitySwitch;
import com.obrera.library.activity.fragment.dialog.iteminfo.ItemInfo;
import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings;
import com.obrera.library.activity.fragment.dialog.wishlist.WishList;
import com.obrera.library.activity.fragment.snapshots.SnapshotSetup;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.helper.ItemProjectPosition;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.Image;
import com.obrera.library.services.ObservableComputationOneAtATime;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.ItemProjectFloorsModifiedEvent;
import com.obrera.library.widget.VirtualJoystickView;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.EditorDimensionSwitchView;
import com.obrera.library.widget.editor.catalog.CatalogViewHelper;
import com.obrera.library.widget.editor.editaction.AddAction;
import com.obrera.library.widget.editor.editaction.ChangeWallsAction;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.FlipAction;
import com.obrera.library.widget.editor.editaction.FloorActiveAction;
import com.obrera.library.widget.editor.editaction.FloorAddAction;
import com.obrera.library.widget.editor.editaction.FloorChangePositionAction;
import com.obrera.library.widget.editor.editaction.FloorRemoveAction;
import com.obrera.library.widget.editor.editaction.FloorRenameAction;
import com.obrera.library.widget.editor.editaction.MaterialAction;
import com.obrera.library.widget.editor.editaction.OpenCloseAction;
import com.obrera.library.widget.editor.editaction.RemoveAction;
import com.obrera.library.widget.editor.editaction.RepaintAction;
import com.obrera.library.widget.editor.editaction.RotateAction;
import com.obrera.library.widget.editor.editaction.ViewOptionChangeAction;
import com.obrera.library.widget.editor.editaction.WallVisibilityAction;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;
import com.obrera.library.widget.editor.editor3d.Editor3D;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigation;
import com.obrera.library.widget.editor.event.EditorAddItemEvent;
import com.obrera.library.widget.editor.event.EditorEvent;
import com.obrera.library.widget.editor.event.EditorFloorModifiedEvent;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.event.EditorProjectLoadedEvent;
import com.obrera.library.widget.editor.event.EditorWarningEvent;
import com.obrera.library.widget.editor.popup.EditorPopupBuilder;
import com.obrera.library.widget.editor.projectresources.ProjectResourcesProvider;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistory;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryGoEvent;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryModifiedEvent;
import com.obrera.library.widget.editor.projectresources.rulers.ProjectRulers;
import com.obrera.library.widget.editor.projectresources.viewoptions.ProjectViewOptions;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.obrera.library.widget.editor.propertiesbar.PropertiesBarView;
import com.obrera.library.widget.event.directional.DirectionalEventHandlers;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Generic motion events, such as joystick or D-pad input, are passed to the directional handlers,
 * which forward them to whichever editor is current.
 */
public class HelperEditor implements View.OnGenericMotionListener {
    /**
     * Added to both the x and y of a clone's position so that the copy does not sit exactly on top
     * of its source. For example, a source at (100, 40) gives a clone at (112, 52).
     */
    private static final int CLONE_POSITION_OFFSET = 12;
    /**
     * Static, so the value is shared by every HelperEditor instance. Only enterEditor resets it.
     * Once a project load has finished, later loads skip the purchase prompt until the editor is
     * entered again.
     */
    private static boolean shownMessagePurchaseForOpen = false;
    @Inject
    protected BuiltInDataManager builtInDataManager;
    @Inject
    protected Bus bus;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected EditorPopupBuilder editorPopupBuilder;
    @Inject
    protected ItemBuilder itemBuilder;
    @Inject
    protected LogRecordManager logRecordManager;
    @Inject
    protected MenuManager menuManager;
    @Inject
    protected ProjectManager projectManager;
    @Inject
    protected ProjectResourcesProvider projectResources;
    @Inject
    protected Lazy<SnapshotManager> snapshotManager;
    @Inject
    protected Synchronization synchronization;
    @Inject
    protected UserManager userManager;
    /**
     * Created in setup only when an activity exists and the helper is not stopping, so it can stay
     * null. pause, resume, stop and getEditorState all check it for null first.
     */
    CatalogViewHelper catalogViewHelper = null;
    /**
     * Records whether resume registered the catalog helper on the bus, so that pause unregisters
     * only what was actually registered.
     */
    private boolean catalogViewHelperRegistered = false;
    /**
     * The project record and its item tree. Both are assigned together when a load succeeds and
     * are null before that. Most editing methods assume item is non-null.
     */
    private Project model = null;
    private ItemProject item = null;
    /**
     * Set by stop and never cleared in this class. Reload, load completion, the menu, option
     * handling and changeMode all check it so that nothing new starts while the screen tears down.
     */
    private boolean stopping = false;
    /**
     * Set by onBackPressed. stop reads it to decide whether to render and save a project preview
     * image before disposing the editor.
     */
    private boolean backPressed = false;
    private Editor editor = null;
    private PropertiesBarView propertiesBarView = null;
    /**
     * The selected item's position captured at moveStart. Its z value is the base height that
     * moveUpDown adds the drag delta to.
     */
    private final Vector3 movePosition = new Vector3();
    private final HelperMove helperMove = new HelperMove();
    /**
     * The rotation captured at rotateStart. rotate uses it as the base angle, and rotateEnd uses
     * it as the undo target.
     */
    private final Vector3 rotateStart = new Vector3();
    /**
     * Tinted menu icons keyed by drawable resource id, filled lazily by getMenuIcon and emptied by
     * stop.
     */
    private final SparseArray<Drawable> iconCache = new SparseArray<>();
    /**
     * Gives out fresh uids from the loaded project tree. It returns null while no project is
     * loaded.
     */
    private final ProviderUid providerUid = () -> {
        return item == null ? null : item.getNextFreeUid();
    };
    /**
     * A scratch layout that clone, flip, rotate and createItemFromUri reuse. getLayout(layout)
     * overwrites it on each call, so a value read from it must be used before the next such call.
     */
    private final ItemLayout layout = new ItemLayout();
    /**
     * Weak, so this helper does not keep the fragment alive. It starts empty, so getView and
     * getActivity return null until setup runs.
     */
    private WeakReference<FragmentController> fragment = new WeakReference<>(null);
    /**
     * Set by changeMode. While true, the 2D/3D switch stays checked and the collapsed view-mode
     * item is hidden, so the user cannot trigger a second switch.
     */
    private boolean requestedModeSwitch = false;
    /**
     * The last result of setupItemMenu. hideItemSelectedViews uses it to tell whether item actions
     * are still showing in the menu.
     */
    private boolean itemMenuVisible = false;
    /**
     * A uid to select once loading finishes. selectOnLoad sets it when no project is loaded yet,
     * and onProjectItemLoaded consumes it.
     */
    private String selectOnLoad = null;
    /**
     * Catalog state restored before the catalog helper exists. setup applies it once and then
     * clears it.
     */
    Bundle catalogViewHelperState = null;
    /**
     * Editor state restored before an editor was attached. setEditor applies it once and then
     * clears it.
     */
    private Bundle editorState = null;
    private final HelperProjectPersistence helperProjectPersistence = new HelperProjectPersistence();
    private final HelperSnapping helperSnapping = new HelperSnapping();
    /**
     * Counts running selections and move/rotate gestures; every access holds the lock. While the
     * count is non-zero, onOptionsItemSelected ignores menu clicks.
     */
    private int editorActionsInProgress = 0;
    /**
     * Non-null only during a move gesture that started with a selected item. moveEnd uses it both
     * as the gesture marker and for the purchase check.
     */
    private Item itemMoveCurrent = null;
    private Item itemRotateCurrent = null;
    private final Object lock = new Object();
    /**
     * View options captured at moveStart, so grid snapping in moveUpDown uses the same settings
     * for the whole gesture.
     */
    private ViewOptions moveViewOptions = null;
    /**
     * An empty bundle by default, so isReadOnly reports false before setup stores the real
     * arguments.
     */
    private Bundle setupArguments = new Bundle();
    /**
     * A holder for the full-screen cover. setup binds it to the preloader_cover view, and it is
     * later shown while saving or taking a screenshot.
     */
    private PreloaderContainer preloaderCover = new PreloaderContainer();
    HelperEditorModeSwitch modeSwitch = null;
    /**
     * The callback reads this.editor on every event, so directional input follows the editor that
     * is current at that moment, and is dropped while none is attached.
     */
    private DirectionalEventHandlers handlers = new DirectionalEventHandlers((direction, secondDirection) -> {
        Editor editor = this.editor;
        if (editor != null) {
            editor.onDirectionalEvent(direction, secondDirection);
        }
    });
    /**
     * Id of the item properties popup from editorPopupBuilder, -1 until one is built.
     * setupItemMenu uses it to disable paint while that popup is open.
     */
    private int viewItemProperties = -1;
    private final HelperEditorPreloader helperPreloader;

    /**
     * The preloader helper needs a reference back to this instance, so the final field is assigned
     * here rather than at its declaration.
     */
    public HelperEditor() {
        this.helperPreloader = new HelperEditorPreloader(this);
    }

    /**
     * Resets static state shared across editor sessions: the purchase-prompt flag and the static
     * caches in the persistence and project-resources classes.
     */
    public static void enterEditor() {
        HelperEditor.shownMessagePurchaseForOpen = false;
        HelperProjectPersistence.clear();
        ProjectResourcesProvider.clear();
    }

    /**
     * Returns an empty Observable when arguments is null. Otherwise it binds views and the catalog
     * helper right away. The returned Observable then runs account synchronization followed by
     * user texture synchronization, and calls loadProject on the main thread for each result. Any
     * failure leads to onProjectItemLoadFailed. The inner subscriber is not signalled; load
     * results reach the caller through listener.loadedProject.
     */
    public Observable<Void> setup(FragmentController fragment, Bundle state, Bundle arguments, @NonNull final Listener listener) {
        if (arguments == null) {
            return Observable.empty();
        }
        // Stored before setReadOnly because isReadOnly reads setupArguments. With the old bundle,
        // the persistence layer could receive the previous project's flag.
        setupArguments = arguments;
        helperProjectPersistence.setReadOnly(isReadOnly());
        this.fragment = new WeakReference<>(fragment);
        final Activity activity = getActivity();
        if (activity != null && !stopping) {
            // Makes the soft keyboard pan the window instead of resizing the editor views. stop
            // restores ADJUST_RESIZE.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            this.catalogViewHelper = new CatalogViewHelper(
                    (FrameLayout) activity.findViewById(R.id.action_button_container),
                    (FloatingActionButton) activity.findViewById(R.id.action_button),
                    (FloatingActionButton) activity.findViewById(R.id.action_button_preloader),
                    isEditor3D(),
                    this
            );
            if (this.catalogViewHelperState != null) {
                this.catalogViewHelper.setState(this.catalogViewHelperState);
                this.catalogViewHelperState = null;
            }
            if (isEditor3D()) {
                modeSwitch = new HelperEditorModeSwitch(this,
                        (FloatingActionButton) activity.findViewById(R.id.action_button_secondary),
                        (FrameLayout) activity.findViewById(R.id.action_button_secondary_container)
                );
            }
        }
        // getView must return a view here. The preloader cover is bound before loading starts so
        // that later show calls have a target.
        preloaderCover.get(getView().findViewById(R.id.preloader_cover));
        setLoading(true);
        return Observable.create((Subscriber<? super Void> subscriber) -> {
            // The texture step starts only after synchronize emits. Each value from that chain
            // triggers a project load with reloading set to false.
            synchronization
                    .synchronize(null)
                    .flatMap(dummy -> TextureManager.getInstance().synchronizeTexturesUser())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            onProjectItemLoadFailed();
                        }

                        @Override
                        public void onNext(Void aVoid) {
                            loadProject(arguments, state, listener, false);
                        }
                    });
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * True only when the key is present and its value is true; a missing key means the project is
     * editable.
     */
    public boolean isReadOnly() {
        return setupArguments != null && setupArguments.containsKey("project_read_only") && setupArguments.getBoolean("project_read_only");
    }

    View getView() {
        FragmentController fragment = this.fragment.get();
        return fragment == null ? null : fragment.getView();
    }

    private Activity getActivity() {
        FragmentController fragment = this.fragment.get();
        return fragment == null ? null : fragment.getActivity();
    }

    /**
     * Yields nothing and just completes when stopping or when no project is loaded. Otherwise it
     * pushes the loaded project into the editor. Each progress item, completion or error goes both
     * to the scene-loading subscriber, which drives the preloader, and to the caller. Work starts
     * on the main thread under the computation key "reload".
     */
    public Observable<Editor.LoadingData> reloadEditor() {
        return ObservableComputationOneAtATime.create("reload", Observable.create((Subscriber<? super Editor.LoadingData> subscriber) -> {
            final ItemProject item = this.item;
            if (stopping || item == null) {
                subscriber.onCompleted();
            } else {
                final Subscriber<Editor.LoadingData> subscriberLocal = startSceneLoading();
                editor.setItemProject(item).subscribe(new Subscriber<Editor.LoadingData>() {
                    @Override
                    public void onCompleted() {
                        subscriberLocal.onCompleted();
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriberLocal.onError(e);
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(Editor.LoadingData loadingData) {
                        subscriberLocal.onNext(loadingData);
                        subscriber.onNext(loadingData);
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread()));
    }

    public void postFloorsModifiedEvent() {
        bus.post(new ItemProjectFloorsModifiedEvent());
    }

    /**
     * Marks project loading in the preloader before asking the persistence helper. The model and
     * item fields change only when a record with a non-null item arrives; a null item counts as a
     * failure.
     */
    private void loadProject(Bundle arguments, Bundle state, Listener listener, boolean reloading) {
        helperPreloader.setLoadingProject(true);
        helperProjectPersistence
                .load(projectManager, userManager, arguments)
                .subscribe(new Subscriber<ProjectLoadInfo>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        onProjectItemLoadFailed();
                    }

                    @Override
                    public void onNext(ProjectLoadInfo record) {
                        if (record.item == null) {
                            onProjectItemLoadFailed();
                        } else {
                            model = record.model;
                            item = record.item;
                            onProjectItemLoaded(listener, state, reloading);
                        }
                    }
                });
    }

    /**
     * Does nothing once the view is gone. Otherwise it shows an error toast and navigates to the
     * content request that preceded the active one. If there is none, it goes to the menu
     * manager's default fragment.
     */
    private void onProjectItemLoadFailed() {
        View view;
        if ((view = getView()) != null) {
            Toast.makeText(view.getContext(), R.string.error_loading_project, Toast.LENGTH_LONG).show();
            // When no earlier screen exists, a new request for the default fragment is built so
            // that the user never stays on a broken editor.
            final ContentRequest event = menuManager.getActiveEvent().previous;
            (event == null ? new ContentRequestBuilder(menuManager.getDefaultFragmentClass(), null).build() : event).request();
        }
    }

    /**
     * concat runs three stages strictly in order: reset the mode switch on the main thread, repair
     * the item tree, then the listener's own load work. The result is delivered on the main
     * thread. The first two stages only complete, so onNext fires once for each value the
     * listener's observable emits.
     */
    private void onProjectItemLoaded(Listener listener, Bundle state, final boolean reloading) {
        Observable.concat(
                Observable.create((Subscriber<? super Void> subscriber) -> {
                    HelperEditorModeSwitch modeSwitch = this.modeSwitch;
                    if (modeSwitch != null) {
                        modeSwitch.reset();
                    }
                    subscriber.onCompleted();
                }).subscribeOn(AndroidSchedulers.mainThread()),
                Observable.create((Subscriber<? super Void> subscriber) -> {
                    // Duplicate uids are fixed before windows and other items are attached, so
                    // both attach passes work on a tree with unique uids.
                    item.fixDuplicateUids();
                    new HelperAttachWindow().attach(item);
                    new HelperAttach().attach(item);
                    subscriber.onCompleted();
                }),
                listener.loadedProject(model, item, state, reloading)
        )
                .subscribeOn(SchedulersExtended.threadPool())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        onProjectItemLoadFailed();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // The screen may have begun stopping while loading ran in the background.
                        // In that case nothing is selected, posted or prompted.
                        if (stopping) {
                            return;
                        }
                        // The pending selection is cleared before it is used, so a reload does not
                        // select it again.
                        String selectItem = selectOnLoad;
                        selectOnLoad = null;
                        if (selectItem != null) {
                            select(item.getChild(selectItem));
                        }
                        bus.post(new EditorProjectLoadedEvent(item, false));
                        helperPreloader.setLoadingProject(false);
                        // The flag is set after the first completed load whatever the user's
                        // payment state, so the check below runs at most once per editor entry.
                        if (shownMessagePurchaseForOpen) {
                            return;
                        }
                        // Unpaid users in a configuration where purchase does not unlock items get
                        // an immediate, undelayed save before the purchase prompt, so the opened
                        // project is stored even if they leave from the prompt.
                        if (!configuration.purchaseUnlocksItems() && !userManager.getIsPaidFromAnySource(userManager.getLoggedIn())) {
                            helperProjectPersistence.save(configuration, projectManager, userManager, model, item, false);
                            PurchaseRequiredMessage.show(bus, null, false, false);
                        }
                        shownMessagePurchaseForOpen = true;
                    }
                });
    }

    /**
     * Attaching the same editor again is a no-op. A newly attached editor first receives state
     * buffered by onRestoreInstanceState. Only when none is buffered is it restored from the
     * "editor" entry in arguments, which must then be non-null.
     */
    public void setEditor(Editor editor, Bundle arguments) {
        if (this.editor == editor) {
            return;
        }
        this.editor = editor;
        if (editor != null) {
            editor.setHelper(this);
            if (editorState != null) {
                editor.setState(editorState);
                editorState = null;
            } else if (arguments.containsKey("editor")) {
                onRestoreInstanceState(arguments);
            }
        }
    }

    /**
     * Wires the properties bar to this helper and tells it whether it serves the 3D editor. A null
     * view leaves the bar unset, and the show/hide methods then do nothing.
     */
    public void setupViews(View view, boolean for3D) {
        if (view == null) {
            return;
        }
        propertiesBarView = (PropertiesBarView) view.findViewById(R.id.properties_bar);
        propertiesBarView.setHelper(this);
        propertiesBarView.setFor3D(for3D);
    }

    /**
     * Skips items that are not on the given floor. For each removed item, it keeps its index so
     * that undo re-inserts it where it was. For example, A at 3, B absent and C at 7 give
     * RemoveAction[A, C] with back AddAction([A, C], [3, 7]). An empty result records nothing.
     */
    public void delete(ItemNs[] items, ItemFloor itemFloor) {
        List<Item> list = new ArrayList<>();
        List<String> listUids = new ArrayList<>();
        List<Integer> listPositions = new ArrayList<>();
        for (Item item : items) {
            Integer position = itemFloor.getItemPosition(item.getUid());
            if (position != null) {
                list.add(item);
                listPositions.add(position);
                listUids.add(item.getUid());
            }
        }
        if (!list.isEmpty()) {
            int[] positions = new int[listPositions.size()];
            for (int i = 0; i < listPositions.size(); i++) {
                positions[i] = listPositions.get(i);
            }
            addHistoryAction(
                    new RemoveAction(listUids.toArray(new String[listUids.size()])),
                    new AddAction(list.toArray(new Item[list.size()]), positions, itemFloor),
                    true
            );
        }
    }

    /**
     * Rulers are removed straight from the ruler store and are not part of the undo history. Other
     * items are removed only if they belong to a floor. If the item is selected, it is deselected
     * first so the properties bar does not point at a removed item.
     */
    public void delete(Item item) {
        ItemFloor itemFloor;
        if (item instanceof ItemRuler) {
            getRulers().remove((ItemRuler) item);
            select(null);
            repaint();
        } else if ((itemFloor = this.item.getItemFloor(item)) != null) {
            Integer position = itemFloor.getItemPosition(item.getUid());
            if (position != null) {
                if (editor != null && editor.getSelectedItem() == item) {
                    select(null);
                }
                addHistoryAction(
                        new RemoveAction(item.getUid()),
                        new AddAction(item, itemFloor, position),
                        true
                );
            }
        }
    }

    /**
     * Points and non-ruler walls cannot be cloned. Rulers and all other items can.
     */
    public boolean getCanClone(Item item) {
        return !(item instanceof ItemPoint || (item instanceof ItemWall && !(item instanceof ItemRuler)));
    }

    /**
     * Rulers are cloned with no uid provider, while other items get fresh uids from the project.
     * The clone's position is then shifted by CLONE_POSITION_OFFSET on both axes through the
     * shared scratch layout. Rulers go into the ruler store, are selected and repainted, without
     * history. Other clones are added to the active floor as an undoable action.
     */
    public void clone(Item item) {
        Item itemClone = ItemCloner.clone(item, null, item instanceof ItemRuler ? null : () -> {
            return this.item.getNextFreeUid();
        });
        itemClone.setLayout(itemClone.getLayout(layout).setPosition(layout.getPosition(new Vector2()).add(CLONE_POSITION_OFFSET, CLONE_POSITION_OFFSET)));
        if (itemClone instanceof ItemRuler) {
            getRulers().add((ItemRuler) itemClone);
            select(itemClone);
            repaint();
        } else {
            addItem(itemClone);
        }
    }

    /**
     * Only ItemNs items flip. The original flip value is read before the scratch layout changes,
     * so it can serve as the undo target. Only the requested axis is inverted and the other is
     * kept.
     */
    public void flip(Item item, boolean vertical) {
        if (item instanceof ItemNs) {
            int flip = item.getLayout(layout).getFlip();
            if (vertical) {
                layout.setFlip(layout.isFlippedHorizontally(), !layout.isFlippedVertically());
            } else {
                layout.setFlip(!layout.isFlippedHorizontally(), layout.isFlippedVertically());
            }
            addHistoryAction(
                    new FlipAction(item.getUid(), layout.getFlip()),
                    new FlipAction(item.getUid(), flip),
                    true
            );
        }
    }

    /**
     * Works only on walls. The forward action is built from the wall's current hidden value and
     * the back action from its negation. How that flag is applied is up to WallVisibilityAction.
     */
    public void toggleVisible(Item item) {
        if (item instanceof ItemWall) {
            ItemWall itemWall = ((ItemWall) item);
            addHistoryAction(
                    new WallVisibilityAction(itemWall.getUid(), itemWall.hidden),
                    new WallVisibilityAction(itemWall.getUid(), !itemWall.hidden),
                    true
            );
        }
    }

    /**
     * The forward action sets the negated closed state and the back action restores the current
     * one. Only ItemOpenClose and ItemDoor items are accepted.
     */
    public void toggleClosed(Item item) {
        if (item instanceof ItemOpenClose || item instanceof ItemDoor) {
            ItemNs itemDoor = (ItemNs) item;
            addHistoryAction(
                    new OpenCloseAction(itemDoor.getUid(), !itemDoor.getClosed()),
                    new OpenCloseAction(itemDoor.getUid(), itemDoor.getClosed()),
                    true
            );
        }
    }

    /**
     * Works only on walls owned by a room. The room's wall list is captured before splitting so
     * that undo can restore it. When the split yields two new walls, the first point of the second
     * wall is selected after redo; otherwise the original wall stays selected. Undo restores the
     * old walls and reselects the original.
     */
    public void splitWall(Item item) {
        if (item instanceof ItemWall) {
            ItemWall itemWall = (ItemWall) item;
            if (itemWall.getParentItem() instanceof ItemRoom) {
                ItemRoom itemRoom = (ItemRoom) itemWall.getParentItem();
                ItemWall[] listOld = itemRoom.getChildren();
                Pair<ItemWall[], ItemWall[]> splitWall = itemRoom.splitWall(itemWall, providerUid);
                Item itemSelect = itemWall;
                if (splitWall.second != null && splitWall.second.length == 2) {
                    itemSelect = splitWall.second[1].getPoints()[0];
                }
                addHistoryAction(
                        new ChangeWallsAction(itemRoom.getUid(), splitWall.first, itemSelect.getUid()),
                        new ChangeWallsAction(itemRoom.getUid(), listOld, itemWall.getUid()),
                        true
                );
            }
        }
    }

    public EditorHistoryChangedEvent addItems(List<Pair<String, ItemLayout>> list, ItemRoom itemRoom, EditorHistoryChangedEvent eventOld) {
        List<Item> listItems = new ArrayList<>();
        List<String> listItemUids = new ArrayList<>();
        for (Pair<String, ItemLayout> data : list) {
            final Item item;
            if ((item = createItemFromUri(Uri.parse("p5d://" + data.first), null, null, data.second)) != null) {
                listItemUids.add(item.getUid());
                listItems.add(item);
            }
        }
        if (listItems.isEmpty()) {
            return null;
        }
        EditorHistoryChangedEvent event = new EditorHistoryChangedEvent(
                new AddAction(listItems.toArray(new Item[listItems.size()]), itemRoom),
                new RemoveAction(listItemUids.toArray(new String[listItemUids.size()])),
                null
        );
        if (eventOld != null && projectResources.history(model).isLast(eventOld.actionForward, eventOld.actionBack)) {
            execute(projectResources.history(model).move(true), true);
        }
        addHistoryAction(event.actionForward, event.actionBack, true);
        return event;
    }

    /**
     * Drops the catalog item at the center of the editor view. For example, a 1080×1600 view
     * places it at screen point (540, 800) before projection. Returns false when there is no view.
     */
    public boolean addItem(CatalogItem item, ItemMaterialSet set) {
        View view;
        return (view = getView()) != null && addItemFromUri(
                ItemBuilder.createItemUri(item),
                new PointF(view.getWidth() / 2, view.getHeight() / 2),
                set,
                null
        );
    }

    /**
     * Handles a drag-and-drop. The drop's x is converted to screen coordinates with the view's
     * on-screen location, so drops that land over the catalog panel are rejected. Only the first
     * clip item is used, and empty or null clip data returns false.
     */
    public boolean addItem(ClipData data, View view, float x, float y) {
        if (data != null && data.getItemCount() > 0) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return !catalogViewHelper.isPositionOnCatalogView(location[0] + (int) x) && addItem(data.getItemAt(0), new PointF(x, y));
        }
        return false;
    }

    private boolean addItem(ClipData.Item item, PointF position) {
        return item != null && addItemFromUri(item.getUri(), position, null, null);
    }

    /**
     * Returns null when no editor is attached, the uri is null, its scheme is not p5d, or the
     * builder cannot make an item. A given layout is used as is. Otherwise the item is placed at
     * the origin and shifted so that its first drawable's bounds center lands on the projected
     * drop point. For example, projected (500, 300) with bounds center (20, 10) gives position
     * (480, 290). position must be non-null in that case.
     */
    private Item createItemFromUri(Uri uri, PointF position, ItemMaterialSet set, ItemLayout itemLayout) {
        if (editor == null || uri == null || !"p5d".equals(uri.getScheme())) {
            return null;
        }
        ItemFloor itemFloor = this.item.getActiveFloor();
        Item item = itemBuilder.createItemFromUri(uri, itemFloor, providerUid);
        if (item == null) {
            return null;
        }
        if (itemLayout != null) {
            item.setLayout(itemLayout);
        } else {
            PointF projected = editor.project(position);
            item.setLayout(item.getLayout(layout).setPosition(0, 0));
            DrawablesEditor drawables;
            if ((drawables = item.getDrawableInstances()) != null) {
                RectF bounds = drawables.list[0].getBounds(new RectF());
                item.setLayout(layout.setPosition(projected.x - bounds.centerX(), projected.y - bounds.centerY()));
            }
        }
        // Only ItemNs items carry a material set; a null set is passed on unchanged.
        if (item instanceof ItemNs) {
            ((ItemNs) item).setMaterialSet(set);
        }
        return item;
    }

    private boolean addItemFromUri(Uri uri, PointF position, ItemMaterialSet set, ItemLayout layout) {
        Item item;
        if ((item = createItemFromUri(uri, position, set, layout)) == null) {
            return false;
        }
        addItem(item);
        return true;
    }

    /**
     * Adds the item to the active floor as an undoable pair. Without an active floor, nothing
     * happens.
     */
    private void addItem(Item item) {
        ItemFloor itemFloor;
        if ((itemFloor = this.item.getActiveFloor()) != null) {
            addHistoryAction(
                    new AddAction(item, itemFloor),
                    new RemoveAction(item.getUid()),
                    true
            );
        }
    }

    /**
     * Posts an undoable pair on the bus rather than changing the options directly: a copy of the
     * current options with the new navigation mode, and the unchanged options for undo.
     */
    void setNavigationMode3D(int mode) {
        ViewOptions options = getViewOptions();
        bus.post(new EditorHistoryChangedEvent(
                new ViewOptionChangeAction(
                        new ViewOptions.Builder(options)
                                .setNavigation3D(mode)
                                .build()
                ),
                new ViewOptionChangeAction(options),
                null
        ));
    }

    /**
     * Forwards to the persistence helper with the current model and tree. delay chooses a deferred
     * save over an immediate one.
     */
    public void saveProject(boolean delay) {
        helperProjectPersistence.save(configuration, projectManager, userManager, model, item, delay);
    }

    /**
     * Shows the long-action state until the export finishes. onError shows the message and then
     * reuses onCompleted so that the state is always cleared. The returned path is not used.
     */
    private void saveProjectToFile() {
        helperPreloader.setExecutingLongAction(true);
        helperProjectPersistence.saveToFile(projectManager, getActivity(), model, item).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                helperPreloader.setExecutingLongAction(false);
            }

            @Override
            public void onError(Throwable throwable) {
                HelperMessage.showManagerError(getActivity(), throwable);
                onCompleted();
            }

            @Override
            public void onNext(String path) {

            }
        });
    }

    /**
     * Does nothing without a selection. Otherwise it records the start rotation and marks the
     * gesture in itemRotateCurrent and the in-progress counter. The editor receives the starting
     * angle for the axis in use. editor must be attached.
     */
    public void rotateStart(boolean aroundY) {
        final Item item = editor.getSelectedItem();
        if (item != null) {
            item.getLayout(layout);
            layout.getRotation(rotateStart);
            itemRotateCurrent = item;
            editorInProgress(true);
            editor.rotateStart(aroundY ? rotateStart.y : rotateStart.x, aroundY);
        }
    }

    public void rotate(float angle, boolean aroundY) {
        // Worked examples with a start angle of 30: a drag of 12 gives 42, angleN is 1, and |42 −
        // 45| = 3 snaps to 45. A drag of 25 gives 55, and |55 − 45| = 10 stays at 55. The cast
        // truncates first, so 52.9 is compared as 52 (distance 7, snaps) and 53.4 as 53 (distance
        // 8, does not).
        float rotation = angle + (aroundY ? rotateStart.y : rotateStart.x);
        int rotateSnap = 45;
        int angleN = Math.round(rotation / rotateSnap);
        // snap to the nearest multiple of rotateSnap when within 7.5 degrees of it
        float snappedAngle = Math.abs((int) rotation - angleN * rotateSnap) <= 7.5 ? angleN * rotateSnap : rotation;

        editor.rotate(snappedAngle, aroundY);
    }

    /**
     * Only acts if rotateStart began a gesture, so calling it from pause is harmless. The history
     * pair goes from the final rotation back to rotateStart. render is false because the editor
     * already shows the rotated item. The action is saved immediately, on top of the delayed save
     * that execute schedules. Items off any floor, such as rulers, get no history entry.
     */
    public void rotateEnd() {
        if (itemRotateCurrent != null) {
            editor.rotateEnd();
            itemRotateCurrent = null;
            editorInProgress(false);
            final Item item = editor.getSelectedItem();
            if (item != null && this.item.getItemFloor(item) != null) {
                addHistoryAction(
                        new RotateAction(item.getUid(), item.getLayout(layout).getRotation(new Vector3())),
                        new RotateAction(item.getUid(), rotateStart),
                        false
                );
                saveProject(false);
            }
        }
    }

    /**
     * The count is clamped at zero, so an extra decrement cannot make it negative. The menu is
     * rebuilt only on the 0→1 and →0 transitions, which is when menu enablement changes. For
     * example, 0→1 rebuilds, 1→2 and 2→1 do not, and 1→0 rebuilds.
     */
    private void editorInProgress(boolean add) {
        synchronized (lock) {
            editorActionsInProgress = Math.max(0, editorActionsInProgress + (add ? 1 : -1));
            if (editorActionsInProgress == 0 || (editorActionsInProgress == 1 && add)) {
                invalidateOptionsMenu();
            }
        }
    }

    public void moveStart() {
        moveStart(true);
    }

    /**
     * The gesture is counted only when an item is selected, matching moveEnd, which only uncounts
     * it when an item was being moved. The starting position and view options are captured so
     * moveUpDown can snap relative to them.
     */
    public void moveStart(boolean hidePropertiesBar) {
        if (hidePropertiesBar) {
            hideItemSelectedViews();
        }
        // editor.moveStart and helperMove.start are called even with no selection, but the counter
        // and start position are recorded only when an item is selected.
        final Item item = editor.getSelectedItem();
        if ((itemMoveCurrent = item) != null) {
            editorInProgress(true);
            item.getLayout(new ItemLayout()).getPosition(movePosition);
        }
        helperMove.start(item);
        moveViewOptions = getViewOptions();
        editor.moveStart();
    }

    /**
     * Adds the drag delta to the start height, snaps the sum to the grid using the options
     * captured at moveStart, and holds the item at 0 if the snapped value is negative.
     */
    public void moveUpDown(float delta) {
        editor.moveUpDown(Math.max(0.0f, helperSnapping.snapToGridPointCoordinate(moveViewOptions, movePosition.z + delta)));
    }

    /**
     * editor.moveEnd runs every time, but the rest applies only to a move that started with a
     * selected item. If the user may use that item, the move pair is recorded without a repaint
     * and the selection views that moveStart hid are shown again. Otherwise the back action runs
     * at once and the item returns to where it was. In both cases the counter is released.
     */
    public void moveEnd() {
        editor.moveEnd();
        if (itemMoveCurrent != null) {
            Pair<? extends EditAction, ? extends EditAction> result = helperMove.end();
            if (result != null) {
                if (canExecuteItemAction(itemMoveCurrent)) {
                    addHistoryAction(result.first, result.second, false);
                    Editor editor;
                    if ((editor = this.editor) != null) {
                        Item item;
                        if ((item = editor.getSelectedItem()) != null) {
                            showSelectedItemViews(item);
                        }
                    }
                } else {
                    execute(result.second, true);
                }
            }
            itemMoveCurrent = null;
            editorInProgress(false);
        }
    }

    /**
     * Stores the popup id so that setupItemMenu can tell whether it is open, then rebuilds the
     * menu to match.
     */
    private void showProperties(Item item) {
        viewItemProperties = editorPopupBuilder.buildItemProperties(getActivity(), item, this);
        invalidateOptionsMenu();
    }

    public void setLoading(boolean loading) {
        helperPreloader.setLoading(loading);
    }

    /**
     * Marks scene loading and posts the initial state, then returns a subscriber that mirrors
     * progress into the preloader. Completion clears the flag and pushes a final 100 through
     * onNext so that the finished state is posted. An error is logged with the project uid, or "?"
     * if there is no model, and then handled like a failed load.
     */
    public Subscriber<Editor.LoadingData> startSceneLoading() {
        helperPreloader.setSceneLoading(true);
        helperPreloader.postSceneLoading(item, bus);
        return new Subscriber<Editor.LoadingData>() {
            @Override
            public void onCompleted() {
                helperPreloader.setSceneLoading(false);
                onNext(new Editor.LoadingData(100));
            }

            @Override
            public void onError(Throwable e) {
                Project modelProject = model;
                logRecordManager.saveAndPost(new LogRecord("error_scene_load", modelProject == null ? "?" : modelProject.uid, e)).subscribe();
                onProjectItemLoadFailed();
            }

            @Override
            public void onNext(Editor.LoadingData loadingData) {
                helperPreloader.reset(loadingData);
                helperPreloader.postSceneLoading(item, bus);
            }
        };
    }

    /**
     * For an editable project with a model, reloads its stored record under a key unique to that
     * project, then posts the stored title. The uid is copied only if the in-memory model lacks
     * one. Material edits skip the menu rebuild; all other edits, and read-only or model-less
     * cases, rebuild it.
     */
    public void projectChangedModel(ProjectHistoryModifiedEvent event) {
        if (model != null && !isReadOnly()) {
            String id = model.getId() + "_" + model.uid;
            final boolean invalidate = !(event != null && event.action instanceof MaterialAction);
            ObservableComputationOneAtATime.create("loadAfterChange_" + id, helperProjectPersistence.load(projectManager, userManager, model))
                    .subscribe(new Subscriber<ProjectLoadInfo>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            HelperEditor.this.logRecordManager.saveAndPost(new LogRecord("project_changed_load", null, throwable)).subscribe();
                        }

                        @Override
                        public void onNext(ProjectLoadInfo data) {
                            if (data.model != null) {
                                HelperEditor.this.bus.post(new TitleChangeEvent(data.model.title));
                                if (HelperEditor.this.model.uid == null) {
                                    HelperEditor.this.model.uid = data.model.uid;
                                }
                            }
                            if (invalidate) {
                                invalidateOptionsMenu();
                            }
                        }
                    });
        } else {
            invalidateOptionsMenu();
        }
    }

    /**
     * Needs a live fragment and activity. The joystick is reset together with the menu because its
     * visibility depends on the same loading state and view options.
     */
    void invalidateOptionsMenu() {
        FragmentController fragment;
        if ((fragment = this.fragment.get()) == null) {
            return;
        }
        Activity activity;
        if ((activity = fragment.getActivity()) != null) {
            activity.invalidateOptionsMenu();
            resetVirtualJoystick();
        }
    }

    /**
     * Routes editor events. History changes and floor changes become undoable actions, warnings
     * become an error message, and add requests place a catalog item at the view center.
     */
    public void editorEvent(EditorEvent event) {
        if (event instanceof EditorHistoryChangedEvent) {
            projectChanged((EditorHistoryChangedEvent) event);
        } else if (event instanceof EditorFloorModifiedEvent) {
            projectFloorChanged(getActivity(), (EditorFloorModifiedEvent) event);
        } else if (event instanceof EditorWarningEvent) {
            HelperMessage.showManagerError(getActivity(), ((EditorWarningEvent) event).warning);
        } else if (event instanceof EditorAddItemEvent) {
            EditorAddItemEvent eventAdd = (EditorAddItemEvent) event;
            addItem(eventAdd.item, eventAdd.set);
        }
    }

    /**
     * A RepaintAction is executed without being recorded, so it cannot be undone. For other
     * events, the event named in replaceIfPrevious is first removed if it is still the newest
     * history entry, so a continuing adjustment keeps one entry instead of many.
     */
    private void projectChanged(EditorHistoryChangedEvent event) {
        if (event.actionForward instanceof RepaintAction) {
            execute(event.actionForward, true);
        } else {
            if (event.replaceIfPrevious != null) {
                projectResources.history(model).removeIfLast(
                        event.replaceIfPrevious.actionForward,
                        event.replaceIfPrevious.actionBack
                );
            }
            addHistoryAction(event.actionForward, event.actionBack, true);
        }
    }

    /**
     * history.move returns the action to run, or null at either end of the history. The selection
     * views are hidden only when something actually ran.
     */
    public void historyGo(ProjectHistoryGoEvent event) {
        if (execute(projectResources.history(model).move(event.back), true)) {
            hideItemSelectedViews();
        }
    }

    /**
     * When called off the main thread, it reposts itself on the properties bar. The popup is
     * closed before the bar opens, placed at the item's position projected back to screen
     * coordinates. Missing bar, item or editor make this a no-op.
     */
    public void showSelectedItemViews(Item item) {
        final Editor editor = this.editor;
        if (propertiesBarView != null && item != null && editor != null) {
            if (!com.obrera.library.services.utility.System.getIsMainThread()) {
                propertiesBarView.post(() -> showSelectedItemViews(item));
            } else {
                showProperties(null);
                propertiesBarView.showForItem(item, editor.unproject(item.getLayout(new ItemLayout()).getPosition(new Vector3())));
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Defers the selection until a project is loaded; otherwise it selects the child with that uid
     * right away.
     */
    public void selectOnLoad(String uid) {
        if (item == null) {
            selectOnLoad = uid;
        } else {
            select(item.getChild(uid));
        }
    }

    /**
     * Read-only projects ignore selection. The in-progress counter covers the asynchronous
     * selection, so menu clicks wait for it. onCompleted shows or hides the views and then calls
     * onError(null), so that both paths release the counter exactly once. A null item clears the
     * selection.
     */
    public void select(final Item item) {
        if (!isReadOnly()) {
            editorInProgress(true);
            editor.setSelected(item)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                            if (item == null) {
                                hideItemSelectedViews();
                            } else {
                                showSelectedItemViews(item);
                            }
                            onError(null);
                        }

                        @Override
                        public void onError(Throwable e) {
                            editorInProgress(false);
                        }

                        @Override
                        public void onNext(Void dummy) {
                        }
                    });
        }
    }

    /**
     * Does nothing unless item actions or the bar are showing, which avoids repeated menu
     * rebuilds. When called off the main thread, it reposts itself on the bar.
     */
    public void hideItemSelectedViews() {
        final PropertiesBarView view = propertiesBarView;
        if (view != null && (itemMenuVisible || !view.isHidden())) {
            if (!com.obrera.library.services.utility.System.getIsMainThread()) {
                view.post(this::hideItemSelectedViews);
            } else {
                showProperties(null);
                view.hide();
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Records the pair before executing the forward action, so undo is available as soon as the
     * edit is applied.
     */
    private void addHistoryAction(EditAction actionForward, EditAction actionBack, boolean render) {
        projectResources.history(model).add(actionForward, actionBack);
        execute(actionForward, render);
    }

    /**
     * A null action runs nothing and returns false, but the delayed save is still scheduled.
     * Execution uses the loaded project tree, so item and editor must both be set.
     */
    private boolean execute(EditAction action, boolean render) {
        if (action != null) {
            editor.execute(action, item, builtInDataManager);
            if (render) {
                repaint();
            }
        }
        saveProject(true);
        return action != null;
    }

    /**
     * Only the 2D editor rebuilds its scene here; a 3D editor ignores this call.
     */
    private void repaint() {
        final Editor editor = this.editor;
        if (editor != null && editor instanceof Editor2D) {
            ((Editor2D) editor).setScene();
        }
    }

    /**
     * Each event type becomes an undoable pair: 0 activates the floor, 1 adds it under the next
     * free number, 2 adds a renamed clone with fresh uids, 3 removes it, 4 renames it, and 5 moves
     * it to a new position. Events without a floor are ignored.
     */
    private void projectFloorChanged(Context context, EditorFloorModifiedEvent event) {
        ItemFloor itemFloor;
        if ((itemFloor = event.itemFloor) == null) {
            return;
        }
        switch (event.type) {
            case 0: {
                ItemFloor itemFloorActive = item.getActiveFloor();
                // With no active floor, the back action reactivates the same floor and the case is
                // logged with the project uid.
                if (itemFloorActive == null) {
                    itemFloorActive = itemFloor;
                    logRecordManager.saveAndPost(new LogRecord("editor2d_set_active", "for project: " + model.uid)).subscribe();
                }
                addHistoryAction(new FloorActiveAction(itemFloor.getUid()), new FloorActiveAction(itemFloorActive.getUid()), true);
                break;
            }
            case 1: {
                // A null number means no free floor number is left, so nothing is added. Case 2
                // behaves the same way.
                Integer floorAdd = item.getNextFreeFloorNumber();
                if (floorAdd != null) {
                    addHistoryAction(new FloorAddAction(itemFloor, floorAdd), new FloorRemoveAction(itemFloor.getUid()), true);
                }
                break;
            }
            case 2: {
                Integer floorClone = item.getNextFreeFloorNumber();
                if (floorClone != null) {
                    // Cloned with new uids from the project so that the copy does not collide with
                    // the source floor's items. The title is taken from a string resource only
                    // when a context is available.
                    ItemFloor itemFloorTemp = ItemCloner.clone(itemFloor, null, () -> {
                        return item.getNextFreeUid();
                    });
                    if (context != null) {
                        itemFloorTemp.title = context.getString(R.string.title_floor_clone, itemFloor.title);
                    }
                    addHistoryAction(new FloorAddAction(itemFloorTemp, floorClone), new FloorRemoveAction(itemFloorTemp.getUid()), true);
                }
                break;
            }
            case 3: {
                // The floor's current number is kept so that undo re-adds it under the same
                // number. A floor not in the project yields null and is skipped.
                Integer number = item.getFloorNumber(itemFloor);
                if (number != null) {
                    addHistoryAction(new FloorRemoveAction(itemFloor.getUid()), new FloorAddAction(itemFloor, number), true);
                }
                break;
            }
            case 4: {
                addHistoryAction(new FloorRenameAction(itemFloor.getUid(), event.title), new FloorRenameAction(itemFloor.getUid(), itemFloor.title), true);
                break;
            }
            case 5: {
                addHistoryAction(new FloorChangePositionAction(itemFloor.getUid(), event.newPosition), new FloorChangePositionAction(itemFloor.getUid(), event.initialPosition), true);
                break;
            }
        }
    }

    /**
     * The public stop counts as leaving the editor; changeMode calls the private form with false.
     */
    public Observable<Void> stop() {
        return stop(true);
    }

    /**
     * Sets stopping first so that pending callbacks stop early, then restores keyboard resizing,
     * closes the popup and drops cached icons. Disposal work from the catalog helper and the mode
     * switch is merged into one Observable that starts with a single null. When back was pressed
     * by a paid user, or one whose purchase unlocks items, a preview is rendered on a new thread
     * and saved before the editor is disposed.
     */
    private Observable<Void> stop(final boolean exiting) {
        stopping = true;
        final Activity activity;
        if ((activity = getActivity()) != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        showProperties(null);
        invalidateOptionsMenu();
        iconCache.clear();
        Observable<Void> observable = Observable.just(null);
        if (catalogViewHelper != null) {
            observable = observable.mergeWith(catalogViewHelper.dispose(!exiting));
        }
        if (modeSwitch != null) {
            observable = observable.mergeWith(modeSwitch.dispose());
        }
        if (backPressed && (configuration.purchaseUnlocksItems() || userManager.getIsPaidFromAnySource(userManager.getLoggedIn()))) {
            // Uses the cover bound in setup, shown with the saving message while the preview is
            // written.
            preloaderCover.get().show(R.string.saving_project, true);
            observable = observable.mergeWith(Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(final Subscriber<? super Void> subscriber) {
                    editor.renderToImage().subscribeOn(Schedulers.newThread()).subscribe(new Subscriber<Bitmap>() {
                        private Bitmap bitmap = null;

                        // The last rendered bitmap is kept in a field and saved on completion.
                        // Render and save errors both go on to completion, so the editor is still
                        // disposed when the preview fails.
                        @Override
                        public void onCompleted() {
                            saveProjectImage(bitmap).subscribe(new Subscriber<File>() {
                                @Override
                                public void onCompleted() {
                                    editor.disposeObserve().subscribe(new Subscriber<Void>() {
                                        @Override
                                        public void onCompleted() {
                                            propertiesBarView.setHelper(null);
                                            subscriber.onCompleted();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            subscriber.onError(e);
                                        }

                                        @Override
                                        public void onNext(Void dummy) {
                                            subscriber.onNext(null);
                                        }
                                    });
                                }

                                @Override
                                public void onError(Throwable e) {
                                    onCompleted();
                                }

                                @Override
                                public void onNext(File file) {
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            onCompleted();
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            this.bitmap = bitmap;
                        }
                    });
                }
            }));
        }
        return observable;
    }

    /**
     * Delegates to ItemProjectPosition for the loaded project tree.
     */
    public PointF getDefaultPosition() {
        return ItemProjectPosition.getDefault(item);
    }

    /**
     * Stops catalog bus events while paused. Any move or rotate still running is finished, so
     * history and the in-progress counter are settled. Both end methods do nothing when no gesture
     * is active.
     */
    public void pause() {
        if (catalogViewHelper != null && catalogViewHelperRegistered) {
            bus.unregister(catalogViewHelper);
            catalogViewHelperRegistered = false;
        }
        moveEnd();
        rotateEnd();
    }

    /**
     * Registers the catalog helper again, if one exists, and records that, so the next pause
     * unregisters it.
     */
    public void resume() {
        if (catalogViewHelper != null) {
            bus.register(catalogViewHelper);
            catalogViewHelperRegistered = true;
        }
    }

    /**
     * Rebuilt on every invalidation. The floor icon reflects the active floor: icon_floor_none
     * with no project, icon_floor_2 for number 1, icon_floor_3 above 1, otherwise icon_floor_1.
     * Everything is disabled while loading or stopping. Small screens collapse actions into
     * overflow, icons are tinted by enabled state, and read-only mode hides all editing actions.
     */
    public void onCreateOptionsMenu(Context context, Menu menu, MenuInflater inflater) {
        int floorIcon;
        if (context == null) {
            return;
        }
        if (item == null) {
            floorIcon = R.drawable.icon_floor_none;
        } else if (item.getActiveFloorNumber() > 0) {
            if (item.getActiveFloorNumber() == 1) {
                floorIcon = R.drawable.icon_floor_2;
            } else {
                floorIcon = R.drawable.icon_floor_3;
            }
        } else {
            floorIcon = R.drawable.icon_floor_1;
        }
        inflater.inflate(R.menu.actionbar_editor, menu);
        int color = ContextCompat.getColor(context, R.color.toolbar),
                colorDisabled = ContextCompat.getColor(context, R.color.toolbar_disabled);
        int[] separators = new int[]{
                R.id.separator_0,
                R.id.separator_1
        };
        // Pairs of menu id and icon resource, read two at a time by the tinting and read-only
        // loops below.
        int[] map = new int[]{
                R.id.action_undo, R.drawable.icon_undo,
                R.id.action_redo, R.drawable.icon_redo,
                R.id.action_snapshot, R.drawable.icon_photo,
                R.id.action_floors, floorIcon,
                R.id.action_settings, R.drawable.icon_settings,
                R.id.action_share, R.drawable.icon_share,
                R.id.action_add_ruler, R.drawable.icon_ruler,
                R.id.action_item_info, R.drawable.icon_info,
                R.id.action_item_paint, R.drawable.icon_paint,
                R.id.action_item_open_close, R.drawable.icon_open_close,
                R.id.action_item_clone, R.drawable.icon_clone,
                R.id.action_item_flip_vertical, R.drawable.icon_flip_vertical,
                R.id.action_item_flip_horizontal, R.drawable.icon_flip_horizontal,
                R.id.action_item_split_wall, R.drawable.icon_line_split,
                R.id.action_item_show, R.drawable.icon_show,
                R.id.action_item_hide, R.drawable.icon_hide,
                R.id.action_item_delete, R.drawable.icon_trash,
                R.id.action_view_mode_cardboard, R.drawable.icon_cardboard,
                R.id.action_save_to_file, R.drawable.icon_download,
                R.id.action_clone_project, R.drawable.icon_clone
        };
        // The only mapped items kept visible in read-only mode.
        int[] readOnly = new int[]{
                R.id.action_snapshot,
                R.id.action_floors,
                R.id.action_share,
                R.id.action_view_mode_cardboard,
                R.id.action_clone_project
        };
        boolean disabled;
        disabled = (helperPreloader.isLoadingInProgress()) || stopping;
        ProjectHistory history = model == null ? null : projectResources.history(model);
        menu.findItem(R.id.action_undo).setEnabled(!disabled && history != null && history.getHasBack());
        menu.findItem(R.id.action_redo).setEnabled(!disabled && history != null && history.getHasForward());
        // Sharing needs a stored project when logged in. Logged-out users can always share, which
        // falls through to the app share in onOptionsItemSelected.
        menu.findItem(R.id.action_share).setEnabled(!userManager.getIsLoggedIn() || (model != null && model.uid != null));
        menu.findItem(R.id.action_add_ruler).setEnabled(!disabled).setVisible(!isEditor3D());
        itemMenuVisible = setupItemMenu(menu);
        // Under 800dp, undo, redo, settings, save, share and ruler move to overflow if enabled and
        // are hidden if not. Under 640dp with item actions showing, the 2D/3D switch is also
        // demoted to an overflow item.
        int screenSize = SystemInformation.getScreenSizeDpMax(context);
        boolean modeSwitchAsAction = true;
        menu.findItem(R.id.action_menu).setVisible(false);
        if (screenSize < 800) {
            int[] mapCollapsible = new int[]{
                    R.id.action_undo,
                    R.id.action_redo,
                    R.id.action_settings,
                    R.id.action_save_to_file,
                    R.id.action_share,
                    R.id.action_add_ruler
            };
            if (itemMenuVisible && screenSize < 640) {
                modeSwitchAsAction = false;
                menu.findItem(R.id.separator_1).setVisible(false);
            }
            menu.findItem(R.id.separator_0).setVisible(false);
            // While disabled, a disabled-tinted overflow-style image is shown in the action_menu
            // slot.
            if (disabled) {
                ImageView imageView = new ImageView(context, null, AndroidApplication.getResourceId(context, "actionOverflowButtonStyle", "attr"));
                imageView.setImageDrawable(com.obrera.library.widget.drawable.Drawable.tint(imageView.getDrawable(), colorDisabled));
                menu.findItem(R.id.action_menu).setActionView(imageView).setVisible(true);
            }
            for (int menuItemId : mapCollapsible) {
                MenuItem menuItemCollapsible = menu.findItem(menuItemId);
                if (menuItemCollapsible.isEnabled() && !disabled) {
                    menuItemCollapsible.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    menuItemCollapsible.setVisible(false);
                }
            }
        }
        // Only visible items are touched. For example, undo enabled with no loading gets the
        // normal toolbar color, while any item during loading is disabled and tinted disabled.
        for (int i = 0; i < map.length; i += 2) {
            MenuItem menuItemMapped = menu.findItem(map[i]);
            if (menuItemMapped.isVisible()) {
                if (disabled) {
                    menuItemMapped.setEnabled(false);
                }
                menuItemMapped.setIcon(getMenuIcon(context, map[i + 1], !disabled && menuItemMapped.isEnabled() ? color : colorDisabled));
            }
        }
        for (int separator : separators) {
            ImageView view = new ImageView(context);
            // A fresh divider view is made per separator on every rebuild, so its look follows the
            // current disabled state.
            view.setImageResource(disabled || helperPreloader.isLoadingInProgress() ? R.drawable.divider_editor_menu_disabled : R.drawable.divider_editor_menu);
            menu.findItem(separator).setActionView(view);
        }
        final MenuItem menuItem = menu.findItem(R.id.action_view_mode);
        final MenuItem menuItemCardboard = menu.findItem(R.id.action_view_mode_cardboard);
        final Activity activity;
        // The cardboard view needs an activity with a normal or large screen and API 19 or later.
        if ((activity = getActivity()) != null && (SystemInformation.isScreenNormal(activity) || SystemInformation.isScreenLarge(activity)) && Build.VERSION.SDK_INT >= 19) {
            menuItemCardboard.setEnabled(!disabled);
        } else {
            menuItemCardboard.setVisible(false).setEnabled(disabled);
        }
        boolean showWishList = !disabled && configuration.enableWishlistDialog();
        menu.findItem(R.id.action_wishlist_items).setEnabled(showWishList).setVisible(showWishList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        if (modeSwitchAsAction) {
            final EditorDimensionSwitchView modeSwitchView;
            (modeSwitchView = new EditorDimensionSwitchView(context, !disabled)).setChecked(isEditor3D() || requestedModeSwitch);
            if (!disabled) {
                // The listener holds the helper weakly and removes itself on the first change, so
                // one toggle starts at most one mode change.
                modeSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    private WeakReference<HelperEditor> helperEditor;

                    private CompoundButton.OnCheckedChangeListener setup(HelperEditor helperEditor) {
                        this.helperEditor = new WeakReference<>(helperEditor);
                        return this;
                    }

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        compoundButton.setOnCheckedChangeListener(null);
                        HelperEditor helperEditor;
                        if ((helperEditor = this.helperEditor.get()) != null) {
                            helperEditor.changeMode(false);
                        }
                    }
                }.setup(this));
            }
            menuItem.setActionView(modeSwitchView);
        } else {
            if (requestedModeSwitch || disabled) {
                menuItem.setVisible(false);
            } else {
                menuItem.setTitle(isEditor3D() ? R.string.view_2d : R.string.view_3d)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItemCardboard.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        // In read-only mode every mapped item outside the readOnly list is hidden. Cloning the
        // project is offered only in read-only mode.
        if (isReadOnly()) {
            for (int i = 0; i < map.length; i += 2) {
                int itemId = map[i];
                boolean itemReadOnly = false;
                for (int readOnlyId : readOnly) {
                    if (readOnlyId == itemId) {
                        itemReadOnly = true;
                        break;
                    }
                }
                if (!itemReadOnly) {
                    menu.findItem(itemId).setVisible(false);
                }
            }
        } else {
            menu.findItem(R.id.action_clone_project).setVisible(false);
        }
        // Snapshots need on-device rendering, so the action is hidden and disabled when the
        // configuration turns it off.
        if (!configuration.enableRenderOnDevice()) {
            menu.findItem(R.id.action_snapshot).setVisible(false).setEnabled(false);
        }
    }

    /**
     * Each vector is loaded once per resource id and reused. Only the tint is applied per call,
     * with the color requested each time.
     */
    private Drawable getMenuIcon(Context context, @DrawableRes int icon, Integer color) {
        if (iconCache.get(icon) == null) {
            iconCache.put(icon, com.obrera.library.widget.drawable.Drawable.vector(context, icon, null));
        }
        return com.obrera.library.widget.drawable.Drawable.tint(iconCache.get(icon), color);
    }

    /**
     * Shows item actions for the editor's selection and returns whether anything is selected;
     * editor must be attached. Flip applies to ItemNs items other than windows, though doors
     * qualify. Show, hide and split apply only to non-ruler walls in a room, and split only in 2D.
     * Delete is hidden for non-ruler walls and points.
     */
    private boolean setupItemMenu(Menu menu) {
        final Item item = editor.getSelectedItem();
        boolean visible = item != null;

        boolean visibleFlip = visible && item instanceof ItemNs && (!(item instanceof ItemWindow) || item instanceof ItemDoor),
                visibleShowHide = visible && item instanceof ItemWall && !(item instanceof ItemRuler) && item.getParentItem() instanceof ItemRoom;

        menu.findItem(R.id.action_item_info).setVisible(visible).setVisible(builtInDataManager.hasInfo(item));
        menu.findItem(R.id.action_item_paint).setVisible(visible).setEnabled(!editorPopupBuilder.isOpen(viewItemProperties));
        menu.findItem(R.id.action_item_open_close).setVisible(visible && isEditor3D() && (item instanceof ItemDoor || item instanceof ItemOpenClose));
        menu.findItem(R.id.action_item_clone).setVisible(visible && getCanClone(item));
        menu.findItem(R.id.action_item_flip_vertical).setVisible(visibleFlip);
        menu.findItem(R.id.action_item_flip_horizontal).setVisible(visibleFlip);
        menu.findItem(R.id.action_item_split_wall).setVisible(visible && !isEditor3D() && visibleShowHide);
        menu.findItem(R.id.action_item_show).setVisible(visibleShowHide && ((ItemWall) item).hidden);
        menu.findItem(R.id.action_item_hide).setVisible(visibleShowHide && !((ItemWall) item).hidden);
        menu.findItem(R.id.action_item_delete).setVisible(visible && !((item instanceof ItemWall && !(item instanceof ItemRuler)) || item instanceof ItemPoint));
        menu.findItem(R.id.separator_1).setVisible(visible);
        return visible;
    }

    /**
     * The editor state is captured before stop disposes the editor. Cardboard gets the full state,
     * while a 2D/3D switch carries only the catalog state. Read-only projects are reopened from
     * their uri with the previous request chain. Editable ones are reopened from the model with
     * the 3D flag inverted. Navigation happens only after stop completes, and errors are ignored.
     */
    private void changeMode(final boolean cardboard) {
        if (!stopping) {
            requestedModeSwitch = true;
            final Bundle editorState = getEditorState();
            stop(false).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    Bundle bundleEditorState, bundleActivity;
                    ContentRequest activeEvent = menuManager.getActiveEvent();
                    if (cardboard) {
                        bundleEditorState = editorState;
                    } else {
                        bundleEditorState = new Bundle();
                        bundleEditorState.putBundle("editor_catalog", editorState.getBundle("editor_catalog"));
                    }
                    if (cardboard) {
                        Long id = model == null ? null : model.getId();
                        bundleActivity = new Bundle();
                        ContentRequestBuilder contentRequestBuilder;
                        if (isReadOnly()) {
                            String projectUri = setupArguments.getString("project_uri");
                            String title = setupArguments.getString("project_title");
                            contentRequestBuilder = new ContentRequestBuilder(projectUri, setupArguments.getString("project_uri_share"), title, isEditor3D(), bundleEditorState).setPrevious(activeEvent.previous);
                            bundleActivity.putString("project_title", title);
                            bundleActivity.putString("project_uri", projectUri);
                        } else {
                            contentRequestBuilder = new ContentRequestBuilder(id, activeEvent.title, null, isEditor3D(), bundleEditorState);
                            bundleActivity.putString("id", id == null ? null : String.valueOf(id));
                        }
                        // Cardboard opens as a separate activity. The bundle carries either the
                        // project uri and title or the project id as a string, null when the
                        // project has no id.
                        FragmentControllerActivitySwitch.switchToActivity(Project3DCardboard.class, contentRequestBuilder.build(), bundleActivity);
                    } else if (isReadOnly()) {
                        new ContentRequestBuilder(
                                setupArguments.getString("project_uri"),
                                setupArguments.getString("project_uri_share"),
                                setupArguments.getString("project_title"),
                                !isEditor3D(), bundleEditorState
                        ).setPrevious(activeEvent.previous).request();
                    } else {
                        new ContentRequestBuilder(model, !isEditor3D(), bundleEditorState, false).request();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Void aVoid) {
                }
            });
        }
        invalidateOptionsMenu();
    }

    /**
     * Clicks are ignored while stopping or while a selection or gesture is running, and also when
     * the activity, toolbar or enabled state is missing. Returns true only for ids handled below.
     * The anchor is the toolbar view of the clicked item and is used to position the floors popup.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        synchronized (lock) {
            if (stopping || editorActionsInProgress != 0) {
                return false;
            }
        }
        final Activity activity;
        if ((activity = getActivity()) == null) {
            return false;
        }
        final View toolbar;
        if ((toolbar = activity.findViewById(R.id.toolbar)) == null) {
            return false;
        }
        final Item selected = editor.getSelectedItem();
        final View anchor = toolbar.findViewById(menuItem.getItemId());
        if (!menuItem.isEnabled()) {
            return false;
        }
        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_clone_project) {
            // The long-action state is cleared here only on error; on success the app navigates to
            // the duplicated project.
            helperPreloader.setExecutingLongAction(true);
            projectManager.duplicate(userManager.getLoggedIn(), getActivity(), model).subscribe(new Subscriber<Project>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    HelperMessage.showManagerError(getActivity(), e);
                    helperPreloader.setExecutingLongAction(false);
                }

                @Override
                public void onNext(Project project) {
                    new ContentRequestBuilder(project, false, null, true).request();
                }
            });

        } else if (itemId == R.id.action_save_to_file) {
            // Unpaid users in a configuration where purchase does not unlock items get an
            // immediate save and a purchase prompt carrying the editor state, instead of the file
            // export.
            if (!configuration.purchaseUnlocksItems() && !userManager.getIsPaidFromAnySource(userManager.getLoggedIn())) {
                saveProject(false);
                PurchaseRequiredMessage.show(bus, getEditorState(), true, false);
            } else {
                saveProjectToFile();
            }
        } else if (itemId == R.id.action_view_mode_cardboard) {
            changeMode(true);
        } else if (itemId == R.id.action_view_mode) {
            changeMode(false);
        } else if (itemId == R.id.action_item_info) {
            ItemInfo.show(bus, builtInDataManager, selected);
        } else if (itemId == R.id.action_item_paint) {
            // Paint opens the properties popup only when both the item permission and the
            // edit-purchase checks pass.
            if (canExecuteItemActionPaint(selected)) {
                showProperties(selected);
            }
        } else if (itemId == R.id.action_item_show || itemId == R.id.action_item_hide) {
            if (selected != null) {
                toggleVisible(selected);
                invalidateOptionsMenu();
            }
        } else if (itemId == R.id.action_item_delete) {
            if (selected != null) {
                delete(selected);
                invalidateOptionsMenu();
            }
        } else if (itemId == R.id.action_item_clone) {
            if (canExecuteItemAction(selected)) {
                clone(selected);
                invalidateOptionsMenu();
            }
        } else if (itemId == R.id.action_item_flip_vertical || itemId == R.id.action_item_flip_horizontal) {
            if (canExecuteItemAction(selected)) {
                flip(selected, menuItem.getItemId() == R.id.action_item_flip_vertical);
            }
        } else if (itemId == R.id.action_item_split_wall) {
            if (selected != null) {
                splitWall(selected);
            }
        } else if (itemId == R.id.action_item_open_close) {
            if (canExecuteItemAction(selected)) {
                toggleClosed(selected);
            }
        } else if (itemId == R.id.action_undo || itemId == R.id.action_redo) {
            // Undo and redo go through the bus as a history event rather than calling historyGo
            // directly.
            bus.post(new ProjectHistoryGoEvent(menuItem.getItemId() == R.id.action_undo));
        } else if (itemId == R.id.action_snapshot) {
            requestSnapshot();
        } else if (itemId == R.id.action_floors) {
            editorPopupBuilder.buildFloors(activity, anchor, item, isReadOnly());
        } else if (itemId == R.id.action_settings) {
            Bundle bundle = new Bundle();
            // Settings receives the project id as a string, or null for an unsaved project,
            // together with the current view options. model must be loaded.
            bundle.putString("id", model.getId() == null ? null : String.valueOf(model.getId()));
            bundle.putBundle("viewOptions", getViewOptions().toBundle());
            bus.post(new DialogEvent<>(ProjectSettings.class, bundle));
        } else if (itemId == R.id.action_share) {
            ShareEvent event;
            // Read-only projects share their public uri. Logged-in users share the project record.
            // Anyone else shares a store link to the app.
            if (isReadOnly()) {
                event = new ShareEvent(activity, setupArguments.getString("project_title"), setupArguments.getString("project_uri_share"));
            } else if (userManager.getIsLoggedIn()) {
                event = new ShareEvent(activity, model, projectManager);
            } else {
                String titleApp = activity.getString(R.string.app_name_full);
                event = new ShareEvent(
                        activity.getString(R.string.subject_share_app, titleApp),
                        activity.getString(R.string.uri_play_store_app, activity.getPackageName()),
                        null,
                        activity.getString(R.string.title_share_app, titleApp)
                );
            }
            bus.post(event);
        } else if (itemId == R.id.action_add_ruler) {
            View view;
            ItemFloor floor = item == null ? null : item.getActiveFloor();
            // 2D only, and only with an active floor. For a 1000×600 view the start is (500, 300)
            // shifted to (250, 300) and the end is (500, 300), so the ruler spans a quarter of the
            // view width before projection into scene space. Rulers bypass history.
            if (editor != null && !isEditor3D() && (view = getView()) != null && floor != null) {
                PointF start = new PointF(view.getWidth() / 2, view.getHeight() / 2), end = new PointF(start.x, start.y);
                start.x -= start.x / 2;
                start = editor.project(start);
                end = editor.project(end);
                ItemRuler ruler = new ItemRuler(new Vector2(start.x, start.y), new Vector2(end.x, end.y), floor);
                getRulers().add(ruler);
                repaint();
            }
        } else if (itemId == R.id.action_wishlist_items) {
            WishList.show(bus, item);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Item permission is checked first. ItemNs items also need payment when the configuration
     * requires it; otherwise a catalog purchase is offered and false is returned.
     */
    private boolean canExecuteItemActionPaint(Item item) {
        if (canExecuteItemAction(item)) {
            if (item instanceof ItemNs && configuration.purchaseRequiredToEditItemNs() && !userManager.getIsPaidFromAnySource(userManager.getLoggedIn())) {
                bus.post(new PurchaseEvent(ProductSkuType.TYPE_CATALOG, null));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A null item is never allowed. When the user cannot use an item, a catalog purchase event is
     * posted, with the model id for ItemNs items.
     */
    private boolean canExecuteItemAction(Item item) {
        boolean allowed;
        if (item == null) {
            allowed = false;
        } else {
            allowed = userManager.getCanUseItem(userManager.getLoggedIn(), item);
            if (!allowed) {
                bus.post(new PurchaseEvent(ProductSkuType.TYPE_CATALOG, item instanceof ItemNs ? ((ItemNs) item).getModelId() : null));
            }
        }
        return allowed;
    }

    /**
     * Runs on the view's queue. Without an editor or render camera, the cover and long-action
     * state are cleared and nothing else happens. Otherwise the scene is rendered on the thread
     * pool, the project is serialized and the bitmap is written to a temporary file. Then the
     * snapshot screen opens with camera, screenshot and project data. Every failure goes through
     * showError, which resets the UI on the main thread.
     */
    private void requestSnapshot() {
        final View view;
        if ((view = getView()) == null) {
            return;
        }
        preloaderCover.get().show(R.string.creating_screenshot, true);
        helperPreloader.setExecutingLongAction(true);
        view.post(() -> {
            final Editor editor = this.editor;
            final RenderCamera renderCamera = editor == null ? null : editor.getRenderCamera();
            if (renderCamera == null) {
                preloaderCover.get().hide();
                helperPreloader.setExecutingLongAction(false);
            } else {
                editor.renderToImage().subscribeOn(SchedulersExtended.threadPool()).subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        showError(throwable);
                    }

                    private void showError(Throwable throwable) {
                        view.post(() -> {
                            HelperMessage.showManagerError(getActivity(), throwable);
                            preloaderCover.get().hide();
                            helperPreloader.setExecutingLongAction(false);
                        });
                    }

                    @Override
                    public void onNext(final Bitmap bitmap) {
                        projectManager.itemProjectToData(item).subscribe(new Subscriber<byte[]>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                showError(throwable);
                            }

                            @Override
                            public void onNext(byte[] bytes) {
                                final ContentRequest activeEvent = menuManager.getActiveEvent();
                                // The active screen's arguments get the current editor state, so
                                // returning from the snapshot screen restores the editor. A new
                                // bundle is used when the screen has none.
                                final Bundle argumentsPrevious = activeEvent.content.arguments == null ? new Bundle() : activeEvent.content.arguments;
                                argumentsPrevious.putBundle("editor", getEditorState());
                                final Bundle arguments = new Bundle();
                                // Saved projects are passed by id. Unsaved ones travel as the
                                // serialized bytes.
                                if (model.getId() != null) {
                                    arguments.putLong("project", model.getId());
                                } else {
                                    arguments.putByteArray("project_data", bytes);
                                }
                                arguments.putBundle("from", renderCamera.toBundle());
                                RxUtils.<String>backgroundNewThread(subscriber -> {
                                    subscriber.onNext(Image.saveTemporaryBitmap(getActivity(), bitmap));
                                    subscriber.onCompleted();
                                }).subscribe(new Subscriber<String>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        showError(e);
                                    }

                                    @Override
                                    public void onNext(String bitmapTemp) {
                                        arguments.putString("screenshot", bitmapTemp);
                                        new ContentRequestBuilder(SnapshotSetup.class, arguments)
                                                .setPrevious(new ContentRequestBuilder(activeEvent.content.fragmentClass, argumentsPrevious)
                                                        .setPrevious(activeEvent.previous)
                                                        .setTitle(activeEvent.title))
                                                .request();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * False until an editor is attached, so code calling it before setEditor sees 2D.
     */
    boolean isEditor3D() {
        return editor != null && editor instanceof Editor3D;
    }

    public ProjectRulers getRulers() {
        return projectResources.rulers(model);
    }

    /**
     * Packs the editor and catalog states under the same keys that onRestoreInstanceState reads.
     * Missing parts are stored as null.
     */
    public Bundle getEditorState() {
        Bundle bundle = new Bundle();
        bundle.putBundle("editor_state", editor == null ? null : editor.getState());
        bundle.putBundle("editor_catalog", catalogViewHelper != null ? catalogViewHelper.getState() : null);
        return bundle;
    }

    public void onSaveInstanceState(final Bundle bundle) {
        bundle.putBundle("editor", getEditorState());
    }

    /**
     * Editor state waits in editorState if no editor is attached yet, and catalog state always
     * waits for setup. A bundle without the "editor" key restores nothing.
     */
    public void onRestoreInstanceState(Bundle bundle) {
        Bundle bundleLocal = bundle.getBundle("editor");
        if (bundleLocal != null) {
            if (bundleLocal.containsKey("editor_state")) {
                final Editor editor = this.editor;
                final Bundle editorState = bundleLocal.getBundle("editor_state");
                if (editor == null) {
                    this.editorState = editorState;
                } else {
                    editor.setState(editorState);
                }
            }
            if (bundleLocal.containsKey("editor_catalog")) {
                catalogViewHelperState = bundleLocal.getBundle("editor_catalog");
            }
        }
    }

    /**
     * Posts an undoable pair that turns object display on, only when objects are currently hidden.
     */
    public void setViewOptionShowObjects() {
        final ProjectViewOptions projectViewOptions = projectResources.viewOptions(model);
        if (projectViewOptions != null) {
            final ViewOptions oldViewOptions;
            if (!(oldViewOptions = projectViewOptions.viewOptions).objects) {
                bus.post(new EditorHistoryChangedEvent(new ViewOptionChangeAction(new ViewOptions.Builder(oldViewOptions).setObjects(true).build()), new ViewOptionChangeAction(oldViewOptions)));
            }
        }
    }

    /**
     * Equal options are ignored. Hiding objects clears the selection of ItemPr or ItemNs items so
     * that nothing hidden stays selected. The 2D editor repaints, the 3D editor is notified, and
     * joystick visibility is re-evaluated.
     */
    public void setViewOptions(ViewOptions viewOptions) {
        ProjectViewOptions projectViewOptions = projectResources.viewOptions(model);
        if (projectViewOptions != null && !projectViewOptions.viewOptions.equals(viewOptions)) {
            projectViewOptions.viewOptions = viewOptions;
            Editor editor;
            if ((editor = this.editor) != null) {
                Item item;
                if ((item = editor.getSelectedItem()) != null && !viewOptions.objects && (item instanceof ItemPr || item instanceof ItemNs)) {
                    select(null);
                }
                repaint();
                if (isEditor3D()) {
                    ((Editor3D) editor).onViewOptionsUpdated();
                }
            }
            resetVirtualJoystick();
        }
    }

    /**
     * Reposts itself on the main thread when needed and needs a view and loaded options. Both pads
     * are hidden first, and the left margin applies only in 3D. The left pad appears when the
     * joystick option or 3D first-person navigation is on, nothing is loading, an editor exists
     * and the mode switch is closed. The right pad appears only in 3D. Slot 0 gets the left pad
     * and slot 1 the right, or null.
     */
    private void resetVirtualJoystick() {
        final View view;
        final ViewOptions viewOptions;
        if ((view = getView()) == null || (viewOptions = getViewOptions()) == null) {
            return;
        }
        if (!com.obrera.library.services.utility.System.getIsMainThread()) {
            view.post(this::resetVirtualJoystick);
            return;
        }
        final Editor editor = this.editor;
        final VirtualJoystickView left = (VirtualJoystickView) view.findViewById(R.id.joystick_left),
                right = (VirtualJoystickView) view.findViewById(R.id.joystick_right);
        right.setVisibility(View.GONE);
        left.setVisibility(View.GONE);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) left.getLayoutParams();
        int margin = isEditor3D() ? view.getResources().getDimensionPixelSize(R.dimen.joystick_margin_3d) : 0;
        params.rightMargin = margin;
        params.leftMargin = margin;
        left.setLayoutParams(params);
        if ((viewOptions.virtualJoystick || (viewOptions.navigation3D == Editor3DNavigation.NAVIGATION_FIRST_PERSON && isEditor3D())) && !helperPreloader.isLoadingInProgress() && editor != null) {
            if (modeSwitch == null || !modeSwitch.isOpen()) {
                left.setVisibility(View.VISIBLE);
            }
            if (isEditor3D()) {
                right.setVisibility(View.VISIBLE);
            }
        }
        handlers.setVirtualJoystick(0, left.getVisibility() == View.VISIBLE ? left : null);
        handlers.setVirtualJoystick(1, right.getVisibility() == View.VISIBLE ? right : null);
    }

    /**
     * Null until a project model is loaded or when no view options exist for it.
     */
    public ViewOptions getViewOptions() {
        if (model != null) {
            ProjectViewOptions projectViewOptions;
            if ((projectViewOptions = projectResources.viewOptions(model)) != null) {
                return projectViewOptions.viewOptions;
            }
        }
        return null;
    }

    /**
     * backPressed is always recorded for stop. Unpaid users in a configuration where purchase does
     * not unlock items get an immediate save and a prompt, and true is returned to consume the
     * press.
     */
    public boolean onBackPressed() {
        backPressed = true;
        if (!configuration.purchaseUnlocksItems() && !userManager.getIsPaidFromAnySource(userManager.getLoggedIn())) {
            helperProjectPersistence.save(configuration, projectManager, userManager, model, item, false);
            PurchaseRequiredMessage.show(bus, null, false, true);
            return true;
        }
        return false;
    }

    /**
     * Uses the current activity and model. stop saves the rendered preview through this method.
     */
    public Observable<File> saveProjectImage(Bitmap bitmap) {
        return projectManager.saveProjectImage(getActivity(), model, bitmap);
    }

    public void log(String action, String data) {
        logRecordManager.saveAndPost(new LogRecord(action, data)).subscribe();
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        return handlers.onGenericMotion(v, event);
    }

    /**
     * Implemented by the owning screen. Its Observable runs after the tree is repaired, and each
     * value it emits completes one load.
     */
    public interface Listener {
        Observable<Void> loadedProject(Project model, ItemProject item, Bundle state, boolean isReload);
    }
}
