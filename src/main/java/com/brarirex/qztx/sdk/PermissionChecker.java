/*
 * Checks and requests the camera permission for one Activity and reacts to the user's answer.
 * checkPermissions tests the current grant state and requestPermissions asks the system. The
 * Activity must forward its onRequestPermissionsResult to this object, which then calls the
 * RequestCallback. On a denial it also shows a dialog whose buttons exit the process, open the
 * app's settings page or ask again. The callback has to be set through the two-argument
 * constructor or setRequestCallback before a result arrives.
 */
package com.brarirex.qztx.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brarirex.qztx.R;

public class PermissionChecker {

    private Activity mActivity;

    private static final int MY_PERMISSION_REQUEST_CODE = 100;
    /**
     * Both the check and the request read this array, so adding an entry here extends both.
     */
    private static final String[] permissionArr = new String[]{Manifest.permission.CAMERA};

    public PermissionChecker(Activity activity) {
        this.mActivity = activity;
    }

    public PermissionChecker(Activity activity, RequestCallback requestCallback) {
        this.mActivity = activity;
        this.mRequestCallback = requestCallback;
    }

    public void setRequestCallback(RequestCallback requestCallback) {
        this.mRequestCallback = requestCallback;
    }

    private RequestCallback mRequestCallback;

    public interface RequestCallback {
        void onSuccess();

        void onFail();
    }

    private boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false; // 只要有一个权限没有被授予, 则直接返回 false
            }
        }
        return true;
    }

    /**
     * Returns true only when every entry of permissionArr is granted and false if any is missing;
     * it also returns true if the check itself throws.
     */
    public boolean checkPermissions() {
        try {
            if (checkPermissionAllGranted(permissionArr)) {
                System.out.println("权限全都拥有");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void requestPermissions() {
        // The answer arrives asynchronously in the Activity's onRequestPermissionsResult with
        // request code 100, and the Activity must pass it on to this object's method of the same
        // name.
        ActivityCompat.requestPermissions(mActivity, permissionArr, MY_PERMISSION_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            boolean isAllGranted = true;

            // 判断是否所有的权限都已经授予了
            boolean isBannedGrant = true;
            try {
                // The loop stops at the first denied entry, whose rationale flag sets
                // isBannedGrant. That flag is true when the system will no longer show the
                // rationale, as after the user chose not to be asked again. An empty grantResults,
                // which the platform delivers for a cancelled request, leaves isAllGranted true
                // and reaches onSuccess.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        isBannedGrant = !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i]);
                        System.out.println("isBannedGrant : " + isBannedGrant + "  : " + i);

                        break;
                    }
                }
                if (isAllGranted) {
                    // 如果所有的权限都授予了
                    System.out.println("所有的权限都授予了");
                    mRequestCallback.onSuccess();
                } else {
                    // 弹出对话框告诉用户需要权限的原因, 并引导用户去应用权限
                    System.out.println("弹出对话框告诉用户需要权限的原因");
                    showMissingPermissionDialog(isBannedGrant);
                    // The dialog does not block, so onFail runs right after it is shown, before
                    // the user picks a button. If no callback was set, the null dereference here
                    // is caught below and printed.
                    mRequestCallback.onFail();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showMissingPermissionDialog(final boolean isBaned) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.grant_title);
        builder.setMessage(R.string.grant_msg);

        // 拒绝, 退出应用
        builder.setNegativeButton(R.string.grant_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });

        builder.setPositiveButton(R.string.grant_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Once the system suppresses the prompt, a new request is denied at once, so the
                // settings page is the only remaining way to grant the permission.
                if (isBaned) {
                    startAppSettings(); // 如果已经被禁止弹出该对话框, 则跳到应用设置页面
                } else {
                    requestPermissions();
                }
            }
        });
        builder.show();
    }

    private static final String PACKAGE_URL_SCHEME = "package:";
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens the details screen of this app specifically.
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }
}
