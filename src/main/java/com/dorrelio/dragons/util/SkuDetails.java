/*
 * Reads a product's id and price from its JSON listing; text that isn't a JSON object throws
 * JSONException, while an absent key does not.
 */
package com.dorrelio.dragons.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {
    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }

    String mSku;
    String mPrice;
}
