// Stand-in for Amazon In-App Purchasing's receipt (com.amazon.device.iap.model.Receipt): one purchase, whose
// toString is its JSON (receiptId, sku, itemType, purchaseDate, cancelDate; absent values left out).
package com.amazon.device.iap.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One purchase; isCanceled is true exactly when a cancel date was given, and toJSON leaves out
 * null fields, writing dates as epoch milliseconds.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }

    public JSONObject toJSON() {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        if (receiptId != null) fields.put("receiptId", receiptId);
        if (sku != null) fields.put("sku", sku);
        if (productType != null) fields.put("itemType", productType.name());
        if (purchaseDate != null) fields.put("purchaseDate", purchaseDate.getTime());
        if (cancelDate != null) fields.put("cancelDate", cancelDate.getTime());
        return new JSONObject(fields);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
