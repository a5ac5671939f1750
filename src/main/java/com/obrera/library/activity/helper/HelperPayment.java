/*
 * Singleton that ties in-app purchasing to an activity's lifecycle and to the event bus. resume
 * and pause pair up: resume registers on the Otto bus and listens for the billing
 * PURCHASES_UPDATED broadcast, which re-synchronizes purchases through PaymentManager, and pause
 * undoes both. A purchase runs in two calls: paymentStart records the start and returns the
 * request code from PaymentManager. paymentWaitForFinish then waits on that code and records
 * completion; for catalog products, when purchases don't unlock items, it saves the cached project
 * and optionally writes it to a file before completing.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.model.payments.Purchase;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.helper.ProjectLoadInfo;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;

@Singleton
public class HelperPayment {
    @Inject
    protected Bus bus;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected MenuManager menuManager;
    @Inject
    protected PaymentManager paymentsManager;
    @Inject
    protected ProjectManager projectManager;
    @Inject
    protected UserManager userManager;
    @Inject
    protected StatisticsManager statisticsManager;

    /**
     * receiver and activity are set by resume and cleared by pause; resumed tracks whether this
     * object is registered on the bus, so register and unregister stay paired across repeated
     * calls.
     */
    private BroadcastReceiver receiver = null;
    private Activity activity = null;
    private boolean resumed = false;

    public void onCreate(Activity activity) {
        this.paymentsManager.onCreate(activity);
    }
    public void onResume() {
        this.paymentsManager.onResume();
    }
    public void pause() {
        if (this.resumed) {
            this.resumed = false;
            this.bus.unregister(this);
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // ignoring it lets cleanup go on, so the fields are still cleared.
        if (this.activity != null) {
            if (this.receiver != null) {
                try {
                    this.activity.unregisterReceiver(this.receiver);
                } catch (IllegalArgumentException ignored) { }
                this.receiver = null;
            }
            this.activity = null;
        }
    }

    public void resume(final Activity activity) {
        if (!this.resumed) {
            this.resumed = true;
            this.bus.register(this);
        }
        // A receiver left by an earlier resume without pause is dropped before a new one is made,
        // so the field never holds more than one.
        if (activity != null && receiver != null) {
            try {
                activity.unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException ignored) { }
            this.receiver = null;
        }
        this.activity = activity;
        if (activity != null) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reads the field at delivery time rather than the captured parameter, so a
                    // broadcast that arrives after pause has cleared activity does nothing.
                    Activity activity = HelperPayment.this.activity;
                    if (activity != null) {
                        paymentsManager.synchronizePurchases(activity);
                    }
                }
            };
            activity.registerReceiver(this.receiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
            // Synchronizes once right away, without waiting for a broadcast.
            this.paymentsManager.synchronizePurchases(activity);
        }
    }

    /**
     * Each PurchaseEvent resets the purchase dialog's state; the dialog is requested through a
     * DialogEvent, with the event's bundle as arguments, only when paymentProvider() is not 0.
     */
    @Subscribe public void subscribePurchase(PurchaseEvent event) {
        PurchaseDialog.clearPurchaseState();
        if (this.configuration.paymentProvider() != 0) {
            this.bus.post(new DialogEvent<>(PurchaseDialog.class, event.toBundle()));
        }
    }
    /**
     * The returned observable emits no items. It ends with onCompleted from paymentOnComplete or
     * with onError from the wait. The wait's own onCompleted is ignored, so completion comes only
     * after a Purchase has been handled.
     */
    public Observable<Void> paymentWaitForFinish(final User user, final long requestCode, Activity activity, final Product model, final boolean saveToFile) {
        return RxUtils.backgroundNewThread(subscriber -> paymentsManager.waitForPurchaseFinish(activity, user, requestCode).subscribe(new Subscriber<Purchase>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable event) {
                subscriber.onError(event);
            }

            @Override
            public void onNext(Purchase purchase) {
                paymentOnComplete(activity, model, purchase, saveToFile, subscriber);
            }
        }));
    }
    /**
     * Returns the request code that PaymentManager.purchase gives back; pass it to
     * paymentWaitForFinish with the same user to follow the purchase.
     */
    public long paymentStart(User user, Activity activity, Product model) {
        this.statisticsManager.trackPurchaseStart(activity, model);
        return this.paymentsManager.purchase(user, model, activity);
    }

    private void paymentOnComplete(Activity activity, Product product, @NonNull Purchase purchases, boolean saveToFile, Subscriber<? super Void> subscriber) {
        // Completion is tracked with the order id only when the purchased SKU is the same as the
        // product's SKU, compared with ==.
        if (purchases.getSku() == product.getSku()) {
            this.statisticsManager.trackPurchaseComplete(activity, product, purchases.getOrderId());
        }

        // Either condition skips the save. If purchases unlock items, or the SKU is not
        // TYPE_CATALOG, the caller completes at once; only a catalog purchase with unlocking off
        // saves the cached project.
        if (this.configuration.purchaseUnlocksItems() || purchases.getSku().type != ProductSkuType.TYPE_CATALOG) {
            subscriber.onCompleted();
        } else {
            final HelperProjectPersistence persistence = new HelperProjectPersistence();

            persistence.saveFromCache(this.projectManager, this.userManager).subscribe(new Subscriber<Long>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onCompleted();
                }

                @Override
                public void onNext(Long projectId) {
                    if (saveToFile) {
                        saveToFile(activity, persistence, subscriber, projectId);
                    } else {
                        subscriber.onCompleted();
                    }
                }
            });
        }
    }

    /**
     * Loads the saved project by id, passing a null id on as a null string, and writes it to a
     * file; a load or write error ends the caller with onCompleted, not onError.
     */
    private void saveToFile(Activity activity, HelperProjectPersistence persistence, Subscriber<? super Void> subscriber, Long projectId) {
        persistence.load(this.projectManager, this.userManager, projectId == null ? null : String.valueOf(projectId)).subscribe(new Subscriber<ProjectLoadInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                subscriber.onCompleted();
            }

            @Override
            public void onNext(ProjectLoadInfo data) {
                persistence.saveToFile(projectManager, activity, data.model, data.item).subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        onCompleted();
                    }

                    @Override
                    public void onNext(String s) {

                    }
                });
            }
        });
    }
}
