/*
 * Describes one payment channel. VelvonexSDK stamps getPlatformCode onto the PayInfo before
 * calling pay, and forwards an activity result to onActivityResult only when
 * isHandleActivityResult accepts its request code.
 */
package com.velvonex.sdk.iapi.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One payment channel.
 */
public interface IPay {
    void setUIHandler(Handler handler);

    /**
     * Answers through the callback rather than a return value.
     */
    void pay(Context context, PayInfo payInfo, ApiCallBack<PayResult> callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void getSkuDetails(Context context, List<String> skuIdList, ApiCallBack<Map<String, JSONObject>> apiCallBack);

    int getPlatformCode();

    int getRequestCode();

    boolean isHandleActivityResult(int requestCode);
}
