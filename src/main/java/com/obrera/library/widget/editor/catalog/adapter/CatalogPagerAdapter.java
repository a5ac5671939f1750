/*
 * Pages through a fixed array of root catalog categories, giving each page a view inflated from
 * view_catalog_tab that is tagged with its position as the page key. Page views are always found
 * again by scanning the container for that tag. setCategory fills a page's RecyclerView with a new
 * CatalogAdapter for the chosen category. It first tears down the BitmapTargetManager and
 * bookkeeping kept for the adapter it replaces, then records the new adapter's manager and active
 * category, and finally emits on the categoryChanged subject. destroy empties every per-adapter
 * map.
 */
package com.obrera.library.widget.editor.catalog.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.catalog.CatalogLoader;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;

public class CatalogPagerAdapter extends PagerAdapter {
    private final Context context;
    private final CatalogCategoryManager catalogCategoryManager;
    private final CatalogCategory[] list;
    private final CatalogLoader loader;
    private final HelperEditorDragItem helperEditorDragItem;
    /**
     * These three maps are keyed by the adapter that is currently set on a page's RecyclerView.
     */
    private final Map<RecyclerView.Adapter, BitmapTargetManager> targets = new HashMap<>();
    private final Map<RecyclerView.Adapter, Subscription> subscriptions = new HashMap<>();
    private final Map<RecyclerView.Adapter, CatalogCategory> activeCategory = new HashMap<>();
    /**
     * Emits null after each setCategory call, as a signal that some page changed category.
     */
    private final PublishSubject<CatalogCategory> subject = PublishSubject.create();
    private final ApplicationConfiguration configuration;

    public CatalogPagerAdapter(
            Context context,
            List<CatalogCategory> list,
            CatalogCategoryManager catalogCategoryManager,
            HelperEditorDragItem helperEditorDragItem,
            ApplicationConfiguration configuration,
            CatalogLoader loader) {

        super();

        this.context = context;
        this.loader = loader;
        this.list = list.toArray(new CatalogCategory[list.size()]);
        this.catalogCategoryManager = catalogCategoryManager;
        this.helperEditorDragItem = helperEditorDragItem;
        this.configuration = configuration;
    }

    @Override
    public int getCount() {
        return this.list.length;
    }

    public CatalogCategory getRootCategory(int position) {
        return this.list[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is compared by reference with the view's tag. instantiateItem returns that
        // very tag object as the page key.
        return view.getTag() == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // The page view is inflated without attaching, then added explicitly so that it can be
        // tagged.
        View view = inflater.inflate(R.layout.view_catalog_tab, container, false);
        container.addView(view);
        view.setTag(position);

        return view.getTag();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The view is looked up by position instead of using the object passed in.
        View view = this.getViewForPosition(container, position);
        if (view != null) {
            container.removeView(view);
        }
    }

    /**
     * Scans the container's children and returns null when no child carries this position's key.
     */
    private View getViewForPosition(ViewGroup container, int position) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (this.isViewFromObject(container.getChildAt(i), position)) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.list[position].title;
    }

    public Parcelable saveState(ViewGroup container, int position) {
        View view = this.getViewForPosition(container, position);
        // State is saved only when the page's view is a RecyclerView; otherwise the result is
        // null.
        return view instanceof RecyclerView ? ((RecyclerView) view).getLayoutManager().onSaveInstanceState() : null;
    }

    public void restoreState(ViewGroup container, int position, Parcelable state) {
        View view = this.getViewForPosition(container, position);
        if (view != null && view instanceof RecyclerView) {
            ((RecyclerView) view).getLayoutManager().onRestoreInstanceState(state);
        }
    }

    public void setCategory(ViewGroup container, int position, CatalogCategory category, UserManager userManager, ItemManager itemManager, CatalogAdapter.OnItemClickListener onItemClickListener) {
        View view = this.getViewForPosition(container, position);
        if (view != null && view instanceof RecyclerView) {

            // A null category means the page's root category.
            category = category == null ? list[position] : category;
            // With no subcategories the page shows the category's items. Otherwise the category
            // manager decides between subcategories mixed with their items and the subcategories
            // alone.
            List<CatalogCategory> listCategories = this.loader.loadSubcategoriesForCatalogTree(category);

            RecyclerView recyclerView = (RecyclerView) view;
            // This must run before setAdapter, because it finds the old manager through the
            // adapter that is still set.
            BitmapTargetManager bitmapTargetManager = this.createBitmapTargetManager(recyclerView);

            List items = null;

            // Entries keyed by the outgoing adapter are removed before it is replaced.
            this.activeCategory.remove(recyclerView.getAdapter());

            this.cleanSubscription(recyclerView);

            if (listCategories.isEmpty()) {
                items = this.loader.loadCategoryItems(category);
            }
            else {

                boolean showItemsWithCategories = this.catalogCategoryManager.isLayoutOfCategoriesSubItems(category);
                if (showItemsWithCategories) {
                    items = this.loader.loadCategoriesWithItems(category);
                }
                else {
                    items = listCategories;
                }
            }
            // Pages always use tree order here, so flatCategories is false.
            CatalogAdapter adapter = CatalogAdapter.create(this.context, this.configuration, items, bitmapTargetManager, this.helperEditorDragItem, itemManager, userManager, this.catalogCategoryManager, false, onItemClickListener);
            this.activeCategory.put(adapter, category);
            this.targets.put(adapter, bitmapTargetManager);

            recyclerView.setAdapter(adapter);

            subject.onNext(null);
        }
    }

    public void destroy() {
        while (!this.targets.isEmpty()) {
            // Removes the first key on each pass until the map is empty, destroying each manager
            // it finds.
            BitmapTargetManager bitmapTargetManager = this.targets.remove(this.targets.keySet().iterator().next());
            if (bitmapTargetManager != null) {
                bitmapTargetManager.destroy();
            }
        }
        while (!this.subscriptions.isEmpty()) {
            Subscription subscription = this.subscriptions.remove(this.subscriptions.keySet().iterator().next());
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }

    private void cleanSubscription(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            Subscription subscription = this.subscriptions.remove(adapter);
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }

    private BitmapTargetManager createBitmapTargetManager(RecyclerView recyclerView) {
        // Destroys the manager of the adapter being replaced, if one was recorded, and always
        // returns a new manager.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            BitmapTargetManager bitmapTargetManager = this.targets.remove(adapter);
            if (bitmapTargetManager != null) {
                bitmapTargetManager.destroy();
            }
        }
        return new BitmapTargetManager();
    }

    public Observable<CatalogCategory> categoryChanged() {
        return subject;
    }

    public CatalogCategory getActiveCategory(ViewGroup container, int position) {
        View view = this.getViewForPosition(container, position);
        CatalogCategory category = null;

        if (view != null && view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            // Falls back to the root category when the page's current adapter has no recorded
            // category.
            category = this.activeCategory.get(recyclerView.getAdapter());
            if (category == null) {
                category = list[position];
            }
        }
        else {
            // When the page view is missing or is not a RecyclerView, the root category is
            // returned if the position is in range, and null otherwise.
            category = list.length > position ? list[position] : null;
        }

        return category;
    }
}
