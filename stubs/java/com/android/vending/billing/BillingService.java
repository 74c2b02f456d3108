/*
 * Stand-in for Google Play's billing service, not Google Play: its caller gives the catalogue,
 * purchases stay owned until consumed, and it answers unpaid: PurchaseActivity comes back
 * cancelled unless a test's own call to setPaid(true) says otherwise.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static boolean paid;

    public static synchronized void addProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    static synchronized boolean isPaid() {
        return paid;
    }

    /** Records an owned purchase of sku and returns its purchase data. */
    public static synchronized String own(String packageName, String sku, String payload) {
        try {
            JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", UUID.randomUUID().toString());
            owned.put(sku, purchase);
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                synchronized (BillingService.class) {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        if (catalogue.containsKey(sku)) {
                            // Each detail carries only productId, type, price and title; Google
                            // Play's SKU details also carry fields such as description,
                            // price_amount_micros and price_currency_code.
                            details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\""
                                    + catalogue.get(sku) + "\",\"title\":\"" + sku + "\"}");
                        }
                    }
                }
                Bundle bundle = answer(0);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                synchronized (BillingService.class) {
                    if (!catalogue.containsKey(sku)) {
                        return answer(4);
                    }
                    if (owned.containsKey(sku)) {
                        return answer(7);
                    }
                }
                Intent purchase = new Intent(BillingService.this, PurchaseActivity.class)
                        .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("payload", payload);
                Bundle bundle = answer(0);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, purchase,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (BillingService.class) {
                    for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
                        skus.add(purchase.getKey());
                        data.add(purchase.getValue().toString());
                        // Every signature is empty here, whereas Google Play signs each purchase's
                        // data with the app's key.
                        signatures.add("");
                    }
                }
                Bundle bundle = answer(0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (BillingService.class) {
                    for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
                        if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
                            owned.remove(purchase.getKey());
                            return 0;
                        }
                    }
                }
                return 8;
            }
        };
    }
}
