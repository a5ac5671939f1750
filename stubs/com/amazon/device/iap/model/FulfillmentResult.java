// Stands in for Amazon's in-app purchasing (com.amazon.device.iap), which no registry serves; the store answers
// unpaid (see PurchasingService). Here: how a receipt was fulfilled.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * UNAVAILABLE is missing, although the real enum has it.
     */
    FULFILLED
}
