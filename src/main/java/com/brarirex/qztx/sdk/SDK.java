/*
 * Static entry points that Lua scripts and the game Activity call to drive a third-party account,
 * payment, sharing and analytics SDK, and that relay the SDK's answers back to Lua. All state
 * lives in static fields: the Activity, the SDK instance, the Lua function handles stored by
 * setCallBack, and INIT_FLAG, which only init(int) sets after the SDK reports success. Most calls
 * return silently until that flag is set, post their work to the UI thread, and deliver their
 * results as JSON strings through callbackScript on the GL thread.
 */
package com.brarirex.qztx.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.database.entity.Account;
import com.velvonex.sdk.iapi.account.IAccountActionCallback;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between Lua and the Velvonex SDK. setActivity must run before onCreate, and onCreate
 * before any other call, because velvonexSDK stays null until onCreate creates it.
 */
public class SDK {
    /**
     * Public and mutable; getPlatID returns whatever value it holds at the time of the call.
     */
    public static String PLAT_ID = "5000";

    /**
     * Each onCreate call replaces this with a new instance from VelvonexSDK.newInstance.
     */
    private static ISDKInterfaces velvonexSDK;

    /**
     * The same Activity as sActivity, used as the Context for toasts in the pay, store and share
     * callbacks; onCreate sets it.
     */
    private static Context mContext;
    private static Cocos2dxActivity sActivity;
    /**
     * Set only by init(int) on retCode 100 and never cleared. It gates login, logout, charge,
     * trackEvent, uploadUserInfo, the store and share calls, exitGame and onActivityResult.
     */
    private static boolean INIT_FLAG = false;

    /**
     * Lua function handles registered by setCallBack; they stay 0 until then, and callbackScript
     * hands them to Cocos2dxLuaJavaBridge as they are.
     */
    public static int LOGIN_CALLBACK;
    public static int LOGOUT_CALLBACK;
    public static int CHARGE_CALLBACK;
    public static int FACEBOOK_CALLBACK;

    /**
     * Must be called first, because getGameChannelID, callbackScript and every posted Runnable
     * dereference sActivity.
     */
    public static void setActivity(Cocos2dxActivity activity) {
        sActivity = activity;
    }

    /**
     * 获取配置文件中的 game_channel_id
     */
    public static String getGameChannelID() {
        // Fallback returned when the asset file is missing or unreadable, or when it has no first
        // line.
        String gameChannelID = "109439";
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(sActivity.getAssets().open("velvonex_game_config.txt"), "UTF-8"))) {
            // Only the first line is used, returned exactly as read. The file is read again on
            // every call, including each successful login, and try-with-resources closes the
            // reader on both paths.
            String line = reader.readLine();
            if (line != null) {
                System.out.println("gameChannelID:" + line);
                return line;
            }
        } catch (IOException e) {
            System.out.println("paramContext ERR:");
            e.printStackTrace();
        }
        return gameChannelID;
    }

    /**
     * 获取当前平台的id
     */
    public static String getPlatID() {
        System.out.println("PLAT_ID  :  " + PLAT_ID);
        return PLAT_ID;
    }

    /**
     * 给lua层调用
     */
    // appId
    public static String getGameID() {
        // An alias of getAppID for the Lua side.
        return getAppID();
    }

    public static String getAppID() {
        // Throws NullPointerException if called before onCreate has created velvonexSDK.
        return velvonexSDK.getAppId();
    }



    /**
     * Call this before login, logout, charge or share so that the replies reach the intended Lua
     * functions.
     */
    public static void setCallBack(int loginCallBack, int logoutCallBack, int chargeCallBack, int facebookCallBack) {
        LOGIN_CALLBACK = loginCallBack;
        LOGOUT_CALLBACK = logoutCallBack;
        CHARGE_CALLBACK = chargeCallBack;
        FACEBOOK_CALLBACK = facebookCallBack;
    }

    /**
     * 给lua返回字符串值
     * @param jsonStr
     */
    public static void callbackScript(final int callback, final String jsonStr) {
        // Lua functions must run on the Cocos2d-x GL thread, while callers here run on the UI
        // thread or inside SDK callbacks, so the call is posted to the GL thread rather than made
        // directly.
        sActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, jsonStr);
            };
        });
    }

    public static void trackEvent(final String jsonStr) {
        if (! INIT_FLAG) {
            return;
        }

        // Parsing and sending happen on the UI thread, so the caller returns before the event is
        // sent.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects a JSON object with an eventName string; malformed JSON is caught and
                    // printed, and then no event is sent.
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    Log.d("打点时间",jsonObject.optString("eventName"));
                    String eventName = jsonObject.optString("eventName");
                    velvonexSDK.trackEvent(eventName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A constant that the login reply sends as channel_id.
     */
    public static String getChannelID() {
        return "1";
    }

    /**
     * Runs velvonexSDK.init with the Activity and answers Lua through the given handle. retCode
     * 100 sets INIT_FLAG, sends {"resultCode":1} and registers the account-logout listener; 101
     * sends {"resultCode":0}; any other code sends nothing and leaves the flag unset. velvonexSDK
     * must already exist from onCreate.
     */
    public static void init(final int callback) {
        velvonexSDK.init(sActivity, new ApiCallBack<InitResult>() {
            @Override
            public void onFinished(int retCode, InitResult data) {
                switch (retCode) {
                    case 100:
                        INIT_FLAG = true;
                        Log.d("sdk初始化成功");
                        try {
                            JSONObject json = new JSONObject();
                            json.put("resultCode", 1);
                            callbackScript(callback, json.toString());
                            // The listener receives the same {"resultCode":1} string, so a logout
                            // that the SDK reports later reaches Lua as that JSON.
                            setAccountActionCallback(callback, json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 101:
                        Log.d("sdk初始化失败");
                        try {
                            JSONObject json = new JSONObject();
                            json.put("resultCode", 0);
                            callbackScript(callback, json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void login() {
        if (! INIT_FLAG) {
            return;
        }

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Whatever thread the SDK answers on, callbackScript moves the reply to the GL
                // thread.
                velvonexSDK.login(new ApiCallBack<LoginResult>() {

                    @Override
                    public void onFinished(int retCode, LoginResult data) {
                        Log.d("login retCode = " + retCode + ", data = " + data);
                        switch (retCode) {
                            // retCode 0 sends LOGIN_CALLBACK a reply with resultCode 1: the
                            // account uid and user name, the temporary token as session_id, the
                            // password as authorize_code, the app id and both channel ids. retCode
                            // 1 sends resultCode 0, and other codes send nothing. An exception
                            // while building the JSON drops the reply, so Lua gets no callback.
                            case 0:
                                Account userInfo = data.getAccount();
                                Log.d("userInfo = " + userInfo);
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("resultCode", 1);
                                    json.put("uid", userInfo.getUid());
                                    json.put("user_name", userInfo.getUserName());
                                    json.put("session_id", userInfo.getTempToken());
                                    json.put("app_id", getAppID()); // velvonexSDK.getAppId()
                                    json.put("authorize_code", userInfo.getPassword());
                                    json.put("game_channel_id", getGameChannelID());
                                    json.put("channel_id", getChannelID());
                                    callbackScript(LOGIN_CALLBACK, json.toString());
                                }catch (Exception e) {

                                }
                                break;
                            case 1:
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("resultCode", 0);
                                    callbackScript(LOGIN_CALLBACK, json.toString());
                                }catch (Exception e) {

                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes a login result from Lua to the SDK: uid, uname and token from the JSON become the
     * User's uid, name and session id. Unlike the other calls, this one does not check INIT_FLAG.
     */
    public static void loginRsp(final String jsonStr) { // 账号登录信息同步
        System.out.println("loginRsp" + jsonStr);
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    User user = new User();
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    user.setUid(jsonObject.optString("uid"));
                    user.setName(jsonObject.optString("uname"));
                    user.setSessionId(jsonObject.optString("token"));
                    velvonexSDK.onLoginRsp(user);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    public static void logout() {
        if (! INIT_FLAG) {
            return;
        }

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // retCode 20 is reported to LOGOUT_CALLBACK as resultCode 1, and every other code
                // as resultCode 0.
                velvonexSDK.logout(new ApiCallBack<LoginResult>() {

                    @Override
                    public void onFinished(int retCode, LoginResult data) {
                        System.out.println("logout : " + retCode);
                        // 退出成功
                        if (retCode == 20) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("resultCode", 1);
                                callbackScript(LOGOUT_CALLBACK, json.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("resultCode", 0);
                                callbackScript(LOGOUT_CALLBACK, json.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    public static void setAccountActionCallback(final int callback, final String jsonStr) {
        // Registers a listener that the SDK calls when it reports an account logout. The listener
        // replies on LOGOUT_CALLBACK with jsonStr, not on the callback argument.
        velvonexSDK.setAccountActionCallback(new IAccountActionCallback() {

            @Override
            public void onAccountLogout() {
                Log.d("velvonex onAccountLogout");
                callbackScript(LOGOUT_CALLBACK, jsonStr);
            }
        });
    }

    public static void charge(final String jsonStr) {
        System.out.println("charge : " + jsonStr);
        if (! INIT_FLAG) {
            return;
        }

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The JSON keys are read exactly as spelled, including serveName for the
                    // server name and realPayMoney for the amount.
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    PayInfo payInfo = new PayInfo();
                    Log.d("打印开始",jsonObject.optString("payInfo"));
                    payInfo.setProductDescribe(jsonObject.optString("payInfo"));
                    Log.d("1",jsonObject.optString("productID"));
                    payInfo.setProductId(jsonObject.optString("productID"));
                    Log.d("2",jsonObject.optString("pid"));
                    payInfo.setVelvonexProductId(jsonObject.optString("pid"));
                    Log.d("3",jsonObject.optString("productName"));
                    payInfo.setProductName(jsonObject.optString("productName"));
                    Log.d("4",jsonObject.optString("orderId"));
                    payInfo.setOrderId(jsonObject.optString("orderId"));

                    Log.d("5",jsonObject.optString("rate"));
                    payInfo.setRate(jsonObject.optString("rate"));
                    Log.d("6",jsonObject.optString("notifyUrl"));
                    payInfo.setNotifyUrl(jsonObject.optString("notifyUrl"));
                    Log.d("7",jsonObject.optString("realPayMoney"));
                    payInfo.setAmount(jsonObject.optString("realPayMoney"));
                    Log.d("8",jsonObject.optString("productCount"));
                    payInfo.setCount(jsonObject.optString("productCount"));
                    payInfo.setCurrencyCode("USD");// 写死
                    RoleInfo roleInfo = new RoleInfo();
                    Log.d("9",jsonObject.optString("roleUid"));
                    roleInfo.setRoleId(jsonObject.optString("roleUid"));
                    Log.d("10",jsonObject.optString("roleName"));
                    roleInfo.setRoleName(jsonObject.optString("roleName"));
                    Log.d("11",jsonObject.optString("roleLevel"));
                    roleInfo.setRoleLevel(jsonObject.optString("roleLevel"));
                    Log.d("12",jsonObject.optString("serverId"));
                    roleInfo.setServerId(jsonObject.optString("serverId"));
                    Log.d("13",jsonObject.optString("serveName"));
                    roleInfo.setServerName(jsonObject.optString("serveName"));
                    // The role is attached to the payment, so the SDK receives both in the single
                    // pay call.
                    payInfo.setRoleInfo(roleInfo);

                    velvonexSDK.pay(payInfo, new ApiCallBack<PayResult>() {
                        @Override
                        public void onFinished(int retCode, PayResult data) {
                            Log.d("startPay retCode = " + retCode + ", data = " + data);
                            // The outcome is shown only as a toast for 200, 201 or 202, and other
                            // codes are ignored. This method sends nothing back to Lua.
                            switch (retCode) {
                                case 200:
                                    ToastUtil.showShortToast(mContext, "支付成功");
                                    break;
                                case 201:
                                    ToastUtil.showShortToast(mContext, "支付取消");
                                    break;
                                case 202:
                                    ToastUtil.showShortToast(mContext, "支付失败");
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上传用户信息
     * @param jsonStr
     */
    public static void uploadUserInfo(final String jsonStr) {
        System.out.println("uploadUserInfo : " + jsonStr);
        if (! INIT_FLAG) {
            return;
        }

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    Bundle extraData = new Bundle();
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String serverId = jsonObject.optString("server_id");
                    String roleId = jsonObject.optString("role_id");
                    String roleName = jsonObject.optString("role_name");
                    String roleLevel = jsonObject.optString("role_level");
                    // type 1 gives action 8, type 2 gives 9 and anything else gives 11; a missing
                    // or non-numeric type reads as 0 through optInt and so gives 11. role_level is
                    // sent under the key role_rank.
                    int type = jsonObject.optInt("type");
                    extraData.putString("role_id", roleId);
                    extraData.putString("role_name", roleName);
                    extraData.putString("server_id", serverId);
                    extraData.putString("role_rank", roleLevel);
                    // 把 type 映射为上报节点 action
                    if (type == 1){
                        extraData.putInt("action", 8);

                    } else if (type == 2){
                        extraData.putInt("action", 9);


                    } else {
                        extraData.putInt("action", 11);

                    }

                    velvonexSDK.uploadUserData(extraData);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 跳转商店评价
     */
    public static void goToAppStoreGrade() {
        System.out.println("goToAppStoreGrade : ");
        if (! INIT_FLAG) {
            return;
        }

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String gradeUrl = "com.example.app";
                    if (TextUtils.isEmpty(gradeUrl)) {
                        return;
                    }

                    // Opens the Play Store details page through ACTION_VIEW. If no activity can
                    // handle the URI, startActivity throws and the catch shows a toast instead.
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + gradeUrl);
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_VIEW);
                    it.setData(uri);
                    sActivity.startActivity(it);


                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShortToast(mContext, "Google商店跳转失败");
                }

            }
        });
    }

    /**
     * 调取 Facebook 分享
     */
    public static void showFacebookSocialDialog(String jsonStr) {
        System.out.println("showFacebookSocialDialog : " + jsonStr);
        if (! INIT_FLAG) {
            return;
        }

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                   String facebookUrl = "https://www.facebook.com/example.page";
                    // Facebook share of a fixed page URL; the result arrives in onFinished.
                    velvonexSDK.facebookShare(facebookUrl, new ApiCallBack<FacebookResult>() {
                        @Override
                        public void onFinished(int retCode, FacebookResult data) {
                            Log.d("facebookShare retCode = " + retCode + ", data = " + data);
                            try {
                                JSONObject json = new JSONObject();
                                // The raw retCode goes to FACEBOOK_CALLBACK as resultCode before
                                // any toast, so Lua sees 300, 301, 302 or any other code
                                // unchanged. Toasts appear only for those three codes.
                                json.put("resultCode", retCode);
                                callbackScript(FACEBOOK_CALLBACK, json.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            switch (retCode) {
                                case 300:
                                    ToastUtil.showShortToast(mContext, "Facebook分享成功");
                                    break;
                                case 301:
                                    ToastUtil.showShortToast(mContext, "Facebook分享取消");
                                    break;
                                case 302:
                                    ToastUtil.showShortToast(mContext, "Facebook分享失败");
                                    break;
                                default:
                                    break;
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }

    public static void uploadConsumeInfo(String jsonStr) {
    }

    /**
     * Must run after setActivity. It stores the Activity as mContext, creates velvonexSDK and
     * initialises it. The SDK's own onCreate is forwarded, with the Bundle captured from this
     * call, only once that init reports 100. INIT_FLAG is not set here.
     */
    public static void onCreate(Bundle savedInstanceState) {
        mContext = sActivity;
        velvonexSDK = VelvonexSDK.newInstance();
        velvonexSDK.init(mContext, new ApiCallBack<InitResult>() {
            @Override
            public void onFinished(int retCode, InitResult data) {
                Log.d("initSdk retCode = " + retCode);
                if (100 == retCode) {
                    velvonexSDK.onCreate(savedInstanceState);
                }
            }
        });
    }


    /**
     * The lifecycle forwards do not check INIT_FLAG and rely on onCreate having created
     * velvonexSDK.
     */
    public static void onResume() {
        velvonexSDK.onResume();
    }

    public static void onPause() {
        velvonexSDK.onPause();
    }

    public static void onStop() {
        velvonexSDK.onStop();
    }

    public static void onDestroy() {
        velvonexSDK.onDestroy();
    }

    public static void onStart() {
        velvonexSDK.onStart();
    }

    public static void onRestart() {
    }

    public static void onNewIntent(Intent intent) {
    }


    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before init(int) has succeeded are dropped.
        if (INIT_FLAG) {
            velvonexSDK.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Unlike onActivityResult, this forwards results without checking INIT_FLAG.
        velvonexSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
    }

    public static void exitGame() {
        // Before init(int) has succeeded, exitGame does nothing, so the game is not closed through
        // this path.
        if (INIT_FLAG) {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    velvonexSDK.exit(new ApiCallBack<ExitResult>() {
                        public void onFinished(int retCode, ExitResult data) {
                            switch (retCode) {
                                // Only retCode 14 starts the shutdown; other codes leave the game
                                // running.
                                case 14:
                                    // new Handler() binds to the looper of the thread that runs
                                    // this callback. After 500 ms the engine is ended, the process
                                    // is terminated through Cocos2dxHelper, and System.exit runs
                                    // as the last step.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxHelper.end();
                                            Cocos2dxHelper.terminateProcess();
                                            System.exit(0);
                                        }
                                    }, 500);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }
}
