package org.calranor;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.calranor.StoreAmazon.UbiAmazonIABManager;
import org.calranor.StoreCommon.UbiIABInventory;
import org.calranor.StoreCommon.UbiIABPurchase;
import org.calranor.StoreCommon.UbiIABSkuDetails;
import org.calranor.StoreGoogle.UbiIABHelper;
import org.calranor.StoreGoogle.UbiIABResult;

/**
 * Amazon in-app purchase listener that turns Amazon responses into UbiStore async notifications.
 * Most state is static and shared by all instances, so constructing a new observer resets the
 * consume counter, the inventory and the purchase listener.
 */
public class UbiAmazonObserver implements PurchasingListener {

    private static final String TAG = "UbiAmazonObserver";
    public Map<String, String> m_requestIds;
    private String m_currentUser;
    private Activity mActivity = null;
    private static final String OFFSET = "offset";
    private static Set<String> s_SkusToGetDetails = null;
	public static int s_IABConsumingItems = 0;
	private static boolean s_isAskingForItemsUpdate = false;				
	private static boolean s_isAskingForSkuDetails = false;				
    private static UbiAmazonIABManager s_AmazonIABManager = null;
	// Maintain a static reference to the current Inventory, so we don't need to re-query to get details and purchases
	private static UbiIABInventory s_IABPurchaseInventory = null;
	// The global listener set when the purchase request was made
	private static UbiIABHelper.UbiOnIABPurchaseFinishedListener s_IABPurchaseFinishedListener = null;
	// Maintain a separate list with all the purchases waiting validation, indexed by order id, so we can complete the transaction
	// for consumables (remove it from the market) after we get it validated on the server side
	private static HashMap<String, UbiIABPurchase> s_purchasesWaitingVerification = new HashMap<String, UbiIABPurchase>();
	
    public UbiAmazonObserver(Activity activity) {
        mActivity = activity;
        s_AmazonIABManager = new UbiAmazonIABManager(mActivity);
        s_AmazonIABManager.activate();
		s_IABConsumingItems = 0;
		m_requestIds = new HashMap<String, String>();
		s_IABPurchaseInventory = new UbiIABInventory();
		
		// A failure always resets s_numTransactions and finishes the async operation with false. A
		// consumable only reports completion when s_IABConsumingItems reaches exactly zero. A
		// non-consumable reports completion at once.
		s_IABPurchaseFinishedListener = new UbiIABHelper.UbiOnIABPurchaseFinishedListener() {
			@Override
			public void onIABPurchaseFinished(UbiIABResult result, UbiIABPurchase purchase) {
				UbiDebug.i(TAG, "IAB Purchase finished: " + result + ", purchase: " + purchase);

				if (result.isFailure()) {
					// Handle error
					UbiDebug.i(TAG, "IAB Error purchasing: " + result);
					UbiStore.onBuyFeatureFailed();
					UbiStore.s_numTransactions = 0;
					UbiStore.onFinishAsyncOperation(false);
				} else {
					UbiDebug.i(TAG, "IAB Purchase successful.");
					UbiStore.onBuyFeatureComplete();
					// Check if we need to do any post-purchase operation (consume it)
					if (UbiStore.isProductConsumable(purchase.getSku())) {
						UbiDebug.i(TAG, "IAB We need to consume the item in Amazon Store...");
						s_AmazonIABManager.ConsumeItem(purchase.getAmazonReceipt(), purchase.getAmazonUserData());
						
						// Remove the purchase from the inventory
						if (s_IABPurchaseInventory != null) {
							s_IABPurchaseInventory.erasePurchase(purchase.getSku());
						}
						
						// ConsumeItem above counted this consume, so the counter reaches zero once
						// every pending consume is done.
						s_IABConsumingItems--;
						if (s_IABConsumingItems == 0) {
						    UbiDebug.i(TAG, "IAB Items consumed.");
							// No more items to wait for: notify the calling function using the Async callback function
							UbiStore.s_numTransactions = 0;
							UbiStore.onFinishAsyncOperation(true);
						}
					} else {
						// Non-consumable item: keep it in the inventory
					    s_IABPurchaseInventory.addPurchase(purchase);
						UbiStore.s_numTransactions = 0;
						UbiStore.onFinishAsyncOperation(true);
					}
				}
			} 
		};
		// Register the PurchaseListener
		PurchasingService.registerListener(mActivity, this);
    }
    
    /**
     * Requests product data only if AddItemToGetDetails was called earlier. With no SKUs, nothing
     * is requested and this method reports no completion.
     */
    public void ProcessAsyncInitialisation(){

    	UbiDebug.i(TAG, "IAB Amazon Market setup starting...");
        
        UbiDebug.i(TAG, "s_SkusToGetDetails: " + s_SkusToGetDetails);
        // And request the details of the SKUS we want to buy in this App
        
        if (s_SkusToGetDetails != null) {
        	s_isAskingForSkuDetails = true;
        	PurchasingService.getProductData(s_SkusToGetDetails);
        }       
    }    

    String getCurrentUser() {
        return m_currentUser;
    }

    void setCurrentUser(String currentUser) {
        m_currentUser = currentUser;
    }
    
    public void requestPurchase(String sku) {
    	
    	final RequestId requestId = PurchasingService.purchase(sku);
        UbiDebug.d(TAG, "USING AMAZON API [requestId=" + requestId + "]");
        // The request id string maps to the SKU asked for, which a failed response (carrying no
        // receipt) is read back with.
        m_requestIds.put(requestId.toString(), sku);
    }
    
    /**
     * Must run before ProcessAsyncInitialisation, which sends this set. Duplicate SKUs collapse in
     * the set.
     */
    public void AddItemToGetDetails(String in_sku) {
    	if (s_SkusToGetDetails == null) {
    		s_SkusToGetDetails = new HashSet<String>();
    	}
    	
    	s_SkusToGetDetails.add(in_sku);    	
    }

    /**
     * Details are filled by onProductDataResponse. Until then, or for an unavailable SKU, the text
     * "No Price" is returned.
     */
    public String GetItemPrice(String in_sku) {
	if (s_IABPurchaseInventory != null) {
		UbiIABSkuDetails skuDetails = s_IABPurchaseInventory.getSkuDetails(in_sku);
		if (skuDetails != null) {
			return skuDetails.getPrice();
		}
	}
	return "No Price";
    }
    
    public UbiIABInventory GetIABInventory() {
    	return s_IABPurchaseInventory;
    }

	// Utility method
	public static void VerifyPurchaseWithOurServer(final Receipt inReceipt, final UserData inUserData){
		
		// The receipt is keyed by its receiptId. Only the first receipt seen for an order is
		// stored and sent to onAddPendingTransaction; repeats are ignored. A receipt without
		// receiptId or sku throws JSONException, which is swallowed, and nothing is recorded.
		String receiptJSON = inReceipt.toString();
		String userID = inUserData.getUserId();
		String orderID = null;        

        UbiDebug.i(TAG, "Amazon Purchase SUCCESSFUL" + " receipt: "+ receiptJSON + "   userID: " + userID);
        try {

            final JSONObject parsedJson =  new JSONObject(receiptJSON);
            orderID = parsedJson.getString("receiptId");
            String sku = parsedJson.getString("sku");
            UbiDebug.i(TAG, "orderID: " + orderID);
            
    		// If not there already, put the item in the s_purchasesWaitingVerification map for easy retrieval after it is verified
    		if (!s_purchasesWaitingVerification.containsKey(orderID)) {
    			UbiIABPurchase purchase = new UbiIABPurchase(receiptJSON, userID);
    			purchase.setAmazonPurchaseData(inReceipt, inUserData);
    			s_purchasesWaitingVerification.put(orderID, purchase);
    			UbiStore.onAddPendingTransaction(orderID, sku, receiptJSON, userID);
    		}
        } catch (JSONException e) {
        }
	}
    
    
    /**
     * Called with an order id after server validation. The listener runs before the entry is
     * removed. An id with no purchase waiting (e.g. a second call with the same id) is a failure.
     */
    public void OnFinishForConsuming(String in_orderID) {
		UbiIABPurchase purchase = s_purchasesWaitingVerification.get(in_orderID);
		if (s_IABPurchaseFinishedListener != null) {
	    	s_IABPurchaseFinishedListener.onIABPurchaseFinished(purchase != null ? new UbiIABResult(UbiIABHelper.BILLING_RESPONSE_RESULT_OK, "Success") : new UbiIABResult(6, "No pending purchase for " + in_orderID), purchase);
		}
        // Remove from "cache"
        s_purchasesWaitingVerification.remove(in_orderID);
    }
    
	public boolean onHandleActivityEvent(int activityEvent,
			Activity activity,
			Intent intent,
			int requestCode,
			int resultCode) {
        
		switch (activityEvent) {
			case UbiNativeActivity.ACTIVITY_EVENT_PAUSE:
                s_AmazonIABManager.deactivate();
				return false;
			case UbiNativeActivity.ACTIVITY_EVENT_RESUME:			
                s_AmazonIABManager.activate();
		        PurchasingService.getUserData();
		        // Get the receipts
		        
				s_isAskingForItemsUpdate = true;
				
		        // The flag is set before the request so that a failed product-data response
		        // arriving meanwhile does not report completion early. Passing false asks only for
		        // updates since the previous call.
		        PurchasingService.getPurchaseUpdates(false);
				
				return false;
                
			default:
				return false;
		}
	}
	
	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        UbiDebug.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                UbiDebug.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                Set<String> bad_SKUs = response.getUnavailableSkus();
                UbiDebug.d(TAG, "onProductDataResponse: " + bad_SKUs.size() + " unavailable skus");
                // Iterates the requested SKUs rather than the response map. Unavailable SKUs have
                // no entry and are skipped.
                for(String SKU: s_SkusToGetDetails) {
                    final Product product = response.getProductData().get(SKU);
                    // Unavailable SKUs have no product data
                    if (product == null) {
                        continue;
                    }
                    final Price itemPrice = product.getPrice();
                    // The price field is value then symbol; for example 0.99 with symbol "$" gives
                    // "0.99 $".
                    String skuDetailsJSON = String.format("{\"title\":%s,\"price\":%s,\"type\":%s,\"description\":%s,\"productId\":%s}",
									JSONObject.quote(product.getTitle()),
								    JSONObject.quote(itemPrice.getValue().toString() + " " + itemPrice.getCurrency().getSymbol()),
									JSONObject.quote(product.getProductType().name()),
									JSONObject.quote(product.getDescription()),
									JSONObject.quote(product.getSku()));

                    UbiDebug.i(TAG, "IAB skuDetailsJSON: " + skuDetailsJSON);
					UbiIABSkuDetails skuDetails;
					// If the built text cannot be parsed, the SKU is logged and left out of the
					// inventory, so GetItemPrice returns "No Price" for it.
					try {					
						skuDetails = new UbiIABSkuDetails(skuDetailsJSON);
						s_IABPurchaseInventory.addSkuDetails(skuDetails);
					} catch (JSONException e) {
						UbiDebug.i(TAG, "IAB Error JSON exception creating UbiIABSkuDetails: " + e);
					}

                }
				
				// The flag is set before the request, so the check at the end of this method
				// leaves completion to onPurchaseUpdatesResponse.
				s_isAskingForItemsUpdate = true;
                PurchasingService.getPurchaseUpdates(false);
				
                break;
            case FAILED:
            case NOT_SUPPORTED:
                UbiDebug.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }

		// Completion is reported here only when this response answers ProcessAsyncInitialisation
		// and no purchase update is pending. After a SUCCESSFUL response the update flag was just
		// set, so onPurchaseUpdatesResponse reports instead.
		if (s_isAskingForSkuDetails) {
			s_isAskingForSkuDetails = false;
			
			// If we're not asking for items update either, then we are done
			if (!s_isAskingForItemsUpdate) {
				UbiStore.onFinishAsyncOperation(true);
			}
		}
	}
	
	/**
     * Handles the response to a purchase request.
     * 
     * {@link PurchaseResponse} includes:
     * <li>Purchase request status.</li>
     * <li>Receipt data.  If the purchase request was SUCCESSFUL, the response includes a single receipt.</li>
     * <li><code>UserData</code>, which contains the userId and marketplace</li>
     * 
     */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        UbiDebug.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
        
        // Every non-success status reaches the shared listener with a null purchase and its own
        // result code. SUCCESSFUL does not call the listener; the receipt goes to the manager.
        switch (status) {
            case ALREADY_PURCHASED:
                UbiDebug.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
                UbiDebug.i(TAG, "Amazon Purchase ALREADY_ENTITLED");
		        if (s_IABPurchaseFinishedListener != null) {
		            s_IABPurchaseFinishedListener.onIABPurchaseFinished(new UbiIABResult(1, "IAB returned null purchaseData or dataSignature"), null);
				}
                break;
            case FAILED:
            case NOT_SUPPORTED:
                UbiDebug.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
				UbiDebug.i(TAG, "Amazon Purchase FAILED");
				UbiDebug.i(TAG, "Failed purchase for request" + m_requestIds.get(requestId));
		        if (s_IABPurchaseFinishedListener != null) {
		            s_IABPurchaseFinishedListener.onIABPurchaseFinished(new UbiIABResult(6, "IAB returned null purchaseData or dataSignature"), null);
				}
				s_AmazonIABManager.purchaseFailed(m_requestIds.get(requestId));
                break;
            case INVALID_SKU:
                UbiDebug.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
				UbiDebug.i(TAG, "Amazon Purchase INVALID_SKU");
				UbiDebug.i(TAG, "Invalid Sku for request " + m_requestIds.get(requestId));
		        if (s_IABPurchaseFinishedListener != null) {
		            s_IABPurchaseFinishedListener.onIABPurchaseFinished(new UbiIABResult(4, "IAB returned null purchaseData or dataSignature"), null);
				}
                break;
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
				// The user id and marketplace are stored before the receipt is handled, so
				// handleReceipt sees the current user.
				s_AmazonIABManager.setAmazonUserId(purchaseResponse.getUserData().getUserId(),purchaseResponse.getUserData().getMarketplace());
                UbiDebug.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
				s_AmazonIABManager.handleReceipt(receipt, purchaseResponse.getUserData());

                break;
        }
	}
    
    /**
     * Receives responses from GetPurchaseUpdates.
     * 
     * <p>The response includes:
     * <ul>
     * <li>a request status</li>
     * <li>a set of receipts, if any</li>
     * <li>hasMore response containing true or false.</li>
     * </ul>
     * </p>
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        
		// Cleared first and set again only when hasMore asks for another page. A FAILED or
		// NOT_SUPPORTED status is not retried and still lets completion be reported below.
		s_isAskingForItemsUpdate = false;
		
        UbiDebug.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                 + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                 + ") userId (" + response.getUserData().getUserId() + ")");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
				s_AmazonIABManager.setAmazonUserId(response.getUserData().getUserId(),response.getUserData().getMarketplace());
                for (final Receipt r : response.getReceipts()) {
					s_AmazonIABManager.handleReceipt(r, response.getUserData());
                }

                // if hasMore is true then we must initiate another request to get the remaining updates
                if (response.hasMore()) {
                	s_isAskingForItemsUpdate = true;
                    PurchasingService.getPurchaseUpdates(false);
                }

                break;
            case FAILED:
            case NOT_SUPPORTED:
                UbiDebug.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
		
		if (!s_isAskingForItemsUpdate && !s_isAskingForSkuDetails) {
			UbiStore.onFinishAsyncOperation(true);
		}
    }

    /**
     * Receives the result of a {@link PurchasingService#getUserData()} request.
     *
     * @param userDataResponse 
     * 
     * <p>The response includes UserDataResponse request containing:
     * <ul>
     * <li>Amazon user ID</li>
     * <li>Amazon marketplace</li>
     * <li>Request status</li>
     * <li>Request ID</li>
     * </ul>
     * </p>
     */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {
        UbiDebug.d(TAG, "onGetUserDataResponse: requestId (" + userDataResponse.getRequestId()
                 + ") userIdRequestStatus: " + userDataResponse.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                UbiDebug.d(TAG, "onUserDataResponse: get user id (" + userDataResponse.getUserData().getUserId()
                		 + ", marketplace (" + userDataResponse.getUserData().getMarketplace()
                         +  ") ");
				s_AmazonIABManager.setAmazonUserId(userDataResponse.getUserData().getUserId(),userDataResponse.getUserData().getMarketplace());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                UbiDebug.d(TAG, "onUserDataResponse failed, status code is " + status);
				// On failure the stored user id and marketplace are cleared to null.
				s_AmazonIABManager.setAmazonUserId(null, null);
                break;
        }
    }
}
