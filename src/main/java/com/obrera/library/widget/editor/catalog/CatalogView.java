/*
 * A catalog popup panel with one tab and one pager page per root category. Pages are filled
 * through CatalogPagerAdapter, and a search mode replaces the tabs and pager while it is shown.
 * Clicks on items and categories go through a single listener: items open info, post a purchase
 * event, or are added to the editor, while categories navigate inside the pager. Most page work
 * waits for the initialized flag, which is set in a posted runnable after construction. Until
 * then, setState parks the category and list state, and onPageChanged applies them later. getState
 * and setState save and restore the tab, the nested category, the list state and the pin flag
 * through a Bundle.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.iteminfo.ItemInfo;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.SearchManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.ViewPagerCompat;
import com.obrera.library.widget.drawable.Placeholder;
import com.obrera.library.widget.editor.catalog.adapter.CatalogAdapter;
import com.obrera.library.widget.editor.catalog.adapter.CatalogPagerAdapter;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;

import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;

public class CatalogView extends PopupView {

    private final CatalogAdapter.OnItemClickListener itemClickListener;
    private final CatalogLoader catalogLoader;
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    private final CatalogSearchFieldView viewSearchField;
    private final CatalogPagerAdapter adapter;
    private final CatalogSearch search;

    private boolean initialized = false;
    private Long stateCategory = null;
    private Parcelable stateListView = null;
    private boolean pinEnabled = false;

    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected UserManager userManager;
    @Inject protected CatalogCategoryManager catalogCategoryManager;
    @Inject protected HelperEditorDragItem helperEditorDragItem;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected ItemManager itemManager;
    @Inject protected SearchManager searchManager;
    @Inject protected Bus bus;

    public CatalogView(Context context, boolean is3D, HelperEditor helperEditor) {
        super(context);
        // Injection must happen first, because the CatalogLoader built next and everything below
        // read the injected managers.
        Application.inject(this);

        this.catalogLoader = new CatalogLoader(builtInDataManager, userManager, catalogCategoryManager, is3D);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(new View(context), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        viewPager = new ViewPagerCompat(context);
        frameLayout.addView(viewPager);

        viewSearchField = new CatalogSearchFieldView(context, helperEditorDragItem);
        addHeaderView(viewSearchField);
        setContentView(frameLayout, true);

        tabLayout = getViewTabLayout();
        tabLayout.setVisibility(VISIBLE);
        //Adding tab listener for reselecting categories causes root categories choose itself
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                // Reselecting a tab runs the normal selection path again and then onPageChanged,
                // which hands every page a null category, as the comment above describes.
                super.onTabSelected(tab);
                onPageChanged();
            }
        });
        // Swiping the pager moves the selected tab, while the listener above moves the pager when
        // a tab is picked, so tab index i always matches page i.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Children of null are the top-level categories. The same list drives the pager adapter
        // and the tab loop below, so tab count equals adapter.getCount().
        List<CatalogCategory> categories = catalogCategoryManager.getChildren(null, false);
        Drawable placeholder = Placeholder.small24(getContext());

        adapter = new CatalogPagerAdapter(context, categories, catalogCategoryManager,
                helperEditorDragItem, configuration, catalogLoader);
        viewPager.setAdapter(adapter);

        // Completion and errors are ignored; each emitted category only refreshes the title
        // through onCategoryChanged.
        adapter.categoryChanged().subscribe(new Subscriber<CatalogCategory>() {
            @Override public void onCompleted() {}
            @Override public void onError(Throwable throwable) {}
            @Override public void onNext(CatalogCategory category) {
                onCategoryChanged();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int i, float v, int i2) {}
            @Override public void onPageSelected(int i) {
                onPageChanged();
            }
            @Override public void onPageScrollStateChanged(int i) {}
        });

        for (CatalogCategory category : categories) {
            // Every tab starts with the shared small placeholder icon until its bitmap arrives.
            final TabLayout.Tab tab = tabLayout.newTab().setIcon(placeholder);
            tabLayout.addTab(tab);

            // Each load target is registered with bitmapTargetManager, whose destroy() is called
            // from destroy() below.
            catalogCategoryManager.getIcon(category.icon, bitmapTargetManager.register(new BitmapTarget() {
                @Override public void onLoadSuccess(Bitmap image) {
                    // Overriding the intrinsic width and height makes every loaded icon report
                    // catalog_category_image_size, whatever the bitmap's own pixel size is.
                    final int size = CatalogView.this.getResources().getDimensionPixelSize(R.dimen.catalog_category_image_size);
                    tab.setIcon(com.obrera.library.widget.drawable.Drawable.tint(new BitmapDrawable(
                            CatalogView.this.getResources(), image) {
                        @Override public int getIntrinsicWidth() {
                            return size;
                        }
                        @Override public int getIntrinsicHeight() {
                            return size;
                        }
                    }, null));

                    // The new icon was tinted with null, so the tints are applied again; before
                    // initialized this call does nothing and onPageChanged tints later.
                    resetTabIcons();
                }
            }));
        }

        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The listener lambda reads the search field only when a click happens, by which time the
        // next line has assigned it.
        itemClickListener = createItemClickListener(helperEditor);

        search = setupSearch(frameLayout, itemClickListener);

        setupPin(true);
        setButtonCloseVisible(false);

        // Posting defers the first onPageChanged until the view's message queue runs; until then
        // onPageChanged and resetTabIcons return early and setState stores its values for this
        // pass.
        post(() -> {
            initialized = true;
            onPageChanged();
        });
    }

    private CatalogAdapter.OnItemClickListener createItemClickListener(HelperEditor helperEditor) {
        // Item clicks choose by flags: a title tap shows item info, a locked item posts a catalog
        // purchase event with its id, and any other item is added to the editor. A category click
        // first leaves search mode if it is active, then navigates.
        return (value, isLocked, onTitle) -> {
            if (value.item != null) {
                if (onTitle) {
                    ItemInfo.show(bus, value.item);
                } else if (isLocked) {
                    bus.post(new PurchaseEvent(ProductSkuType.TYPE_CATALOG, value.item.id));
                } else {
                    helperEditor.addItem(value.item, null);
                }
            } else if (value.category != null) {
                if (search.isEnabled()) {
                    setSearchVisible(false);
                }
                gotoCategory(value.category);
            }
        };
    }

    private CatalogSearch setupSearch(FrameLayout container, CatalogAdapter.OnItemClickListener clickListener) {
        setupButtonAdditional(0, R.drawable.icon_search, view -> setSearchVisible(true));
        return new CatalogSearch(searchManager, viewSearchField, container, bitmapTargetManager, catalogLoader, clickListener);
    }

    private void setSearchVisible(boolean visible) {
        // Showing search hides the tabs, and the pager copies the tab visibility, so both toggle
        // together.
        tabLayout.setVisibility(visible ? GONE : VISIBLE);
        viewPager.setVisibility(tabLayout.getVisibility());
        setButtonAdditionalVisible(0, !visible);
        setButtonAdditionalVisible(1, !visible);
        if (visible) {
            // While searching, the title is empty and tapping it closes search again.
            setTitle(null, view -> setSearchVisible(false));
        } else {
            // Leaving search restores the category title and reapplies the current pin layout,
            // which also rebuilds additional button 1.
            onCategoryChanged();
            setupPin(pinEnabled);
        }
        // The guard calls setEnabled only when the state actually changes, because this method is
        // also called with the current state, for example from refreshData.
        if (search.isEnabled() != visible) {
            search.setEnabled(visible);
        }
    }

    private void setupPin(boolean enabled) {
        pinEnabled = enabled;
        TypedArray values = getContext().getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Pinned gets a top margin of 0; unpinned gets a top margin equal to the theme's
        // actionBarSize, with 0 used if the attribute is missing.
        params.topMargin = pinEnabled ? 0 : values.getDimensionPixelSize(0, 0);
        setLayoutParams(params);
        setBackground(enabled);
        values.recycle();

        setCanClose(enabled);
        setButtonCloseVisible(false);
        // Button 1 toggles the flag by calling setupPin again, and its icon shows the new state.
        setupButtonAdditional(1, pinEnabled ? R.drawable.icon_pin : R.drawable.icon_pin_off, view -> setupPin(!pinEnabled));
    }

    private void resetTabIcons() {
        if (initialized) {
            int position = viewPager.getCurrentItem();
            for (int i = 0; i < adapter.getCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    // Only the tab at the pager's current position gets the active color; a null
                    // tab is skipped.
                    com.obrera.library.widget.drawable.Drawable.tint(tab.getIcon(), getIconColor(i == position));
                }
            }
        }
    }

    private void onPageChanged() {
        if (initialized) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Every page is first given a null category, and only then is any saved category
                // applied to the current page.
                adapter.setCategory(viewPager, i, null, userManager, itemManager, itemClickListener);
            }

            resetTabIcons();

            // Pending values from setState are applied once, and then cleared so that later page
            // changes do not replay them.
            if (stateCategory != null) {
                setActiveCategory(stateCategory);
                stateCategory = null;
            }

            if (stateListView != null) {
                adapter.restoreState(viewPager, viewPager.getCurrentItem(), stateListView);
                stateListView = null;
            }

            onCategoryChanged();
        }
    }

    private void gotoCategory(CatalogCategory category) {
        // The depth-0 ancestor is matched against each page's root category. If there is no such
        // ancestor, or no page matches, nothing changes.
        CatalogCategory rootCategory = catalogCategoryManager.getParent(category, 0);
        if (rootCategory == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getRootCategory(i).id == rootCategory.id) {
                viewPager.setCurrentItem(i);
                // Depending on isChildLayoutOfCategoriesSub, the page shows the root category
                // instead of the clicked one.
                setActiveCategory(catalogCategoryManager.isChildLayoutOfCategoriesSub(category)
                        ? rootCategory : category);
                onCategoryChanged();
                break;
            }
        }
    }

    private void onCategoryChanged() {
        CatalogCategory category = adapter.getActiveCategory(viewPager, viewPager.getCurrentItem());
        CatalogCategory categoryParent = catalogCategoryManager.getParentForCatalog(category);

        // A null category gives an empty title. The title becomes tappable, navigating to
        // categoryParent, only when both the category and its catalog parent exist.
        setTitle(category == null ? "" : category.title, category != null && categoryParent != null
                ? view -> setActiveCategory(categoryParent) : null);
    }

    private int getIconColor(boolean active) {
        return ContextCompat.getColor(getContext(), active ? R.color.catalog_icon_active : R.color.catalog_icon);
    }

    public void destroy() {
        bitmapTargetManager.destroy();
        adapter.destroy();
    }

    boolean isPinned() {
        // The result is the negation of pinEnabled. CatalogViewHelper.dispose uses it when no
        // instant flag is given.
        return !pinEnabled;
    }

    public Bundle getState() {
        CatalogCategory category = adapter.getActiveCategory(viewPager, viewPager.getCurrentItem());
        Bundle bundle = new Bundle();
        bundle.putInt("tab", tabLayout.getSelectedTabPosition());
        // A category whose parentId is 0 is not stored, since restoring the tab already shows it;
        // only nested categories are saved.
        if (category != null && category.parentId != 0) {
            bundle.putLong("category", category.id);
        }
        bundle.putParcelable("view", adapter.saveState(viewPager, viewPager.getCurrentItem()));
        bundle.putBoolean("pin", pinEnabled);
        return bundle;
    }

    public void setState(Bundle bundle) {
        // An out-of-range tab index makes getTabAt return null, and the method returns before the
        // category, list state or pin flag are restored.
        TabLayout.Tab tab = tabLayout.getTabAt(bundle.getInt("tab"));
        if (tab == null) {
            return;
        }
        tab.select();

        if (bundle.containsKey("category")) {
            long category = bundle.getLong("category");
            // Before the posted initialization has run, the category and list state are kept for
            // onPageChanged instead of being applied now.
            if (initialized) {
                setActiveCategory(category);
            } else {
                stateCategory = category;
            }
        }

        Parcelable viewState = bundle.getParcelable("view");
        if (initialized) {
            adapter.restoreState(viewPager, viewPager.getCurrentItem(), viewState);
        } else {
            stateListView = viewState;
        }

        setupPin(bundle.getBoolean("pin"));
    }

    private void setActiveCategory(long categoryId) {
        setActiveCategory(catalogCategoryManager.getCategory(categoryId));
    }

    private void setActiveCategory(CatalogCategory model) {
        adapter.setCategory(viewPager, viewPager.getCurrentItem(), model, userManager, itemManager, itemClickListener);
    }

    public void refreshData() {
        // The list state is saved, the current category is set again to reload its contents, and
        // then the state is restored so scroll position survives. Finally the current search mode
        // is reapplied to refresh the title and pin.
        Parcelable state = adapter.saveState(viewPager, viewPager.getCurrentItem());
        setActiveCategory(adapter.getActiveCategory(viewPager, viewPager.getCurrentItem()));
        adapter.restoreState(viewPager, viewPager.getCurrentItem(), state);
        setSearchVisible(search.isEnabled());
    }
}
