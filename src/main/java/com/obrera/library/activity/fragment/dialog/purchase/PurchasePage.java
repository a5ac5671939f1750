/*
 * Contract between PurchaseDialog and its tabs. The dialog asks each page once for its tab config,
 * forwards resume, pause and destroy to it, and saves toBundle under a key built from getType.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.os.Bundle;

import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.widget.ViewsPagerAdapter;

/**
 * One tab of the purchase dialog, for one product type; it follows the dialog's lifecycle and
 * saves its state in a bundle.
 */
interface PurchasePage {
    Bundle toBundle();

    ViewsPagerAdapter.TabConfig createTabConfig();

    void onResume();

    void onPause();

    void onDestroy();

    ProductSkuType getType();
}
