/*
 * Stand-in for the Play Store's in-app billing service, which is not rebuilt: it supports "inapp"
 * billing and knows the products that its caller lists. It owns nothing unless setOwned says so,
 * and answers a purchase with a buy intent that nobody pays: no purchase data ever comes from it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers billing calls within the process from a fixed price map and from a set of owned SKUs,
 * which only setOwned fills and only consumePurchase empties.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context m_context;
    private final Map<String, String> m_prices;
    private final Set<String> m_owned = new LinkedHashSet<String>();

    /** prices: each product's SKU with its localized price. */
    public PlayStoreBillingService(Context context, Map<String, String> prices) {
        m_context = context;
        m_prices = prices;
    }

    public void setOwned(String sku) {
        m_owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (m_prices.containsKey(sku)) {
                details.add(toJson("productId", sku, "type", type, "price", m_prices.get(sku)));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (m_owned.contains(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        if (!m_prices.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(m_owned);
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : m_owned) {
            // The purchase data holds only productId, packageName and a token made of "token."
            // plus the SKU; the Play Store also gives an order ID, a purchase time and state, and
            // an opaque token.
            data.add(toJson("productId", sku, "purchaseToken", "token." + sku, "packageName", packageName));
            // Each purchase gets an empty signature, while the Play Store signs each purchase's
            // data.
            signatures.add("");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String sku : m_owned) {
            if (purchaseToken.equals("token." + sku)) {
                m_owned.remove(sku);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String toJson(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
