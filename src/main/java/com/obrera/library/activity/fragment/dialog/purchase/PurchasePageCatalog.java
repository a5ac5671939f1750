/*
 * Shows one tab of the purchase dialog: a grid of products of one sku type, loaded from the
 * payment manager or from saved state, with an optional description and bullet points above it.
 * Picking a row in the adapter calls onProductSelected, which either unlocks a catalog item
 * through the installation manager or starts a paid purchase and waits for it to finish. Each
 * outcome is posted through the static PurchaseDialog.setPurchaseState. The host must forward
 * onResume, onPause and onDestroy: list loads wait while the page is paused, and onDestroy
 * unregisters the network receiver and stops the snapshot animation.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.textspan.UrlSpanWithListener;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridLayoutManagerWithScrollDisable;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts both as a pager page through PurchasePage and as the adapter's row click callback.
 */
class PurchasePageCatalog extends FrameLayout implements PurchasePageCatalogAdapter.OnProductSelected, PurchasePage {

    /**
     * Owns the bitmap targets of this page; they are released in onDestroy.
     */
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
    /**
     * Passed to paymentWaitForFinish for each purchase wait.
     */
    private final boolean saveToFile;
    private final Bus bus;
    private final PaymentManager paymentManager;
    private final UserManager userManager;
    private final InstallationManager installationManager;
    private final HelperPayment helperPayment;
    private final ApplicationConfiguration configuration;
    private final Formatter formatter;
    private final ProductSkuType type;
    /**
     * Product id handed to getProducts for every type except TYPE_CATALOG.
     */
    private final String defaultProductId;
    private final PurchaseDialog dialog;
    private final User user;
    private final RecyclerView recyclerView;
    private final TextView viewError;
    private final View viewContentContainer;
    /**
     * Set when updateList runs while paused or detached, so that onResume reloads once.
     */
    private boolean updateListOnResume = false;
    private boolean paused = false;
    /**
     * Network-change receiver registered by validateNetwork after a failed load, kept with the
     * activity it was registered on, because unregisterReceiver must be called on that same
     * activity.
     */
    private BroadcastReceiver receiver = null;
    private Activity receiverActivity = null;
    /**
     * Static, so every instance shares it: it is true while a purchase wait is subscribed, and it
     * stops restoreState on a recreated page from starting a second wait for the same payment.
     */
    private static boolean waiting = false;
    /**
     * Last loaded product rows; for TYPE_CATALOG_ITEM they are saved in toBundle and reused by
     * updateList instead of loading again.
     */
    private ProductListInfo[] products = null;
    private Product activeProduct = null;
    /**
     * Id returned by paymentStart; it is saved in toBundle so that a restored page can resume
     * waiting for the payment.
     */
    private Long activePaymentId = null;
    /**
     * Set only on TYPE_SNAPSHOT pages that show description points; it is null otherwise, and null
     * again after onDestroy.
     */
    private SnapshotDrawableAnimation snapshotDrawable = null;

    @SuppressWarnings("ConstantConditions")
    private final PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Builds the view tree, the description and the points, then restores saved state before the
     * first updateList, so a restored catalog-item page shows its saved rows without loading them
     * again.
     */
    public PurchasePageCatalog(final PurchaseDialog dialog, final ProductSkuType type, final String defaultProductId, final boolean saveToFile, final Bundle savedInstanceState, final Bus bus, final PaymentManager paymentManager, final UserManager userManager, final MenuManager menuManager, final InstallationManager installationManager, final HelperPayment helperPayment, final ApplicationConfiguration configuration, final Formatter formatter) {
        super(dialog.getActivity());

        this.saveToFile = saveToFile;
        this.bus = bus;
        this.defaultProductId = defaultProductId;
        this.userManager = userManager;
        this.configuration = configuration;
        this.paymentManager = paymentManager;
        this.installationManager = installationManager;
        this.helperPayment = helperPayment;

        final Activity activity = dialog.getActivity();
        this.dialog = dialog;
        this.formatter = formatter;
        // The logged-in user is read once here, and this same reference is used for loads, for
        // payments and for the signup link check.
        this.user = userManager.getLoggedIn();

        inflate(activity, R.layout.dialog_purchase_page_catalog, this);

        preloader.get(this).setBackgroundColor(ContextCompat.getColor(dialog.getContext(), R.color.main_theme_color));
        this.type = type;
        this.recyclerView = (RecyclerView) findViewById(R.id.list);
        this.viewError = (TextView) findViewById(R.id.error_message);
        this.viewContentContainer = findViewById(R.id.content_container);
        // Single-column placeholder layout; onProductLoadFinished replaces it once the product
        // count is known.
        this.recyclerView.setLayoutManager(new GridLayoutManagerWithScrollDisable(activity, 1, false));
        // Only the signup link is handled. A signed-in user gets a message; anyone else is sent to
        // the SignUp content with the menu manager as the previous entry, and the dialog closes.
        // Any other url does nothing.
        setupDescriptionText(SpanUtils.setClickListenersOnLinks(type.getDescription(activity, configuration, user), new UrlSpanWithListener.OnClickListener() {
            @Override
            public void onClick(final String url) {
                switch (url) {
                    case "p5d://signup":
                        if (user != null) {
                            HelperMessage.show(getContext(), R.string.message_already_signed_in);
                            break;
                        }
                        new ContentRequestBuilder(SignUp.class, null).setPreviousActive(menuManager).request();
                        PurchasePageCatalog.this.dialog.dismiss();
                    default:
                        break;
                }
            }
        }, null, true));

        setupDescriptionPoints(type);
        restoreState(savedInstanceState);
        updateList();
    }
    /**
     * When the text is null or empty, the description view keeps its layout default.
     */
    private void setupDescriptionText(final CharSequence text) {
        if (text != null && text.length() > 0) {
            final TextView viewDescription = (TextView) findViewById(R.id.description);
            viewDescription.setLinksClickable(true);
            viewDescription.setMovementMethod(LinkMovementMethod.getInstance());
            viewDescription.setVisibility(View.VISIBLE);
            viewDescription.setText(text);
        }
    }
    /**
     * The points section is shown only when the type returns at least one point. Snapshot pages
     * get an animated two-image icon that also advances on tap; other types get a static catalog
     * icon. Each point becomes an inflated row with a themed leading bullet icon.
     */
    private void setupDescriptionPoints(final ProductSkuType type) {
        final CharSequence[] points = type.getDescriptionPoints(getContext());

        if (points != null && points.length > 0) {
            final ImageView viewIcon = (ImageView) findViewById(R.id.description_points_icon);
            findViewById(R.id.description_points_container).setVisibility(View.VISIBLE);

            if (type == ProductSkuType.TYPE_SNAPSHOT) {
                viewIcon.setImageDrawable(snapshotDrawable = new SnapshotDrawableAnimation(getContext(), R.drawable.icon_purchase_snapshot_0, R.drawable.icon_purchase_snapshot_1));
                viewIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (snapshotDrawable != null) {
                            snapshotDrawable.animateToNextImage();
                        }
                    }
                });
                // Autoplay is turned off in onPause and turned back on in onResume.
                snapshotDrawable.setAutoPlayEnabled(true);
            } else {
                viewIcon.setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_purchase_catalog, null));
            }

            final ViewGroup list = (ViewGroup) findViewById(R.id.description_points);
            final LayoutInflater inflater = LayoutInflater.from(getContext());

            for (final CharSequence point : points) {
                final TextView viewText = (TextView) inflater.inflate(R.layout.dialog_purchase_description_point, list, false);
                viewText.setText(point);
                // Only the start-side drawable is set; the other three sides stay empty.
                com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        viewText,
                        Drawable.vector(
                                getContext(),
                                R.drawable.icon_purchase_description_point,
                                ContextCompat.getColor(getContext(), R.color.main_theme_color)
                        ),
                        null,
                        null,
                        null
                );
                list.addView(viewText);
            }
        }
    }
    /**
     * Reads the keys written by toBundle: the product, the payment id, and a count under "total"
     * whose rows are stored as "item_0", "item_1" and so on. With a total of 2, products is
     * rebuilt from item_0 and item_1.
     */
    private void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final Bundle bundleProduct = savedInstanceState.getBundle("activeProduct");
            if (bundleProduct != null) {
                this.activeProduct = new Product(bundleProduct);
            }
            if (this.activePaymentId == null) {
                this.activePaymentId = savedInstanceState.containsKey("activePaymentId") ? savedInstanceState.getLong("activePaymentId") : null;
            }
            this.products = new ProductListInfo[savedInstanceState.getInt("total")];
            for (int i = 0, l = products.length; i < l; i++) {
                this.products[i] = new ProductListInfo(savedInstanceState.getBundle("item_" + i));
            }
            // Resumes waiting for an unfinished payment, unless a wait from another instance is
            // still subscribed.
            if (!PurchasePageCatalog.waiting && this.activePaymentId != null) {
                waitForPurchaseFinish(this.activePaymentId);
            }
        }
    }
    /**
     * Product rows are saved only for TYPE_CATALOG_ITEM pages; pages of other types load their
     * list again after a restore.
     */
    @Override
    public Bundle toBundle() {
        final Bundle result = new Bundle();
        if (activePaymentId != null) {
            result.putLong("activePaymentId", activePaymentId);
        }
        result.putBundle("activeProduct", activeProduct == null ? null : activeProduct.toBundle());
        if (products != null && type == ProductSkuType.TYPE_CATALOG_ITEM) {
            result.putInt("total", products.length);
            for (int i = 0, l = products.length; i < l; i++) {
                result.putBundle("item_" + i, products[i].toBundle());
            }
        }
        return result;
    }
    @Override
    public ViewsPagerAdapter.TabConfig createTabConfig() {
        return new ViewsPagerAdapter.TabConfig(
                type.getTitle(getContext(), configuration),
                PurchasePageCatalog.this
        );
    }
    /**
     * Runs the reload that updateList deferred while the page was paused.
     */
    @Override
    public void onResume() {
        paused = false;
        if (updateListOnResume) {
            updateListOnResume = false;
            updateList();
        }
        if (snapshotDrawable != null) {
            snapshotDrawable.setAutoPlayEnabled(true);
        }
    }
    @Override
    public void onPause() {
        paused = true;
        if (snapshotDrawable != null) {
            snapshotDrawable.setAutoPlayEnabled(false);
        }
    }
    @Override
    public void onDestroy() {
        destroyReceiver();
        bitmapTargetManager.destroy();
        if (snapshotDrawable != null) {
            snapshotDrawable.setAutoPlayEnabled(false);
            snapshotDrawable = null;
        }
    }
    /**
     * Defers itself while paused or detached from an activity. Saved catalog-item rows are shown
     * directly. Otherwise the preloader is shown: TYPE_CATALOG reads the active-or-purchased
     * catalog products, and other types fetch by defaultProductId and type.
     */
    private void updateList() {
        if (paused || dialog.getActivity() == null) {
            updateListOnResume = true;
            return;
        }
        viewContentContainer.setVisibility(VISIBLE);
        viewError.setVisibility(GONE);
        if (ProductSkuType.TYPE_CATALOG_ITEM == type && products != null) {
            onProductLoadFinished(products);
        } else {
            preloader.get(this).show(R.string.loading_purchase_information, false);
            final Observable<ProductListInfo[]> obs;
            if (type == ProductSkuType.TYPE_CATALOG) {
                obs = paymentManager.getActiveCatalogProductsOrPurchased(dialog.getActivity(), user);
            } else {
                obs = paymentManager.getProducts(dialog.getActivity(), defaultProductId, type, user);
            }
            // At most three emissions are taken, and each is rendered on the main thread as it
            // arrives. The preloader hides on completion, and an error replaces the list with an
            // error message.
            obs
                .limit(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ProductListInfo[]>() {
                    @Override
                    public void onCompleted() {
                        preloader.get(PurchasePageCatalog.this).hide();
                    }
                    @Override
                    public void onError(final Throwable e) {
                        onProductLoadFailed(e);
                    }
                    @Override
                    public void onNext(final ProductListInfo[] products) {
                        onProductLoadFinished(products);
                    }
                });
        }
    }
    /**
     * An empty array is treated as a failure with no throwable.
     */
    private void onProductLoadFinished(final ProductListInfo[] products) {
        if (products.length <= 0) {
            onProductLoadFailed(null);
        } else {
            final ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. With 5 products the grid fills the
            // width with 3 columns and the last flag true; with 2 products it wraps its content
            // with 2 columns and the flag false.
            params.width = products.length >= 3 ? -1 : -2;
            recyclerView.setLayoutParams(params);
            recyclerView.setAdapter(new PurchasePageCatalogAdapter(formatter, this, products));
            recyclerView.setLayoutManager(new GridLayoutManagerWithScrollDisable(getContext(), Math.min(products.length, 3), products.length > 3));
            // Stored so that toBundle can save the rows of catalog-item pages.
            this.products = products;
            preloader.get(this).hide();
        }
    }
    /**
     * A null error from an empty catalog-item list means every item is already unlocked. In any
     * other case the extracted message or a generic list error is shown, and the network is
     * watched so the list reloads once the device is online.
     */
    private void onProductLoadFailed(final Throwable e) {
        if (e == null && ProductSkuType.TYPE_CATALOG_ITEM.equals(type)) {
            showError(new ErrorMessageException(R.string.error_all_catalog_items_unlocked));
        } else {
            final ErrorMessageException e1 = ErrorMessageException.extract(e);
            showError(e1 == null ? new ErrorMessageException(R.string.error_purchase_list) : e1);
            validateNetwork();
        }
    }
    private void showError(final Throwable error) {
        final ErrorMessageException errorMessageException = ErrorMessageException.extract(error);
        viewContentContainer.setVisibility(GONE);
        viewError.setVisibility(VISIBLE);
        // Falls back to the throwable's own message when it carries no ErrorMessageException.
        viewError.setText(errorMessageException == null ? error.getMessage() : ErrorMessageException.get(getContext(), errorMessageException));
        preloader.get(this).hide();
    }
    /**
     * Unregisters from the same activity it was registered on, then clears both fields, so later
     * calls do nothing.
     */
    private void destroyReceiver() {
        if (receiver != null) {
            receiverActivity.unregisterReceiver(receiver);
            receiverActivity = null;
            receiver = null;
        }
    }
    /**
     * Returns true when online and drops any receiver. When offline it registers at most one
     * receiver, which unregisters itself and calls updateList once the device is back online.
     * Returns false when offline or when there is no activity.
     */
    private boolean validateNetwork() {
        final Activity activity = dialog.getActivity();
        if (activity != null) {
            if (SystemInformation.isOnline(activity)) {
                destroyReceiver();
                return true;
            }
            if (receiver == null) {
                receiverActivity = activity;
                receiver = SystemInformation.registerReceiverNetworkChange(activity, new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        if (SystemInformation.isOnline(context)) {
                            PurchasePageCatalog.this.destroyReceiver();
                            PurchasePageCatalog.this.updateList();
                        }
                    }
                });
            }
        }
        return false;
    }
    /**
     * Rows with a catalogItemId are unlocked through the installation manager; all others go
     * through a paid purchase.
     */
    @Override
    public void onProductSelected(final ProductListInfo productRow) {
        final Product product = productRow.product;
        if (product.catalogItemId != null) {
            purchaseWithUnlock(product);
        } else {
            purchaseWithMoney(product);
        }
    }
    /**
     * Posts a started state, then a finished state if the installation manager unlocks the item.
     * If the unlock fails, the dialog closes and an event asks for the InstallationInfoDialog.
     */
    private void purchaseWithUnlock(final Product product) {
        setPurchaseState(new PurchasePaymentState(type, R.string.purchase_started, product, false));
        if (installationManager.unlockItem(product.catalogItemId)) {
            setPurchaseState(new PurchasePaymentState(type, product));
        } else {
            dialog.dismiss();
            bus.post(new DialogEvent<>(InstallationInfoDialog.class));
        }
    }
    /**
     * Consumable skus need a logged-in user; without one, only an error state is posted. Otherwise
     * the payment starts, and its id and product are stored in fields before the wait begins, so
     * toBundle can save them.
     */
    private void purchaseWithMoney(final Product product) {
        if (!userManager.getIsLoggedIn() && product.getSku().isConsumable()) {
            setPurchaseState(new PurchasePaymentState(type, new ErrorMessageException(R.string.purchase_requires_authentication)));
        } else {
            setPurchaseState(new PurchasePaymentState(type, R.string.purchase_started, product, false));
            waitForPurchaseFinish(activePaymentId = helperPayment.paymentStart(user, dialog.getActivity(), activeProduct = product));
        }
    }
    /**
     * Sets the shared waiting flag before subscribing. Completion posts a finished state for
     * activeProduct, and an error posts a failure state; both clear activeProduct and the flag.
     * The finished state is built before activeProduct is cleared, so that order must be kept.
     */
    private void waitForPurchaseFinish(final long paymentId) {
        PurchasePageCatalog.waiting = true;
        helperPayment
                .paymentWaitForFinish(user, paymentId, dialog.getActivity(), activeProduct, saveToFile)
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        setPurchaseState(new PurchasePaymentState(type, activeProduct));
                        activeProduct = null;
                        PurchasePageCatalog.waiting = false;
                    }
                    @Override
                    public void onError(final Throwable e) {
                        setPurchaseState(new PurchasePaymentState(type, e));
                        activeProduct = null;
                        PurchasePageCatalog.waiting = false;
                    }
                    @Override
                    public void onNext(final Void dummy) {}
                });
    }
    /**
     * States go to the static PurchaseDialog.setPurchaseState, not to this page's dialog instance.
     */
    private void setPurchaseState(final PurchasePaymentState state) {
        PurchaseDialog.setPurchaseState(state);
    }
    @Override
    public ProductSkuType getType() {
        return type;
    }
}
