/*
 * Implements an in-app payment method on PurchasingService, whose answers arrive asynchronously
 * through a listener registered once per onCreate. Product-data and purchase-update answers are
 * parked in the responses map under their RequestId, and callers block in waitForResponse, polling
 * that map every 100 ms until their answer appears. Purchase answers bypass the map: they become a
 * Purchase on a background thread and go to setFinished, completing the flow begun by purchase.
 * The superclass drives the protected hooks, and delivery is reported to the store in
 * purchaseDelivered rather than in consumeInternal.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductSku;
import com.obrera.library.model.payments.Purchase;
import com.obrera.library.services.utility.RxUtils;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

@Singleton
public class PaymentMethodAmazon extends PaymentMethodInApp {
    /**
     * Serves as both the lock and the mailbox: a key mapped to null means a waiter is registered
     * but nothing has arrived, and a non-null value is an answer not yet collected.
     */
    private final Map<RequestId, Object> responses = new HashMap<>();
    private boolean initialized = false;

    @Inject
    public PaymentMethodAmazon(UserManager userManager, PaymentManager paymentManager, Bus bus) {
        super(userManager, paymentManager, bus);
    }

    @Override
    public void onCreate(Activity activity) {
        synchronized (responses) {
            // Clearing the flag forces initialize to register a fresh listener bound to this
            // activity's application context.
            initialized = false;
            initialize(activity);
        }
    }

    @Override
    public void onResume() {
        PurchasingService.getUserData();
        // Each answer is drained on a background thread so it does not stay in the responses map
        // with no one waiting for it.
        ignoreResponse(PurchasingService.getPurchaseUpdates(false));
        ignoreResponse(getProductData(ProductSku.getAllActiveNames()));
    }

    private void initialize(Context context) {
        synchronized (responses) {
            // Guards against registering a second listener; only onCreate resets the flag.
            if (!initialized) {
                initialized = true;
                final Context contextApplication = context.getApplicationContext();

                PurchasingService.registerListener(contextApplication, new PurchasingListener() {
                    @Override
                    public void onUserDataResponse(UserDataResponse response) {
                    }

                    @Override
                    public void onProductDataResponse(ProductDataResponse response) {
                        addResponse(response.getRequestId(), response);
                    }

                    @Override
                    public void onPurchaseResponse(PurchaseResponse response) {
                        PaymentMethodAmazon.this.onPurchaseResponse(contextApplication, response);
                    }

                    @Override
                    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                        addResponse(response.getRequestId(), response);
                    }
                });
            }
        }
    }

    /**
     * An answer may land before or after its waiter registers the id; either way the value ends up
     * under the same key for waitForResponse to find.
     */
    private void addResponse(RequestId requestId, Object response) {
        synchronized (responses) {
            responses.put(requestId, response);
        }
    }

    private <T> T waitForResponseValid(RequestId id) throws Throwable {
        T response = waitForResponse(id);
        isValidResponse(response);
        return response;
    }

    private void ignoreResponse(final RequestId id) {
        RxUtils.backgroundNewThread(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                waitForResponse(id);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Example: waiter registers R with null, the listener later stores R mapped to a response, and
     * the next poll removes R and returns it. A null id returns null at once, which
     * isValidResponse then rejects.
     */
    private <T> T waitForResponse(RequestId id) {
        if (id != null) {
            synchronized (responses) {
                if (!responses.containsKey(id)) {
                    responses.put(id, null);
                }
            }
            while (true) {
                synchronized (responses) {
                    // If another waiter on the same id already removed the entry, this one gives
                    // up with null instead of polling forever.
                    if (!responses.containsKey(id)) {
                        return null;
                    }
                    @SuppressWarnings("unchecked")
                    T response = (T) responses.get(id);
                    if (response != null) {
                        responses.remove(id);
                        return response;
                    }
                }
                try {
                    //noinspection BusyWait
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Never returns false; any invalid answer throws, and purchase failures name their request
     * status in the message.
     */
    private boolean isValidResponse(Object response) throws Exception {
        if (isInvalidResponse(response)) {
            if (response instanceof PurchaseResponse) {
                throw new Exception("Payment has failed with message " + ((PurchaseResponse) response).getRequestStatus().name());
            }
            throw new Exception("Request failed");
        }
        return true;
    }

    /**
     * Null and any type other than the three checked ones count as errors; only a SUCCESSFUL
     * status passes.
     */
    private boolean isInvalidResponse(Object response) {
        boolean isError = true;
        if (response != null) {
            if (response instanceof ProductDataResponse) {
                ProductDataResponse.RequestStatus status = ((ProductDataResponse) response).getRequestStatus();
                isError = status != ProductDataResponse.RequestStatus.SUCCESSFUL;
            } else if (response instanceof PurchaseUpdatesResponse) {
                PurchaseUpdatesResponse.RequestStatus status = ((PurchaseUpdatesResponse) response).getRequestStatus();
                isError = status != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
            } else if (response instanceof PurchaseResponse) {
                PurchaseResponse.RequestStatus status = ((PurchaseResponse) response).getRequestStatus();
                isError = status != PurchaseResponse.RequestStatus.SUCCESSFUL;
            }
        }
        return isError;
    }

    /**
     * Reports the failure to the subscriber itself and returns true so the caller just stops.
     */
    private boolean isInvalidResponse(Subscriber subscriber, Object response) {
        boolean invalid = true;
        try {
            if (isValidResponse(response)) {
                invalid = false;
            }
        } catch (Throwable e) {
            subscriber.onError(e);
        }
        return invalid;
    }

    private RequestId getProductData(List<String> sku) {
        RequestId id;
        // An empty list skips the service call, so a waiter gets null and the request fails with
        // "Request failed".
        if (sku.isEmpty()) {
            id = null;
        } else {
            // The set collapses duplicate SKUs, since the store needs each name only once.
            Set<String> ids = new HashSet<>();
            ids.addAll(sku);

            id = PurchasingService.getProductData(ids);
        }
        return id;
    }

    @Override
    protected Product[] getPurchaseProductsInternal(Activity activity, List<String> listSku) throws Throwable {
        initialize(activity);

        ProductDataResponse response = waitForResponseValid(getProductData(listSku));

        List<Product> result = new ArrayList<>();
        Map<String, com.amazon.device.iap.model.Product> list = response.getProductData();
        // Walks the caller's list, not the store's map, so output keeps the requested order and
        // silently omits SKUs the store did not return; for [a, b] with only a known, one Product
        // results.
        for (String skuName : listSku) {
            if (list.containsKey(skuName)) {
                ProductSku sku = ProductSku.get(skuName);

                com.amazon.device.iap.model.Product product = list.get(sku.name);

                // The currency is always "EUR" here; the price comes as the store reports it.
                result.add(new Product(sku.name, 1L, "EUR", product.getPrice()));
            }
        }
        return result.toArray(new Product[result.size()]);
    }


    @Override
    protected Purchase[] getPurchasesInternal(Activity activity) throws Throwable {
        initialize(activity);

        PurchaseUpdatesResponse response = waitForResponse(PurchasingService.getPurchaseUpdates(true));
        isValidResponse(response);

        List<Purchase> result = new ArrayList<>();
        if (response != null) {
            List<Receipt> list = response.getReceipts();
            // Every receipt gets the same user data from this one response.
            for (Receipt receipt : list) {
                result.add(createPurchase(receipt, response.getUserData()));
            }
        }
        return result.toArray(new Purchase[result.size()]);
    }

    private Purchase createPurchase(Receipt receipt, UserData userData) throws JSONException {
        JSONObject data = new JSONObject();

        ProductSku sku = ProductSku.get(receipt.getSku());

        // sku and productId both hold the SKU name, while orderId and the first argument of
        // createForReceipt both use the receipt id.
        data.put("sku", sku.name);
        data.put("productId", sku.name);
        data.put("amazon_receipt_data", receipt.toJSON());
        data.put("orderId", receipt.getReceiptId());

        data.put("amazon_user_id", userData.getUserId());
        data.put("amazon_user_marketplace", userData.getMarketplace());
        data.put("amazon_canceled", receipt.isCanceled());

        return Purchase.createForReceipt(receipt.getReceiptId(), data, sku);
    }

    @Override
    public int getPaymentMethodId() {
        return 3;
    }

    @Override
    protected void purchase(Product product, Activity activity, long paymentId) throws Throwable {
        // Only starts the purchase; the outcome arrives later through the listener's
        // onPurchaseResponse.
        PurchasingService.purchase(product.getSku().name);
    }

    @Override
    protected boolean consumeInternal(Activity activity, Purchase purchase) {
        // Reports success without calling the store, since fulfillment is signalled in
        // purchaseDelivered.
        return true;
    }

    private void onPurchaseResponse(final Context context, final PurchaseResponse response) {
        RxUtils.backgroundNewThread(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // A failed purchase goes to onError below and so reaches setFinished as a
                // Throwable.
                if (isInvalidResponse(subscriber, response)) {
                    return;
                }

                // Re-registers the listener only if onCreate has cleared the flag since the last
                // registration.
                initialize(context);

                try {
                    setFinished(createPurchase(response.getReceipt(), response.getUserData()));
                    subscriber.onCompleted();
                } catch (JSONException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Both invalid responses and JSON failures end the pending purchase with this
                // error.
                setFinished(e);
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

    @Override
    public boolean purchaseDelivered(Activity activity, Purchase purchase) {
        // Tells the store the item was fulfilled, keyed by the purchase's signature, before
        // reporting success to the caller.
        PurchasingService.notifyFulfillment(purchase.signature, FulfillmentResult.FULFILLED);
        return true;
    }

    @Override
    protected boolean canLoadValidatedFromCache() {
        return true;
    }
}
