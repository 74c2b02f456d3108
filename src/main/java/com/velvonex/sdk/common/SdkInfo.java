/*
 * Reads flags and values from the application's manifest meta-data and exposes a fixed SDK version
 * string through a lazily created shared instance. The two debug flags are read once and cached in
 * Boolean fields where null means not yet read, so a later call with a different context gets the
 * cached value. Each lookup asks PackageManager for this package's ApplicationInfo with
 * GET_META_DATA and falls back to a default when the package or the meta-data bundle is missing.
 */
package com.velvonex.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velvonex.sdk.utils.Log;

public class SdkInfo {

    private static final String JH_DEBUG = "VELVONEX_DEBUG";
    private static final String ONE_STORE_DEBUG = "ONE_STORE_DEBUG";
    private static final String SDK_VERSION = "2.6.2";
    private static SdkInfo instance;
    private Boolean debugModel;
    private Boolean oneStoreDebug;

    private SdkInfo() {
    }

    /**
     * Despite the name, every call after the first returns the same object.
     */
    public static SdkInfo newInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    public boolean getDebugModel(Context context) {
        // The boxed field tells an unread flag (null) apart from a cached false, so a false result
        // is not looked up again.
        if (debugModel == null) {
            debugModel = getBooleanMetaData(JH_DEBUG, context);
        }
        return debugModel;
    }

    public boolean isOneStoreDebug(Context context) {
        if (oneStoreDebug == null) {
            oneStoreDebug = getBooleanMetaData(ONE_STORE_DEBUG, context);
        }
        return oneStoreDebug;
    }

    public String getMetaData(String keyName, Context context) {
        ApplicationInfo mApplicationInfo = null;
        try {
            mApplicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return "";
        }
        Bundle metaData = mApplicationInfo.metaData;
        if (metaData != null) {
            // Bundle.getString returns null when the key is absent or holds a non-string value, so
            // callers can get null here as well as the empty string of the failure paths.
            return metaData.getString(keyName);
        } else {
            Log.w("sdkinfo metaData is null");
            return "";
        }
    }

    public Integer getIntegerMetaData(String keyName, Context context) {
        ApplicationInfo mApplicationInfo = null;
        try {
            mApplicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return -1;
        }
        Bundle metaData = mApplicationInfo.metaData;
        if (metaData != null) {
            // A missing key gives 0 from Bundle.getInt, while -1 marks a failed package lookup or
            // an absent bundle, so the two cases can be told apart.
            return metaData.getInt(keyName);
        } else {
            Log.w("sdkinfo metaData is null");
            return -1;
        }
    }

    private Boolean getBooleanMetaData(String keyName, Context context) {
        ApplicationInfo mApplicationInfo = null;
        try {
            mApplicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        Bundle metaData = mApplicationInfo.metaData;
        if (metaData != null) {
            // A missing or non-boolean key gives false, the same value as both failure paths, so
            // the cached flag cannot show which case occurred.
            return metaData.getBoolean(keyName);
        } else {
            Log.w("sdkinfo metaData is null");
            return false;
        }
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
