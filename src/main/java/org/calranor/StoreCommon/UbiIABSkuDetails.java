package org.calranor.StoreCommon;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one SKU, read from the JSON its store gives: the Play billing service's SKU details
 * (productId, type, price, price_amount_micros, price_currency_code, ...) or the text UbiAmazonObserver
 * builds from Amazon's product data (productId, type, and price as value then symbol, e.g. "0.99 $").
 */
public class UbiIABSkuDetails
{
	public String m_strSKU;
	/** The price as the store shows it to the user. */
	public String m_strLocalisedPrice;
	public String m_strCurrencySymbol;
	/** Empty when the currency cannot be told from the store's data. */
	public String m_strCurrencyCode;
	public float m_fPrice;
	public float m_fLocalisedPriceValue;
	/** Only Amazon names a product type CONSUMABLE; Play's "inapp" type does not say. */
	public boolean m_bIsConsumable;

	public UbiIABSkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		m_strSKU = o.getString("productId");
		m_strLocalisedPrice = o.optString("price");
		m_bIsConsumable = "CONSUMABLE".equals(o.optString("type"));

		if (o.has("price_amount_micros"))
		{
			m_fPrice = o.getLong("price_amount_micros") / 1000000f;
			m_strCurrencyCode = o.optString("price_currency_code");
			m_strCurrencySymbol = "";
			try {
				m_strCurrencySymbol = Currency.getInstance(m_strCurrencyCode).getSymbol();
			} catch (IllegalArgumentException e) {
				// not an ISO 4217 code: no symbol
			}
		}
		else
		{
			// The price text holds the number and the symbol, in either order.
			m_strCurrencySymbol = m_strLocalisedPrice.replaceAll("[0-9.,\\s\\u00A0]", "");
			m_fPrice = parseNumber(m_strLocalisedPrice.replaceAll("[^0-9.,]", ""));
			m_strCurrencyCode = "";
			for (Currency currency : Currency.getAvailableCurrencies())
			{
				if (currency.getSymbol().equals(m_strCurrencySymbol))
				{
					m_strCurrencyCode = currency.getCurrencyCode();
					break;
				}
			}
		}
		m_fLocalisedPriceValue = m_fPrice;
	}

	public String getPrice()
	{
		return m_strLocalisedPrice;
	}

	/** The last '.' or ',' is the decimal mark unless three digits follow it (a thousands group). */
	private static float parseNumber(String number)
	{
		if (number.length() == 0)
			return 0f;

		int mark = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
		if (mark >= 0 && number.length() - mark - 1 != 3)
			number = number.substring(0, mark).replaceAll("[.,]", "") + "." + number.substring(mark + 1);
		else
			number = number.replaceAll("[.,]", "");

		try {
			return Float.parseFloat(number);
		} catch (NumberFormatException e) {
			return 0f;
		}
	}
}
