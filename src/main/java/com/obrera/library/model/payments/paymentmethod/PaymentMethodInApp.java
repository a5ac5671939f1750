/*
 * Shared base for in-app payment methods backed by a device store. Subclasses supply the store
 * calls: list purchases and products, launch a purchase, and consume. This class wraps them in
 * RxJava pipelines that merge the store's purchases with unconsumed ones recorded by
 * PaymentManager, validate them through UserManager and PaymentManager, and consume them.
 * getPurchases feeds the product list, synchronizePurchases and both sendPurchased variants, and
 * sendPurchased is how purchaseStart and purchaseWaitForFinish learn whether a purchase went
 * through. Consumed state lives in PaymentManager, so consume checks it before calling the store.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;

import com.obrera.library.R;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.model.payments.ProductSku;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.model.payments.Purchase;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.RxUtils;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public abstract class PaymentMethodInApp implements PaymentMethod {

    private final PaymentManager paymentManager;
    /**
     * Held while purchaseInternal runs the subclass purchase, so purchases started through
     * purchaseInternal on one instance run one after another; it is protected, so subclasses can
     * lock on it too.
     */
    protected final Object lock = new Object();
    protected UserManager userManager;
    protected Bus bus;

    /**
     * Package-private, so only classes in this package can call it, in practice the subclasses.
     */
    PaymentMethodInApp(
            UserManager userManager,
            PaymentManager paymentManager,
            Bus bus) {

        this.userManager = userManager;
        this.bus = bus;
        this.paymentManager = paymentManager;
    }

    /**
     * Loads purchases and then sends them through sendPurchaseToApi. Errors from getPurchases are
     * dropped and the confirmed array is ignored, so the only effects are the side effects in
     * sendPurchaseToApi.
     */
    @Override
    public final void synchronizePurchases(final Activity activity) {
        getPurchases(activity).subscribe(new Subscriber<Purchase[]>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onNext(Purchase[] list) {
                sendPurchaseToApi(activity, list).subscribe();
            }
        });
    }

    /**
     * Returns true when the purchase is consumed now or was already marked consumed in
     * PaymentManager. The mark is set only after consumeInternal succeeds, so the store call runs
     * at most once per recorded purchase, and a failed call is tried again on a later pass.
     */
    protected final boolean consume(Activity activity, Purchase purchase) {
        if (!paymentManager.isPaymentConsumed(purchase)) {
            if (!consumeInternal(activity, purchase)) {
                return false;
            }
            paymentManager.setPaymentConsumed(purchase);
        }
        return true;
    }

    /**
     * Builds the list to process: the store's current purchases first, then unconsumed finished
     * purchases from PaymentManager that are not already present, so a purchase the store no
     * longer reports can still be processed. Runs on a new background thread, and any throw,
     * including one from getPurchasesInternal, reaches onError.
     */
    private Observable<Purchase[]> getPurchases(final Activity activity) {
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<Purchase[]>() {
            @Override
            public void call(Subscriber<? super Purchase[]> subscriber) {
                try {
                    final List<Purchase> list = new ArrayList<>();
                    final Purchase[] purchases = getPurchasesInternal(activity);

                    Collections.addAll(list, purchases);

                    // Hands the fresh store list to PaymentManager before its unconsumed records
                    // are read, so those reads come after the update.
                    paymentManager.updatePurchases(PaymentMethodInApp.this, purchases);

                    for (Purchase purchase : paymentManager.getUnconsumedFinishedPurchases(20)) {
                        // contains relies on Purchase.equals, so a purchase reported by both the
                        // store and PaymentManager is kept only once.
                        if (!list.contains(purchase)) {
                            list.add(purchase);
                        }
                    }

                    // Only subclasses that return true here add the results of the second query,
                    // which is called with argument 30, and duplicates are again skipped.
                    if (canLoadValidatedFromCache()) {
                        for (Purchase purchase : paymentManager.getUnconsumedFinishedPurchases(30)) {
                            if (!list.contains(purchase)) {
                                list.add(purchase);
                            }
                        }
                    }
                    subscriber.onNext(list.toArray(new Purchase[list.size()]));
                    subscriber.onCompleted();
                } catch (Throwable t) {
                    subscriber.onError(t);
                }
            }
        });
    }

    /**
     * Loads products for all SKU names, or only the active ones, and then counts for each product
     * how many loaded purchases share its SKU. Example: two purchases of one SKU give that product
     * purchased = 2 and a third argument of false, while no match gives 0 and true. A product-load
     * failure errors the stream, but a purchase-load failure emits an empty array and completes.
     */
    public final Observable<ProductListInfo[]> getPurchaseProducts(final Activity activity, final boolean onlyActive) {
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<ProductListInfo[]>() {
            @Override
            public void call(final Subscriber<? super ProductListInfo[]> subscriber) {
                final Product[] result;
                try {
                    result = getPurchaseProductsInternal(activity, onlyActive ? ProductSku.getAllActiveNames() : ProductSku.getAllNames());
                } catch (Throwable e) {
                    subscriber.onError(e);
                    return;
                }
                PaymentMethodInApp.this.getPurchases(activity)
                        .subscribe(new Action1<Purchase[]>() {
                            @Override
                            public void call(Purchase[] purchases) {
                                final ProductListInfo[] resultProducts = new ProductListInfo[result.length];
                                for (int i = 0; i < result.length; i++) {
                                    int purchased = 0;
                                    Product product = result[i];
                                    for (Purchase purchase : purchases) {
                                        // A product with no SKU never matches, and SKUs are
                                        // compared by reference with ==.
                                        if (product.getSku() != null && product.getSku() == purchase.getSku()) {
                                            purchased++;
                                        }
                                    }
                                    resultProducts[i] = new ProductListInfo(product, purchased, purchased <= 0);
                                }
                                subscriber.onNext(resultProducts);
                                subscriber.onCompleted();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                subscriber.onNext(new ProductListInfo[0]);
                                subscriber.onCompleted();
                            }
                        });
            }
        });
    }

    /**
     * Waits for PaymentManager to report the payment, then passes the purchase through
     * sendPurchased. Its emissions, completion and errors go to the caller, except
     * PurchaseSkuNotFound, which emits the purchase from PaymentManager and completes. The outer
     * onCompleted is empty, so completion comes only from the sendPurchased stream.
     */
    @Override
    public final Observable<Purchase> purchaseWaitForFinish(final Activity activity, final User user, final long paymentId) {
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<Purchase>() {
            @Override
            public void call(final Subscriber<? super Purchase> subscriber) {
                paymentManager.paymentWaitForResult(activity, paymentId, user).subscribe(new Subscriber<Purchase>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(final Purchase purchase) {
                        sendPurchased(purchase, activity).subscribe(new Subscriber<Purchase>() {
                            @Override
                            public void onCompleted() {
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                if (throwable instanceof PurchaseSkuNotFound) {
                                    subscriber.onNext(purchase);
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(throwable);
                                }
                            }

                            @Override
                            public void onNext(Purchase purchase) {
                                subscriber.onNext(purchase);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Registers a payment with PaymentManager and returns its id at once. It first checks whether
     * the store already holds a purchase of this SKU. If it does, the purchase is sent and the
     * payment is marked finished with it. Any error, including PurchaseSkuNotFound when there is
     * no such purchase, launches the store purchase through purchaseInternal.
     */
    @Override
    public final long purchaseStart(final Activity activity, User user, final Product product) {
        final long paymentId = paymentManager.paymentStart(this).getId();

        sendPurchased(product.getSku(), activity).subscribe(new Subscriber<Purchase>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable t) {
                purchaseInternal(product, activity, paymentId);
            }

            @Override
            public void onNext(Purchase purchase) {
                paymentManager.setFinished(purchase, null, paymentId);
            }
        });

        return paymentId;
    }

    /**
     * Sorts each purchase. Canceled or refunded ones are only consumed. Non-consumables are
     * validated and marked paid. Consumables are validated with the server for the logged-in user
     * and then consumed. A purchase that passes its step goes to toConfirm, and the non-canceled
     * ones also go to toDeliver. Runs on the thread pool.
     */
    private Observable<Purchase[]> sendPurchaseToApi(final Activity activity, final Purchase[] list) {
        return Observable.create(new Observable.OnSubscribe<Purchase[]>() {
            @Override
            public void call(final Subscriber<? super Purchase[]> subscriber) {

                final User user = userManager.getLoggedIn();
                final List<Purchase> toConfirm = new ArrayList<>();
                final List<Purchase> toDeliver = new ArrayList<>();

                for (Purchase purchase : list) {
                    if (purchase.getIsCanceledOrRefunded()) {
                        if (consume(activity, purchase)) {
                            toConfirm.add(purchase);
                        }
                    } else if (!purchase.getSku().isConsumable()) {
                        // Validated with user id 0 here, not with the logged-in user's id.
                        if (setPaidOnPaymentAccount(activity, purchase, 0)) {
                            toConfirm.add(purchase);
                            toDeliver.add(purchase);
                        }
                    } else {
                        if (validateApiAndConsume(activity, user, purchase)) {
                            toConfirm.add(purchase);
                            toDeliver.add(purchase);
                        }
                    }
                }

                // Clears the paid flag for each product type that no purchase delivered in this
                // pass covers. Example: if only a catalog purchase is delivered, catalog stays
                // paid and snapshot is cleared.
                boolean catalog = false;
                boolean snapshot = false;

                for (Purchase purchase : toDeliver) {
                    if (ProductSkuType.TYPE_CATALOG == purchase.getSku().type) {
                        catalog = true;
                    } else if (ProductSkuType.TYPE_SNAPSHOT == purchase.getSku().type) {
                        snapshot = true;
                    }
                }

                if (!catalog) {
                    userManager.setNotPaidOnUserPaymentProvider(ProductSkuType.TYPE_CATALOG);
                }

                if (!snapshot) {
                    userManager.setNotPaidOnUserPaymentProvider(ProductSkuType.TYPE_SNAPSHOT);
                }

                // With nothing to confirm, it emits an empty array without refreshing the user.
                if (toConfirm.isEmpty()) {
                    subscriber.onNext(new Purchase[0]);
                    subscriber.onCompleted();
                } else {
                    // Otherwise it refreshes the paid state for the user and emits the confirmed
                    // purchases. If the refresh emits a null user, consumables are dropped and
                    // only non-consumables are emitted.
                    userManager.refreshPaid(user).subscribe(new Subscriber<User>() {
                        @Override
                        public void onCompleted() {
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable t) {
                            subscriber.onError(t);
                        }

                        @Override
                        public void onNext(User userNew) {
                            List<Purchase> toConfirmNew = new ArrayList<>();
                            for (Purchase purchase : toConfirm) {
                                if (userNew != null || !purchase.getSku().isConsumable()) {
                                    toConfirmNew.add(purchase);
                                }
                            }
                            subscriber.onNext(toConfirmNew.toArray(new Purchase[toConfirmNew.size()]));
                        }
                    });
                }
            }
        }).subscribeOn(SchedulersExtended.threadPool());
    }

    /**
     * Returns true only for a non-consumable whose validation gives a timestamp and which
     * UserManager then accepts as paid, and in that case it posts UserPaidEvent on the bus. If
     * validation succeeds but UserManager refuses, the purchase is consumed and false is returned.
     * A null timestamp leaves the purchase untouched.
     */
    private boolean setPaidOnPaymentAccount(Activity activity, Purchase purchase, long userId) {
        boolean paid = false;
        if (!purchase.getSku().isConsumable()) {
            Long timestampUtc = userManager.validatePurchaseForUser(activity, purchase, userId);
            if (timestampUtc != null) {
                if (userManager.setPaidOnUserPaymentProvider(purchase, timestampUtc)) {
                    bus.post(new UserManager.UserPaidEvent());
                    paid = true;
                } else {
                    consume(activity, purchase);
                }
            }
        }
        return paid;
    }

    /**
     * Runs the subclass purchase on a new background thread while holding lock. Anything thrown by
     * purchase reaches an empty onError and is dropped, so no outcome is recorded here.
     */
    private void purchaseInternal(final Product product, final Activity activity, final long paymentId) {
        RxUtils.backgroundNewThread(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    synchronized (lock) {
                        purchase(product, activity, paymentId);
                    }
                    subscriber.onCompleted();
                } catch (Throwable t) {
                    subscriber.onError(t);
                }
            }
        }).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Void v) {
            }
        });
    }

    /**
     * Emits the purchase once PaymentManager sees it as finished or validated. If that is already
     * so, it returns without any store or server call. Otherwise it loads and sends all purchases,
     * then checks again. If the purchase is still unfinished, it errors with the load or send
     * error, or with the validation-failed message when sending completed normally. The array
     * sendPurchaseToApi emits is ignored, and only PaymentManager's state decides.
     */
    private Observable<Purchase> sendPurchased(final Purchase purchase, final Activity activity) {
        return Observable.create(new Observable.OnSubscribe<Purchase>() {
            private boolean finishIfPossible(Subscriber<? super Purchase> subscriber) {
                if (paymentManager.isPaymentFinishedOrValidated(purchase)) {
                    subscriber.onNext(purchase);
                    subscriber.onCompleted();
                    return true;
                } else {
                    return false;
                }
            }

            private void finishOrThrow(Subscriber<? super Purchase> subscriber, Throwable throwable) {
                if (!finishIfPossible(subscriber)) {
                    subscriber.onError(throwable);
                }
            }

            @Override
            public void call(final Subscriber<? super Purchase> subscriber) {
                if (finishIfPossible(subscriber)) {
                    return;
                }
                getPurchases(activity).subscribe(new Subscriber<Purchase[]>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        finishOrThrow(subscriber, throwable);
                    }

                    @Override
                    public void onNext(Purchase[] list) {
                        sendPurchaseToApi(activity, list).subscribe(new Subscriber<Purchase[]>() {
                            @Override
                            public void onCompleted() {
                                finishOrThrow(subscriber, new ErrorMessageException(R.string.error_purchase_validation_failed));
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                finishOrThrow(subscriber, throwable);
                            }

                            @Override
                            public void onNext(Purchase[] purchase) {
                            }
                        });
                    }
                });
            }
        }).subscribeOn(SchedulersExtended.threadPool());
    }

    /**
     * Looks for a store purchase with this SKU. If one exists, the whole list is sent and the
     * confirmed purchase of that SKU is emitted, or an error if sending did not confirm it. If
     * none exists, it fails with PurchaseSkuNotFound, which purchaseStart treats as the cue to
     * start a new purchase.
     */
    private Observable<Purchase> sendPurchased(final ProductSku sku, final Activity activity) {
        return Observable.create(new Observable.OnSubscribe<Purchase>() {
            @Override
            public void call(final Subscriber<? super Purchase> subscriber) {
                PaymentMethodInApp.this.getPurchases(activity).subscribe(new Action1<Purchase[]>() {
                    @Override
                    public void call(final Purchase[] list) {
                        for (Purchase purchase : list) {
                            if (purchase.getSku() == sku) {
                                sendPurchaseToApi(activity, list).subscribe(new Subscriber<Purchase[]>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        subscriber.onError(throwable);
                                    }

                                    @Override
                                    public void onNext(Purchase[] purchase) {
                                        for (Purchase p : purchase) {
                                            if (p.getSku() == sku) {
                                                subscriber.onNext(p);
                                                subscriber.onCompleted();
                                                return;
                                            }
                                        }
                                        subscriber.onError(new Exception("Purchase error"));
                                    }
                                });
                                // Stops at the first matching SKU, so the list is sent only once.
                                return;
                            }
                        }
                        subscriber.onError(new PurchaseSkuNotFound());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        subscriber.onError(throwable);
                    }
                });
            }
        }).subscribeOn(SchedulersExtended.threadPool());
    }

    /**
     * Needs a logged-in user and consumes only after server validation returns non-null. Any
     * throw, including one from consume, gives false, which keeps the purchase out of toConfirm.
     */
    private boolean validateApiAndConsume(Activity activity, User user, Purchase purchase) {
        try {
            if (user != null && paymentManager.validatePurchase(activity, purchase, user.id) != null) {
                return consume(activity, purchase);
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Finishes the payment that is currently active for this method with the given purchase.
     */
    @SuppressWarnings("WeakerAccess")
    protected void setFinished(Purchase purchase) {
        paymentManager.setFinishedActive(this, purchase, null);
    }

    protected void setFinished(Throwable error) {
        paymentManager.setFinishedActive(this, null, error);
    }

    /**
     * Unlike the single-argument overload, targets the payment with this id rather than the active
     * one.
     */
    protected void setFinished(Throwable error, long paymentId) {
        paymentManager.setFinished(null, error, paymentId);
    }

    /**
     * The store's current purchases; a throw fails getPurchases and everything built on it.
     */
    protected abstract Purchase[] getPurchasesInternal(Activity activity) throws Throwable;

    protected abstract Product[] getPurchaseProductsInternal(Activity activity, List<String> skus) throws Throwable;

    /**
     * When true, getPurchases also merges in the second set of unconsumed purchases.
     */
    protected abstract boolean canLoadValidatedFromCache();

    /**
     * Called on a background thread while holding lock, with the id purchaseStart returned.
     */
    protected abstract void purchase(Product product, Activity activity, long paymentId) throws Throwable;

    /**
     * Whether the store consumed the purchase; consume records it in PaymentManager only on true.
     */
    protected abstract boolean consumeInternal(Activity activity, Purchase purchase);

    /**
     * Signals that the store holds no purchase of the requested SKU.
     */
    private static class PurchaseSkuNotFound extends Exception {
        private PurchaseSkuNotFound() {
            super("Purchase SKU not found");
        }
    }
}
