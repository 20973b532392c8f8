package org.calranor.StoreCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's view of the products: the details of each known SKU and the purchases owned,
 * both keyed by SKU.
 */
public class UbiIABInventory
{
	public Map<String, UbiIABSkuDetails> mSkuMap = new HashMap<String, UbiIABSkuDetails>();
	private Map<String, UbiIABPurchase> mPurchaseMap = new HashMap<String, UbiIABPurchase>();

	/** Null when the SKU has no details. */
	public UbiIABSkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public void addSkuDetails(UbiIABSkuDetails details)
	{
		mSkuMap.put(details.m_strSKU, details);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public void addPurchase(UbiIABPurchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku)
	{
		mPurchaseMap.remove(sku);
	}

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}
}
