/*
 * Base popup for item property panels. A subclass's main content and a hidden material ViewPager
 * share one FrameLayout, and the popup switches between them. showMaterialProperties hides the
 * content, shows the pager with tabs and turns the title into a back control. Back first steps
 * within the pager, then hideMaterialProperties restores the content and calls the subclass's
 * resetHeaderViews. postChanged keeps the last posted history event so each edit links to the one
 * before it, and dispose releases the bitmap targets.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.FrameLayout;

import com.obrera.library.R;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.ViewPagerCompat;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.popup.properties.adapter.MaterialPagerAdapter;
import com.obrera.library.widget.popupview.PopupView;
import com.squareup.otto.Bus;

import rx.Subscriber;

public abstract class PropertiesPopupView<T extends Item> extends PopupView {

    /**
     * Shared with subclass adapters and the material pager; released in dispose.
     */
    protected final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
    private View mainContent = null;
    /**
     * The last event posted by postChanged, linked into the next one.
     */
    private EditorHistoryChangedEvent previousEvent = null;
    protected final T item;

    private final FrameLayout viewLayout;
    private final ViewPagerCompat viewPager;
    private final MaterialPagerAdapter adapter;
    private final TabLayout.ViewPagerOnTabSelectedListener listenerTabSelect;
    private final TabLayout.TabLayoutOnPageChangeListener listenerPageChange;

    /**
     * Package-private, so only subclasses in this package can construct it.
     */
    PropertiesPopupView(Context context, @NonNull T item) {
        super(context);

        this.item = item;
        this.viewLayout = new FrameLayout(context);
        this.viewPager = new ViewPagerCompat(context);
        this.adapter = new MaterialPagerAdapter(context, bitmapTargetManager);

        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.GONE);
        // The pager is added first, so content added later by setContentView sits after it in the
        // frame.
        viewLayout.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        listenerTabSelect = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        // Created once; attached in showMaterialProperties and detached in hideMaterialProperties.
        listenerPageChange = new TabLayout.TabLayoutOnPageChangeListener(getViewTabLayout());

        // Entering a texture group hides the tabs and leaving it shows them; errors from this
        // stream are ignored.
        adapter.enteredTextureGroup().subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Boolean entered) {
                enteredTextureGroup(entered);
            }
        });
    }

    protected void enteredTextureGroup(boolean entered) {
        getViewTabLayout().setVisibility(entered ? View.GONE : View.VISIBLE);
    }

    public void dispose() {
        bitmapTargetManager.destroy();
    }

    protected void postChanged(Bus bus, EditAction actionForward, EditAction actionOriginal) {
        if (bus != null) {
            // The new event references the previous one and then becomes the previous event; with
            // a null bus nothing is posted and the chain stays unchanged.
            bus.post(previousEvent = new EditorHistoryChangedEvent(actionForward, actionOriginal, previousEvent));
        }
    }

    protected abstract void resetHeaderViews();

    /**
     * Must be called before showMaterialProperties, which uses mainContent and would fail while it
     * is null.
     */
    protected void setContentView(@NonNull View view, boolean fullHeight) {
        viewLayout.addView(mainContent = view);

        super.setContentView(viewLayout, fullHeight);
    }

    protected void showMaterialProperties(ItemMaterial material) {
        mainContent.setVisibility(View.GONE);

        // A null material counts as having textures, so tabs are shown.
        boolean singleTexture = material != null && material.isOnlyColor;
        TabLayout layout = getViewTabLayout();

        adapter.setMaterial(item, material);

        layout.setVisibility(singleTexture ? View.GONE : View.VISIBLE);

        if (!singleTexture) {
            layout.setTabsFromPagerAdapter(adapter);
            layout.setOnTabSelectedListener(listenerTabSelect);
            // Added on every show and removed on every hide, so listeners don't pile up across
            // visits.
            viewPager.addOnPageChangeListener(listenerPageChange);
        }

        viewPager.setVisibility(View.VISIBLE);
        // A colour-only material opens page 1, any other material opens page 0.
        viewPager.setCurrentItem(singleTexture ? 1 : 0, false);

        setTitle(getResources().getString(R.string.back), view -> {
            // adapter.back returns true when it handled the step inside the pager; only otherwise
            // does the pager close.
            if (!goBackMaterials()) {
                hideMaterialProperties();
            }
        });
    }

    protected boolean goBackMaterials() {
        return adapter.back();
    }

    private void hideMaterialProperties() {
        TabLayout layout = getViewTabLayout();

        layout.setOnTabSelectedListener(null);
        // Tabs are cleared so the next show rebuilds them from the adapter.
        layout.removeAllTabs();
        layout.setVisibility(View.GONE);

        mainContent.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);

        viewPager.removeOnPageChangeListener(listenerPageChange);

        // Lets the subclass restore its title and refresh its views after material edits.
        resetHeaderViews();
    }
}
