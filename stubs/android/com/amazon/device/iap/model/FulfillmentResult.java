// Stand-in for Amazon In-App Purchasing's fulfilment results (com.amazon.device.iap.model.FulfillmentResult).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
