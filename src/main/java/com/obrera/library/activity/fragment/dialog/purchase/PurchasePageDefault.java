/*
 * Shows one tab of the purchase dialog: a grid of products for one ProductSkuType, loaded through
 * PaymentManager or restored from a saved Bundle, and starts a purchase when a row is tapped. The
 * constructor builds the views and restores state, then updateList loads products and hands them
 * to onProductLoadFinished or onProductLoadFailed. On failure an error is shown and, when offline,
 * a network receiver is registered that reloads the list once the device is back online. Tapping a
 * product either unlocks a catalog item through InstallationManager or starts a paid purchase with
 * HelperPayment and waits for it to finish. Progress and results go to PurchaseDialog through its
 * static setPurchaseState, and the host must forward onResume, onPause and onDestroy.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.InstallationInfoDialog;
import com.obrera.library.activity.fragment.user.SignUp;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.HelperPayment;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

class PurchasePageDefault extends LinearLayout implements PurchasePageDefaultAdapter.OnProductSelected, PurchasePage {
    /**
     * Static, so shared by every instance of this page: it is true while a paymentWaitForFinish
     * subscription is pending, and it stops restoreState from starting a second wait when a page
     * is rebuilt mid-payment.
     */
    private static boolean waiting = false;

    private final RecyclerView recyclerView;
    private final TextView viewError;
    private final View viewContentContainer;

    private final boolean saveToFile;
    private final Bus bus;
    private final ItemManager itemManager;
    private final UserManager userManager;
    private final ApplicationConfiguration configuration;
    private final PurchaseDialog dialog;
    private final HelperPayment helperPayment;
    private final PaymentManager paymentManager;
    private final InstallationManager installationManager;
    private final ProductSkuType type;
    private final User user;
    private final Formatter formatter;
    /**
     * Owns the icon targets that the adapter registers, so onDestroy can release them all in one
     * call.
     */
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
    private final String defaultProductId;

    /**
     * updateListOnResume records a load that was skipped while paused or without an activity;
     * paused is set by onPause and cleared by onResume.
     */
    private boolean
            updateListOnResume = false,
            paused = false;
    private BroadcastReceiver receiver = null;
    private Activity receiverActivity = null;
    /**
     * Last list shown; on catalog-item pages it is written by toBundle and reused by updateList
     * instead of being fetched again.
     */
    private ProductListInfo[] products = null;
    /**
     * Product and payment id of the paid purchase in progress; both are saved in toBundle so a
     * rebuilt page can resume waiting.
     */
    private Product activeProduct = null;
    private Long activePaymentId = null;

    private final PreloaderContainer preloader = new PreloaderContainer();

    public PurchasePageDefault(PurchaseDialog dialog, ProductSkuType type, String defaultProductId, boolean saveToFile, Bundle savedInstanceState,
                               Bus bus, PaymentManager paymentManager, UserManager userManager, MenuManager menuManager,
                               ItemManager itemManager, InstallationManager installationManager, HelperPayment helperPayment,
                               ApplicationConfiguration configuration, Formatter formatter) {

        super(dialog.getActivity());

        this.saveToFile = saveToFile;
        this.bus = bus;
        this.defaultProductId = defaultProductId;
        this.itemManager = itemManager;
        this.userManager = userManager;
        this.configuration = configuration;
        this.paymentManager = paymentManager;
        this.installationManager = installationManager;
        this.helperPayment = helperPayment;

        final Activity activity = dialog.getActivity();

        this.dialog = dialog;

        // The logged-in user is read once here and then used for the description, the product
        // query and the payment calls.
        this.user = userManager.getLoggedIn();

        this.setOrientation(VERTICAL);
        this.formatter = formatter;

        inflate(activity, R.layout.dialog_purchase_page, this);
        preloader.get(this).setBackgroundColor(ContextCompat.getColor(dialog.getContext(), R.color.main_theme_color));

        this.type = type;
        this.recyclerView = (RecyclerView) this.findViewById(R.id.list);
        this.viewError = (TextView) this.findViewById(R.id.error_message);
        this.viewContentContainer = this.findViewById(R.id.content_container);

        TextView viewDescription = (TextView) this.findViewById(R.id.description);
        viewDescription.setLinksClickable(true);
        viewDescription.setMovementMethod(LinkMovementMethod.getInstance());
        // Turns the links in the type's description into click handlers, and only the signup link
        // is acted on. A signed-in user gets a message; otherwise the sign-up screen is requested
        // and the dialog is closed.
        viewDescription.setText(SpanUtils.setClickListenersOnLinks(type.getDescription(activity, configuration, user),
                url -> {
                    switch (url) {
                        case "p5d://signup":
                            if (user != null) {
                                HelperMessage.show(this.getContext(), R.string.message_already_signed_in);
                            } else {
                                new ContentRequestBuilder(SignUp.class, null)
                                        .setPreviousActive(menuManager)
                                        .request();
                                this.dialog.dismiss();
                            }

                            break;
                    }
                }, null, true
        ));

        // Single-column placeholder; onProductLoadFinished replaces it once the product count is
        // known.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));

        // State is restored before updateList, so a saved catalog list is shown again without a
        // new query.
        this.restoreState(savedInstanceState);
        this.updateList();
    }

    /**
     * Rebuilds products, activeProduct and activePaymentId from a Bundle written by toBundle. A
     * missing "total" reads as 0 and yields an empty array. If a payment id was saved and no wait
     * is running in any instance, waiting resumes.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("activeProduct");
            if (bundle != null) {
                activeProduct = new Product(bundle);
            }
            if (activePaymentId == null) {
                activePaymentId = savedInstanceState.containsKey("activePaymentId") ? savedInstanceState.getLong("activePaymentId") : null;
            }

            products = new ProductListInfo[savedInstanceState.getInt("total")];
            for (int i = 0; i < products.length; i++) {
                products[i] = new ProductListInfo(savedInstanceState.getBundle("item_" + i));
            }

            if (!waiting && activePaymentId != null) {
                waitForPurchaseFinish(activePaymentId);
            }
        }
    }

    @Override
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();

        if (activePaymentId != null) {
            bundle.putLong("activePaymentId", activePaymentId);
        }

        bundle.putBundle("activeProduct", activeProduct == null ? null : activeProduct.toBundle());

        if (products != null && type == ProductSkuType.TYPE_CATALOG_ITEM) {
            bundle.putInt("total", products.length);

            for (int i = 0; i < products.length; i++) {
                bundle.putBundle("item_" + i, products[i].toBundle());
            }
        }

        return bundle;
    }

    @Override
    public ViewsPagerAdapter.TabConfig createTabConfig() {
        return new ViewsPagerAdapter.TabConfig(this.type.getTitle(this.getContext(), this.configuration), this);
    }

    @Override
    public void onResume() {
        // A load that was deferred while paused runs here.
        paused = false;

        if (updateListOnResume) {
            updateListOnResume = false;
            updateList();
        }
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onDestroy() {
        destroyReceiver();
        bitmapTargetManager.destroy();
    }

    /**
     * Shows the content area, then either reuses the list on a catalog-item page that already has
     * one or queries PaymentManager with the preloader shown, observing results on the main
     * thread. When paused or when the dialog has no activity, the load is deferred to onResume.
     */
    private void updateList() {
        if (paused || dialog.getActivity() == null) {
            updateListOnResume = true;
            return;
        }

        viewContentContainer.setVisibility(View.VISIBLE);
        viewError.setVisibility(View.GONE);

        if (ProductSkuType.TYPE_CATALOG_ITEM == type && products != null) {
            onProductLoadFinished(products);
        } else {
            preloader.get(this).show(R.string.loading_purchase_information, false);

            paymentManager.getProducts(dialog.getActivity(), defaultProductId, type, user)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ProductListInfo[]>() {
                        @Override
                        public void onCompleted() {
                            // Hides the preloader on completion; onProductLoadFinished and
                            // showError hide it as well.
                            preloader.get(PurchasePageDefault.this).hide();
                        }

                        @Override
                        public void onError(Throwable e) {
                            onProductLoadFailed(e);
                        }

                        @Override
                        public void onNext(ProductListInfo[] products) {
                            onProductLoadFinished(products);
                        }
                    });
        }
    }

    private void onProductLoadFinished(ProductListInfo[] products) {
        // An empty list is treated as a failure with no throwable, which onProductLoadFailed turns
        // into the all-unlocked message on catalog pages.
        if (products.length <= 0) {
            onProductLoadFailed(null);
            return;
        }

        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // Columns are capped at 3. For example, 5 products give 3 columns at full width, while 2
        // products give 2 columns at wrap-content width.
        params.width = products.length >= 3 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(new PurchasePageDefaultAdapter(itemManager, bitmapTargetManager, formatter, this, products));
        recyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), Math.min(products.length, 3)));

        // Kept for toBundle and for reuse by later updateList calls.
        this.products = products;

        preloader.get(this).hide();
    }

    /**
     * A null throwable comes from an empty list; on catalog pages it means nothing is left to
     * unlock. Other failures show the extracted message, or a generic one, and then
     * validateNetwork arms a retry for when the device comes online.
     */
    private void onProductLoadFailed(Throwable e) {
        if (e == null && ProductSkuType.TYPE_CATALOG_ITEM.equals(this.type)) {
            showError(new ErrorMessageException(R.string.error_all_catalog_items_unlocked));
        } else {
            ErrorMessageException e1 = ErrorMessageException.extract(e);
            showError(e1 == null ? new ErrorMessageException(R.string.error_purchase_list) : e1);
            validateNetwork();
        }
    }

    private void showError(Throwable e) {
        ErrorMessageException ae = ErrorMessageException.extract(e);
        viewContentContainer.setVisibility(View.GONE);
        viewError.setVisibility(View.VISIBLE);
        // Falls back to the throwable's own message when it carries no ErrorMessageException.
        viewError.setText(ae == null ? e.getMessage() : ErrorMessageException.get(this.getContext(), ae));
        preloader.get(this).hide();
    }

    /**
     * Unregisters from the activity kept in receiverActivity, the one the receiver was registered
     * on, and clears both fields so the receiver is removed at most once.
     */
    private void destroyReceiver() {
        if (receiver != null) {
            receiverActivity.unregisterReceiver(receiver);
            receiver = null;
            receiverActivity = null;
        }
    }

    /**
     * Returns true when online, after dropping any receiver. When offline, it registers at most
     * one receiver at a time, which removes itself and reloads the list on the first online
     * broadcast. With no activity it does nothing and returns false.
     */
    private boolean validateNetwork() {
        final Activity activity = dialog.getActivity();
        if (activity != null) {
            if (SystemInformation.isOnline(activity)) {
                destroyReceiver();
                return true;
            } else if (receiver == null) {
                receiverActivity = activity;
                receiver = SystemInformation.registerReceiverNetworkChange(activity, new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        if (SystemInformation.isOnline(context)) {
                            destroyReceiver();
                            updateList();
                        }
                    }
                });
            }
        }

        return false;
    }

    @Override
    public void onProductSelected(ProductListInfo productRow) {
        final Product product = productRow.product;

        // Products tied to a catalog item are unlocked through InstallationManager; every other
        // product is paid for.
        if (product.catalogItemId != null) {
            this.purchaseWithUnlock(product);
        } else {
            this.purchaseWithMoney(product);
        }
    }

    /**
     * Reports the start, then reports success if unlockItem returns true. Otherwise it closes the
     * dialog and posts an event asking for InstallationInfoDialog.
     */
    private void purchaseWithUnlock(Product product) {
        this.setPurchaseState(new PurchasePaymentState(type, R.string.purchase_started, product, false));

        if (installationManager.unlockItem(product.catalogItemId)) {
            this.setPurchaseState(new PurchasePaymentState(type, product));
        } else {
            dialog.dismiss();
            bus.post(new DialogEvent<>(InstallationInfoDialog.class));
        }
    }

    private void purchaseWithMoney(Product product) {
        // Consumable SKUs need a signed-in user; without one an error state is set and no payment
        // starts.
        if (!userManager.getIsLoggedIn() && product.getSku().isConsumable()) {
            this.setPurchaseState(new PurchasePaymentState(type, new ErrorMessageException(R.string.purchase_requires_authentication)));
            return;
        }

        this.setPurchaseState(new PurchasePaymentState(type, R.string.purchase_started, product, false));
        // activeProduct must be assigned before waitForPurchaseFinish, which reads it; the id
        // returned by paymentStart is stored so toBundle can save it.
        this.waitForPurchaseFinish(this.activePaymentId = this.helperPayment.paymentStart(this.user, this.dialog.getActivity(), this.activeProduct = product));
    }

    /**
     * Sets waiting, then subscribes to the payment outcome. Completion reports success with
     * activeProduct, an error reports the failure, and both paths clear activeProduct and waiting.
     */
    private void waitForPurchaseFinish(long paymentId) {
        waiting = true;

        this.helperPayment.paymentWaitForFinish(user, paymentId, this.dialog.getActivity(), this.activeProduct, this.saveToFile)
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        PurchasePageDefault.this.setPurchaseState(new PurchasePaymentState(type, activeProduct));
                        activeProduct = null;
                        waiting = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        PurchasePageDefault.this.setPurchaseState(new PurchasePaymentState(type, e));
                        activeProduct = null;
                        waiting = false;
                    }

                    @Override
                    public void onNext(Void product) {
                    }
                });
    }

    /**
     * Delegates to the static PurchaseDialog.setPurchaseState rather than to the dialog field.
     */
    private void setPurchaseState(PurchasePaymentState state) {
        PurchaseDialog.setPurchaseState(state);
    }

    @Override
    public ProductSkuType getType() {
        return this.type;
    }
}
