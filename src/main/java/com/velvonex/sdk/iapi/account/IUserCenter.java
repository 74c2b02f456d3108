/*
 * Describes a float-window user centre: init with a context, show or hide the window, forward
 * activity results, then release.
 */
package com.velvonex.sdk.iapi.account;

import android.content.Context;
import android.content.Intent;

public interface IUserCenter {
    void init(Context context);

    void showFloatWindow(Context context);

    void hideFloatWindow(Context context);

    void release();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
