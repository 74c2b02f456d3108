/*
 * Lists what the game calls on the SDK, grouped as setup, activity lifecycle relays, account,
 * payment, reporting, sharing and exit. Every answer arrives through an ApiCallBack whose code
 * carries the outcome and whose data object may be empty.
 */
package com.velvonex.sdk.iapi.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.iapi.account.IAccountActionCallback;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;

/**
 * What the game calls on the SDK. Result codes: init 100 / 101, login 0 / 1, logout 20 / 21,
 * pay 200 / 201 / 202, share 300 / 301 / 302, exit 14.
 */
public interface ISDKInterfaces {
    String getAppId();

    /**
     * In VelvonexSDK this stores the context every later call uses, so it comes first.
     */
    void init(Context context, ApiCallBack<InitResult> callback);

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onStop();

    void onStart();

    void onDestroy();

    /**
     * The game forwards its activity's results here so payment and sharing can answer.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void login(ApiCallBack<LoginResult> callback);

    /**
     * Gives the SDK the game's own user for later reports.
     */
    void onLoginRsp(User user);

    void logout(ApiCallBack<LoginResult> callback);

    void setAccountActionCallback(IAccountActionCallback callback);

    void pay(PayInfo payInfo, ApiCallBack<PayResult> callback);

    void uploadUserData(Bundle extraData);

    void trackEvent(String eventName);

    void facebookShare(String url, ApiCallBack<FacebookResult> callback);

    void exit(ApiCallBack<ExitResult> callback);
}
