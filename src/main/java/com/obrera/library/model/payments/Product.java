/*
 * Immutable description of something a user can buy: a sku name, a price with currency, a display
 * title, an optional catalog item id and an optional description. Prices arrive as micros and are
 * kept as a BigDecimal rounded to two decimals. toBundle and the Bundle constructor round-trip
 * every field as strings. getTitle picks the description or a string resource derived from the
 * sku, and each constructor ends by calling Application.inject on the new object.
 */
package com.obrera.library.model.payments;

import android.content.Context;
import android.os.Bundle;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;

import java.math.BigDecimal;

public class Product {

    private final BigDecimal price;
    private final String description;
    private final String sku;

    public final String priceCurrencyCode;
    public final String priceTitle;
    public final String catalogItemId;

    public Product(Context context, String catalogItemId, String description){
        // A free catalog item: no sku, zero price, no currency, and the localized free label as
        // the price title.
        this(null, 0, null, context.getString(R.string.purchase_currency_free), catalogItemId, description);
    }

    public Product(String sku, String price){
        // The price string is scaled up to micros and back down, e.g. "4.99" → 4990000 → 4.99;
        // longValue cuts any digits past six decimals. The currency is fixed to USD with a
        // dollar-sign title.
        this(sku, new BigDecimal(price).multiply(new BigDecimal(1000000)).longValue(), "USD", "$" + price);
    }

    public Product(String description){
        this(null, 0, null, null, null, description);
    }

    public Product(Bundle data){

        sku = data.getString("sku");
        priceTitle = data.getString("priceTitle");
        priceCurrencyCode = data.getString("priceCurrencyCode");
        // A missing price string makes this throw, while the other fields may come back null.
        price = new BigDecimal(data.getString("price"));
        catalogItemId = data.getString("catalogItemId");
        description = data.getString("description");

        Application.inject(this);
    }

    public Product(String sku, long priceMicros, String priceCurrencyCode, String priceTitle){
        this(sku, priceMicros, priceCurrencyCode, priceTitle, null, null);
    }

    private Product(String sku, long priceMicros, String priceCurrencyCode, String priceTitle, String catalogItemId, String description){
        this.sku = sku;
        // Micros are converted to units with two decimals, half-up, so 1234567 micros gives 1.23.
        this.price = new BigDecimal(priceMicros).divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_UP);
        this.priceTitle = priceTitle;
        this.priceCurrencyCode = priceCurrencyCode;
        this.catalogItemId = catalogItemId;
        this.description = description;
        Application.inject(this);
    }

    public ProductSku getSku(){
        return ProductSku.get(sku);
    }

    public Bundle toBundle() {

        Bundle data = new Bundle();

        // The class name is written into the bundle, but the Bundle constructor here does not read
        // it.
        data.putString("class", getClass().getName());
        data.putString("sku", sku);
        data.putString("priceTitle", priceTitle);
        data.putString("priceCurrencyCode", priceCurrencyCode);
        // toPlainString avoids exponent notation, so the Bundle constructor parses the price back
        // exactly.
        data.putString("price", price.toPlainString());
        data.putString("catalogItemId", catalogItemId);
        data.putString("description", description);

        return data;
    }

    public double getPriceDouble(){
        return price.doubleValue();
    }

    public BigDecimal getPrice(){
        return price;
    }

    public String getTitle(final Context context, final Formatter formatter) {

        String title;
        String key;

        // A description always wins. Only sku-based products look up a resource, and
        // ProductSku.get throws for an unknown or null sku.
        if (description != null) {
            title = description;
        } else {

            ProductSku sku = ProductSku.get(this.sku);

            // Two anonymous unlimited skus borrow the title key of a related sku; every other sku
            // looks up product_ plus its own name.
            switch (sku.name){
                case "snapshot_anonymous_unlimited":
                    key = "snapshot_unlimited";
                    break;
                case "catalog6500_anonymous_unlimited":
                    key = "catalog6500_anonymous";
                    break;
                default:
                    key = sku.name;
                    break;
            }

            int titleResourceId = AndroidApplication.getResourceId(context, "product_" + key, "string");

            // A missing resource, reported as an id below 1, shows "?" instead of failing.
            title = titleResourceId < 1 ? "?" : context.getString(titleResourceId);

            if (sku.trialDaysFromServer != null) {
                // The trial line is appended as HTML markup, and the localized template must hold
                // one placeholder, filled with the day count.
                title += String.format("<br/><small>" + context.getString(R.string.x_days_free_trial) + "</small>", formatter.number(sku.trialDaysFromServer.intValue()));
            }
        }

        return title;
    }
}
