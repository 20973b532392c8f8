package org.calranor;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.calranor.StoreCommon.UbiIABInventory;
import org.calranor.StoreCommon.UbiIABPurchase;
import org.calranor.StoreCommon.UbiIABSkuDetails;
import org.calranor.StoreGoogle.UbiIABHelper;
import org.calranor.StoreGoogle.UbiIABResult;

/**
 * Bridges the IAB helper and UbiStore. All state is static, so constructing a second instance
 * resets the shared counters and replaces the helper and listeners used by every instance.
 */
public class UbiGoogleObserver{
    
    //members
    private static final String TAG = "UbiGoogleObserver";
    private static Activity s_hostActivity = null;

    private static UbiIABHelper s_IABHelper = null;

    private static UbiIABHelper.UbiOnIABSetupFinishedListener 			s_IABSetupFinishedListener = null;
    private static UbiIABHelper.UbiOnIABQueryInventoryFinishedListener 	s_IABGotInventoryListener = null;
    private static UbiIABHelper.UbiOnIABPurchaseFinishedListener 		s_IABPurchaseFinishedListener = null;
    private static UbiIABHelper.UbiOnIABConsumeFinishedListener 		s_IABConsumeFinishedListener = null;

    /**
     * Starts true, and the constructor resets it to true. It turns false only when setup reports
     * failure.
     */
    private static boolean s_BillingServiceAvailable = true;

    //Debug variables
    private static boolean s_DebugEnable = false;

    //Global members
    private static int 			s_IABConsumingItems = 0;
    /**
     * Null until the first successful inventory query. While null, GetIsItemPurchased reports
     * false and GetItemPrice reports "No Price".
     */
    private static UbiIABInventory		    s_IABPurchaseInventory = null;
    /**
     * Null until AddItemToGetDetails is first called, and passed as is to every inventory query.
     * Identifiers must be added before setup finishes to be in the first query.
     */
    private static List<String> 	s_SkusToGetDetails = null;

    /** constructor */
    public UbiGoogleObserver(Activity activity, String key)
    {
        s_hostActivity = activity;
        s_BillingServiceAvailable = true;
        s_IABConsumingItems = 0;

        //Initialize the IAB machinery
        s_IABHelper = new UbiIABHelper(s_hostActivity, key);
        // The debug flag is read only here, so SetDebugEnable must run before construction to
        // affect the helper.
        s_IABHelper.enableDebugLogging(s_DebugEnable);

        s_IABConsumeFinishedListener = new UbiIABHelper.UbiOnIABConsumeFinishedListener() {
            public void onConsumeFinished(UbiIABPurchase purchase, UbiIABResult result) {
                UbiDebug.i(TAG, "IAB Consumption finished. Purchase: " + purchase + ", result: " + result);
                if (result.isSuccess()) {
                    UbiDebug.i(TAG, "IAB Consumption successful.");
                }
                else { UbiDebug.i(TAG, "IAB Error while consuming: " + result);}

                // The SKU is erased whether consumption succeeded or failed, so a consumable does
                // not stay in the local inventory.
                if(s_IABPurchaseInventory != null)
                    s_IABPurchaseInventory.erasePurchase(purchase.getSku());

                s_IABConsumingItems--;

                // if we finished consuming all items we can update the UI
                if (s_IABConsumingItems == 0) {
                    UbiDebug.i(TAG, "IAB Items consumed.");
                    UbiStore.s_numTransactions = 0;
                    UbiStore.onFinishAsyncOperation(true);
                }
                UbiDebug.i(TAG, "IAB End consumption flow.");
            }
        };

        // Listener that's called when we finish querying the items and subscriptions we own
        s_IABGotInventoryListener = new UbiIABHelper.UbiOnIABQueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(UbiIABResult result, UbiIABInventory inventory) {
                UbiDebug.i(TAG, "IAB Query inventory finished.");
                // An empty SKU map counts as a failure too. The stored inventory is then left
                // unchanged.
                if (result.isFailure() || inventory.mSkuMap.size() == 0) {
                    UbiDebug.i(TAG, "IAB Failed to query inventory: " + result);
                    UbiStore.onFinishAsyncOperation(false); // We notify that the query failed
                    return;
                }


                UbiDebug.i(TAG, "IAB Query inventory was successful.");


                // The first query and later queries both replace the stored inventory and report
                // success. Only the log message differs.
                if (s_IABPurchaseInventory == null)
                {
                    // we register the initial purchase inventory.
                    s_IABPurchaseInventory = inventory;

                    // we notify that we are ok
                    UbiStore.onFinishAsyncOperation(true);
                    UbiDebug.i(TAG, "IAB Initial inventory query finished; enabling main UI.");
                }
                else
                {
                    s_IABPurchaseInventory = inventory;
                    
                    UbiStore.onFinishAsyncOperation(true);

                    UbiDebug.i(TAG, "IAB Updated inventory query finished.");
                }
            }
        };

        // Callback for when setup process finishes
        s_IABSetupFinishedListener = new UbiIABHelper.UbiOnIABSetupFinishedListener()
        {
            public void onIABSetupFinished(UbiIABResult result)
            {
                UbiDebug.i(TAG, "IAB Google Play IAB Setup finished.");

                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    UbiDebug.i(TAG, "IAB Problem setting up in-app billing: " + result);
                    // No inventory query follows a failed setup, so the inventory stays as it was.
                    s_BillingServiceAvailable = false;
                }
                else {
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    UbiDebug.i(TAG, "IAB Setup successful. Querying inventory.");
                    s_IABHelper.queryInventoryAsync(true, s_SkusToGetDetails, s_IABGotInventoryListener);
                }
            }
        };

        s_IABPurchaseFinishedListener = new UbiIABHelper.UbiOnIABPurchaseFinishedListener() {
            public void onIABPurchaseFinished(UbiIABResult result, UbiIABPurchase purchase)
            {
                UbiDebug.i(TAG, "IAB Purchase finished: " + result + ", purchase: " + purchase);

                if (result.isFailure())
                {
                    UbiDebug.i(TAG, "IAB Error purchasing: " + result);
                    UbiStore.onBuyFeatureFailed();
                    UbiStore.s_numTransactions = 0;
                    UbiStore.onFinishAsyncOperation(false);
                    return;
                }
                else
                    {
                    UbiDebug.i(TAG, "IAB Purchase successful.");
                    UbiStore.onBuyFeatureComplete();
                    //Send the consumption order
                    if (UbiStore.isProductConsumable(purchase.getSku()))
                    {
                        UbiDebug.i(TAG, "IAB We need to consume the item in GooglePlay...");
                        ConsumeItem(purchase);
                    }
                    else{
                        // Then we add the purchase to the inventory
                        s_IABPurchaseInventory.addPurchase(purchase);
                        UbiStore.s_numTransactions = 0;
                        UbiStore.onFinishAsyncOperation(true);
                    }
                }
            }
        };
    }

    /**
     * This method must be call to release properly the object
     */
    public void Dispose()
    {
        UbiDebug.i(TAG, "IAB Destroying helper.");
        if (s_IABHelper != null) s_IABHelper.dispose();
        // Dispose must be the last call, since every other method dereferences the helper.
        s_IABHelper = null;
    }

    /**
     * Starts the IAB setup, or re-queries the inventory on the UI thread once the setup is done
     */
    public void ProcessAsyncInitialisation() {
        // The first call only starts setup, and the inventory query follows from the setup
        // listener. Later calls re-query on the UI thread.
        if (!s_IABHelper.mSetupDone) {
            UbiDebug.i(TAG, "IAB Google Play IAB setup starting...");
            s_IABHelper.startSetup(s_IABSetupFinishedListener);
            return;
        }

        else
        {
            s_hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    UbiDebug.i(TAG, "IAB Google Play IAB re-querying inventory...");
                    s_IABHelper.queryInventoryAsync(true, s_SkusToGetDetails, s_IABGotInventoryListener);
                }
            });
        }
    }


    /**
     * This method is called each time a consumable item has been purchased
     */
    private void ConsumeItem(UbiIABPurchase purchase)
    {
        // The count is raised before the async call, so a quick callback cannot decrement it
        // first.
        s_IABConsumingItems++;
        s_IABHelper.consumeAsync(purchase,s_IABConsumeFinishedListener);
    }

    /**
     * This method should be called to enable or desable the debug flag
     * @param value : value == true, enable debugging else disable
     */
    static public void SetDebugEnable(boolean value)
    {
        s_DebugEnable = value;
    }

    /**
     * Passes the payload on to the helper, with the purchase finished listener
     */
    public void OnFinishForConsuming(String onlineBillingPayload)
    {
        // Uses the purchase listener, so these results go through the same success and failure
        // handling as a normal purchase.
        s_IABHelper.OnFinishForConsuming(onlineBillingPayload, s_IABPurchaseFinishedListener);
    }

    /**
     * This method should be called in onActivityResult to take account of GooglePlay answer
     * @param requestCode : the request code to take accounts
     * @param resultCode : the result code of the interaction
     * @param data : optional additionnal datas
     * @return : return true if the request code is known by the class
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return s_IABHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return true if the corresponding object has been purchased
     * @param identifier : the object idnetifier to check
     * @return : true if the corresponding object has been purchased
     */
    public boolean GetIsItemPurchased(String identifier)
    {
        if (s_IABPurchaseInventory == null) return false;

        List<String> allOwnedSkus = s_IABPurchaseInventory.getAllOwnedSkus();

        for (int i = 0; i < allOwnedSkus.size();i++)
        {
            // Matching is exact and case-sensitive.
            if (identifier.compareTo(allOwnedSkus.get(i)) == 0)
            {
                // A consumable never counts as purchased, even while it is still in the owned
                // list.
                if (UbiStore.isProductConsumable(allOwnedSkus.get(i))) // if the product is consummable it will never be purhcased .
                    return false;

                if (s_IABPurchaseInventory.hasPurchase(allOwnedSkus.get(i))) return  true;
            }
        }

        return false;
    }

    /**
     * Duplicates are not filtered, so an identifier added twice is sent twice.
     */
    public void AddItemToGetDetails(String identifier)
    {
        if (s_SkusToGetDetails == null) s_SkusToGetDetails = new ArrayList<String>();
        s_SkusToGetDetails.add(identifier);
    }

    /**
     * Return the price as a string of the corresponding object
     * @param identifier : the object idnetifier to check
     * @return : the price as a string of the corresponding object
     */
    public String GetItemPrice(String identifier)
    {
        // "No Price" covers both a missing inventory and an identifier with no details.
        if (s_IABPurchaseInventory == null) return "No Price";

        UbiIABSkuDetails details = s_IABPurchaseInventory.getSkuDetails(identifier);

        if (details != null)
        {
            return  details.getPrice();
        }

        return "No Price";
    }

    /**
     * This method sends a buy order to GooglePlay.
     * When the method returns, it doesn't mean that the order has been honored,
     * it just mean that the order is "sent", we have to wait until the onFinish
     * callback is called.
     * @param identifier : the identifier of the purchase object.
     */
    public void requestPurchase(String identifier)
    {
        // This request code must match the one checked in onHandleActivityEvent, or the result
        // never reaches the helper.
        s_IABHelper.launchPurchaseFlow(s_hostActivity, identifier, UbiConstants.ACTIVITY_RESULT_REQUESTCODE_STORE, s_IABPurchaseFinishedListener);
    }

    public boolean GetBillingServiceAvailable()
    {
        return s_BillingServiceAvailable;
    }

    public UbiIABInventory GetIABInventory() {return s_IABPurchaseInventory;}

    /**
     * Only ACTIVITY_EVENT_RESULT is handled; any other event returns false.
     */
    public boolean onHandleActivityEvent(int event_id, Activity activity, Intent data, int requestCode, int resultCode)
    {

        boolean bHandled= false;
        switch (event_id)
        {
            case UbiNativeActivity.ACTIVITY_EVENT_RESULT:
            {
                // Results with other request codes are left unhandled, so other listeners or the
                // activity can take them.
                if (requestCode == UbiConstants.ACTIVITY_RESULT_REQUESTCODE_STORE && this.handleActivityResult(requestCode, resultCode, data))
                {
                    UbiDebug.i(TAG, "IAB onActivityResult handled by IABUtil.");
                    bHandled = true;
                }
            }
            break;
        }

        return bHandled;
    }
}
