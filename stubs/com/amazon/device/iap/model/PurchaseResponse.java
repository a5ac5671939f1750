// Stands in for Amazon's in-app purchasing (com.amazon.device.iap), which no registry serves; the store answers
// unpaid (see PurchasingService). Here: the answer to purchase.
package com.amazon.device.iap.model;

/**
 * Has no getRequestId(), unlike the real response, so an answer can't be matched to its purchase
 * call.
 */
public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
