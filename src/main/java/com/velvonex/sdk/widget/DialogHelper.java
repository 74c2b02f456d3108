/*
 * Shows the payment's dialogs. A single static field holds the progress dialog, so opening a new
 * one first dismisses the old one. The result dialog cannot be cancelled by the user; it retitles
 * itself each second with the seconds left, then dismisses itself and calls its listener.
 */
package com.velvonex.sdk.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The payment's dialogs: one progress dialog at a time, and the result dialog that counts down
 * from COUNTDOWN_SECONDS, closes, and only then calls its listener.
 */
public class DialogHelper {
    public static final int COUNTDOWN_SECONDS = 3;
    private static ProgressDialog sProgressDialog;

    public interface CountdownListener {
        void onFinished();
    }

    public static void showProgressDialog(Context context, int messageId) {
        hideProgressDialog();
        // The progress dialog is indeterminate and not cancelable, so it closes only through
        // hideProgressDialog or another showProgressDialog.
        sProgressDialog = ProgressDialog.show(context, null, context.getString(messageId), true, false);
    }

    public static void hideProgressDialog() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }

    public static void showPayResultDialog(Context context, int statusCode, String message,
            final CountdownListener listener) {
        // The result dialog is shown before the countdown starts, and setCancelable(false) means
        // only the countdown closes it.
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).create();
        dialog.show();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int secondsLeft = COUNTDOWN_SECONDS;

            @Override
            public void run() {
                // With COUNTDOWN_SECONDS at 3, the title reads 3, then 2, then 1, one second
                // apart. On the fourth run, about three seconds in, the dialog is dismissed and
                // onFinished is called.
                if (secondsLeft == 0) {
                    dialog.dismiss();
                    listener.onFinished();
                    return;
                }
                dialog.setTitle(String.valueOf(secondsLeft--));
                handler.postDelayed(this, 1000);
            }
        });
    }
}
