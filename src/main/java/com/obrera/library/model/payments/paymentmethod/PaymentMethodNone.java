/*
 * Implements a provider that does nothing: the lifecycle and synchronization calls are empty and
 * delivery always returns false.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;

import com.obrera.library.model.User;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.Purchase;

import rx.Observable;

/**
 * Payment provider 0: nothing can be bought and there are no purchases to synchronize.
 */
public class PaymentMethodNone implements PaymentMethod {

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public long purchaseStart(Activity activity, User user, Product product) {
        // Fails at once by throwing, so no Payment row id is ever returned.
        throw new UnsupportedOperationException("No payment provider");
    }

    @Override
    public Observable<Purchase> purchaseWaitForFinish(Activity activity, User user, long paymentId) {
        // Reports the same failure as purchaseStart, but as an error signal to the subscriber
        // rather than a thrown exception, so callers see it in onError.
        return Observable.error(new UnsupportedOperationException("No payment provider"));
    }

    @Override
    public void synchronizePurchases(Activity activity) {
    }

    @Override
    public boolean purchaseDelivered(Activity activity, Purchase purchase) {
        return false;
    }

    @Override
    public int getPaymentMethodId() {
        return 0;
    }
}
