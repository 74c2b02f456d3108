package com.velvonex.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.utils.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one way the SDK talks to its server: a JSON POST to the configured address, with the app id
 * and the device info, sent off the main thread. The answer comes back on the main thread: the
 * server's code (0 is ok) with its whole answer, or UNREACHABLE with {"msg"} when there is none.
 */
public class HttpHelper {
    public static final int UNREACHABLE = -1;

    /** Builds request params from keys and values in turn. */
    public static JSONObject params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(params);
    }

    public static void post(Context context, final String path, final JSONObject params,
            final ApiCallBack<JSONObject> callback) {
        final CoreConfig config = CoreConfig.getInstance(context);
        final String url = config.getServerUrl() + path;
        final String appId = config.getAppId();
        final String deviceInfo = DeviceInfo.getInstance(context).getDeviceInfo(context);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    params.put("app_id", appId).put("device_info", deviceInfo);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(params.toString().getBytes("UTF-8"));
                    }
                    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                        answer = new JSONObject(in.useDelimiter("\\A").next());
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    Log.e("http " + path + " failed: " + e);
                    answer = new JSONObject(Collections.singletonMap("msg", e.toString()));
                }
                final JSONObject result = answer;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(result.optInt("code", UNREACHABLE), result);
                    }
                });
            }
        }).start();
    }
}
