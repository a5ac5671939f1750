/*
 * Pairs a Product with its purchase count and whether it can be bought. All three round-trip
 * through a Bundle, with the product nested under the "product" key.
 */
package com.obrera.library.model.payments;

import android.os.Bundle;

public class ProductListInfo {

    public final Product product;
    public final int purchased;
    public final boolean canPurchase;

    public ProductListInfo(final Product product, final int purchased, final boolean canPurchase){
        this.product = product;
        this.purchased = purchased;
        this.canPurchase = canPurchase;
    }

    public ProductListInfo(final Bundle data){

        Bundle dataProduct = data.getBundle("product");

        // Rebuilding the product runs its injection again. Missing int or boolean keys read back
        // as 0 and false.
        product = new Product(dataProduct);
        purchased = data.getInt("purchased");
        canPurchase = data.getBoolean("canPurchase");
    }

    public Bundle toBundle(){

        Bundle data = new Bundle();

        data.putBundle("product", product.toBundle());
        data.putBoolean("canPurchase", canPurchase);
        data.putInt("purchased", purchased);
        return data;
    }
}
