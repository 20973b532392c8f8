package org.calranor.StoreGoogle;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calranor.UbiDebug;
import org.calranor.UbiStore;
import org.calranor.StoreCommon.UbiIABInventory;
import org.calranor.StoreCommon.UbiIABPurchase;
import org.calranor.StoreCommon.UbiIABSkuDetails;
import org.json.JSONException;

/**
 * In-app billing version 3 over Google Play's billing service (IInAppBillingService). Queries and
 * consumes run off the UI thread and answer their listeners on it. A purchase that comes back from
 * the purchase screen is checked against the app's public key (SHA1withRSA), then held pending
 * while the engine checks it with the game's server (UbiStore.onAddPendingTransaction); the engine's
 * OnFinishForConsuming then finishes it through the purchase listener.
 */
public class UbiIABHelper
{
	private static final String TAG = "UbiIABHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	private static final int IABHELPER_NO_PENDING_PURCHASE = -1008;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final int SKU_DETAILS_PER_REQUEST = 20;

	public interface UbiOnIABSetupFinishedListener {
		public void onIABSetupFinished(UbiIABResult result);
	}

	public interface UbiOnIABQueryInventoryFinishedListener {
		public void onQueryInventoryFinished(UbiIABResult result, UbiIABInventory inventory);
	}

	public interface UbiOnIABPurchaseFinishedListener {
		public void onIABPurchaseFinished(UbiIABResult result, UbiIABPurchase purchase);
	}

	public interface UbiOnIABConsumeFinishedListener {
		public void onConsumeFinished(UbiIABPurchase purchase, UbiIABResult result);
	}

	/** True once the billing service is bound and supports in-app items; false again after dispose. */
	public boolean mSetupDone = false;

	private boolean mDebugLog = false;
	private Context mContext;
	private String mPublicKey;
	private Handler mUiHandler = new Handler(Looper.getMainLooper());
	private volatile IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;

	// The purchase flow in progress: its request code and listener
	private int mRequestCode = 0;
	private UbiOnIABPurchaseFinishedListener mPurchaseListener = null;

	// Verified purchases waiting for the engine's server check, keyed by SKU (the first argument
	// given to UbiStore.onAddPendingTransaction, which the engine hands back to OnFinishForConsuming)
	private Map<String, UbiIABPurchase> mPendingPurchases = new HashMap<String, UbiIABPurchase>();

	public UbiIABHelper(Activity activity, String base64PublicKey)
	{
		mContext = activity.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog) UbiDebug.d(TAG, msg);
	}

	/**
	 * Binds the Play billing service and checks it supports in-app items; the listener hears the
	 * outcome on the UI thread.
	 */
	public void startSetup(final UbiOnIABSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIABSetupFinished(new UbiIABResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIABSetupFinished(new UbiIABResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIABSetupFinished(new UbiIABResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				mSetupDone = true;
				logDebug("In-app billing version 3 supported.");
				listener.onIABSetupFinished(new UbiIABResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIABSetupFinished(new UbiIABResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned purchases (each checked against the public key; one that fails is left out)
	 * and, when querySkuDetails is set, the details of the owned SKUs and of moreSkus (may be null).
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final UbiOnIABQueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable() {
			public void run() {
				UbiIABResult result;
				UbiIABInventory inventory = new UbiIABInventory();
				try {
					int response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inventory, moreSkus);
					result = new UbiIABResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new UbiIABResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new UbiIABResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}

				final UbiIABResult finalResult = result;
				final UbiIABInventory finalInventory = inventory;
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(UbiIABInventory inventory) throws RemoteException, JSONException
	{
		IInAppBillingService service = mService;
		if (service == null) return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

		String continueToken = null;
		do {
			Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;

			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (verifyPurchase(purchaseData, signature))
					inventory.addPurchase(new UbiIABPurchase(purchaseData, signature));
				else
					logDebug("Owned purchase with a bad signature left out: " + purchaseData);
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);

		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(UbiIABInventory inventory, List<String> moreSkus) throws RemoteException, JSONException
	{
		IInAppBillingService service = mService;
		if (service == null) return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

		ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) skus.add(sku);
			}
		}

		// The service answers at most SKU_DETAILS_PER_REQUEST SKUs a request
		for (int first = 0; first < skus.size(); first += SKU_DETAILS_PER_REQUEST) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(first, Math.min(first + SKU_DETAILS_PER_REQUEST, skus.size()))));
			Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			int response = skuDetails.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;

			ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
			if (detailsList == null) return IABHELPER_BAD_RESPONSE;
			for (String details : detailsList)
				inventory.addSkuDetails(new UbiIABSkuDetails(details));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the billing service for the purchase screen of the SKU and starts it; its result comes
	 * back through handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, UbiOnIABPurchaseFinishedListener listener)
	{
		IInAppBillingService service = mService;
		if (service == null) {
			listener.onIABPurchaseFinished(new UbiIABResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not set up."), null);
			return;
		}

		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIABPurchaseFinished(new UbiIABResult(response, "Unable to buy item " + sku), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the purchase screen's result. A purchase that verifies is held pending and handed to the
	 * engine's server check; a cancel, an error or a bad signature fails through the listener.
	 * @return false when the request code is not the purchase flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;

		UbiOnIABPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (resultCode != Activity.RESULT_OK) {
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response " + resultCode), null);
			return true;
		}
		if (data == null) {
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIABPurchaseFinished(new UbiIABResult(response, "Problem purchasing item."), null);
			return true;
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (purchaseData == null || dataSignature == null) {
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
			return true;
		}

		UbiIABPurchase purchase;
		try {
			purchase = new UbiIABPurchase(purchaseData, dataSignature);
		} catch (JSONException e) {
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
			return true;
		}

		logDebug("Purchase signature verified; waiting for the server check: " + purchaseData);
		mPendingPurchases.put(purchase.getSku(), purchase);
		UbiStore.onAddPendingTransaction(purchase.getSku(), purchase.getOrderId(), purchaseData, dataSignature);
		return true;
	}

	/**
	 * Finishes the pending purchase the engine's server check accepted (payload: the SKU it was given
	 * first), through the listener; fails through it when no such purchase is pending.
	 */
	public void OnFinishForConsuming(String payload, UbiOnIABPurchaseFinishedListener listener)
	{
		UbiIABPurchase purchase = mPendingPurchases.remove(payload);
		if (purchase == null)
			listener.onIABPurchaseFinished(new UbiIABResult(IABHELPER_NO_PENDING_PURCHASE, "No pending purchase for " + payload), null);
		else
			listener.onIABPurchaseFinished(new UbiIABResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	/** Consumes the purchase with the billing service so that it can be bought again. */
	public void consumeAsync(final UbiIABPurchase purchase, final UbiOnIABConsumeFinishedListener listener)
	{
		new Thread(new Runnable() {
			public void run() {
				UbiIABResult result;
				IInAppBillingService service = mService;
				String token = purchase.getToken();
				if (service == null) {
					result = new UbiIABResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not set up.");
				} else if (token == null || token.length() == 0) {
					result = new UbiIABResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token for sku " + purchase.getSku());
				} else {
					try {
						int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						result = new UbiIABResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
					} catch (RemoteException e) {
						result = new UbiIABResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
					}
				}

				final UbiIABResult finalResult = result;
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** True when the signature is the public key's SHA1withRSA signature of the data. */
	private boolean verifyPurchase(String signedData, String signature)
	{
		if (mPublicKey == null) return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// a malformed key or signature verifies nothing
			return false;
		}
	}
}
