// Stands in for Amazon's in-app purchasing (com.amazon.device.iap), which no registry serves; the store answers
// unpaid (see PurchasingService). Here: the id of one request, matched to its answer by identity.
package com.amazon.device.iap.model;

/**
 * There is no id string: toString() is Object's.
 */
public final class RequestId {
}
