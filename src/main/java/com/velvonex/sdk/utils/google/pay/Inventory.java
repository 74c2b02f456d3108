/*
 * Holds the result of one queryInventory in two maps keyed by product id. IabHelper fills them
 * through the package-private add methods, and a second entry with the same product id replaces
 * the first.
 */
package com.velvonex.sdk.utils.google.pay;

import java.util.HashMap;
import java.util.Map;

/**
 * What a queryInventory found: product details and owned purchases, by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Returns the live map itself, so changes made by the caller show up in this inventory.
     */
    public Map<String, SkuDetails> getSkuDetailsMap() {
        return mSkuMap;
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
