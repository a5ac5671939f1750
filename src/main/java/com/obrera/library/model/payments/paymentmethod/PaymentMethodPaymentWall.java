/*
 * A PaymentMethod that pays through the Paymentwall local SDK screen instead of a device store.
 * purchaseStart records the product's latest server transaction, builds a signed CustomRequest and
 * opens PwLocalActivity for a result. onActivityResult, which the host must call with that result,
 * polls the server until a new transaction id appears and reports it to PaymentManager as the
 * active payment's purchase. activePurchase is the only state carried between the two calls and
 * holds one purchase at a time.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;
import android.content.Intent;

import com.paymentwall.sdk.pwlocal.message.CustomRequest;
import com.paymentwall.sdk.pwlocal.ui.PwLocalActivity;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.model.User;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.Purchase;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@SuppressWarnings("CanBeFinal")
@Singleton
public class PaymentMethodPaymentWall implements PaymentMethod {

    /**
     * Set by purchaseStart and cleared by onActivityResult; a second purchaseStart before the
     * result arrives replaces it.
     */
    private PaymentInfo activePurchase = null;
    private final ObreRa api;
    private final Formatter formatter;
    private final PaymentManager paymentManager;

    @Inject
    public PaymentMethodPaymentWall(
            PaymentManager paymentManager,
            ObreRa api,
            Formatter formatter) {

        this.api = api;
        this.paymentManager = paymentManager;
        this.formatter = formatter;
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public long purchaseStart(final Activity activity, final User user, final Product product) {
        // The id returns at once, and failures in the background task are recorded against it
        // through setFinished.
        final long paymentId = paymentManager.paymentStart(this).getId();

        RxUtils.background(new Observable.OnSubscribe<Purchase>() {
            @Override
            public void call(Subscriber<? super Purchase> subscriber) {

                if (activity == null) {
                    paymentManager.setFinished(null, new Exception("Context is null"), paymentId);
                    subscriber.onCompleted();
                    return;
                }

                if (user == null) {
                    paymentManager.setFinished(null, new Exception("User is not logged in"), paymentId);
                    return;
                }

                final CustomRequest request;

                request = new CustomRequest();
                request.setSignVersion(3);
                request.setSecret(activity.getString(R.string.payment_wall_secret_key));
                request.put("key", activity.getString(R.string.payment_wall_project_key));
                request.put("widget", "m2_1");

                // Product description
                request.put("ag_type", "fixed");
                request.put("uid", String.valueOf(user.id));
                // The SKU name is sent as the external id, and getLastTransactionId queries the
                // server by the same name.
                request.put("ag_external_id", product.getSku().name);
                request.put("ag_name", product.getTitle(activity, formatter));
                request.put("currencyCode", product.priceCurrencyCode);
                request.put("amount", product.getPrice().toString());

                // The transaction id seen before paying, kept so onActivityResult can tell a new
                // transaction apart. It is null if the lookup failed.
                activePurchase = new PaymentInfo(product, getLastTransactionId(product));

                // Moves the activity launch onto the main thread through
                // AndroidSchedulers.mainThread().
                Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        final Intent intent = new Intent(activity.getApplicationContext(), PwLocalActivity.class);
                        intent.putExtra("custom_request_type", "subscription");
                        intent.putExtra("custom_request_map", request);
                        // onActivityResult acts only on this same request code.
                        activity.startActivityForResult(intent, 32903);
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            }
        }).subscribe(new Subscriber<Purchase>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Purchase purchase) {

            }
        });

        return paymentId;
    }

    @Override
    public Observable<Purchase> purchaseWaitForFinish(final Activity activity, final User user, final long paymentId) {
        return paymentManager.paymentWaitForResult(activity, paymentId, user);
    }

    @Override
    public void synchronizePurchases(Activity activity) {
    }

    @Override
    public boolean purchaseDelivered(Activity activity, Purchase purchase) {
        return true;
    }

    /**
     * Ignores other request codes. It copies activePurchase and clears the field before handling
     * the result, so a repeated result finds no active purchase and reports an error instead of
     * polling again.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == 32903) {

            if (activePurchase == null) {
                paymentManager.setFinishedActive(this, null, new Exception("Payment failed - active purchase is missing"));
                return;
            }

            final PaymentInfo activePurchase = this.activePurchase;

            this.activePurchase = null;

            switch (resultCode) {
                // Polls up to 32 times with 5 s pauses, about 160 s at most. A null id, or one
                // equal to the id seen before the purchase, counts as not arrived yet. Example: if
                // the stored id is null and the server now reports an id, the first check finishes
                // the payment with it.
                case 1:
                    // poll the server until a new transaction shows up
                    RxUtils.background(new Observable.OnSubscribe<Void>() {
                        @Override
                        public void call(Subscriber<? super Void> subscriberLocal) {
                            int count = 32;
                            boolean transactionReceived = false;
                            while (--count >= 0) {
                                String transactionId = getLastTransactionId(activePurchase.product);
                                if (transactionId == null || transactionId.equals(activePurchase.lastTransactionId)) {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException ignored) {
                                    }
                                    continue;
                                }
                                paymentManager.setFinishedActive(PaymentMethodPaymentWall.this, Purchase.createForTransaction(activePurchase.product.getSku(), transactionId), null);
                                transactionReceived = true;
                                break;
                            }
                            // If every poll ends without a new id, the payment ends with the
                            // wait-more error message.
                            if (!transactionReceived) {
                                paymentManager.setFinishedActive(PaymentMethodPaymentWall.this, null, new ErrorMessageException(R.string.error_purchase_wait_more));
                            }
                            subscriberLocal.onCompleted();
                        }
                    }).subscribe();
                    break;
                case 2:
                    // The SDK's error text becomes the failure message.
                    paymentManager.setFinishedActive(this, null, new Exception(data.getStringExtra("sdk_error_message")));
                    break;
                case 5:
                    paymentManager.setFinishedActive(this, null, new Exception("Payment canceled"));
                    break;
                default:
                    paymentManager.setFinishedActive(this, null, new Exception("Payment failed with unknown error"));
                    break;
            }
        }
    }

    /**
     * Asks the server for the latest purchase of this SKU and returns its "purchase" string.
     * Returns null when that field is absent or when the request or JSON read fails. The call
     * returns its Response directly, so it blocks the calling thread.
     */
    private String getLastTransactionId(Product product) {

        try {
            Response response = api.getPaymentWallLastPurchase(product.getSku().name);

            if (response.object.has("purchase")) {
                return response.object.getString("purchase");
            }

        } catch (RetrofitError | JSONException ignored) {
        }

        return null;
    }

    @Override
    public int getPaymentMethodId() {
        return 2;
    }

    /**
     * Pairs the product being bought with the transaction id seen before the purchase started.
     */
    private class PaymentInfo {
        private final Product product;
        private final String lastTransactionId;

        private PaymentInfo(Product product, String lastTransactionId) {
            this.product = product;
            this.lastTransactionId = lastTransactionId;
        }
    }
}
