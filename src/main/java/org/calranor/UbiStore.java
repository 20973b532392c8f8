/*
 * Java side of an in-app store that native code calls and that sends results back through the
 * static native methods below. Initialise records the game activity and subscribes to pause,
 * resume and activity-result events. It then creates a Google Play or Amazon observer according to
 * UbiConstants.MARKET_PROVIDER. Each later method switches on the same provider and forwards to
 * that observer, so Initialise must come first or the observer field is null. The static
 * initializer passes the class to onNativeInit when the class loads.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import org.calranor.StoreCommon.UbiIABInventory;
import org.calranor.StoreCommon.UbiIABSkuDetails;

// native android java glue code for C++ call backs
public class UbiStore implements UbiNativeActivity.ActivityEventsListener 
{
	private static final String TAG = "UbiStore";
	
	/**
	 * Static, so every instance shares one activity and one pair of observers; they are set in
	 * Initialise and cleared in Deinitialise.
	 */
	private static Activity s_hostActivity = null;
	private static UbiGoogleObserver s_GooglePurchaseObserver = null;
	private static UbiAmazonObserver s_AmazonPurchaseObserver = null;
	
	/**
	 * BuyFeature sets this to 1 when a purchase starts; nothing in this class lowers it again.
	 */
	public static int s_numTransactions = 0;
	
	/**
	 * Runs once when the class is first loaded, before any instance method can be called.
	 */
	static
	{
		onNativeInit(UbiStore.class);
	}
	
	public void Initialise(String base64EncodedPublicKey)
	{
		UbiDebug.i(TAG, "Initialise with public key: " + base64EncodedPublicKey);
		s_hostActivity = UbiNativeActivity.s_gameActivity;		
		
		// The event flags are ORed together, so one registration covers all three kinds of
		// activity event.
		UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_PAUSE | UbiNativeActivity.ACTIVITY_EVENT_RESUME | UbiNativeActivity.ACTIVITY_EVENT_RESULT);
		
		// There is no default case, so any other provider leaves both observer fields null.
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				if(UbiConstants._DEBUG)
					UbiGoogleObserver.SetDebugEnable(true);
	
				s_GooglePurchaseObserver = new UbiGoogleObserver(s_hostActivity, base64EncodedPublicKey);
				break;
				
			case MARKET_AMAZON:
				s_AmazonPurchaseObserver = new UbiAmazonObserver(s_hostActivity);				
				break;
		}
		
		UbiDebug.i(TAG, "Initialise FINISH");
	}
	
	/**
	 * Must follow Initialise; it calls the observer created there for the selected provider.
	 */
	public void ProcessAsyncInitialisation()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePurchaseObserver.ProcessAsyncInitialisation();		
				break;
				
			case MARKET_AMAZON:
				s_AmazonPurchaseObserver.ProcessAsyncInitialisation();
				break;
		}
	}
	
	/**
	 * The Google observer is disposed before it is dropped, while the Amazon one is only dropped.
	 * After the listener is unregistered, no more activity events reach this object.
	 */
	public void Deinitialise()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:	
				s_GooglePurchaseObserver.Dispose();
				s_GooglePurchaseObserver = null;
				break;
				
			case MARKET_AMAZON:
				s_AmazonPurchaseObserver = null;
				break;
		}
		
		UbiNativeActivity.UnregisterEventsListener(this);
				
		s_hostActivity  = null;
	}
	
	public void BuyFeature(String SkuItem)
	{
		UbiDebug.i(TAG, "BuyFeature: " + SkuItem);
		
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				UbiDebug.d(TAG, "BuyFeature USING " + "MARKET_GOOGLE_PLAY");
				
				s_numTransactions = 1;
				s_GooglePurchaseObserver.requestPurchase(SkuItem);
				break;
				
			case MARKET_AMAZON:
				UbiDebug.d(TAG, "BuyFeature USING " + "MARKET_AMAZON");
				
				s_numTransactions = 1;
				s_AmazonPurchaseObserver.requestPurchase(SkuItem);
				break;
		}
	}
	
	/**
	 * Only Google Play is asked, so on any other provider this returns false.
	 */
	public boolean GetIsItemPurchased(String SkuItem)
	{
		boolean isItemPurchased = false;
		
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				isItemPurchased = s_GooglePurchaseObserver.GetIsItemPurchased(SkuItem);
				break;
		}
		
		return isItemPurchased;
	}
	
	public void AddItemToGetDetails(String SkuItem)
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePurchaseObserver.AddItemToGetDetails(SkuItem);
				break;
				
			case MARKET_AMAZON:
				s_AmazonPurchaseObserver.AddItemToGetDetails(SkuItem);
				break;
		}
	}
	
	/**
	 * "No Price" is returned only when the provider matches neither case.
	 */
	public String GetItemPrice(String SkuItem)
	{
		String itemPrice = "No Price";
		
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				itemPrice = s_GooglePurchaseObserver.GetItemPrice(SkuItem);
				break;
				
			case MARKET_AMAZON:
				itemPrice = s_AmazonPurchaseObserver.GetItemPrice(SkuItem);
				break;
		}
		
		return itemPrice;
	}
	
	/**
	 * Sends each SKU's details to native code with one setProductDetails call per map entry. A
	 * null inventory or map sends nothing.
	 */
	public void RequestProductsDetails()
	{
		UbiIABInventory inventory = null;
		
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				inventory = s_GooglePurchaseObserver.GetIABInventory();
				break;
				
			case MARKET_AMAZON:
				inventory = s_AmazonPurchaseObserver.GetIABInventory();
				break;
		}
		
		if(inventory != null && inventory.mSkuMap != null)
		{
			for(Map.Entry<String,UbiIABSkuDetails> entry: inventory.mSkuMap.entrySet())
			{
				UbiIABSkuDetails tmpDetails = entry.getValue();
				setProductDetails(tmpDetails.m_strSKU, tmpDetails.m_strLocalisedPrice, tmpDetails.m_strCurrencySymbol, tmpDetails.m_strCurrencyCode, 
						tmpDetails.m_fPrice, tmpDetails.m_fLocalisedPriceValue, tmpDetails.m_bIsConsumable);
			}
		}
	}
	
	/**
	 * Returns 0 until the first BuyFeature call and 1 after it.
	 */
	public int GetNumTransactionsInProgess()
	{
		return s_numTransactions;
	}
	
	// FOR CONSUMABLES
	public void OnFinishForConsuming(String productSKU)
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePurchaseObserver.OnFinishForConsuming(productSKU);
				break;
				
			case MARKET_AMAZON:
				s_AmazonPurchaseObserver.OnFinishForConsuming(productSKU);
				break;
		}
	}
	
	/**
	 * The selected observer decides whether it handled the event; any other provider reports
	 * false.
	 */
	@Override
	public boolean onHandleActivityEvent(int eventID, Activity activity, Intent intent, int requestCode, int resultCode)
	{
		boolean bResult = false;
		
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				bResult = s_GooglePurchaseObserver.onHandleActivityEvent(eventID, activity, intent, requestCode, resultCode);
				break;
				
			case MARKET_AMAZON:
				bResult = s_AmazonPurchaseObserver.onHandleActivityEvent(eventID, activity, intent, requestCode, resultCode);
				break;
		}
		
		return bResult;
	}
	
	// NATIVE METHODS IMPLEMENTED IN C++
	// ----------------------------------------------------------------------------------------//	

	public static native void		 onBuyFeatureComplete();
	public static native void		 onBuyFeatureRefundComplete();
	public static native void 		 onFinishAsyncOperation(boolean bIsGoingToPurchase);
	public static native boolean	 isProductConsumable(String productSKU);
	public static native void 		 setProductDetails(String productSKU, String price, String priceCurrencySymbol, String priceCurrencyCode, float priceAsNumber, float priceLocalisedAsNumber, boolean bIsConsumable);
	public static native void 		 onAddPendingTransaction(String productSKU, String orderID, String purchaseData, String signature); 
															
	public static native void 		 onBuyFeatureFailed();
	public static native void  		 onBuyFeatureCanceled();
	public static native void 		 onBuyFeatureReceiptValidated(String productSKU, String signedData, String signature);
	public static native void 		 verifyPurchaseWithServer(String purchaseJson, String signature);
	
	private static native void 		 onNativeInit(Class<?> storeClass);
}
