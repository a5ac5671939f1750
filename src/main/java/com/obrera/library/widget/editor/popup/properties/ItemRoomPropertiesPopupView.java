/*
 * A popup panel for editing one room: its height, wall thickness, room type and its floor, roof
 * and wall materials, plus a furniture-layout generator in debuggable builds. The constructor
 * injects dependencies first, because the materials adapter and the metric unit are built from
 * injected fields, then inflates the layout and wires each control. Each edit becomes a forward
 * action paired with an action holding the value from before this popup's first edit, posted
 * through the base class's postChanged so history events chain. Tapping a material opens the base
 * class's material pager, and toggling one posts a floor/ceiling visibility event.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.assistant.AssistantFactory;
import com.obrera.library.assistant.Layout;
import com.obrera.library.assistant.LayoutFurniture;
import com.obrera.library.assistant.LayoutToken;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.PropertiesInputView;
import com.obrera.library.widget.SpinnerAdapter;
import com.obrera.library.widget.editor.editaction.FloorCeilingVisibilityAction;
import com.obrera.library.widget.editor.editaction.RoomHeightAction;
import com.obrera.library.widget.editor.editaction.RoomTypeAction;
import com.obrera.library.widget.editor.editaction.WallWidthAction;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialsAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

public class ItemRoomPropertiesPopupView extends PropertiesPopupView<ItemRoom> {

    /**
     * Filled by Application.inject in the constructor and null before that call.
     */
    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected Formatter formatter;
    @Inject protected Bus bus;
    @Inject protected MetricUnitManager metricUnitManager;
    @Inject protected LogRecordManager logRecordManager;

    /**
     * Each of these is created lazily on the first change of its field and reused as the original
     * action for every later change, so the history always points back to the value the room had
     * when the popup opened.
     */
    private RoomTypeAction actionOriginalRoomType = null;
    private RoomHeightAction actionOriginalRoomHeight = null;
    private WallWidthAction actionOriginalWallWidth = null;

    /**
     * Used only by the layout generator to delete and add furniture items.
     */
    private final HelperEditor helper;
    private final MaterialsAdapter adapter;
    /**
     * Read once at construction; every conversion between centimetres and displayed values uses
     * it.
     */
    private final MetricUnit metricUnit;

    public ItemRoomPropertiesPopupView(Context context, @NonNull ItemRoom item, HelperEditor helper) {
        super(context, item);

        // Must precede the adapter and metricUnit lines, since formatter and metricUnitManager are
        // null until injection runs.
        Application.inject(this);

        setContentView(View.inflate(context, R.layout.view_properties_room, null), false);

        // bitmapTargetManager is the base class's field, already initialised when the super
        // constructor returned.
        adapter = new MaterialsAdapter(formatter, bitmapTargetManager);
        metricUnit = metricUnitManager.get();

        this.helper = helper;

        // Every setup step looks up views in the inflated content, so all must follow
        // setContentView.
        setupMaterials();
        setupRoomHeight();
        setupRoomWallsWidth();
        setupRoomType();
        setupRoomLayout();

        resetHeaderViews();
    }

    /**
     * Sets the room title and reloads the material slots; the base class also calls this when the
     * material pager closes, so the list shows any material changed there.
     */
    protected void resetHeaderViews() {
        setTitle(getResources().getString(R.string.room), null);

        resetMaterials();
    }

    // Debuggable builds only: adds a button that generates furniture layouts for the room
    private void setupRoomLayout() {
        // Returns early unless the application is marked debuggable, so release builds never get
        // the button.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }

        Button button = new Button(getContext());

        ((ViewGroup) findViewById(R.id.list_materials).getParent()).addView(button);

        button.setText("Layout");
        button.setOnClickListener(new View.OnClickListener() {

            // The factory and token are created once with the listener, so each later start
            // continues from the same token rather than beginning again.
            private final AssistantFactory factory = new AssistantFactory();
            private final LayoutToken token = factory.layoutStart(item);
            private boolean generating = false;
            // requestStop is written on click and read by the generator loop, which may run on
            // another thread, so both sides touch it under lock.
            private boolean requestStop = false;
            private final Object lock = new Object();
            // Never reset, so the label count and the one-time deletion of old furniture span
            // every start and stop.
            private int iteration = 0;

            // Fed back into helper.addItems so each new layout's history event chains onto the
            // previous one.
            private EditorHistoryChangedEvent oldEvent = null;

            private void startGenerating() {
                // Prevents a second generator loop from starting while one runs.
                if (generating) {
                    return;
                }

                generating = true;
                requestStop = false;

                RxUtils.background(true, new Observable.OnSubscribe<Layout[]>() {
                    @Override
                    public void call(Subscriber<? super Layout[]> subscriber) {
                        // The stop flag is checked before each layoutNext call, so a layout
                        // already being computed when stop is requested is still emitted before
                        // the loop ends.
                        while (true) {
                            synchronized (lock) {
                                if (requestStop) {
                                    break;
                                }
                            }

                            subscriber.onNext(factory.layoutNext(token));
                        }

                        subscriber.onCompleted();

                    }
                }).subscribe(new Subscriber<Layout[]>() {

                    // The last layout applied to the room, kept to skip repeats.
                    private Layout layoutOld = null;

                    @Override
                    public void onCompleted() {
                        generating = false;
                        button.setText("Layout");
                        button.setEnabled(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Errors are printed and then treated as completion, so the button is
                        // re-enabled either way.
                        onCompleted();
                    }

                    // Collects every ItemNs sibling whose attachedTo equals this room's uid and
                    // deletes them; with a null uid nothing matches and an empty array is passed.
                    // The parent is cast to ItemFloor.
                    private void deleteOld() {
                        List<ItemNs> objects = new ArrayList<>();
                        Item[] items = item.getParentItem().getChildren();
                        String uid = item.getUid();

                        if (uid != null) {
                            for (Item item : items) {
                                if (item instanceof ItemNs && uid.equals(((ItemNs) item).getAttachedTo())) {
                                    objects.add((ItemNs) item);
                                }
                            }
                        }

                        helper.delete(objects.toArray(new ItemNs[objects.size()]), (ItemFloor) item.getParentItem());
                    }

                    @Override
                    public void onNext(Layout[] layouts) {

                        // Because iteration is never reset, previously attached items are deleted
                        // only on the very first emission.
                        if (iteration == 0) {
                            // Delete previous attached to this room
                            deleteOld();
                        }

                        // Shows the count before incrementing: the first layout shows "(0)" and
                        // leaves iteration at 1.
                        button.setText(String.format("Stop generating (%1$s)", iteration++));

                        // Only the first layout of each emitted batch is applied.
                        Layout layout = layouts[0];

                        // A layout equal to the last applied one is skipped, so repeated results
                        // don't add duplicate furniture.
                        if (layoutOld == null || !layoutOld.equals(layout)) {
                            List<Pair<String, ItemLayout>> items = new ArrayList<>();

                            for (LayoutFurniture data : layout.furniture) {
                                ItemLayout item = new ItemLayout();

                                item.setPosition(data.layout.getPosition(new Vector2()));
                                item.setRotationY(data.layout.getRotation());

                                // Each entry pairs the furniture id, as a string, with a layout
                                // item carrying its position and Y rotation.
                                items.add(new Pair<>(String.valueOf(data.furniture.id), item));
                            }

                            oldEvent = helper.addItems(items, item, oldEvent);
                            layoutOld = layout;
                        }
                    }
                });
            }

            @Override
            public void onClick(View view) {
                // While generating, a click only requests a stop and disables the button;
                // onCompleted restores the label and re-enables it.
                if (generating) {
                    button.setText("Waiting for completion...");
                    button.setEnabled(false);

                    synchronized (lock) {
                        requestStop = true;
                    }
                } else {
                    startGenerating();
                    // The label shows the current count at once, before the first layout arrives.
                    button.setText(String.format("Stop generating (%1$s)", iteration));
                }
            }
        });
    }

    private void setupRoomHeight() {
        PropertiesInputView popup = findViewById(R.id.room_height);

        // The range 0 to 9999 is in displayed units, and the stored centimetre height is converted
        // for display.
        popup.setRange(0, 9999)
            .setValue(metricUnitManager.fromCentimeters(item.height, metricUnit), false)
            .setLabel(getResources().getString(R.string.height), metricUnit)
            .changed().subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    throw new RuntimeException(e);
                }

                @Override
                public void onNext(Integer value) {
                    // Captured before the first change is posted, so it holds the height the room
                    // had when the popup opened.
                    if (actionOriginalRoomHeight == null) {
                        actionOriginalRoomHeight = new RoomHeightAction(item.getUid(), item.height);
                    }

                    // The entered value is converted back to centimetres before it goes into the
                    // action.
                    postChanged(bus, new RoomHeightAction(item.getUid(), metricUnitManager.toCentimeters(value, metricUnit)), actionOriginalRoomHeight);
                }
            });
    }

    private void setupRoomWallsWidth() {
        PropertiesInputView popup = findViewById(R.id.room_walls_width);

        // Bounds are 5 cm and 1000 cm expressed in the display unit and truncated to int; in
        // centimetres they stay 5 and 1000.
        popup.setRange((int) metricUnitManager.fromCentimeters(5, metricUnit), (int) metricUnitManager.fromCentimeters(1000, metricUnit))
            .setValue(metricUnitManager.fromCentimeters(item.getWallsWidth(), metricUnit), false)
            .setLabel(getResources().getString(R.string.room_walls_thickness), metricUnit)
            .changed().subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    throw new RuntimeException(e);
                }

                @Override
                public void onNext(Integer value) {
                    if (actionOriginalWallWidth == null) {
                        // Unlike the height case, the original action is built from the room with
                        // a null width, not from a captured number.
                        actionOriginalWallWidth = new WallWidthAction(item, null);
                    }

                    postChanged(bus, new WallWidthAction(item, metricUnitManager.toCentimeters(value, metricUnit)), actionOriginalWallWidth);
                }
            });
    }

    private void setupRoomType() {
        final SpinnerAdapter<RoomTitle> adapter = new SpinnerAdapter<>(getContext(), builtInDataManager.getCatalogRoomTitles());
        final Spinner view = findViewById(R.id.room_type);

        // The stored type is a string; Integer.valueOf throws NumberFormatException if it isn't
        // numeric.
        int oldType = Integer.valueOf(item.getType());

        view.setAdapter(adapter);

        // Preselects the catalog entry whose id matches the room's type, without animation; with
        // no match the spinner keeps its default selection.
        for (int index = 0; index < adapter.getCount(); index++) {
            RoomTitle title = adapter.getItem(index);
            if (title != null && title.id == oldType) {
                view.setSelection(index, false);
                break;
            }
        }

        view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String newType = String.valueOf(adapter.getItem(position).id);
                // Selecting the type the room already has posts nothing, which also covers a
                // selection event for the preselected entry.
                if (newType.equals(item.getType())) {
                    return;
                }

                if (actionOriginalRoomType == null) {
                    actionOriginalRoomType = new RoomTypeAction(item.getUid(), item.getType());
                }

                postChanged(bus, new RoomTypeAction(item.getUid(), newType), actionOriginalRoomType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void resetMaterials() {
        // Four slots in the order of the titles below: floor first, then three copied from
        // getMaterials, which must hold at least three entries or arraycopy throws.
        ItemMaterial[] materials = new ItemMaterial[4];

        materials[0] = item.getMaterialFloor();

        System.arraycopy(item.getMaterials(), 0, materials, 1, 3);

        String[] titles = {
            getContext().getString(R.string.room_floor),
            getContext().getString(R.string.roof),
            getContext().getString(R.string.wall_inside),
            getContext().getString(R.string.wall_outside)
        };

        adapter.setList(materials, titles, item);
    }

    private void setupMaterials() {

        // Tapping a material swaps the main content for the base class's material pager.
        adapter.materialChanged().subscribe(new Subscriber<ItemMaterial>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                throw new RuntimeException(e);
            }

            @Override
            public void onNext(ItemMaterial itemMaterial) {
                showMaterialProperties(itemMaterial);
            }
        });

        // The forward action changes only the flag named by the toggled material ("floor" or
        // "ceil") to the new value and keeps the other at its current shown state, while the
        // original action holds both current states.
        adapter.materialToggled().subscribe(new Subscriber<Pair<ItemMaterial, Boolean>>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                // Errors are saved and posted as a log record, not rethrown.
                logRecordManager.saveAndPost(new LogRecord("room_material", null, e)).subscribe();
            }

            @Override
            public void onNext(Pair<ItemMaterial, Boolean> result) {
                if (bus != null) {
                    // Posted directly rather than through postChanged, so this event carries no
                    // link to a previous event.
                    bus.post(new EditorHistoryChangedEvent(
                        new FloorCeilingVisibilityAction(item.getUid(),
                            "floor".equals(result.first.name) ? result.second : !item.getFloorHidden(),
                            "ceil".equals(result.first.name) ? result.second: !item.getCeilingHidden()
                        ),
                        new FloorCeilingVisibilityAction(item.getUid(), !item.getFloorHidden(), !item.getCeilingHidden()
                    )));
                }
            }
        });

        resetMaterials();

        RecyclerView view = findViewById(R.id.list_materials);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

        // Room for two grid rows: (big image + title margin + 6dp) times 2; with a 100px image,
        // 10px margin and 12px for 6dp that is 244px.
        lp.height = (getResources().getDimensionPixelSize(R.dimen.material_image_big) + getResources().getDimensionPixelSize(R.dimen.title_material_margin) + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics())) * 2;

        // Two columns, so the four material slots fill a 2 by 2 grid.
        view.setLayoutManager(new GridLayoutManager(getContext(), 2));
        view.setAdapter(adapter);
        view.setLayoutParams(lp);
    }
}
