package com.velvonex.sdk.configuration;

import android.content.Context;

import com.velvonex.sdk.common.SdkInfo;

/**
 * The SDK's settings, read from the manifest's meta-data on each call: app id, channel and the
 * server address.
 */
public class CoreConfig {
    private static CoreConfig instance;
    private final Context mContext;

    private CoreConfig(Context context) {
        mContext = context.getApplicationContext();
    }

    public static CoreConfig getInstance(Context context) {
        if (instance == null) {
            instance = new CoreConfig(context);
        }
        return instance;
    }

    /** The app id, or "" when the manifest gives none. */
    public String getAppId() {
        int appId = SdkInfo.newInstance().getIntegerMetaData("VELVONEX_APP_ID", mContext);
        return appId > 0 ? String.valueOf(appId) : "";
    }

    public String getVelvonexChannel() {
        return SdkInfo.newInstance().getMetaData("VELVONEX_CHANNEL", mContext);
    }

    public String getServerUrl() {
        return SdkInfo.newInstance().getMetaData("VELVONEX_SERVER", mContext);
    }
}
