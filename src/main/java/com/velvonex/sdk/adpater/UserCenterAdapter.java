/*
 * Loads an IUserCenter implementation by reflection from a fixed class name and passes
 * float-window, activity-result and release calls to it, using the Context given at construction.
 * Each forwarding method catches any exception and only logs it, so a missing or failing
 * implementation never reaches the caller.
 */
package com.velvonex.sdk.adpater;

import android.content.Context;
import android.content.Intent;

import com.velvonex.sdk.iapi.account.IUserCenter;
import com.velvonex.sdk.utils.Log;

public class UserCenterAdapter {

    private Context mContext;
    private IUserCenter mUserCenter;

    public UserCenterAdapter(Context context) {
        mContext = context;
        try {
            // Class.forName plus newInstance needs a public no-argument constructor. If loading
            // throws, mUserCenter stays null, and each later call then fails with an exception
            // that its own catch logs.
            mUserCenter = (IUserCenter) Class.forName("com.velvonex.sdk.usercenter.UserCenter").newInstance();
            mUserCenter.init(mContext);
        } catch (Exception e) {
            Log.e("UserCenterAdapter error " + e);
            e.printStackTrace();
        }
    }

    public void showFloatWindow() {
        try {
            mUserCenter.showFloatWindow(mContext);
        } catch (Exception e) {
            Log.e("showFloatWindow error " + e);
            e.printStackTrace();
        }
    }

    public void hideFloatWindow() {
        try {
            mUserCenter.hideFloatWindow(mContext);
        } catch (Exception e) {
            Log.e("hideFloatWindow error " + e);
            e.printStackTrace();
        }
    }

    public void release() {
        try {
            mUserCenter.release();
        } catch (Exception e) {
            Log.e("release error " + e);
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            mUserCenter.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.e("onActivityResult error " + e);
            e.printStackTrace();
        }
    }
}
