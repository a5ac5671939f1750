// Stands in for Amazon's in-app purchasing (com.amazon.device.iap), which no registry serves. The store answers unpaid:
// it knows no products and no receipts, and every purchase fails. Answers go to the registered listener on the main
// thread, as the real service's do.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.Set;

public final class PurchasingService {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final UserData user = new UserData("local", "local");
    private static PurchasingListener listener;

    /**
     * The context is ignored; only the listener is kept, and a later call replaces it.
     */
    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse());
            }
        });
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, Collections.<String, Product>emptyMap()));
            }
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Collections.<Receipt>emptyList()));
            }
        });
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                // Fails at once with no receipt and no purchase screen, where the real service
                // opens the store's purchase flow.
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null));
            }
        });
        return id;
    }

    /** No receipt exists, so there is nothing to fulfil. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    /** Without a registered listener nothing is answered, as with the real service. */
    private static synchronized void answer(Runnable answer) {
        if (listener != null)
            handler.post(answer);
    }
}
