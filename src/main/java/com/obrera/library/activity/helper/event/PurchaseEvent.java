/*
 * Names a product to buy by SKU type and id, with a saveToFile flag, and round-trips through a
 * Bundle under the keys "type", "productId" and "saveToFile".
 */
package com.obrera.library.activity.helper.event;

import android.os.Bundle;

import com.obrera.library.model.payments.ProductSkuType;

public class PurchaseEvent {

    public final ProductSkuType type;
    public final String productId;
    public final boolean saveToFile;

    public PurchaseEvent(ProductSkuType type, String productId) {
        this(type, productId, false);
    }

    public PurchaseEvent(ProductSkuType type, String productId, boolean saveToFile) {
        this.type = type;
        this.productId = productId;
        this.saveToFile = saveToFile;
    }

    /**
     * Rebuilds an event from toBundle's output; a missing saveToFile key reads as false.
     */
    public PurchaseEvent(Bundle bundle) {
        this(ProductSkuType.getByName(bundle.getString("type")), bundle.getString("productId"), bundle.getBoolean("saveToFile", false));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // type must be non-null here because getName is called on it.
        bundle.putString("type", type.getName());
        bundle.putString("productId", productId);
        bundle.putBoolean("saveToFile", saveToFile);
        return bundle;
    }
}
