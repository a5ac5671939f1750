/*
 * Immutable value passed from the purchase pages to PurchaseDialog.setPurchaseState. Each public
 * constructor sets up one of the cases that showState tells apart by finished and error.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.support.annotation.StringRes;

import com.obrera.library.R;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductSkuType;

/**
 * Where a purchase stands: in progress (with a message), finished, or failed with an error.
 */
class PurchasePaymentState {
    final ProductSkuType type;
    @StringRes final int message;
    final Product product;
    final boolean finished;
    /**
     * Set only by the failure constructor; showState treats a finished state with no error as
     * success.
     */
    final Throwable error;

    /**
     * Carries any message with the given finished flag; with finished false it drives the progress
     * text.
     */
    PurchasePaymentState(ProductSkuType type, @StringRes int message, Product product, boolean finished) {
        this(type, message, product, finished, null);
    }

    /**
     * Success: finished, with the purchased message and no error.
     */
    PurchasePaymentState(ProductSkuType type, Product product) {
        this(type, R.string.purchased, product, true, null);
    }

    /**
     * Failure: message 0 and no product, which is fine because showState reads the error instead
     * of the message when error is set.
     */
    PurchasePaymentState(ProductSkuType type, Throwable error) {
        this(type, 0, null, true, error);
    }

    private PurchasePaymentState(ProductSkuType type, @StringRes int message, Product product, boolean finished, Throwable error) {
        this.type = type;
        this.message = message;
        this.product = product;
        this.finished = finished;
        this.error = error;
    }
}
