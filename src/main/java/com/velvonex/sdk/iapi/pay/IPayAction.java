package com.velvonex.sdk.iapi.pay;

import android.content.Context;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;

/**
 * The server side of a payment: order params, the channel product id (208), the order (203),
 * its confirmation (205; 206 when the server can't be reached; 202 on refusal) and the omit
 * orders kept per platform.
 */
public interface IPayAction {
    Model createOrderParams(PayInfo payInfo);

    void getPayChannelProductId(Context context, Model orderParams, ApiCallBack<PayResult> callback);

    void getOrderInfo(Model orderParams, ApiCallBack<PayResult> callback);

    void confirmOrderInfo(Model orderParams, ApiCallBack<PayResult> callback);

    boolean hasOmitOrder(int platform);

    String getOmitOrder(int platform);

    void saveOmitOrder(int platform, String omitOrder);

    void clearOmitOrder(int platform);

    void notifyObserverPaySuccess(PayInfo payInfo);
}
