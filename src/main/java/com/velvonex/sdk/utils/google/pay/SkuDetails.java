/*
 * Keeps one product's details JSON exactly as received, along with its productId. The constructor
 * throws JSONException when the text is not a JSON object or has no productId.
 */
package com.velvonex.sdk.utils.google.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as Google Play describes it.
 */
public class SkuDetails {
    private final String mSku;
    private final String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mSku = new JSONObject(jsonSkuDetails).getString("productId");
        mJson = jsonSkuDetails;
    }

    public String getSku() {
        return mSku;
    }

    public String getJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
