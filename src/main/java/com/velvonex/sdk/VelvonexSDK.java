/*
 * Serves as the game's single entry point. init stores the context that every later call, request
 * and dialog uses, so it must come first, and onCreate then builds the user centre. Login, logout
 * and switchAccount set or clear mAccount. The float window shows only while resumed, signed in
 * and with a user centre, whichever of onResume or login completes last. Payments and shares
 * answer through results the game forwards to onActivityResult.
 */
package com.velvonex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvonex.sdk.adpater.UserCenterAdapter;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.database.entity.Account;
import com.velvonex.sdk.framework.business.pay.GooglePlayPay;
import com.velvonex.sdk.http.HttpHelper;
import com.velvonex.sdk.iapi.account.IAccountActionCallback;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's one instance. It signs the device's guest account in with the server, reports the
 * game's roles and events, pays through Google Play, shares to Facebook, asks before the game
 * exits, and shows the user centre's float window while an account is signed in and the game is
 * resumed.
 */
public class VelvonexSDK implements ISDKInterfaces {
    /**
     * Request code the share activity starts with; onActivityResult matches it to answer the
     * stored share callback.
     */
    public static final int SHARE_REQUEST_CODE = 10001;
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /**
     * Created lazily under the class lock; newInstance and getInstance return this same object.
     */
    private static VelvonexSDK instance;

    /**
     * Set only by init; facebookShare casts it to Activity and exit builds a dialog on it, so it
     * must be the game's activity.
     */
    private Context mContext;
    private Account mAccount;
    private User mUser;
    private IAccountActionCallback mAccountActionCallback;
    private UserCenterAdapter mUserCenter;
    /**
     * True between onResume and onPause; a login that succeeds while paused shows the float window
     * only at the next onResume.
     */
    private boolean mResumed;
    /**
     * Channel of the latest pay call, replaced by each pay, kept so onActivityResult can hand it
     * the results it claims.
     */
    private IPay mPay;
    /**
     * Callback of the pending share, answered once by onActivityResult and then cleared; a new
     * share replaces it.
     */
    private ApiCallBack<FacebookResult> mShareCallback;

    public static ISDKInterfaces newInstance() {
        return getInstance();
    }

    public static synchronized VelvonexSDK getInstance() {
        if (instance == null) {
            instance = new VelvonexSDK();
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    /** The signed-in account, or null. */
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public String getAppId() {
        // Reads the manifest through CoreConfig on each call, so it depends on the context init
        // stored.
        return CoreConfig.getInstance(mContext).getAppId();
    }

    /** 100 when the manifest gives an app id, else 101. */
    @Override
    public void init(Context context, ApiCallBack<InitResult> callback) {
        mContext = context;
        Log.setDebug(SdkInfo.newInstance().getDebugModel(context));
        // Example: VELVONEX_APP_ID missing or 0 makes getAppId return "" and the answer 101; 5
        // gives "5" and 100. The context is kept either way.
        callback.onFinished(TextUtils.isEmpty(getAppId()) ? 101 : 100, new InitResult());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built from the context init stored, so init must precede onCreate, and onCreate must
        // precede onResume for the window to show.
        mUserCenter = new UserCenterAdapter(mContext);
    }

    @Override
    public void onResume() {
        mResumed = true;
        showFloatWindow();
    }

    @Override
    public void onPause() {
        mResumed = false;
        hideFloatWindow();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        if (mUserCenter != null) {
            mUserCenter.release();
            mUserCenter = null;
        }
    }

    private void showFloatWindow() {
        // Called from onResume and from login's success, so whichever comes last shows the window.
        if (mResumed && mAccount != null && mUserCenter != null) {
            mUserCenter.showFloatWindow();
        }
    }

    private void hideFloatWindow() {
        if (mUserCenter != null) {
            mUserCenter.hideFloatWindow();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results whose request code the current channel claims reach it.
        if (mPay != null && mPay.isHandleActivityResult(requestCode)) {
            mPay.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == SHARE_REQUEST_CODE && mShareCallback != null) {
            // RESULT_OK answers 300; anything else, such as RESULT_CANCELED from backing out,
            // answers 301. The callback is then dropped so it answers once.
            mShareCallback.onFinished(resultCode == Activity.RESULT_OK ? 300 : 301, new FacebookResult());
            mShareCallback = null;
        }
        if (mUserCenter != null) {
            mUserCenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Signs the device's guest account in: 0 with the account, 1 when the server refuses or is away. */
    @Override
    public void login(final ApiCallBack<LoginResult> callback) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(mContext);
        // Guest sign-in sends the device info and MAC address; HttpHelper answers on the main
        // thread.
        JSONObject params = HttpHelper.params("device", deviceInfo.getDeviceInfoV2(mContext),
                "mac", deviceInfo.getMACAddress(mContext));
        HttpHelper.post(mContext, "account/guest", params, new ApiCallBack<JSONObject>() {
            @Override
            public void onFinished(int code, JSONObject answer) {
                JSONObject account = answer.optJSONObject("data");
                // Any nonzero code, including HttpHelper.UNREACHABLE when no answer came, or an
                // answer without a data object fails as 1; for example {"code":0} alone still
                // fails.
                if (code != 0 || account == null) {
                    callback.onFinished(1, new LoginResult(null));
                    return;
                }
                // The authorize code is stored as the account's password.
                mAccount = new Account(account.optString("uid"), account.optString("user_name"),
                        account.optString("temp_token"), account.optString("authorize_code"));
                showFloatWindow();
                callback.onFinished(0, new LoginResult(mAccount));
            }
        });
    }

    /** Keeps the game's own user, sent with later reports. */
    @Override
    public void onLoginRsp(User user) {
        // Kept across logout, so reports after a sign-out still carry the game's user fields.
        mUser = user;
    }

    /** 20 once the account is signed out; 21 when none is signed in. */
    @Override
    public void logout(ApiCallBack<LoginResult> callback) {
        if (mAccount == null) {
            callback.onFinished(21, new LoginResult(null));
            return;
        }
        signOut();
        callback.onFinished(20, new LoginResult(null));
    }

    private void signOut() {
        // Reported before mAccount is cleared so the logout carries the account's uid along with
        // its token.
        report("account/logout", "token", mAccount.getTempToken());
        mAccount = null;
        hideFloatWindow();
    }

    /** The user centre's switch account: signs the account out and tells the game. */
    public void switchAccount() {
        if (mAccount != null) {
            signOut();
        }
        if (mAccountActionCallback != null) {
            mAccountActionCallback.onAccountLogout();
        }
    }

    @Override
    public void setAccountActionCallback(IAccountActionCallback callback) {
        mAccountActionCallback = callback;
    }

    @Override
    public void pay(PayInfo payInfo, ApiCallBack<PayResult> callback) {
        // A new GooglePlayPay per payment; its platform code is stamped on payInfo first so the
        // order params built from it carry the channel.
        IPay pay = new GooglePlayPay();
        payInfo.setPlatform(pay.getPlatformCode());
        mPay = pay;
        pay.pay(mContext, payInfo, callback);
    }

    /** Reports the paid order as an event. */
    public void onPaySuccess(PayInfo payInfo) {
        report("event", "event_name", "pay_success", "order_sn", payInfo.getVelvonexOrderId(),
                "cp_order_id", payInfo.getOrderId(), "amount", payInfo.getAmount());
    }

    @Override
    public void uploadUserData(Bundle extraData) {
        // Bundle keys and values go in alternately, which HttpHelper.params pairs back up. Device,
        // uid and game fields are added later and win over same-named Bundle keys, since later
        // puts replace earlier ones in its map.
        List<Object> fields = new ArrayList<>();
        for (String key : extraData.keySet()) {
            fields.add(key);
            fields.add(extraData.get(key));
        }
        fields.add("device");
        fields.add(DeviceInfo.getInstance(mContext).getDeviceInfoNewAgain(mContext));
        report("role/report", fields.toArray());
    }

    @Override
    public void trackEvent(String eventName) {
        report("event", "event_name", eventName, "device", DeviceInfo.getInstance(mContext).getDeviceInfoNew(mContext));
    }

    /** Sends the fields with the signed-in account and the game's user; the answer is only logged. */
    private void report(final String path, Object... fields) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and can't
        // take addAll.
        List<Object> params = new ArrayList<>(Arrays.asList(fields));
        params.addAll(Arrays.asList("uid", mAccount == null ? "" : mAccount.getUid()));
        if (mUser != null) {
            params.addAll(Arrays.asList("game_uid", mUser.getUid(), "game_user_name", mUser.getName(),
                    "game_session_id", mUser.getSessionId()));
        }
        HttpHelper.post(mContext, path, HttpHelper.params(params.toArray()), new ApiCallBack<JSONObject>() {
            @Override
            public void onFinished(int code, JSONObject answer) {
                // Failures go only to the log; no caller learns of them.
                Log.d(path + " answered " + code + " " + answer.optString("msg"));
            }
        });
    }

    /** Shares the link with the Facebook app: 300 shared, 301 cancelled, 302 without the app. */
    @Override
    public void facebookShare(String url, ApiCallBack<FacebookResult> callback) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url).setPackage(FACEBOOK_PACKAGE);
        // No installed activity takes the intent: 302 at once and no callback is stored.
        if (mContext.getPackageManager().resolveActivity(share, 0) == null) {
            callback.onFinished(302, new FacebookResult());
            return;
        }
        // Stored before starting so onActivityResult can answer with 300 or 301.
        mShareCallback = callback;
        ((Activity) mContext).startActivityForResult(share, SHARE_REQUEST_CODE);
    }

    /** Asks before the game exits: 14 once confirmed; cancel only closes the dialog. */
    @Override
    public void exit(final ApiCallBack<ExitResult> callback) {
        // Cancel has no listener, so it only dismisses and the callback hears nothing.
        new AlertDialog.Builder(mContext).setMessage(R.string.velvonex_exit_msg)
                .setPositiveButton(R.string.velvonex_exit_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFinished(14, new ExitResult());
                    }
                })
                .setNegativeButton(R.string.velvonex_exit_cancel, null)
                .show();
    }
}
