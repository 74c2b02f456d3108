/*
 * Adds a button to the top-left of the activity's window that, when clicked, opens a dialog
 * showing the signed-in account's user name and uid, with a button that calls the SDK's
 * switchAccount. init must run first and must be given an Activity, because it casts the context
 * and adds the button to the window's decor view. showFloatWindow and hideFloatWindow only change
 * the button's visibility, and release detaches it. The click listener keeps the context from
 * init, so the dialog opens on that activity.
 */
package com.velvonex.sdk.usercenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velvonex.sdk.R;
import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.database.entity.Account;
import com.velvonex.sdk.iapi.account.IUserCenter;

/**
 * The user centre: a float button over the game that opens the signed-in account, with
 * "switch account" to sign it out.
 */
public class UserCenter implements IUserCenter {
    private Button mFloatButton;

    @Override
    public void init(final Context context) {
        // The button is created GONE, so it takes no space and gets no clicks until
        // showFloatWindow makes it visible.
        mFloatButton = new Button(context);
        mFloatButton.setText(R.string.velvonex_user_center);
        mFloatButton.setVisibility(View.GONE);
        mFloatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(context);
            }
        });
        ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(mFloatButton,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    @Override
    public void showFloatWindow(Context context) {
        mFloatButton.setVisibility(View.VISIBLE);
        // bringToFront lifts the button above any views added to the decor view after init, so it
        // is not hidden behind them.
        mFloatButton.bringToFront();
    }

    @Override
    public void hideFloatWindow(Context context) {
        mFloatButton.setVisibility(View.GONE);
    }

    /**
     * release requires that init ran and that the button is still attached, since it detaches the
     * button through its current parent.
     */
    @Override
    public void release() {
        ((ViewGroup) mFloatButton.getParent()).removeView(mFloatButton);
    }

    /** The user centre starts no activity, so no result is its own. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void open(Context context) {
        Account account = VelvonexSDK.getInstance().getAccount();
        // With no signed-in account a click does nothing and no dialog is shown.
        if (account == null) {
            return;
        }
        // The account's user name and uid are formatted into the velvonex_account string. The
        // cancel button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context).setTitle(R.string.velvonex_user_center)
                .setMessage(context.getString(R.string.velvonex_account, account.getUserName(), account.getUid()))
                .setPositiveButton(R.string.velvonex_switch_account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VelvonexSDK.getInstance().switchAccount();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
