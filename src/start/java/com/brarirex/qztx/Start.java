/*
 * The start: runs the game shell on Robolectric as its Android host. It does the host's part and
 * no more: starts the server stand-in, registers the billing stand-in for Google Play's billing
 * bind intent, launches AppActivity, allows the camera, plays Lua's setCallBack, init and login,
 * and prints what the engine stand-in received.
 */
package com.brarirex.qztx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.brarirex.qztx.sdk.SDK;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.server.VelvonexServer;

import java.net.URI;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The host's part: the SDK's server where the manifest points, and Google Play's billing. */
    public static void host(Application app) throws Exception {
        VelvonexServer.start(URI.create(CoreConfig.getInstance(app).getServerUrl()).getPort());
        BillingService.addProduct("gold_60", "$0.99");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()),
                Robolectric.setupService(BillingService.class).onBind(bind));
    }

    @Test
    public void start() throws Exception {
        host(RuntimeEnvironment.getApplication());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        SDK.setCallBack(1, 2, 3, 4);
        SDK.init(5);
        SDK.login();
        for (int i = 0; i < 500 && !Cocos2dxHelper.received.toString().contains("lua 1 "); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        for (String call : Cocos2dxHelper.received) {
            System.out.println("engine received: " + call);
        }
    }
}
