// Stands in for Google Play's in-app billing service (the AIDL interface com.android.vending.billing.IInAppBillingService,
// API 3), which can't be had. Stub is also the store itself, in memory: both billing types are supported, it lists the
// products its owner adds (the shop's, as a store's console holds them) and holds only the purchases that a test's own
// calls add, and every purchase the app starts ends unpaid (getBuyIntent answers RESPONSE_CODE 1, cancelled). Robolectric
// binds nothing by itself: the tests' start (MainStart) hands a Stub to
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent for the intent
// "com.android.vending.billing.InAppBillingService.BIND" with package "com.android.vending".
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        private final List<String[]> products = new ArrayList<>();
        private final List<String[]> purchases = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // Gives null for any binder that isn't a local Stub, where generated AIDL code wraps a
            // remote binder in a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A product the store lists: type "inapp" or "subs", its details JSON as the store lists it. */
        public synchronized void addProduct(String type, String sku, long priceMicros, String currency, String price) throws JSONException {
            // The details hold no title or description, which Play's SKU details JSON carries.
            products.add(new String[]{type, sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString()});
        }

        /** A test's purchase: the purchase data JSON (with "productId" and "purchaseToken") and its signature. */
        public synchronized void addPurchase(String type, String data, String signature) throws JSONException {
            purchases.add(new String[]{type, new JSONObject(data).getString("productId"), data, signature, new JSONObject(data).getString("purchaseToken")});
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only apiVersion 3 gets 0; later versions, which Play accepts, get 3 as an unknown
            // type does.
            return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
        }

        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (String[] product : products)
                if (product[0].equals(type) && skus != null && skus.contains(product[1]))
                    details.add(product[2]);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 1);
            return result;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // All matching purchases come in one answer with no INAPP_CONTINUATION_TOKEN, and the
            // continuation token given is ignored, so nothing is ever paged.
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (String[] purchase : purchases)
                if (purchase[0].equals(type)) {
                    skus.add(purchase[1]);
                    data.add(purchase[2]);
                    signatures.add(purchase[3]);
                }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        /** Removes the purchase with the token: 0, or 8 when no purchase has it. */
        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String[] purchase : purchases)
                if (purchase[4].equals(purchaseToken)) {
                    purchases.remove(purchase);
                    return 0;
                }
            return 8;
        }
    }
}
