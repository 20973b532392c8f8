// Stand-in for Amazon In-App Purchasing's product data answer (com.amazon.device.iap.model.ProductDataResponse):
// the products found by SKU and the SKUs unavailable.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Holds the products found by SKU, the SKUs unavailable and a status, each stored as given.
 */
public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;
    private final RequestStatus requestStatus;

    public ProductDataResponse(Map<String, Product> productData, Set<String> unavailableSkus, RequestStatus requestStatus) {
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
        this.requestStatus = requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
