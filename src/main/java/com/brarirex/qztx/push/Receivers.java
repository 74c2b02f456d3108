/*
 * Two broadcast receivers pass device state into the Cocos2d-x engine through Cocos2dxHelper. One
 * turns battery broadcasts into a percentage, and the other turns connectivity changes into a
 * network type code. Each reads only the intent it is given or the system ConnectivityManager,
 * keeps no state between broadcasts, and pushes its result to the engine as soon as it has
 * computed it.
 */
package com.brarirex.qztx.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Receivers
{
    public static class BatteryLevelReceiver extends BroadcastReceiver
    {
        public static final String TAG = "BatteryLevelReceiver";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                Log.d(TAG, "Battery level :" + level + "/" + scale);
                // The raw level becomes a percentage with truncating integer math: level 45 with
                // scale 50 gives 45*100/50 = 90, and level 7 with scale 9 gives 700/9 = 77. The
                // scale extra defaults to 100, so a broadcast without a scale passes the level
                // through unchanged.
                Cocos2dxHelper.notifyBatteryLevel(level * 100 / scale);
            }
        }
    }

    public static class ConnectionReceiver extends BroadcastReceiver
    {
        public static final String TAG = "ConnectionReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // devices without wifi or mobile radio return no info for that type
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiState = wifiNetInfo != null ? wifiNetInfo.getState() : null;
            NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobileState = mobileNetInfo != null ? mobileNetInfo.getState() : null;
            Context appContext = Cocos2dxActivity.getContext();
            // Nothing is sent while there is no active network, or while
            // Cocos2dxActivity.getContext() returns null.
            if (activeNetInfo != null && appContext != null) {
                Log.d(TAG, activeNetInfo.getTypeName() + " State = " + activeNetInfo.getState() + " is " + activeNetInfo.isConnected() + " " + activeNetInfo.getType());
                if (activeNetInfo.isConnected()) {
                    // Mobile is reported only when both radios exist, wifi is not CONNECTED and
                    // mobile is; in that case the active network's own type and subtype are sent.
                    // Otherwise a CONNECTED wifi is sent as TYPE_WIFI. If neither branch matches,
                    // a connected network causes no call at all.
                    if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState
                            && NetworkInfo.State.CONNECTED == mobileState) {
                        Cocos2dxHelper.notifyNetworkType(activeNetInfo.getType(), activeNetInfo.getSubtype());
                    } else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                        Cocos2dxHelper.notifyNetworkType(ConnectivityManager.TYPE_WIFI, activeNetInfo.getSubtype());
                    }
                } else {
                    // A disconnected active network is reported as type -1 with subtype 0.
                    Cocos2dxHelper.notifyNetworkType(-1 , 0);
                }
            }
        }
    }
}
