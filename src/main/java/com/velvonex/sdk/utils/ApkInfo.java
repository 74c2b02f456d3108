/*
 * Static helpers that read the running package's name, version code and user-visible label through
 * the context and its PackageManager.
 */
package com.velvonex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The game package's own name, version and label.
 */
public class ApkInfo {
    public static String getApkPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find the package, the version code is 0 rather than an
            // exception.
            return 0;
        }
    }

    public static String getApkName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
