/*
 * Defines what each payment provider must supply: lifecycle hooks tied to an activity, and
 * starting a purchase and then waiting on it by payment id as an observable. It also covers
 * synchronizing purchases, confirming delivery after server validation, and a numeric id that
 * tells providers apart.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;

import com.obrera.library.model.User;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.Purchase;

import rx.Observable;

/**
 * A payment provider as PaymentManager uses it; the id is stored with each Payment row.
 */
public interface PaymentMethod {
    void onCreate(Activity activity);

    void onResume();

    /**
     * Starts a purchase and returns the id of its Payment row.
     */
    long purchaseStart(Activity activity, User user, Product product);

    Observable<Purchase> purchaseWaitForFinish(Activity activity, User user, long paymentId);

    void synchronizePurchases(Activity activity);

    /**
     * Called after the server has validated a purchase; false keeps it from being marked validated.
     */
    boolean purchaseDelivered(Activity activity, Purchase purchase);

    int getPaymentMethodId();
}
