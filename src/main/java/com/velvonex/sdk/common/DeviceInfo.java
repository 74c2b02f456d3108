/*
 * Collects device, network, screen and app identifiers and packs them into the JSON forms that the
 * getDeviceInfo variants return. A lazily created shared instance starts a background thread on
 * construction that fetches the advertising ID into a static field, and only getDeviceInfoV2 reads
 * that field. The phone-identifier getters check READ_PHONE_STATE before calling TelephonyManager
 * and fall back to placeholder strings. getDeviceUUID hashes those values together with the
 * Android ID into a UUID string, while screen size comes from the default display and IP and MAC
 * from the current Wi-Fi connection.
 */
package com.velvonex.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.utils.ApkInfo;
import com.velvonex.sdk.utils.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Advertising ID written by the constructor's thread. It stays null until that thread
     * finishes, so readers that run earlier see null.
     */
    private static String ADID;
    private static DeviceInfo instance = null;

    /**
     * Only the first call's context builds the instance; later calls return that instance and
     * ignore their argument.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    private DeviceInfo(final Context context) {
        // getAdvertisingIdInfo must not be called on the main thread, so the lookup runs here. Its
        // failures are caught inside getAdId, which then returns an empty string.
        new Thread() {
            @Override
            public void run() {
                ADID = getAdId(context);
            }
        }.start();
    }

    /****************设备信息****************/
    /**
     * 获取型号 如MI2SC
     */
    public String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "Xiaomi" with model "MI 2SC" gives
        // "Xiaomi MI 2SC", while model "Xiaomi Mi 8" is returned alone.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * 首字母大写
     */
    private String capitalize(String s) {
        // Only the first character is changed, so "samsung" becomes "Samsung" and "sAMSUNG"
        // becomes "SAMSUNG"; null or empty input gives an empty string.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * 由android id、deviceId、SIM卡序列号生成设备UUID
     */
    @SuppressWarnings("deprecation")
    public String getDeviceUUID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "";
        String imsi = "";
        // Without the permission both telephony values stay empty, and an empty string hashes to
        // 0, so the low half of the UUID is then 0 and the result depends only on the Android ID.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("getDeviceUUID READ_PHONE_STATE Denied");
        } else {
            Log.d("getDeviceUUID READ_PHONE_STATE Granted");
            // Concatenating with an empty string turns a null return into the text "null", which
            // still hashes to a stable value.
            tmDevice = "" + tm.getDeviceId();
            imsi = "" + tm.getSimSerialNumber();
        }

        String androidId = "" + Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        // The device ID hash is shifted into the upper 32 bits and OR-ed with the SIM serial hash.
        // Together with the Android ID hash as the most significant half, this forms the 128 UUID
        // bits, so the same three inputs always give the same string.
        long chcodeImmeiAndImsi32 = ((long) tmDevice.hashCode() << 32) | imsi.hashCode();
        return new UUID(androidId.hashCode(), chcodeImmeiAndImsi32).toString();
    }

    /**
     * 获取安卓 id
     */
    public String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
    }

    /**
     * 获取广告id
     */
    public String getAdId(Context ctx) {
        AdvertisingIdClient.Info mAdInfo;
        try {
            // A null Info gives an empty string, as do the three caught exceptions; a null ID
            // inside a non-null Info is returned as null.
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            return (mAdInfo == null ? "" : mAdInfo.getId());
        } catch (IOException | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取imsi手机唯一识别码
     */
    public String getIMSI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A denied permission returns "UNKNOWN" in upper case, while a granted permission with a
        // null subscriber ID returns "unknown" in lower case.
        String imsi = "UNKNOWN";
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("getIMSI READ_PHONE_STATE Denied");
        } else {
            Log.d("getIMSI READ_PHONE_STATE Granted");
            imsi = tm.getSubscriberId();
        }
        return (imsi == null ? "unknown" : imsi);
    }

    /**
     * 获取设备imei (deviceId)
     */
    public String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "UNKNOWN";
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("getIMEI READ_PHONE_STATE Denied");
        } else {
            Log.d("getIMEI READ_PHONE_STATE Granted");
            imei = tm.getDeviceId();
        }
        // An empty device ID is treated like null here and gives "unknown"; a denied permission
        // still yields "UNKNOWN".
        return ((null == imei || imei.isEmpty()) ? "unknown" : imei);
    }

    /**
     * 获取本机ip
     */
    public String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int ipAddress = wifiInfo.getIpAddress();

        return intToIp(ipAddress);
    }

    /**
     * 获取本机mac
     */
    public String getMACAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * ipint转换ip，低字节在前
     */
    public String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * 获取屏幕分辨率 width|height
     */
    private String getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width and height are joined by a pipe, so a 1080 by 1920 display gives "1080|1920";
        // getScreenWidth and getScreenHeight return the two values separately.
        return size.x + "|" + size.y;
    }

    /**
     * 获取屏幕宽
     */
    private String getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return String.valueOf(size.x);
    }

    /**
     * 获取屏幕高
     */
    private String getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return String.valueOf(size.y);
    }

    /**
     * 获取设备信息，json返回
     */
    public String getDeviceInfo(Context context) {
        // Gson writes the HashMap in its iteration order, so the key order in the JSON is not
        // fixed; imei is always sent as an empty string.
        Map<String, String> data = new HashMap<>();
        data.put("android_sdk_level", Build.VERSION.SDK_INT + "");
        data.put("android_version", "" + Build.VERSION.RELEASE);
        data.put("device_id", getDeviceUUID(context));
        data.put("imei", "");
        data.put("ip_addr", getLocalIpAddress(context));
        data.put("jh_channel", CoreConfig.getInstance(context).getVelvonexChannel());
        data.put("sdk_version", SdkInfo.newInstance().getSdkVersion());
        return new Gson().toJson(data);
    }

    /**
     * 获取设备信息，json字符串返回
     */
    public String getDeviceInfoNew(Context context) {
        // Unlike getDeviceInfo, this adds screen size, device name, IMSI and package name, and
        // joins SDK level and release into one system_version value such as "28|9".
        Map<String, String> data = new HashMap<>();
        data.put("screen_size", getScreenSize(context));
        data.put("device_id", getDeviceUUID(context));
        data.put("device_name", getDeviceName());
        data.put("imsi", getIMSI(context));
        data.put("imei", "");
        data.put("system_version", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
        data.put("sdk_version", SdkInfo.newInstance().getSdkVersion());
        data.put("package_name", ApkInfo.getApkPackageName(context));
        return new Gson().toJson(data);
    }

    /**
     * 获取设备信息，JSONObject返回
     */
    public JSONObject getDeviceInfoNewAgain(Context context) {
        // If a put throws JSONException, the keys added before it are kept and the remaining ones
        // are skipped, and the partial object is still returned.
        JSONObject data = new JSONObject();

        try {
            data.put("system_version", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            data.put("device_id", getDeviceUUID(context));
            data.put("application_version", ApkInfo.getVersionCode(context) + "");
            data.put("imei", "");
            data.put("screen_size", getScreenSize(context));
            data.put("application_name", ApkInfo.getApkName(context));
            data.put("sdk_version", SdkInfo.newInstance().getSdkVersion());
            data.put("device_name", getDeviceName());
            data.put("from", "android");
            data.put("imsi", getIMSI(context));
            data.put("package_name", ApkInfo.getApkPackageName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取设备信息，json返回
     */
    public JSONObject getDeviceInfoV2(Context context) {
        JSONObject device = new JSONObject();
        try {
            device.put("device_id", getDeviceUUID(context));
            device.put("screen_height", getScreenHeight(context));
            device.put("screen_width", getScreenWidth(context));
            device.put("ios_idfa", "");
            device.put("android_imei", "");
            // ADID holds whatever the constructor's thread has stored so far. org.json's put
            // removes the key when the value is null, so a call made before the lookup finishes
            // leaves android_adv_id out.
            device.put("android_adv_id", ADID);
            device.put("android_id", getAndroidId(context));
            device.put("device_name", getDeviceName());
            device.put("os_ver", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            device.put("sdk_ver", SdkInfo.newInstance().getSdkVersion());
            device.put("package_name", ApkInfo.getApkPackageName(context));
            device.put("os_type", "android");
            // net_type is always the number 0, and user_agent, ios_idfa and android_imei are
            // always empty strings, whatever the device.
            device.put("net_type", 0);
            device.put("user_agent", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device;
    }
}
