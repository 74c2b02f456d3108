package com.velvonex.sdk.utils.google.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, kept as Google Play gave it: plain fields, so it survives a Gson round
 * trip.
 */
public class Purchase {
    private String mItemType;
    private String mSku;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mSku = purchase.getString("productId");
        mToken = purchase.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
