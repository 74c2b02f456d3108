/*
 * Stand-in for the Cocos2d-x engine's helper, not the engine: each member records what it got in
 * received, in order, and does nothing more.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static Activity sActivity;

    static void init(Activity activity) {
        sActivity = activity;
    }

    static void record(String call) {
        Log.d("Cocos2dxStandIn", call);
        received.add(call);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void initNative() {
        record("initNative");
    }

    public static void notifyBatteryLevel(int level) {
        record("notifyBatteryLevel " + level);
    }

    public static void notifyNetworkType(int type, int subtype) {
        record("notifyNetworkType " + type + " " + subtype);
    }

    public static void end() {
        record("end");
    }

    public static void terminateProcess() {
        record("terminateProcess");
    }

    /** Called by the libgame stand-in for ImagePicker.onImageSaved. */
    public static void onImageSaved(String path) {
        record("onImageSaved " + path);
    }
}
