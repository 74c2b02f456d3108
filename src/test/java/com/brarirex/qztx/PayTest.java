/*
 * Purchase tests. Each starts unpaid and signed in, charges gold_60 through SDK.charge, and plays
 * the purchase screen the game launches through an IntentSender. Outcomes are judged by the latest
 * toast, the event reports kept by VelvonexServer, the game's "velvonex_omit_orders" preferences
 * and whether a new IntentSender request appeared. BillingService.setPaid(true) makes
 * PurchaseActivity return an owned purchase; left false, it returns cancelled. Swapping the
 * VELVONEX_SERVER meta-data is how one test makes the confirm call fail.
 */
package com.brarirex.qztx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.BillingService;
import com.brarirex.qztx.sdk.SDK;
import com.velvonex.sdk.framework.business.pay.GooglePlayPay;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends GameHost {
    private static final String PAID = "支付成功";
    private static final String CANCELLED = "支付取消";
    private static final String FAILED = "支付失败";

    @Before
    public void unpaidAndSignedIn() throws Exception {
        // BillingService keeps this flag in a static field, so it is set explicitly rather than
        // relying on a value a previous test left.
        BillingService.setPaid(false);
        signIn();
    }

    private static void charge(String amount) {
        // System.nanoTime makes each orderId distinct, even for two charges within one test; only
        // the amount differs between tests.
        SDK.charge("{\"productID\":\"gold_60\",\"pid\":\"p60\",\"productName\":\"60 gold\",\"orderId\":\"cp"
                + System.nanoTime() + "\",\"realPayMoney\":\"" + amount + "\",\"productCount\":\"1\",\"roleUid\":\"r1\"}");
    }

    /** Plays Google Play's purchase screen for the purchase flow the game started. */
    private ShadowActivity.IntentSenderRequest purchase() throws Exception {
        // Robolectric records the IntentSender the activity was asked to start without starting
        // it; send() fires it, so the target activity becomes the app's next started activity for
        // answer().
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        answer(shadowOf(app).getNextStartedActivity(), request.requestCode);
        return request;
    }

    private static void toast(String text) throws Exception {
        // Only the latest toast is compared, and it must match exactly.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private SharedPreferences omitOrders() {
        // The game's preferences file in which the failed-confirm test expects the unconfirmed
        // purchase under key "8".
        return activity.getSharedPreferences("velvonex_omit_orders", Context.MODE_PRIVATE);
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        charge("0.99");
        purchase();
        toast(CANCELLED);
    }

    @Test
    public void paidPurchaseIsConfirmedConsumedAndReported() throws Exception {
        BillingService.setPaid(true);
        charge("0.99");
        purchase();
        toast(PAID);
        // Waits until the newest kept event report is pay_success.
        waitFor(() -> !reports("event").isEmpty()
                && reports("event").get(reports("event").size() - 1).optString("event_name").equals("pay_success"));
        // Consumed: the product can be bought again.
        ShadowToast.reset();
        charge("0.99");
        purchase();
        toast(PAID);
    }

    @Test
    public void refusedOrderFails() throws Exception {
        charge("0");
        toast(FAILED);
        // No IntentSender was ever started, so the order was refused before any purchase screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void failedConfirmIsSavedAndConfirmedBeforeTheNextPurchase() throws Exception {
        BillingService.setPaid(true);
        charge("0.99");
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // Switched only after the buy intent exists, so the purchase itself goes ahead and the
        // confirm that follows goes to localhost port 1 instead of the server; the original value
        // is kept for restoring.
        String server = setting().getString("VELVONEX_SERVER");
        setting().putString("VELVONEX_SERVER", "http://localhost:1/");
        ShadowActivity.IntentSenderRequest bought = purchase();
        // Waits until the unconfirmed purchase has been saved under key "8".
        waitFor(() -> omitOrders().contains("8"));

        setting().putString("VELVONEX_SERVER", server);
        charge("0.99");
        toast(PAID);
        // The next charge must confirm the saved purchase and drop its key; assertSame shows that
        // no new purchase screen was requested.
        assertFalse(omitOrders().contains("8"));
        assertSame(bought, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void ownedPurchaseIsConfirmedInsteadOfBoughtAgain() throws Exception {
        // Makes gold_60 owned before charging, so getBuyIntent would answer 7; the test expects
        // the payment to complete from the owned purchase without any IntentSender request.
        BillingService.own(app.getPackageName(), "gold_60", "");
        charge("0.99");
        toast(PAID);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void skuDetailsComeFromTheCatalogue() throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The callback may come from another thread, hence the AtomicReference polled by waitFor;
        // it holds {code, details}.
        new GooglePlayPay().getSkuDetails(activity, Collections.singletonList("gold_60"),
                (code, details) -> answer.set(new Object[] {code, details}));
        waitFor(() -> answer.get() != null);
        assertEquals(0, answer.get()[0]);
        assertEquals("$0.99", ((Map<String, JSONObject>) answer.get()[1]).get("gold_60").getString("price"));

        answer.set(null);
        new GooglePlayPay().getSkuDetails(activity, Collections.singletonList("unknown"),
                (code, details) -> answer.set(new Object[] {code, details}));
        waitFor(() -> answer.get() != null);
        // BillingService's getSkuDetails answers RESPONSE_CODE 0 even here, leaving the unknown
        // sku out of DETAILS_LIST; the test expects GooglePlayPay to report code 1 and an empty
        // map for that case.
        assertEquals(1, answer.get()[0]);
        assertTrue(((Map<?, ?>) answer.get()[1]).isEmpty());
    }
}
