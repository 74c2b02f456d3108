/*
 * Wraps Google Play's in-app billing service, at API version 3, for one-time "inapp" products.
 * startSetup binds the service and reports through its listener after the connection is made.
 * queryInventory, launchPurchaseFlow and consumeAsync all call through mService, so they need a
 * completed setup. A purchase is handled in two steps: launchPurchaseFlow stores the request code
 * and listener, and the host activity must pass its onActivityResult to handleActivityResult,
 * which reports the purchase once. Failures come back as IabResult codes, and dispose unbinds the
 * service and drops any pending listener.
 */
package com.velvonex.sdk.utils.google.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.velvonex.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (API 3) for one-time products, over the Play billing service: setup,
 * inventory, the purchase flow and consumption.
 */
public class IabHelper {
    /**
     * Codes of 0 and above are the billing service's own answers. The negative IABHELPER_ codes
     * are set in this class for failures it detects itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;

    private final Context mContext;
    /**
     * consumeAsync posts its work to this main-looper handler, so each consume and its callback
     * run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mRequestCode and mPurchaseListener describe the one pending purchase. A later
     * launchPurchaseFlow overwrites them, so only one purchase can be pending at a time.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
        mContext = context;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }

    /** Binds the Play billing service and checks that it sells one-time products. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // When the connection is lost, mService becomes null, so calls through it need a
                // new setup.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // The response starts as billing-unavailable, so a null binder is reported as
                // unavailable without any remote call.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // Only isBillingSupported's answer decides the result: 0 gives "Setup
                        // successful." and any other code, such as 3, gives "Billing unavailable."
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("setup response " + response);
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing unavailable."));
            }
        };
        // setPackage limits the bind to the com.android.vending package instead of any service
        // that answers this action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // If bindService refuses, the listener hears at once with code 3 and no connection is
        // kept. Otherwise the listener is called later from onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Owned purchases, and with querySkuDetails the details of moreSkus. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        String packageName = mContext.getPackageName();
        try {
            // check throws an IabException carrying the service's RESPONSE_CODE for any non-zero
            // answer, so a failed purchase query ends the call here.
            Bundle owned = check(mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null));
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists run in parallel: entry i of each list belongs to the
            // same purchase.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                // The ids are copied into an ArrayList because Bundle.putStringArrayList takes
                // only that type; details are asked for only when requested and the list is
                // non-empty.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
                Bundle details = check(mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query));
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    /**
     * Both queryInventory answers pass through here. A non-zero RESPONSE_CODE, for example 6,
     * becomes an IabException with that same code.
     */
    private static Bundle check(Bundle answer) throws IabException {
        int response = answer.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory.");
        }
        return answer;
    }

    /** Starts Google Play's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A refused buy intent is reported straight away with the service's code, and no
            // purchase is recorded as pending.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored only once a buy intent exists, so
            // handleActivityResult matches only a purchase screen that was actually launched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty fill-in Intent and zero flags change nothing in the PendingIntent. The
            // outcome arrives in the activity's onActivityResult under this requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /** Returns false for a result that is not this helper's purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or with no pending purchase, returns false so the
        // caller can hand it to its other handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before any report, so a purchase is reported only once even if
        // the same result is delivered again.
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
        } else {
            // A result without a RESPONSE_CODE extra is read as 0, that is, OK.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                // For example, RESULT_OK with a response of 7 reports 7. Any result code other
                // than RESULT_OK or RESULT_CANCELED reports IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                // whatever the extra says.
                listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_OK ? response
                        : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item."), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /** Consumes the purchase; the listener hears on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Posting only defers the work until consumeAsync has returned. The remote consume itself
        // still runs on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The purchase's token tells Google Play which purchase to consume, so it can
                    // be bought again.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("consume response " + response);
                listener.onConsumeFinished(purchase, new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Successful consume" : "Error consuming"));
            }
        });
    }

    /**
     * The service is unbound only while a connection is held, and mServiceConn is then cleared, so
     * a second dispose skips the unbind.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }
}
