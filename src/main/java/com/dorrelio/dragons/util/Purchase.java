/*
 * Parses the purchase JSON that the billing service answers, keeping the raw text for toString and
 * the product id and purchase token for callers; only text that isn't a JSON object throws, and an
 * absent key does not.
 */
package com.dorrelio.dragons.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, from the purchase data that the billing service answered.
 */
public class Purchase {
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "Purchase: " + mOriginalJson; }

    String mOriginalJson;
    String mSku;
    String mToken;
}
