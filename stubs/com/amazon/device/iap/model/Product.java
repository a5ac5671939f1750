// Stands in for Amazon's in-app purchasing (com.amazon.device.iap), which no registry serves; the store answers
// unpaid (see PurchasingService). Here: a listed product (none is listed).
package com.amazon.device.iap.model;

/**
 * Holds only a price; the real Product also has a sku, title, description and product type.
 */
public final class Product {
    private final String price;

    public Product(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
