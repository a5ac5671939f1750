/*
 * Stores and checks one purchase record in shared preferences: the sku name under the key and the
 * purchase time under the key plus "_time". setPaid writes or removes both entries together.
 * isPaid reads them back and asks isPaymentNotExpired whether the sku is still valid.
 */
package com.obrera.library.model.manager;

import android.content.SharedPreferences;
import android.util.Pair;

import com.obrera.library.model.payments.ProductSku;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.model.payments.Purchase;

import java.util.Date;

/**
 * The purchase made on this device through the store account (sku name and purchase time UTC),
 * kept in the preferences under one key per product type.
 */
class UserPaymentProviderHelper {
    private final SharedPreferences preferences;
    private final String key;

    UserPaymentProviderHelper(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    /**
     * A null purchase clears the record.
     */
    void setPaid(Purchase purchase, Long purchaseTimestampUtc) {
        if (purchase == null || purchaseTimestampUtc == null) {
            // If either argument is null, both entries are removed, so a name is never left
            // without its time.
            preferences.edit().remove(key).remove(key + "_time").apply();
        } else {
            preferences.edit().putString(key, purchase.getSku().name).putLong(key + "_time", purchaseTimestampUtc).apply();
        }
    }

    Pair<String, Long> getPurchase() {
        String sku = preferences.getString(key, null);
        // A missing time reads as 0, so a day-counted catalog sku with no stored time counts as
        // long expired.
        return sku == null ? null : new Pair<>(sku, preferences.getLong(key + "_time", 0));
    }

    boolean isPaid() {
        Pair<String, Long> purchase = getPurchase();
        return purchase != null && isPaymentNotExpired(purchase.first, purchase.second);
    }

    /**
     * Only catalog skus run out: their number is a count of days from the purchase time, and one
     * of 720 days or more never runs out. An unknown sku counts as run out.
     */
    boolean isPaymentNotExpired(String skuName, Long purchaseTimestampUtc) {
        final ProductSku sku;
        try {
            sku = ProductSku.get(skuName);
        } catch (RuntimeException e) {
            return false;
        }
        Integer days = sku.getNumber();
        // A catalog sku with no number also counts as valid, just like non-catalog and forever
        // skus.
        if (sku.type != ProductSkuType.TYPE_CATALOG || days == null || sku.isCatalogForever()) {
            return true;
        }
        // The day count is multiplied by a long, so the product cannot overflow int. For example,
        // 30 days bought at time t stay valid until t + 2,592,000,000 ms.
        return purchaseTimestampUtc != null && purchaseTimestampUtc + days * 86400000L > new Date().getTime();
    }
}
