/*
 * Shows the purchase tabs and renders a purchase state that is shared through static fields.
 * createContentView picks the product types, builds one page per type, restoring each from its own
 * saved bundle, and puts them in a tab layout over a pager. Pages report progress through
 * setPurchaseState, which stores the state and posts showState to the main thread for whichever
 * instance is resumed. onResume also calls showState, so a state set while no dialog was resumed
 * is shown later. A finished state is consumed once. On success the dialog is dismissed; on error
 * a toast is shown and the dialog stays open.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.dialog.DialogWithAutoSetup;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.HelperPayment;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.ViewPagerCompat;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Purchase dialog opened from a PurchaseEvent bundle: one tab per product type (catalog and
 * snapshots together when they are sold apart, else the requested type alone). The pages report
 * the purchase through the static state, which the shown dialog renders: progress while it runs,
 * then a message; a finished purchase closes the dialog. It survives recreation by the system.
 */
public class PurchaseDialog extends Dialog<Void> implements DialogWithAutoSetup {

    /**
     * Bound to the main looper, so showState always runs on the UI thread, whatever thread
     * setPurchaseState is called from.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static so a purchase that goes on while the dialog is recreated is still seen by the new
     * instance.
     */
    private static PurchasePaymentState state = null;
    /**
     * The resumed instance, or null; only this instance is told about new states.
     */
    private static PurchaseDialog shown = null;

    // Injected from Dialog's constructor, so these must have no initialisers.
    @Inject protected Bus bus;
    @Inject protected PaymentManager paymentManager;
    @Inject protected UserManager userManager;
    @Inject protected MenuManager menuManager;
    @Inject protected ItemManager itemManager;
    @Inject protected InstallationManager installationManager;
    @Inject protected HelperPayment helperPayment;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected Formatter formatter;

    /**
     * Filled in tab order by createContentView; a page's index is its position in the pager.
     */
    private final List<PurchasePage> pages = new ArrayList<>();

    /**
     * The state is stored at once and the render is posted, so a state set while no dialog is
     * resumed waits for the next onResume.
     */
    static void setPurchaseState(PurchasePaymentState state) {
        PurchaseDialog.state = state;
        handler.post(() -> {
            if (shown != null) {
                shown.showState();
            }
        });
    }

    /**
     * Drops any pending state without rendering anything.
     */
    public static void clearPurchaseState() {
        state = null;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_layout_large;
    }

    @Override
    protected View createContentView(ViewGroup root, Bundle savedInstanceState) {
        final PurchaseEvent event = new PurchaseEvent(getArguments());
        setTitle(getString(R.string.purchase), null, null);
        // Only the cancel button stays visible, relabelled as close.
        root.findViewById(R.id.button_save).setVisibility(View.GONE);
        ((TextView) root.findViewById(R.id.button_cancel)).setText(R.string.close);

        // Two tabs only when the request is not for a single catalog item, the configuration says
        // purchases unlock items and paymentProvider() is not 2. For example, a TYPE_SNAPSHOT
        // request under those settings gives [TYPE_CATALOG, TYPE_SNAPSHOT] with the second tab
        // selected.
        final ProductSkuType[] types = event.type != ProductSkuType.TYPE_CATALOG_ITEM && configuration.purchaseUnlocksItems() && configuration.paymentProvider() != 2
                ? new ProductSkuType[]{ProductSkuType.TYPE_CATALOG, ProductSkuType.TYPE_SNAPSHOT}
                : new ProductSkuType[]{event.type};

        final List<ViewsPagerAdapter.TabConfig> tabs = new ArrayList<>();
        int selected = 0;
        for (ProductSkuType type : types) {
            // Only the tab of the requested type receives the product id; the other tab opens with
            // none.
            final String productId = type == event.type ? event.productId : null;
            // Each page gets back the bundle that onSaveInstanceState stored under its type's key,
            // or null on first creation.
            final Bundle saved = savedInstanceState == null ? null : savedInstanceState.getBundle(getStateKey(type));
            // Only TYPE_CATALOG_ITEM uses PurchasePageDefault, the one page type that also
            // receives itemManager.
            final PurchasePage page = type == ProductSkuType.TYPE_CATALOG_ITEM
                    ? new PurchasePageDefault(this, type, productId, event.saveToFile, saved, bus, paymentManager, userManager, menuManager, itemManager, installationManager, helperPayment, configuration, formatter)
                    : new PurchasePageCatalog(this, type, productId, event.saveToFile, saved, bus, paymentManager, userManager, menuManager, installationManager, helperPayment, configuration, formatter);
            // Records the index the page is about to take; if no type matches event.type, the
            // first tab stays selected.
            if (type == event.type) {
                selected = pages.size();
            }
            pages.add(page);
            tabs.add(page.createTabConfig());
        }

        final LinearLayout layout = new LinearLayout(root.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final TabLayout viewTabs = new TabLayout(root.getContext());
        final ViewPagerCompat viewPager = new ViewPagerCompat(root.getContext());
        viewPager.setAdapter(new ViewsPagerAdapter(tabs));
        viewTabs.setupWithViewPager(viewPager);
        // The tab strip is hidden when there is only one page.
        viewTabs.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        viewPager.setCurrentItem(selected, false);
        layout.addView(viewTabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * One key per type, for example "page_" followed by the type's name, so two pages never
     * overwrite each other's bundles.
     */
    private static String getStateKey(ProductSkuType type) {
        return "page_" + type.getName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (PurchasePage page : pages) {
            outState.putBundle(getStateKey(page.getType()), page.toBundle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before showState, so states posted from now on reach this instance.
        shown = this;
        for (PurchasePage page : pages) {
            page.onResume();
        }
        // Shows any state that arrived while no instance was resumed.
        showState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Compared with this so a late pause of an older instance cannot clear a newer instance
        // that has already resumed.
        if (shown == this) {
            shown = null;
        }
        for (PurchasePage page : pages) {
            page.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (PurchasePage page : pages) {
            page.onDestroy();
        }
        // After destruction no page remains to be saved, resumed or paused.
        pages.clear();
    }

    /**
     * A finished state is shown once and then cleared.
     */
    private void showState() {
        // Read once into a local, because setPurchaseState can replace the static field between
        // the checks below.
        final PurchasePaymentState state = PurchaseDialog.state;
        // Without a view there is nothing to render into; the state is kept for a later call.
        if (state == null || getView() == null) {
            return;
        }
        // An unfinished state only updates the progress text and stays stored.
        if (!state.finished) {
            setProgress(getString(state.message));
            return;
        }
        // Cleared before rendering, so a later onResume does not show the same result again.
        PurchaseDialog.state = null;
        hideProgress();
        if (state.error == null) {
            HelperMessage.show(getActivity(), state.message);
            // dismiss can throw IllegalStateException after the fragment state has been saved; the
            // dialog then simply stays open.
            try {
                dismiss();
            } catch (IllegalStateException ignored) {
            }
        } else {
            // On failure the message resource is not used; the text comes from the error itself,
            // and the dialog stays open.
            Toast.makeText(getActivity(), ErrorMessageException.get(getActivity(), state.error), Toast.LENGTH_LONG).show();
        }
    }
}
