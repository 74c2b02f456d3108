/*
 * Stand-in for Google Play's purchase screen: unpaid unless a test called
 * BillingService.setPaid(true), it comes back cancelled; paid, the product becomes owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (BillingService.isPaid()) {
            String data = BillingService.own(request.getStringExtra("packageName"), request.getStringExtra("sku"),
                    request.getStringExtra("payload"));
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", ""));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        finish();
    }
}
