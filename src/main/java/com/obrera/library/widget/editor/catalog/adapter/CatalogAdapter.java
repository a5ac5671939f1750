/*
 * Turns a mixed list of catalog categories and catalog items into a fixed array of entries and
 * shows them in three kinds of rows: category rows, item cells and separator bars. The static
 * create method builds the entries, either in the given order or grouped with categories first.
 * The constructor then works out one shared cell size and the set of categories whose rows cannot
 * be clicked. Item holders load icons asynchronously through a BitmapTargetManager and mark items
 * locked when purchases unlock items and the user has not paid. They turn taps into clicks and
 * turn long presses or mostly horizontal scrolls into drags through HelperEditorDragItem. Every
 * click goes through the adapter's onItemClick to the single listener.
 */
package com.obrera.library.widget.editor.catalog.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.User;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.drawable.Placeholder;
import com.obrera.library.widget.editor.catalog.CatalogCategoryView;
import com.obrera.library.widget.editor.catalog.CatalogItemView;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_SEPARATOR = 2;
    private final OnItemClickListener listener;
    private final CatalogCategoryManager catalogCategoryManager;
    private final BitmapTargetManager bitmapTargetManager;
    private final HelperEditorDragItem helperEditorDragItem;
    private final ItemManager itemManager;
    /**
     * Built once by create and never changed, so a position indexes straight into it and
     * getItemCount is its length.
     */
    private final CatalogAdapterItem[] list;
    /**
     * Ids of categories whose rows are bound as not clickable unless flatCategories is set.
     * Duplicate ids can be added, which is harmless because the list is only used through
     * contains.
     */
    private final List<Long> categoriesWithChildren = new ArrayList<>();
    /**
     * True when the configuration says purchases unlock items and the logged-in user has not paid
     * from any source.
     */
    private final boolean locksEnabled;
    private final boolean flatCategories;
    private final Point catalogItemViewSize;
    /**
     * Built by the first item holder that is created and then shared by every item holder.
     */
    private Drawable placeholder = null;
    /**
     * Ids of items that stay unlocked even when locks are enabled.
     */
    private final List<String> freeModels = new ArrayList<>();

    private CatalogAdapter(
            Context context,
            BitmapTargetManager bitmapTargetManager,
            CatalogCategoryManager catalogCategoryManager,
            ItemManager itemManager,
            HelperEditorDragItem helperEditorDragItem,
            boolean locksEnabled,
            String[] freeModels,
            CatalogAdapterItem[] list,
            boolean flatCategories,
            OnItemClickListener listener) {

        this.list = list;
        this.listener = listener;
        this.catalogCategoryManager = catalogCategoryManager;
        this.itemManager = itemManager;
        this.bitmapTargetManager = bitmapTargetManager;
        this.helperEditorDragItem = helperEditorDragItem;

        if (freeModels != null) {
            Collections.addAll(this.freeModels, freeModels);
        }

        this.flatCategories = flatCategories;
        this.locksEnabled = locksEnabled;
        // This must run after list is assigned, because it scans the entries for titles.
        this.catalogItemViewSize = createCatalogItemViewSize(context.getResources());

        loadCategoriesWithChildren();
    }

    /**
     * The width is always catalog_item_image_width. The height is
     * catalog_item_image_height_with_title if any item has a non-empty metadata title, and
     * otherwise equals the width, so cells are square. Every cell gets the same height, so the
     * rows line up.
     */
    private Point createCatalogItemViewSize(Resources resources) {

        boolean hasTitle = false;
        for (CatalogAdapterItem model : list) {
            if (model.item != null && model.item.metadata != null && model.item.metadata.title != null && !model.item.metadata.title.isEmpty()) {
                hasTitle = true;
                break;
            }
        }

        return new Point(
                (int) resources.getDimension(R.dimen.catalog_item_image_width),
                (int) resources.getDimension(hasTitle
                        ? R.dimen.catalog_item_image_height_with_title
                        : R.dimen.catalog_item_image_width));
    }

    /**
     * This has two modes. If any entry is an item, every category in the list is recorded, and the
     * method returns. Otherwise, for each category it looks for a different category object in the
     * list whose id equals its parentId, and records that parent. For example, with A (id 1) and B
     * (id 2, parentId 1), checking B finds A and records 1, while A records nothing unless its own
     * parent is listed.
     */
    private void loadCategoriesWithChildren() {
        //Load ids of categories that have children
        for (CatalogAdapterItem model : this.list) {
            if (model.item != null) {
                for (CatalogAdapterItem item : this.list) {
                    if (item.category != null) {
                        this.categoriesWithChildren.add(item.category.id);
                    }
                }
                // The early return skips the parent scan below, so the two modes never mix.
                return;
            }
        }
        for (CatalogAdapterItem i1 : this.list) {
            if (i1.category != null) {
                CatalogCategory m1 = i1.category;
                for (CatalogAdapterItem i2 : this.list) {
                    if (i2.category != null) {
                        CatalogCategory m2 = i2.category;
                        if (m2 != m1 && m2.id == m1.parentId) {
                            this.categoriesWithChildren.add(m2.id);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.list.length;
    }

    @Override
    public int getItemViewType(int position) {
        CatalogAdapterItem item = this.list[position];
        // An entry with neither a category nor an item is a separator; otherwise a null category
        // means the entry is an item.
        return item.isSeparator() ? VIEW_TYPE_SEPARATOR : item.category == null ? VIEW_TYPE_ITEM : VIEW_TYPE_CATEGORY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_SEPARATOR) {
            holder = new ViewHolderSeparator(parent);
        } else if (viewType == VIEW_TYPE_CATEGORY) {
            holder = new ViewHolderCategory(parent, this);
        } else {
            if (this.placeholder == null) {
                this.placeholder = Placeholder.average(parent.getContext());
            }
            holder = new ViewHolderItem(parent, this, this.helperEditorDragItem, this.placeholder, this.catalogItemViewSize, this.locksEnabled, this.freeModels);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CatalogAdapterItem item = this.list[position];
        // Category entries always carry a category, so item.category.id is set here. A row is
        // clickable when categories are flat or the category is not in categoriesWithChildren.
        if (holder instanceof ViewHolderCategory) {
            ((ViewHolderCategory) holder).bind(
                    this.bitmapTargetManager,
                    this.catalogCategoryManager,
                    item,
                    flatCategories || !this.categoriesWithChildren.contains(item.category.id),
                    flatCategories);
        } else if (holder instanceof ViewHolderItem) {
            ((ViewHolderItem) holder).bind(this.bitmapTargetManager, this.itemManager, item);
        }
    }

    public int getSpanSize(int position) {
        // An item takes 1 of the grid's 2 columns and every other row takes both. A position past
        // the end gives 0.
        return position < this.list.length ? getItemViewType(position) == VIEW_TYPE_ITEM ? 1 : 2 : 0;
    }

    private void onItemClick(CatalogAdapterItem item, boolean locked, boolean onTitle) {
        // Clicks are dropped when there is no listener or when a holder has not been bound yet and
        // its item is still null.
        if (this.listener != null && item != null) {
            this.listener.onItemClick(item, locked, onTitle);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(CatalogAdapterItem item, boolean locked, boolean onTitle);
    }

    /**
     * One row's data: exactly one of category and item is set, or neither for a separator.
     */
    public static class CatalogAdapterItem {
        public final CatalogCategory category;
        public final CatalogItem item;

        private CatalogAdapterItem(CatalogCategory model) {
            this.category = model;
            this.item = null;

        }

        private CatalogAdapterItem(CatalogItem model) {
            this.item = model;
            this.category = null;
        }

        private boolean isSeparator() {
            return this.item == null && this.category == null;
        }

        private CatalogAdapterItem() {
            // The cast selects the item constructor for null, so both fields end up null and
            // isSeparator returns true.
            this((CatalogItem) null);
        }

        public static CatalogAdapterItem create(Object model) {
            // Any model that is neither a CatalogCategory nor a CatalogItem, including null,
            // becomes a separator.
            return model instanceof CatalogCategory
                    ? new CatalogAdapterItem((CatalogCategory) model)
                    : model instanceof CatalogItem
                    ? new CatalogAdapterItem((CatalogItem) model)
                    : new CatalogAdapterItem();
        }
    }

    private static class ViewHolderCategory extends RecyclerView.ViewHolder {
        private final CatalogCategoryView view;
        private final View.OnClickListener listener;
        private BitmapTarget target = null;
        private CatalogAdapterItem item = null;

        private ViewHolderCategory(@NonNull View parent, final CatalogAdapter adapter) {
            super(new CatalogCategoryView(parent.getContext()));

            // Category rows fill the full width and are drawer_button_size tall.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) parent.getResources().getDimension(R.dimen.drawer_button_size));
            this.view = (CatalogCategoryView) this.itemView;
            this.view.setLayoutParams(params);

            // The listener reads this.item when the click happens, so it reports whatever entry
            // was bound most recently.
            listener = (v) -> adapter.onItemClick(this.item, false, false);
        }

        private void bind(
                BitmapTargetManager bitmapTargetManager,
                CatalogCategoryManager catalogCategoryManager,
                CatalogAdapterItem item, boolean clickable, boolean flatCategories) {
            // Drops the target registered for the previous category before this holder is reused
            // for another one.
            bitmapTargetManager.unregister(target);
            this.item = item;
            // setCategory returns the image target for this category. It is registered and kept so
            // that the next bind can unregister it.
            this.target = bitmapTargetManager.register(this.view.setCategory(item.category, catalogCategoryManager, flatCategories || clickable, flatCategories));
            // A non-clickable row gets no listener and is also marked not clickable, so taps on it
            // do nothing.
            this.view.setOnClickListener(clickable ? this.listener : null);
            this.view.setClickable(clickable);
        }
    }

    private static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final CatalogItemView view;
        private final CatalogAdapter adapter;
        private final Drawable placeholder;
        private GestureDetector gestureDetector;
        private View.DragShadowBuilder dragShadowBuilder;
        /**
         * Set when ACTION_DOWN lands on a locked cell and cleared on ACTION_UP. Only an UP that
         * follows such a DOWN counts as a click on a locked item.
         */
        private boolean clickedOnLocked = false;
        private BitmapTarget target;
        private CatalogAdapterItem item;
        /**
         * The image currently shown in the cell, which the drag shadow draws.
         */
        protected Drawable drawable;
        private final boolean locksEnabled;
        private final Point catalogItemViewSize;
        private final List<String> freeModels;


        private ViewHolderItem(
                View parent,
                CatalogAdapter adapter,
                HelperEditorDragItem helperEditorDragItem,
                Drawable placeholder,
                Point catalogItemViewSize,
                boolean locksEnabled,
                List<String> freeModels) {

            super(new CatalogItemView(parent.getContext()));

            this.locksEnabled = locksEnabled;
            this.freeModels = freeModels;
            this.placeholder = placeholder;
            this.adapter = adapter;

            this.catalogItemViewSize = catalogItemViewSize;

            this.view = (CatalogItemView) this.itemView;

            this.dragShadowBuilder = new View.DragShadowBuilder() {
                @Override
                public void onProvideShadowMetrics(@NonNull Point size, @NonNull Point touch) {
                    // The shadow is the size of one cell, with the touch point at its center; for
                    // a 100 by 140 cell the touch point is (50, 70).
                    size.set(ViewHolderItem.this.catalogItemViewSize.x, ViewHolderItem.this.catalogItemViewSize.y);
                    touch.set(size.x / 2, size.y / 2);
                }

                @Override
                public void onDrawShadow(@NonNull Canvas canvas) {
                    // The drawable is stretched to the canvas clip only for this draw, and its
                    // bounds are then restored, because the same object is still shown in the
                    // cell.
                    Rect bounds = new Rect(drawable.getBounds());
                    drawable.setBounds(canvas.getClipBounds());
                    drawable.draw(canvas);
                    drawable.setBounds(bounds);
                }
            };

            this.gestureDetector = new GestureDetector(this.view.getContext(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on down lets the detector receive the rest of the gesture.
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onClicked(e);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // A scroll starts a drag only when horizontal movement is more than double the
                    // vertical, so vertical scrolls still scroll the list.
                    boolean doubleHorizontal = Math.abs(distanceX) > 2 * Math.abs(distanceY);
                    return doubleHorizontal && startDrag(helperEditorDragItem);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press starts a drag whatever the direction of movement.
                    startDrag(helperEditorDragItem);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });


            this.view.setLayoutParams(new RecyclerView.LayoutParams(catalogItemViewSize.x, catalogItemViewSize.y));
            // Locked cells bypass the gesture detector, so they can never be dragged. DOWN is
            // consumed and CANCEL is swallowed while a press is active. UP clears the flag and
            // reports a click with locked set to true, and any other event returns false.
            this.view.setOnTouchListener((v1, event) -> {
                if (getIsLocked()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        clickedOnLocked = true;
                        return true;
                    } else if (clickedOnLocked) {
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            clickedOnLocked = false;
                            onClicked(event);
                            return true;
                        }
                    }
                    return false;
                } else {
                    // Unlocked cells hand every event to the detector, which turns taps into
                    // clicks and scrolls or long presses into drags.
                    return gestureDetector.onTouchEvent(event);
                }
            });
            // Touches are consumed before the view's own click handling, so this listener is
            // reached through performClick. No MotionEvent exists in that case, so null is passed
            // for the title check.
            this.view.setOnClickListener((view) -> onClicked(null));
        }

        private boolean getIsLocked() {
            // Reads the lock state that the last bind stored on the view.
            return this.view.getLocked();
        }

        private boolean getIsLocked(CatalogAdapterItem item) {
            // Computes the lock from the entry itself. The entry must hold an item; the item is
            // locked only when locks are enabled, it is not marked free and its id is not in
            // freeModels.
            return this.locksEnabled && !item.item.free && !freeModels.contains(item.item.id);
        }

        /**
         * Returns true while this view is already being dragged, so an ongoing scroll stays
         * consumed. Otherwise a drag starts only for an unlocked item whose view is attached to a
         * window, meaning it has a window token.
         */
        private boolean startDrag(HelperEditorDragItem helperEditorDragItem) {
            if (!helperEditorDragItem.isDragging(this.view)) {
                if (!getIsLocked(this.item) && view.getWindowToken() != null) {
                    helperEditorDragItem.startDrag(this.view, this.item.item, dragShadowBuilder);
                    return true;
                }
                return false;
            }
            return true;
        }

        private void setImageDrawable(Drawable drawable) {
            if (drawable != null) {
                // The bounds are a square with the side equal to the cell width, even when the
                // cell is taller; for a 100 by 140 cell they are 100 by 100.
                drawable.setBounds(0, 0, catalogItemViewSize.x, catalogItemViewSize.x);
            }
            this.drawable = drawable;
        }

        private void onClicked(MotionEvent event) {
            this.adapter.onItemClick(this.item, this.getIsLocked(), this.view.isEventOnTitle(event));
        }

        public void bind(BitmapTargetManager bitmapTargetManager, ItemManager itemManager, CatalogAdapterItem item) {
            // Binding the same entry again does nothing, so its icon is not reloaded.
            if (this.item != item) {
                this.item = item;
                bitmapTargetManager.unregister(this.target);
                this.view.setLocked(getIsLocked(item));
                // The placeholder is shown until the icon arrives.
                this.drawable = this.placeholder;
                this.view.setImageDrawable(this.drawable);

                this.view.setTitle(item.item.metadata == null ? null : item.item.metadata.title);
                setImageDrawable(this.drawable);
                // The new target is stored in this.target so the next bind of a different entry
                // can unregister it.
                itemManager.getIcon(item.item, bitmapTargetManager.register(this.target = new BitmapTarget() {
                    @Override
                    public void onLoadSuccess(Bitmap bitmap) {
                        // The captured item guards against late loads: if the holder has been
                        // bound to another entry in the meantime, the bitmap is ignored.
                        if (item == ViewHolderItem.this.item) {
                            Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
                            setImageDrawable(drawable);
                            view.setImageDrawable(drawable);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Builds the entries in flat or tree order, then takes the lock rule and the user's free item
     * ids from the logged-in user.
     */
    public static CatalogAdapter create(Context context, ApplicationConfiguration configuration, List items, BitmapTargetManager bitmapTargetManager, HelperEditorDragItem helperEditorDragItem, ItemManager itemManager, UserManager userManager, CatalogCategoryManager catalogCategoryManager, boolean flatCategories, OnItemClickListener listener) {
        List<CatalogAdapterItem> list = new ArrayList<>();
        if (flatCategories) {
            createListFlatCategories(items, list);
        } else {
            createList(items, list);
        }

        User user = userManager.getLoggedIn();
        return new CatalogAdapter(
                context,
                bitmapTargetManager,
                catalogCategoryManager,
                itemManager,
                helperEditorDragItem,
                configuration.purchaseUnlocksItems() && !userManager.getIsPaidFromAnySource(user),
                userManager.getUserFreeModels(user),
                list.toArray(new CatalogAdapterItem[list.size()]),
                flatCategories,
                listener);
    }

    private static void createList(List items, List<CatalogAdapterItem> list) {
        // Keeps the models' order and maps each one to an entry; a model that is neither a
        // category nor an item becomes a separator.
        for (Object model : items) {
            CatalogAdapterItem item = CatalogAdapterItem.create(model);
            list.add(item);
        }
    }

    /**
     * Puts all categories first, then one separator if there was any category, then all items;
     * other models are dropped. For example, [item1, catA, item2, catB] becomes [catA, catB,
     * separator, item1, item2].
     */
    private static void createListFlatCategories(List models, List<CatalogAdapterItem> list) {
        for (Object model : models) {
            if (model instanceof CatalogCategory) {
                CatalogAdapterItem item = CatalogAdapterItem.create(model);
                list.add(item);
            }
        }
        if (!list.isEmpty()) {
            //Add separator between groups
            CatalogAdapterItem item = CatalogAdapterItem.create(null);
            list.add(item);
        }
        for (Object model : models) {
            if (model instanceof CatalogItem) {
                CatalogAdapterItem item = CatalogAdapterItem.create(model);
                list.add(item);
            }
        }
    }

    private static class ViewHolderSeparator extends RecyclerView.ViewHolder {
        private ViewHolderSeparator(@NonNull View parent) {
            // A plain full-width bar that is catalog_separator pixels tall and uses the tab
            // background color.
            super(new View(parent.getContext()));

            this.itemView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.background_tabs));
            this.itemView.setLayoutParams(
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            parent.getContext().getResources().getDimensionPixelSize(R.dimen.catalog_separator)));
        }
    }
}
