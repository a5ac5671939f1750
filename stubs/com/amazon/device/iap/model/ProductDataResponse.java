// Stands in for Amazon's in-app purchasing (com.amazon.device.iap), which no registry serves; the store answers
// unpaid (see PurchasingService). Here: the answer to getProductData.
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Has no getUnavailableSkus(), unlike the real response, so skus the store doesn't know are just
 * absent from the map.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
