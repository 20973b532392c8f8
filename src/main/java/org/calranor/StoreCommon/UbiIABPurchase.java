package org.calranor.StoreCommon;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from its store's JSON: Play's purchase data (productId, orderId, purchaseToken)
 * with its signature, or an Amazon receipt (sku, receiptId) with its user id in the signature's place.
 */
public class UbiIABPurchase
{
	private String mOriginalJson;
	private String mSignature;
	private String mSku;
	private String mOrderId;
	private String mToken;
	private Receipt mAmazonReceipt = null;
	private UserData mAmazonUserData = null;

	public UbiIABPurchase(String json, String signature) throws JSONException
	{
		mOriginalJson = json;
		mSignature = signature;
		JSONObject o = new JSONObject(json);
		mSku = o.has("productId") ? o.getString("productId") : o.getString("sku");
		mOrderId = o.has("orderId") ? o.optString("orderId") : o.optString("receiptId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getOrderId() { return mOrderId; }
	/** Play's purchase token, which consuming the purchase needs; empty for Amazon. */
	public String getToken() { return mToken; }

	public void setAmazonPurchaseData(Receipt receipt, UserData userData)
	{
		mAmazonReceipt = receipt;
		mAmazonUserData = userData;
	}

	public Receipt getAmazonReceipt() { return mAmazonReceipt; }
	public UserData getAmazonUserData() { return mAmazonUserData; }

	@Override
	public String toString() { return "UbiIABPurchase:" + mOriginalJson + " signature: " + mSignature; }
}
