// Stand-in for Amazon In-App Purchasing (com.amazon.device.iap.PurchasingService): answers each request through the
// registered listener on the main thread, from an in-memory catalogue and a local account. Unpaid: a purchase FAILS
// unless a test switches purchases to succeed (s_purchasesSucceed, which has no setter: only a test sets it, by
// reflection); purchase updates carry no receipts.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    private static final String LOCAL_USER_ID = "local-" + UUID.randomUUID();

    private static final Map<String, Product> s_catalogue = new HashMap<String, Product>();
    private static final Map<String, FulfillmentResult> s_fulfillments = new LinkedHashMap<String, FulfillmentResult>();
    private static boolean s_purchasesSucceed = false;
    private static PurchasingListener s_listener = null;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        s_listener = listener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        final UserDataResponse response = new UserDataResponse(requestId, localUser(), UserDataResponse.RequestStatus.SUCCESSFUL);
        final PurchasingListener listener = s_listener;
        if (listener != null) {
            post(new Runnable() {
                public void run() { listener.onUserDataResponse(response); }
            });
        }
        return requestId;
    }

    /** The catalogue's products among the SKUs; the others are unavailable. */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        Map<String, Product> productData = new HashMap<String, Product>();
        Set<String> unavailableSkus = new HashSet<String>();
        for (String sku : skus) {
            Product product = s_catalogue.get(sku);
            if (product != null) {
                productData.put(sku, product);
            } else {
                unavailableSkus.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponse(productData, unavailableSkus, ProductDataResponse.RequestStatus.SUCCESSFUL);
        final PurchasingListener listener = s_listener;
        if (listener != null) {
            post(new Runnable() {
                public void run() { listener.onProductDataResponse(response); }
            });
        }
        return requestId;
    }

    /**
     * INVALID_SKU for a SKU not in the catalogue; otherwise FAILED with no receipt, or, once a test has switched
     * purchases to succeed, SUCCESSFUL with a new receipt.
     */
    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        Product product = s_catalogue.get(sku);
        final PurchaseResponse response;
        if (product == null) {
            response = new PurchaseResponse(requestId, localUser(), null, PurchaseResponse.RequestStatus.INVALID_SKU);
        } else if (!s_purchasesSucceed) {
            response = new PurchaseResponse(requestId, localUser(), null, PurchaseResponse.RequestStatus.FAILED);
        } else {
            response = new PurchaseResponse(requestId, localUser(), new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null),
                    PurchaseResponse.RequestStatus.SUCCESSFUL);
        }
        final PurchasingListener listener = s_listener;
        if (listener != null) {
            post(new Runnable() {
                public void run() { listener.onPurchaseResponse(response); }
            });
        }
        return requestId;
    }

    /** Nothing is owned: the updates carry no receipts. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, localUser(), new ArrayList<Receipt>(), false,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL);
        final PurchasingListener listener = s_listener;
        if (listener != null) {
            post(new Runnable() {
                public void run() { listener.onPurchaseUpdatesResponse(response); }
            });
        }
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        s_fulfillments.put(receiptId, fulfillmentResult);
    }

    // For tests: the store's catalogue and the fulfilments notified.

    public static void addProduct(Product product) {
        s_catalogue.put(product.getSku(), product);
    }

    /** Receipt id to the result notified for it, in the order notified. */
    public static Map<String, FulfillmentResult> getFulfillments() {
        return new LinkedHashMap<String, FulfillmentResult>(s_fulfillments);
    }

    private static UserData localUser() {
        return new UserData(LOCAL_USER_ID, Locale.getDefault().getCountry());
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
