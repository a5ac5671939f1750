/*
 * Shows a popup for editing one editor item. A ViewPager holds an optional design page, with
 * either a list of material sets or a grid of materials, and a size page whose numeric inputs
 * depend on the item's type. Inputs display values in the user's metric unit and convert them back
 * to centimeters. Each change becomes an EditAction posted on the bus through postChanged, paired
 * with a baseline action that captures the state before the first edit of that kind. Wall edits
 * also refresh a label showing inner and outer lengths.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Pair;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemMaterialSets;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.wall.WallsInfoWall;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.PropertiesInputView;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.MaterialSetAction;
import com.obrera.library.widget.editor.editaction.MoveAction;
import com.obrera.library.widget.editor.editaction.RepaintAction;
import com.obrera.library.widget.editor.editaction.ResizeAction;
import com.obrera.library.widget.editor.editaction.WallWidthAction;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.helper.HelperMoveWallPoints;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialSetsAdapter;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialsAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;

public class ItemPropertiesPopupView extends PropertiesPopupView<Item> {

    /**
     * Shared scratch vector for sizes and scales. Every size method overwrites it, so its contents
     * are only meaningful within a single call.
     */
    private final Vector3 vector = new Vector3();
    /**
     * Scratch layout that item.getLayout fills before each read of scale, position or rotation.
     */
    private final ItemLayout itemLayout = new ItemLayout();
    private final MaterialsAdapter adapterMaterials;
    private final PagerAdapter adapterPager;
    private final HelperMoveWallPoints helperMoveWallPoints = new HelperMoveWallPoints();
    private final TabLayout.ViewPagerOnTabSelectedListener listenerTabSelect;
    private final MetricUnit metricUnit;

    @Inject protected Bus bus;
    @Inject protected Formatter formatter;
    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected MetricUnitManager metricUnitManager;

    /**
     * The undo baselines. Each one is created at most once, on the first edit of its kind, and is
     * then passed as the second argument of postChanged for every later edit. Repeated edits
     * therefore all share the state from before the first change.
     */
    private ResizeAction actionOriginalResize = null;
    private EditAction actionOriginalMove = null;
    private EditAction actionOriginalLength = null;
    private EditAction actionOriginalWallWidth = null;

    public ItemPropertiesPopupView(Context context, @NonNull Item item) {
        super(context, item);
        // Injection has to happen here, before the lines below. metricUnitManager and formatter
        // are null until it runs.
        Application.inject(this);
        final ViewPager viewPager = new ViewPager(context);

        setContentView(viewPager, false);

        // The unit is read once and kept in a final field, so every conversion in this popup uses
        // the unit that was active when the popup was built.
        metricUnit = metricUnitManager.get();
        adapterMaterials = new MaterialsAdapter(formatter, bitmapTargetManager);
        // The pager is built only after adapterMaterials and metricUnit are set, because the
        // materials page reuses that adapter and every input converts through that unit.
        adapterPager = createPagerAdapter();

        viewPager.setAdapter(adapterPager);
        // Selecting a tab moves the pager through listenerTabSelect, which resetHeaderViews
        // installs. Swiping the pager updates the tab layout through the page-change listener.
        listenerTabSelect = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(getViewTabLayout()));

        // Choosing a material in the grid opens that material's properties. Errors are rethrown
        // instead of being handled.
        adapterMaterials.materialChanged().subscribe(new Subscriber<ItemMaterial>() { @Override public void onCompleted() {} @Override public void onError(Throwable e) { throw new RuntimeException(e); }
            @Override public void onNext(ItemMaterial material) { showMaterialProperties(material);
            }
        });

        // This runs last because it installs listenerTabSelect and adapterPager on the tab layout,
        // and both must already exist.
        resetHeaderViews();
    }

    /**
     * Builds one or two pages. A design page comes first only if the item has a default material
     * set or a non-empty materials array. The size page is always added last.
     */
    private PagerAdapter createPagerAdapter() {
        final Pair<ItemMaterial[], String[]> data = getMaterialData();
        final List<View> views = new ArrayList<>();
        final List<String> titles = new ArrayList<>();

        // Material sets take priority over plain materials, so an item that has both shows only
        // the sets list.
        if (isMaterialSets()) {

            views.add(createMaterialSetsView((ItemNs) item));
            titles.add(getContext().getString(R.string.design));

        } else if (data.first != null && data.first.length > 0) {

            views.add(createMaterialsView());
            titles.add(getContext().getString(R.string.design));
        }

        views.add(createMainPropertiesView());
        titles.add(getContext().getString(R.string.size));

        return new ViewsPagerAdapter(views.toArray(new View[views.size()]), titles.toArray(new String[titles.size()]));
    }

    /**
     * True only for an ItemNs whose default material set exists and has a non-null materials
     * field. Every other item type gives false.
     */
    private boolean isMaterialSets() {
        ItemMaterialSet materialSet = null;
        ItemMaterialSets materialSets = (item instanceof ItemNs ? ((ItemNs) item).getMaterialSets() : null);

        if (materialSets != null) {
            materialSet = materialSets.getDefault();
        }
        return materialSet != null && materialSet.materials != null;
    }

    private View createMaterialSetsView(final ItemNs item) {
        final RecyclerView recyclerView = new RecyclerView(getContext());
        final ItemMaterialSet materialSet = item.getMaterialSet();
        // actionOld records the set that was active when the popup opened and is the undo baseline
        // for every later selection.
        final MaterialSetAction actionOld = new MaterialSetAction(item, materialSet);

        recyclerView.setAdapter(new MaterialSetsAdapter(item.getMaterialSets(), materialSet, new MaterialSetsAdapter.MaterialSetChangeListener() {
            private EditorHistoryChangedEvent previousEvent = null;

            @Override public void onMaterialSetChanged(ItemMaterialSet model) {
                // Each selection posts an event that links to the previous one, and then becomes
                // the new previous event. This chains successive selections together while keeping
                // actionOld as the baseline.
                bus.post(previousEvent = new EditorHistoryChangedEvent(new MaterialSetAction(item, model), actionOld, previousEvent));
            }
        }));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        return recyclerView;
    }

    private View createMaterialsView(){
        final RecyclerView recyclerView = new RecyclerView(getContext());

        // Materials are laid out in a two-column grid, with horizontal padding only.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(adapterMaterials);

        int padding = getResources().getDimensionPixelSize(R.dimen.editor_popup_content_padding);

        recyclerView.setPadding(padding, 0, padding, 0);

        return recyclerView;
    }

    /**
     * Adds inputs to the inflated layout according to the item's type. createInput makes visible
     * only the inputs it sets up.
     */
    private View createMainPropertiesView() {
        final View view = View.inflate(getContext(), R.layout.view_properties_item, null);

        if (item instanceof ItemNs || item instanceof ItemPr || item instanceof ItemPoint) {
            // These defaults of 100 cm are the base size when no model size is read, as for
            // ItemPr. Each displayed value is the scale times the base. For example, an ItemNs
            // with base width 80 and scaleX 1.5 shows 120 cm.
            float width = 100;
            float depth = 100;
            float height = 100;

            item.getLayout(itemLayout);

            // Points and material-set items get no width or height inputs. Each getSize call
            // refills vector before one component is read from it.
            if (!(item instanceof ItemPoint || isMaterialSets())) {
                if (item instanceof ItemNs) {
                    height = ((ItemNs) item).getSize(vector).z;
                    width = ((ItemNs) item).getSize(vector).x;
                    depth = ((ItemNs) item).getSize(vector).y;
                }

                createInput(view, R.id.input_width, R.string.width, itemLayout.getScaleX() * width)
                        .subscribe(new SubscriberValue() { @Override public void onNext(Integer value) {
                            // For windows, the width input scales width and depth together. Every
                            // other item changes only its X scale.
                            if(item instanceof ItemWindow) {
                                setItemWidthAndDepth(value);
                            } else {
                                setItemSize(value, true, false, false);
                            }
                        } });

                createInput(view, R.id.input_height, R.string.height, itemLayout.getScaleZ() * height)
                        .subscribe(new SubscriberValue() { @Override public void onNext(Integer value) { setItemSize(value, false, true, false); } });
            }

            // Only non-window ItemNs and ItemPr items get a depth input. ItemPr uses a base of
            // 100, so its scaleY times 100 is the shown depth.
            if ((item instanceof ItemNs && !(item instanceof ItemWindow)) || item instanceof ItemPr) {
                if (!isMaterialSets()) {
                    createInput(view, R.id.input_length, R.string.depth, itemLayout.getScaleY() * (item instanceof ItemPr ? 100 : depth))
                            .subscribe(new SubscriberValue() { @Override public void onNext(Integer value) {setItemSize(value, false, false, true); } });
                }
            }

            // The position starts from the layout. For a point it is replaced by the point's own
            // coordinates.
            final Vector2 position = new Vector2(itemLayout.getPositionX(), itemLayout.getPositionY());

            if (item instanceof ItemPoint) {
                ((ItemPoint) item).getPoint(position, true);
            }

            createInput(view, R.id.input_x, R.string.position_x, position.x)
                    .subscribe(new SubscriberValue() { @Override public void onNext(Integer value) { setItemPosition(value, true, false, false); } });

            createInput(view, R.id.input_y, R.string.position_y, position.y)
                    .subscribe(new SubscriberValue() { @Override public void onNext(Integer value) { setItemPosition(value, false, true, false); } });

            if (!(item instanceof ItemPoint)) {
                // Height above the floor allows negative values, -9999 to 9999, while the other
                // inputs default to 0 to 9999.
                createInput(view, R.id.input_z, R.string.above, itemLayout.getPositionZ(), -9999, 9999)
                        .subscribe(new SubscriberValue() { @Override public void onNext(Integer value) { setItemPosition(value, false, false, true); } });
            }
        } else if (!(item instanceof ItemWall)) {
            // Any item that is neither ItemNs, ItemPr, ItemPoint nor ItemWall is rejected.
            throw new RuntimeException("Invalid item: " + item.getUid() + " " + item.getClass().getName());
        }

        if (item instanceof ItemWall) {
            final ItemWall itemWall = (ItemWall) item;
            final ItemPoint[] points = itemWall.getPoints();
            final Vector2 pointA = points[0].getPoint(new Vector2(), true);
            final Vector2 pointB = points[1].getPoint(new Vector2(), true);
            final PropertiesInputView inputLength = getInput(view, R.id.input_length);

            // Only walls that are not rulers and whose parent ground is a room get a thickness
            // input, limited to the range 5 to 1000 cm converted to the current unit.
            if (!(itemWall instanceof ItemRuler) && itemWall.getParentGround() instanceof ItemRoom) {
                // The wall's width and the room's raw walls width are captured now, so the
                // baseline records the state before the first thickness edit.
                final int initialWidth = (int)((ItemWall) item).width;
                final ItemRoom itemRoom = (ItemRoom) itemWall.getParentGround();
                final int initialRoomWallsWidth = (int)itemRoom.getWallsWidthRaw();

                createInput(view, R.id.input_width, R.string.wall_thickness, initialWidth, (int)metricUnitManager.fromCentimeters(5, metricUnit), (int)metricUnitManager.fromCentimeters(1000, metricUnit))
                        .subscribe(new SubscriberValue() {
                            @Override public void onNext(Integer value)  {
                                if (actionOriginalWallWidth == null) {
                                    actionOriginalWallWidth = new WallWidthAction(itemWall, initialWidth, initialRoomWallsWidth);
                                }
                                // The new thickness is converted to centimeters and posted
                                // together with the room's current walls width.
                                postChanged(bus, new WallWidthAction(itemWall, (int)metricUnitManager.toCentimeters(value, metricUnit), (long) itemRoom.getWallsWidth()), actionOriginalWallWidth);
                                // Changing thickness alters inner and outer lengths, so the label
                                // below the length input is refreshed.
                                resetLengthLabel(itemWall, inputLength);
                            }
                        });
            }

            // The initial length is the distance between the wall's two end points. sub changes
            // pointA, but pointA is not used after this. The allowed range is 1 to 9999.
            createInput(view, R.id.input_length, R.string.wall_length_middle, pointA.sub(pointB).len(), 1, 9999)
                    .subscribe(new SubscriberValue() {
                        @Override public void onNext(Integer value) {
                            // The helper returns a pair or null. first is posted as the change,
                            // and second is kept as the baseline from the first length edit only.
                            final Pair<? extends EditAction, ? extends EditAction> actions = helperMoveWallPoints.setLength(itemWall, 1, (int) metricUnitManager.toCentimeters(value, metricUnit));

                            // Ruler changes post only a repaint, with no undo baseline.
                            if (itemWall instanceof ItemRuler) {
                                postChanged(bus, new RepaintAction((ItemRuler) itemWall), null);
                            } else if (actions != null) {
                                if (actionOriginalLength == null) {
                                    actionOriginalLength = actions.second;
                                }
                                postChanged(bus, actions.first, actionOriginalLength);
                            }
                            resetLengthLabel(itemWall, inputLength);
                        } });

            resetLengthLabel(itemWall, inputLength);
        }
        return view;
    }

    /**
     * Walls inside a ground use the ground's wall info. Rulers and walls without a ground build
     * their info from the wall alone. The label shows the top and bottom lengths converted from
     * centimeters.
     */
    private void resetLengthLabel(ItemWall item, PropertiesInputView inputLength) {
        final ItemGround itemGround = item.getParentGround();
        final WallsInfoWall wallInfo;

        if (!(item instanceof ItemRuler) && itemGround != null) {
            wallInfo = itemGround.getWallInfo(item);
        } else {
            wallInfo = new WallsInfoWall(item);
        }

        inputLength.setLabelBottom(Html.fromHtml(getContext().getString(R.string.wall_length_inner_outer,
            metricUnit.getTitleForSize(),
            metricUnitManager.fromCentimeters(wallInfo.top.length, metricUnit),
            metricUnitManager.fromCentimeters(wallInfo.bottom.length, metricUnit))));
    }

    private Observable<Integer> createInput(View view, int id, int title, float value) {
        return createInput(view, id, title, value, 0, 9999);
    }

    /**
     * The value passed in is in centimeters and is converted for display. The returned observable
     * emits values in the user's unit, which each subscriber converts back.
     */
    private Observable<Integer> createInput(View view, int id, int title, float value, int min, int max) {
        final PropertiesInputView input = getInput(view, id);

        input.setRange(min, max).setValue(metricUnitManager.fromCentimeters(value, metricUnit), false).setLabel(getContext().getString(title), metricUnit);
        input.setVisibility(View.VISIBLE);
        return input.changed();
    }

    private PropertiesInputView getInput(View view, int id) {
        return (PropertiesInputView) view.findViewById(id);
    }

    private String getItemTitle(){
        // ItemNs titles use their model id. Walls, rulers, boxes and points use string resources,
        // and any other type gets "Unknown".
        return item instanceof ItemNs ? "#" + ((ItemNs) item).getModelId() :
                item instanceof ItemWall ? getContext().getString(item instanceof ItemRuler ? R.string.ruler : R.string.wall) :
                item instanceof ItemPr ? getContext().getString(R.string.box) :
                item instanceof ItemPoint ? getContext().getString(R.string.point) : "Unknown";
    }

    /**
     * Sets the title, links the tabs to the pager, selects the first tab when one exists, and
     * reloads the materials grid.
     */
    @Override
    protected void resetHeaderViews() {
        setTitle(getItemTitle(), null);

        final com.obrera.library.widget.TabLayout tabLayout = getViewTabLayout();

        tabLayout.setOnTabSelectedListener(listenerTabSelect);
        tabLayout.setTabsFromPagerAdapter(adapterPager);
        tabLayout.setVisibility(View.VISIBLE);

        final TabLayout.Tab tab = tabLayout.getTabAt(0);

        if (tab != null) {
            tab.select();
        }
        resetMaterials();
    }

    /**
     * Returns materials and, only for walls whose parent item is a room, group titles for the
     * inside and outside. Items with no materials here, such as points, get null, and then no
     * plain materials page is built.
     */
    private Pair<ItemMaterial[], String[]> getMaterialData() {
        ItemMaterial[] materials = null;
        String[] groups = null;

        if (item instanceof ItemPr) {
            materials = ((ItemPr)item).getMaterials();
        } else if (item instanceof ItemNs) {
            materials = ((ItemNs)item).getMaterialsEditable(builtInDataManager);
        } else if (item instanceof ItemWall && item.getParentItem() instanceof ItemRoom) {
            materials = ((ItemWall)item).getMaterials();
            groups = new String[] { getContext().getString(R.string.wall_inside), getContext().getString(R.string.wall_outside) };
        }
        return new Pair<>(materials, groups);
    }

    private void resetMaterials() {
        final Pair<ItemMaterial[], String[]> data = getMaterialData();

        adapterMaterials.setList(data.first, data.second, null);
    }

    /**
     * Points use only the X and Y flags: any call without positionX sets Y. Points that belong to
     * a ruler post just a repaint of the ruler.
     */
    private void setItemPosition(int value, boolean positionX, boolean positionY, boolean positionZ) {
        if (item instanceof ItemPoint) {
            final Vector2 position = ((ItemPoint) item).getPoint(new Vector2(), true);

            // The cast to int truncates any fractional centimeters.
            int cm = (int) metricUnitManager.toCentimeters(value, metricUnit);

            if(positionX) {
                position.x = cm;
            } else {
                position.y = cm;
            }

            final Pair<? extends EditAction, ? extends EditAction> actions = helperMoveWallPoints.setPosition((ItemPoint) item, position);

            if (item.getParentItem() instanceof ItemRuler) {
                postChanged(bus, new RepaintAction((ItemRuler) item.getParentItem()), null);
            } else if (actions != null) {
                if (actionOriginalMove == null) {
                    actionOriginalMove = actions.second;
                }
                postChanged(bus, actions.first, actionOriginalMove);
            }

        } else {
            // For other items, one axis of the current position is replaced. Rotation is kept, and
            // the baseline MoveAction records the position from before the first move.
            final Vector3 positionOld = item.getLayout(itemLayout).getPosition(new Vector3());
            final Vector3 position = new Vector3(positionOld);

            final long valueReal = metricUnitManager.toCentimeters(value, metricUnit);

            if (positionX) {
                position.x = valueReal;
            } else if (positionY) {
                position.y = valueReal;
            } else if (positionZ) {
                position.z = valueReal;
            }
            if (actionOriginalMove == null) {
                actionOriginalMove = new MoveAction(item.getUid(), positionOld, itemLayout.getRotationY());
            }
            postChanged(bus, new MoveAction(item.getUid(), position, itemLayout.getRotationY()), actionOriginalMove);
        }
    }

    /**
     * Scales width and keeps the depth-to-width ratio. Example: base width 50, old scale (1, 2),
     * input 100 cm gives x = 100/50 = 2 and y = 2/1·2 = 4. The input is clamped to at least 1 cm.
     */
    private void setItemWidthAndDepth(float value) {
        if (item instanceof ItemNs) {
            final Vector3 size = ((ItemNs) item).getSize(new Vector3());
            final Vector3 old = item.getLayout(itemLayout).getScale(new Vector3());

            vector.set(old);
            vector.x = Math.max(1, metricUnitManager.toCentimeters(value, metricUnit)) / size.x;
            vector.y = old.y / old.x * vector.x;

            postItemSizeAction(vector, old);
        }
    }

    /**
     * The flags are in the order X, Z, Y. The new scale is the input in centimeters, clamped to at
     * least 1, divided by the base size: the ItemNs model size on that axis, or 100 otherwise.
     * Example: an ItemPr depth of 250 cm gives scaleY 2.5.
     */
    private void setItemSize(int value, boolean sizeX, boolean sizeZ, boolean sizeY) {
        float size = 100;

        if (item instanceof ItemNs) {
            ((ItemNs) item).getSize(vector);

            if (sizeX) {
                size = vector.x;
            } else if (sizeZ) {
                size = vector.z;
            } else {
                size = vector.y;
            }
        }
        size = Math.max(1, metricUnitManager.toCentimeters(value, metricUnit)) / size;
        final Vector3 old = item.getLayout(itemLayout).getScale(new Vector3());

        vector.set(old);

        if (sizeX) {
            vector.x = size;
        } else if (sizeZ) {
            vector.z = size;
        } else if (sizeY) {
            vector.y = size;
        }
        postItemSizeAction(vector, old);
    }

    /**
     * The first resize stores the scale from before that edit as the baseline. Every resize then
     * posts the new scale against that baseline.
     */
    private void postItemSizeAction(Vector3 size, Vector3 sizeOld) {
        if (actionOriginalResize == null) {
            actionOriginalResize = new ResizeAction(item.getUid(), sizeOld);
        }
        postChanged(bus, new ResizeAction(item.getUid(), size), actionOriginalResize);
    }

    /**
     * Base for input subscribers. Completion is ignored and errors are rethrown, so subclasses
     * only need to implement onNext.
     */
    private abstract static class SubscriberValue extends Subscriber<Integer> { @Override public void onCompleted() {} @Override public void onError(Throwable e) { throw new RuntimeException(e); } }
}
