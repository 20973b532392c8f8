package org.calranor.StoreAmazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.List;

import org.calranor.UbiAmazonObserver;
import org.calranor.UbiDebug;

/**
 * Keeps the current Amazon user and passes the receipts of that user on to the server check. While
 * deactivated (the activity paused) receipts are kept, and activate passes them on.
 */
public class UbiAmazonIABManager
{
	private static final String TAG = "UbiAmazonIABManager";

	private boolean mActive = false;
	private String mUserId = null;
	private String mMarketplace = null;
	private List<Receipt> mHeldReceipts = new ArrayList<Receipt>();
	private List<UserData> mHeldUserData = new ArrayList<UserData>();

	public UbiAmazonIABManager(Activity activity)
	{
	}

	public void activate()
	{
		mActive = true;
		List<Receipt> receipts = new ArrayList<Receipt>(mHeldReceipts);
		List<UserData> userData = new ArrayList<UserData>(mHeldUserData);
		mHeldReceipts.clear();
		mHeldUserData.clear();
		for (int i = 0; i < receipts.size(); i++)
			handleReceipt(receipts.get(i), userData.get(i));
	}

	public void deactivate()
	{
		mActive = false;
	}

	/** Null clears the user, as when the user data cannot be had. */
	public void setAmazonUserId(String userId, String marketplace)
	{
		mUserId = userId;
		mMarketplace = marketplace;
	}

	/**
	 * A receipt of the current user that is not cancelled goes to the server check; a cancelled one,
	 * or one of another user, is left alone.
	 */
	public void handleReceipt(Receipt receipt, UserData userData)
	{
		if (!mActive)
		{
			mHeldReceipts.add(receipt);
			mHeldUserData.add(userData);
			return;
		}
		if (receipt.isCanceled() || mUserId == null || !mUserId.equals(userData.getUserId()))
		{
			UbiDebug.i(TAG, "Receipt not verified (cancelled or not of user " + mUserId + " in " + mMarketplace + "): " + receipt);
			return;
		}
		UbiAmazonObserver.VerifyPurchaseWithOurServer(receipt, userData);
	}

	/** Tells Amazon the receipt is fulfilled and counts the consume in UbiAmazonObserver.s_IABConsumingItems. */
	public void ConsumeItem(Receipt receipt, UserData userData)
	{
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		UbiAmazonObserver.s_IABConsumingItems++;
	}

	public void purchaseFailed(String sku)
	{
		UbiDebug.i(TAG, "Purchase failed for sku " + sku + " (user " + mUserId + ")");
	}
}
