package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, which Android binds for the game's bind intent.
 * Nothing is sold here: the catalogue (addProduct) and what the user pays for on the purchase
 * screen (buy) are set only by a test's own calls. By default nothing is on sale and nothing is
 * owned.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	/** The action of the purchase screen that a buy intent opens; the product id is its extra "productId". */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	/** Owned purchases are answered in pages of this many, each naming the next with a continuation token. */
	private static final int PAGE_SIZE = 2;

	private final Context m_Context;
	private final Map<String, String> m_Catalogue = new LinkedHashMap<String, String>();
	/** Purchase token to product id. */
	private final Map<String, String> m_Owned = new LinkedHashMap<String, String>();
	private int m_nPurchases = 0;

	public PlayStoreBillingService(Context context)
	{
		m_Context = context;
	}

	public void addProduct(String productId, String type, String price, String title, String description)
	{
		m_Catalogue.put(productId, json("productId", productId, "type", type, "price", price, "title", title, "description", description));
	}

	/**
	 * The user pays for productId on the purchase screen: it becomes owned, and the screen's result
	 * data is returned.
	 */
	public Intent buy(String productId)
	{
		String token = productId + ".token" + (++m_nPurchases);
		m_Owned.put(token, productId);
		// The signature is always empty, where the Play Store signs the purchase data, and
		// purchaseData holds only productId and purchaseToken, without the order, time, state and
		// payload fields of real purchase JSON.
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchaseData(token))
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	public boolean owns(String productId)
	{
		return m_Owned.containsValue(productId);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle bundle = new Bundle();
		if (!m_Catalogue.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 4);
		} else if (owns(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
		} else {
			Intent screen = new Intent(ACTION_PURCHASE).putExtra("productId", sku);
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return m_Owned.remove(purchaseToken) != null ? 0 : 8;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (m_Catalogue.containsKey(sku)) {
				details.add(m_Catalogue.get(sku));
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		List<String> tokens = new ArrayList<String>(m_Owned.keySet());
		int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int end = Math.min(start + PAGE_SIZE, tokens.size());
		ArrayList<String> page = new ArrayList<String>();
		for (String token : tokens.subList(start, end)) {
			page.add(purchaseData(token));
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		// Only INAPP_PURCHASE_DATA_LIST is filled, while the Play Store also sends
		// INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST; the type argument is ignored
		// too.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", page);
		if (end < tokens.size()) {
			bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
		}
		return bundle;
	}

	private String purchaseData(String token)
	{
		return json("productId", m_Owned.get(token), "purchaseToken", token);
	}

	private static String json(String... namesAndValues)
	{
		try {
			JSONObject object = new JSONObject();
			for (int i = 0; i < namesAndValues.length; i += 2) {
				object.put(namesAndValues[i], namesAndValues[i + 1]);
			}
			return object.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
