/*
 * Carries the payment's server side: createOrderParams merges a PayInfo with the SDK's app id and
 * signed-in uid into a Model, and three calls post that Model to pay/product, pay/order and
 * pay/confirm, mapping each answer to a result code. Omit orders live in a private
 * SharedPreferences file with one entry per platform. All of it reaches the SDK singleton's
 * context, so VelvonexSDK.init must have run.
 */
package com.velvonex.sdk.framework.business.pay;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.database.entity.Account;
import com.velvonex.sdk.http.HttpHelper;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPayAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment's server calls through HttpHelper, and the omit orders, kept per platform in
 * SharedPreferences until they are confirmed.
 */
public class PayAction implements IPayAction {
    /**
     * Name of the preferences file; its keys are platform numbers as decimal text.
     */
    private static final String OMIT_ORDERS = "velvonex_omit_orders";

    @Override
    public Model createOrderParams(PayInfo payInfo) {
        VelvonexSDK sdk = VelvonexSDK.getInstance();
        Account account = sdk.getAccount();
        RoleInfo role = payInfo.getRoleInfo();
        Model params = new Model();
        params.app_id = sdk.getAppId();
        // uid is "" when no account is signed in.
        params.uid = account == null ? "" : account.getUid();
        params.cp_order_id = payInfo.getOrderId();
        params.order_sn = payInfo.getVelvonexOrderId();
        params.product_id = payInfo.getProductId();
        params.velvonex_product_id = payInfo.getVelvonexProductId();
        params.product_name = payInfo.getProductName();
        params.product_describe = payInfo.getProductDescribe();
        params.amount = payInfo.getAmount();
        params.currency = payInfo.getCurrencyCode();
        params.count = payInfo.getCount();
        params.rate = payInfo.getRate();
        params.notify_url = payInfo.getNotifyUrl();
        // Set by VelvonexSDK.pay before paying; 0 if the PayInfo never went through it.
        params.platform = payInfo.getPlatform();
        params.role_id = role.getRoleId();
        params.role_name = role.getRoleName();
        params.role_level = role.getRoleLevel();
        params.server_id = role.getServerId();
        params.server_name = role.getServerName();
        return params;
    }

    @Override
    public void getPayChannelProductId(Context context, Model orderParams, ApiCallBack<PayResult> callback) {
        // Only this call uses the caller's context; the others use the SDK's.
        post(context, "pay/product", orderParams, 208, callback);
    }

    @Override
    public void getOrderInfo(Model orderParams, ApiCallBack<PayResult> callback) {
        post(VelvonexSDK.getInstance().getContext(), "pay/order", orderParams, 203, callback);
    }

    @Override
    public void confirmOrderInfo(Model orderParams, ApiCallBack<PayResult> callback) {
        post(VelvonexSDK.getInstance().getContext(), "pay/confirm", orderParams, 205, callback);
    }

    /**
     * Answers okCode with the server's data; 202 on refusal; and for a confirm the server never
     * answered, 206 with the order params, to be confirmed again later.
     */
    private void post(Context context, String path, Model orderParams, final int okCode,
            final ApiCallBack<PayResult> callback) {
        final JSONObject params;
        try {
            // Model.toString is its Gson JSON, so this turns it into a JSONObject; if that fails
            // the caller gets 202 and nothing is sent.
            params = new JSONObject(orderParams.toString());
        } catch (JSONException e) {
            callback.onFinished(202, new PayResult(new JSONObject(), e.toString()));
            return;
        }
        HttpHelper.post(context, path, params, new ApiCallBack<JSONObject>() {
            @Override
            public void onFinished(int code, JSONObject answer) {
                String message = answer.optString("msg");
                // Success needs both code 0 and a data object.
                if (code == 0 && answer.optJSONObject("data") != null) {
                    callback.onFinished(okCode, new PayResult(answer.optJSONObject("data"), message));
                } else if (code == HttpHelper.UNREACHABLE && okCode == 205) {
                    callback.onFinished(206, new PayResult(params, message));
                } else {
                    callback.onFinished(202, new PayResult(new JSONObject(), message));
                }
            }
        });
    }

    private static SharedPreferences omitOrders() {
        return VelvonexSDK.getInstance().getContext().getSharedPreferences(OMIT_ORDERS, Context.MODE_PRIVATE);
    }

    @Override
    public boolean hasOmitOrder(int platform) {
        // Example: platform 3 is the key "3".
        return omitOrders().contains(String.valueOf(platform));
    }

    @Override
    public String getOmitOrder(int platform) {
        // null when that platform has none saved.
        return omitOrders().getString(String.valueOf(platform), null);
    }

    @Override
    public void saveOmitOrder(int platform, String omitOrder) {
        // One entry per platform, so a later save replaces the earlier; apply writes in the
        // background.
        omitOrders().edit().putString(String.valueOf(platform), omitOrder).apply();
    }

    @Override
    public void clearOmitOrder(int platform) {
        omitOrders().edit().remove(String.valueOf(platform)).apply();
    }

    @Override
    public void notifyObserverPaySuccess(PayInfo payInfo) {
        // The SDK reports this as a pay_success event.
        VelvonexSDK.getInstance().onPaySuccess(payInfo);
    }
}
