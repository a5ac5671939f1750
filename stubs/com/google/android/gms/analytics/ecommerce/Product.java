// Stands in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics-impl), which no
// registry serves; an analytics service is not rebuilt: calls are accepted and nothing is sent. Here: an ecommerce product.
package com.google.android.gms.analytics.ecommerce;

public class Product {
    private String id;
    private String name;
    private int quantity;
    private double price;

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    @Override
    public String toString() {
        return id + ":" + name + ":" + quantity + ":" + price;
    }
}
