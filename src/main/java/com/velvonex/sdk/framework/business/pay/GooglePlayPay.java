/*
 * Runs a Google Play in-app purchase for one game order and confirms it with the SDK server. pay
 * asks the server for the Google product id, sets up an IabHelper, and then either resubmits a
 * saved unconfirmed order or fetches a new server order. For a new order it checks Google's
 * inventory for an already-owned copy of the product, or else launches the purchase flow. The
 * purchase is Base64-encoded into channel_data for server confirmation; after confirmation it is
 * decoded and consumed. Each outcome goes through a result dialog whose listener forwards the
 * status code to the game callback and the UI handler.
 */
package com.velvonex.sdk.framework.business.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velvonex.googleiap.R;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.configuration.ActionClassConfiguration;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.google.pay.IabException;
import com.velvonex.sdk.utils.google.pay.IabHelper;
import com.velvonex.sdk.utils.google.pay.IabResult;
import com.velvonex.sdk.utils.google.pay.Inventory;
import com.velvonex.sdk.utils.google.pay.Purchase;
import com.velvonex.sdk.utils.google.pay.SkuDetails;
import com.velvonex.sdk.widget.DialogHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPay implements IPay {

  /**
   * Request code for the purchase flow; isHandleActivityResult and getRequestCode match activity
   * results against this value, 10000.
   */
  public static final int REQUEST_CODE = 10000;
  private Context mContext;
  /**
   * Single helper shared by the purchase flow and getSkuDetails. Each of them disposes whatever
   * helper is present before creating its own, so starting one replaces the other's helper.
   */
  private IabHelper mHelper;
  /**
   * Filled from the server's channel_product_id in pay and used as the only SKU by queryInventor
   * and buyIntent.
   */
  private String mGoogleProductId = "";  //谷歌商品id
  private IPayAction mPayAction;
  /**
   * Order being paid. It is set before confirmation and passed to notifyObserverPaySuccess once
   * consumption succeeds.
   */
  private PayInfo mPayParams;

  /**
   * Game callback for the current pay call, invoked only through MyCountdownListener when a result
   * dialog finishes.
   */
  private ApiCallBack<PayResult> gameApiCallback;
  private Handler handler;

  @Override public void setUIHandler(Handler handler) {
    this.handler = handler;
  }

  @Override
  public void pay(Context context, final PayInfo payInfo, ApiCallBack<PayResult> callback) {
    // The context is kept for dialogs and strings, and queryInventor casts it to Activity, so pay
    // must be given an Activity.
    mContext = context;
    gameApiCallback = callback;
    mPayAction = ActionClassConfiguration.newInstance().getPayAction();
    Model orderParams = mPayAction.createOrderParams(payInfo);
    //获取谷歌商品id
    mPayAction.getPayChannelProductId(context, orderParams, new ApiCallBack<PayResult>() {
      @Override public void onFinished(int resultCode, PayResult payResult) {
        // 208 means the server returned the product mapping. Any other code is shown as a 202
        // failure with the server's message.
        if (resultCode == 208) {
          try {
            mGoogleProductId = payResult.getPayInfo().getString("channel_product_id");
            initGooglePay(payInfo);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else { //获取商品id失败
          MyCountdownListener myCountdownListener =
              new MyCountdownListener(202, new PayResult(new JSONObject(),
                  payResult.getMessage()));
          DialogHelper.showPayResultDialog(mContext, 202, payResult.getMessage(),
              myCountdownListener);
        }
      }
    });
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Purchase results reach the listener given in buyIntent only through this forwarding, and
    // only while a helper exists.
    if (mHelper != null) {
      mHelper.handleActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * GooglePlay初始化
   */
  private void initGooglePay(final PayInfo payInfo) {
    // Releases any helper left from an earlier pay or getSkuDetails call before binding a new one.
    dispose();
    mHelper = new IabHelper(mContext);
    mHelper.enableDebugLogging(true);
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
          Log.e("GooglePlayPay initGooglePay onIabSetupFinished success");
          // Setup succeeded, so inventory queries and the purchase flow can use mHelper from here
          // on.
          checkOmitOrder(payInfo);
        } else {
          Log.e("GooglePlayPay initGooglePay onIabSetupFinished error，" + result.getMessage());
          DialogHelper.hideProgressDialog();
          String payError = mContext.getString(R.string.velvonex_pay_fail);
          MyCountdownListener myCountdownListener =
              new MyCountdownListener(202,
                  new PayResult(new JSONObject(), result.getMessage()));
          DialogHelper.showPayResultDialog(mContext, 202, payError,
              myCountdownListener);
        }
      }
    });
  }

  /**
   * 检查有没有漏单
   *
   * @param payInfo 订单信息
   */
  private void checkOmitOrder(PayInfo payInfo) {
    //检查是否有漏单信息
    if (mPayAction.hasOmitOrder(payInfo.getPlatform())) {
      // hasOmitOrder is checked with the order's platform, but the saved order is read with the
      // fixed code 8, the value getPlatformCode returns.
      String omitOrder = mPayAction.getOmitOrder(8);
      // Set here because this path skips getOrderId, and consumeInventor still needs the order for
      // the success notification.
      mPayParams = payInfo;
      //漏单确认
      confirmOmitOrder(omitOrder);
    } else {
      //获取订单信息
      getOrderId(payInfo);
    }
  }

  private void getOrderId(final PayInfo payInfo) {
    // This progress dialog stays up through the inventory query and purchase flow; the failure
    // branches hide it.
    DialogHelper.showProgressDialog(mContext, R.string.velvonex_get_order_info_process);
    Model orderParams = mPayAction.createOrderParams(payInfo);
    mPayAction.getOrderInfo(orderParams, new ApiCallBack<PayResult>() {
      @Override public void onFinished(int resultCode, PayResult payResult) {
        switch (resultCode) {
          // 203 carries order.order_sn, which is stored as the Velvonex order id before the
          // inventory check. A malformed order falls back to a dialog showing the server's result.
          case 203:
            try {
              JSONObject order = payResult.getPayInfo().getJSONObject("order");
              String orderSn = order.getString("order_sn");
              payInfo.setVelvonexOrderId(orderSn);
              mPayParams = payInfo;
              queryInventor(payInfo);
            } catch (JSONException e) {
              DialogHelper.hideProgressDialog();
              MyCountdownListener myCountdownListener =
                  new MyCountdownListener(resultCode, payResult);
              DialogHelper.showPayResultDialog(mContext, resultCode, payResult.getMessage(),
                  myCountdownListener);
            }
            break;
          case 202:
            DialogHelper.hideProgressDialog();
            MyCountdownListener myCountdownListener =
                new MyCountdownListener(resultCode, payResult);
            DialogHelper.showPayResultDialog(mContext, resultCode, payResult.getMessage(),
                myCountdownListener);
            break;
        }
      }
    });
  }

  /**
   * get skuDetails
   *
   * @param skuIdList  商品ID集合，传入多个商品ID可以同时获取多个商品信息
   * @param apiCallBack skuDetails 回调
   */
  @Override public void getSkuDetails(Context context, final List<String> skuIdList,
      final ApiCallBack<Map<String, JSONObject>> apiCallBack) {
    // initGooglePay
    dispose();
    // Unlike the purchase path, this helper is bound to the caller's context and is disposed again
    // in callSkuDetailsResultBack.
    mHelper = new IabHelper(context);
    mHelper.enableDebugLogging(true);
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
          Log.e("GooglePlayPay getSkuDetails initGooglePay onIabSetupFinished success");

          try {
            // query skuDetails
            Inventory inventory = mHelper.queryInventory(true, skuIdList);
            Map<String, SkuDetails> skuDetailsMap = inventory.getSkuDetailsMap();
            // If no id resolves, the call reports status 1 with an empty map, the same as a failed
            // setup or an exception.
            if (skuDetailsMap == null || skuDetailsMap.isEmpty()) {
              Log.e("skuDetailsMap is null or empty");
              callSkuDetailsResultBack(1, null, apiCallBack);
              return;
            }
            Map<String, JSONObject> skuDetailsJsonObjectMap = new HashMap<>();
            for (Map.Entry<String, SkuDetails> skuEntry : skuDetailsMap.entrySet()) {
              Log.d("sku Key = " + skuEntry.getKey() + ", sku Value = " + skuEntry.getValue());
              // Each SkuDetails is re-parsed from its raw JSON so the caller gets plain
              // JSONObjects keyed by SKU id.
              skuDetailsJsonObjectMap.put(skuEntry.getKey(),
                  new JSONObject(skuEntry.getValue().getJson()));
            }
            callSkuDetailsResultBack(0, skuDetailsJsonObjectMap,
                apiCallBack);
          } catch (Exception e) {
            Log.e("GooglePlayPay getSkuDetails Exception :" + e.getMessage());
            callSkuDetailsResultBack(1, null, apiCallBack);
          }
        } else {
          callSkuDetailsResultBack(1, null, apiCallBack);
        }
      }
    });
  }

  //callback返回SkuDetails结果
  private void callSkuDetailsResultBack(int statusCode,
      Map<String, JSONObject> skuDetailsJsonObjectMap,
      ApiCallBack<Map<String, JSONObject>> callBack) {
    // Every outcome of getSkuDetails ends here, so the helper is always released. A null map
    // becomes an empty one, so the callback never receives null.
    dispose();
    if (skuDetailsJsonObjectMap == null) {
      skuDetailsJsonObjectMap = new HashMap<>();
    }
    callBack.onFinished(statusCode, skuDetailsJsonObjectMap);
  }

  /**
   * 漏单确认
   *
   * @param omitOrder 漏单信息
   */
  private void confirmOmitOrder(String omitOrder) {
    Log.d("GooglePlayPay confirmOmitOrder for omitOrder:" + omitOrder);
    try {
      DialogHelper.showProgressDialog(mContext, R.string.velvonex_remedy_order_process);
      Gson gson = new GsonBuilder().disableHtmlEscaping().create();
      // The saved string is the server's pay info JSON stored by the 206 branch, parsed back into
      // request parameters. If parsing or submission throws, the saved order is cleared so it is
      // not retried.
      Model orderParams = gson.fromJson(omitOrder, Model.class);
      mPayAction.confirmOrderInfo(orderParams, confirmApiCallback);
    } catch (Exception e) {
      DialogHelper.hideProgressDialog();
      mPayAction.clearOmitOrder(8);
    }
  }

  /**
   * 订单确认
   *
   * @param orderParams 订单参数，channel_data 中带着Base64编码过的购买信息
   */
  private void confirmOrder(Model orderParams) {
    Log.d("GooglePlayPay confirmOrder, the params is " + orderParams.toString());
    DialogHelper.showProgressDialog(mContext, R.string.velvonex_confirm_order_process);
    mPayAction.confirmOrderInfo(orderParams, confirmApiCallback);
  }

  /**
   * 提交服务器确认 confirm order
   */
  private ApiCallBack<PayResult> confirmApiCallback = new ApiCallBack<PayResult>() {
    @Override public void onFinished(int resultCode, PayResult payResult) {
      switch (resultCode) {
        case 205: //确认成功，消耗商品
          Model orderInfoModel =
              new Gson().fromJson(payResult.getPayInfo().toString(), Model.class);
          // channel_data holds the value produced by encodeGooglePurchase, so it is decoded with
          // the same URL_SAFE and NO_WRAP flags and parsed back into a Purchase.
          String googleOrderParams = orderInfoModel.getChannel_product().getChannel_data();
          String orderParamString = new String(Base64.decode(googleOrderParams.getBytes(),
              Base64.URL_SAFE | Base64.NO_WRAP));
          Purchase res = new Gson().fromJson(orderParamString, Purchase.class);
          consumeInventor(res);
          break;
        // The server response is saved under platform 8 for the next pay call. With no break,
        // control falls into the 202 case and the failure dialog is also shown.
        case 206: //提交失败，保存起来待下次继续提交
          mPayAction.saveOmitOrder(8, payResult.getPayInfo().toString());
        case 202:
          DialogHelper.hideProgressDialog();
          MyCountdownListener myCountdownListener = new MyCountdownListener(resultCode, payResult);
          DialogHelper.showPayResultDialog(mContext, resultCode, payResult.getMessage(),
              myCountdownListener);
          break;
      }
    }
  };

  /**
   * 漏单查询
   */
  private void queryInventor(PayInfo payInfo) {
    // The check covers only the current product. If it is still owned from an earlier unconsumed
    // purchase, that purchase is confirmed instead of buying again.
    List<String> skuList = Arrays.asList(mGoogleProductId);
    try {
      Inventory inv = mHelper.queryInventory(true, skuList);
      if (inv != null && inv.hasPurchase(mGoogleProductId)) {
        Log.d("GooglePlayPay queryInventor hasPurchase");
        Purchase purchase = inv.getPurchase(mGoogleProductId);
        Model orderParams = mPayAction.createOrderParams(payInfo);
        orderParams.getChannel_product().setChannel_data(encodeGooglePurchase(purchase));
        mPayAction.confirmOrderInfo(orderParams, confirmApiCallback);
      } else {
        buyIntent((Activity) mContext, payInfo);
      }
    } catch (IabException e) {
      e.printStackTrace();
      Log.e("GooglePlayPay queryInventor error, " + e.getResult());
      // A failed inventory query does not stop the sale; it goes straight to the purchase flow.
      buyIntent((Activity) mContext, payInfo);
    }
  }

  /**
   * 购买功能
   *
   * @param mActivity 调用上下文
   * @param payInfo   订单信息
   */
  public void buyIntent(Activity mActivity, final PayInfo payInfo) {
    final String goodsId = mGoogleProductId;
    // This uses getOrderId, not the Velvonex order id set in getOrderId. It is Base64-encoded with
    // the SDK's own encoder and passed as the last argument of launchPurchaseFlow.
    String orderId = payInfo.getOrderId();
    //对支付参数进行base64编码
    byte[] orderIdBytes = orderId.getBytes();
    String encodeOrderId = com.velvonex.sdk.utils.google.pay.Base64.encode(orderIdBytes);
    //发起购买
    mHelper.launchPurchaseFlow(mActivity, goodsId, REQUEST_CODE,
        new IabHelper.OnIabPurchaseFinishedListener() {
          // 定义调用支付后的回调函数
          @Override
          public void onIabPurchaseFinished(IabResult result, Purchase purchaseInfo) {
            Log.d("GooglePlayPay buyIntent onIabPurchaseFinished, result.isSuccess = "
                + result.isSuccess());
            Log.d("response = " + result.getMessage());
            if (result.isSuccess()) {
              Model orderInfoModel = mPayAction.createOrderParams(payInfo);
              orderInfoModel.getChannel_product()
                  .setChannel_data(encodeGooglePurchase(purchaseInfo));
              // 确认订单
              confirmOrder(orderInfoModel);
            } else {
              DialogHelper.hideProgressDialog();
              int statusCode;
              String payMessage;
              // A user cancel is reported to the game as 201; every other failure is reported as
              // 202.
              if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                payMessage = mContext.getString(R.string.velvonex_pay_cancel);
                statusCode = 201;
              } else {
                payMessage = mContext.getString(R.string.velvonex_pay_fail);
                statusCode = 202;
              }
              PayResult result1 = new PayResult(new JSONObject(), result.getMessage());
              MyCountdownListener myCountdownListener =
                  new MyCountdownListener(statusCode, result1);
              DialogHelper.showPayResultDialog(mContext, statusCode, payMessage,
                  myCountdownListener);
            }
          }
        }, encodeOrderId);
  }

  private void consumeInventor(final Purchase purchase) {
    // Consumption runs only after the server returned 205 for this purchase.
    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

      @Override public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d("GooglePlayPay consumeInventor onConsumeFinished, result = " + result.isSuccess());
        DialogHelper.hideProgressDialog();
        if (result.isSuccess()) {
          //清除所有的漏单
          if (mPayAction.hasOmitOrder(8)) {
            mPayAction.clearOmitOrder(8);
          }
          //告诉对接方,支付成功
          MyCountdownListener myCountdownListener =
              new MyCountdownListener(200, new PayResult(new JSONObject(), ""));
          DialogHelper.showPayResultDialog(mContext, 200, "",
              myCountdownListener);

          // Observers get mPayParams, which checkOmitOrder or getOrderId set for this pay call.
          mPayAction.notifyObserverPaySuccess(mPayParams);

          // The helper is released only on success; after a failed consumption it is kept.
          dispose();
        } else {
          MyCountdownListener myCountdownListener = new MyCountdownListener(202,
              new PayResult(new JSONObject(), result.getMessage()));
          DialogHelper.showPayResultDialog(mContext, 202, result.getMessage(),
              myCountdownListener);
        }
      }
    });
  }

  /**
   * Defers reporting until DialogHelper calls onFinished. The game callback and UI handler then
   * receive the same status code, such as 200, 201, 202 or 206.
   */
  private class MyCountdownListener implements DialogHelper.CountdownListener {
    private int statusCode;
    private PayResult payResult;

    public MyCountdownListener(int statusCode, PayResult payResult) {
      this.statusCode = statusCode;
      this.payResult = payResult;
    }

    @Override public void onFinished() {
      gameApiCallback.onFinished(statusCode, payResult);
      if (handler != null) {
        Message message = new Message();
        // The handler receives only the status code in arg1, not the PayResult.
        message.arg1 = statusCode;
        handler.sendMessage(message);
      }
    }
  }

  /**
   * Sets mHelper to null so onActivityResult and later calls can tell no helper is bound.
   */
  private void dispose() {
    if (mHelper != null) {
      mHelper.dispose();
      mHelper = null;
    }
  }

  private String encodeGooglePurchase(Purchase purchase) {
    // HTML escaping is off so characters such as '=' and '&' in the purchase fields stay literal.
    // URL_SAFE and NO_WRAP give a single-line value; for example, 30 JSON bytes encode to 40
    // characters.
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    byte[] responseBytes = gson.toJson(purchase).getBytes();
    return Base64.encodeToString(responseBytes,
        Base64.URL_SAFE | Base64.NO_WRAP);
  }

  @Override public int getPlatformCode() {
    // The platform code 8 is also used as the key for saved orders throughout this class.
    return 8;
  }

  @Override public int getRequestCode() {
    return REQUEST_CODE;
  }

  @Override public boolean isHandleActivityResult(int requestCode) {
    return requestCode == REQUEST_CODE;
  }
}
