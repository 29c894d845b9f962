package com.dorrelio.dragons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details that an inventory query read.
 */
public class Inventory {
    public Map<String, SkuDetails> getSkuMap() { return mSkuMap; }

    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
