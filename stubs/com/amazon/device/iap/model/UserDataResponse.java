// Stands in for Amazon's in-app purchasing (com.amazon.device.iap), which no registry serves; the store answers
// unpaid (see PurchasingService). Here: the answer to getUserData, which the app ignores.
package com.amazon.device.iap.model;

/**
 * Empty, unlike the real one, which carries a status and user data.
 */
public final class UserDataResponse {
}
