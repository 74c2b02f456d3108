/*
 * Tests of the float button and the user centre shown once signed in, the exit confirmation on
 * Back, Facebook sharing and the store rating link. The float button is found as a direct Button
 * child of the window's decor view, and dialogs are driven through Robolectric's latest
 * AlertDialog. Process exit is caught by installing a SecurityManager that throws on the exitVM
 * permission check. That turns System.exit inside the app into an exception the test can observe
 * and survive, and each such test removes the manager in a finally block.
 */
package com.brarirex.qztx;

import static org.cocos2dx.lib.Cocos2dxHelper.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brarirex.qztx.sdk.SDK;
import com.velvonex.sdk.VelvonexSDK;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserCenterTest extends GameHost {
    private Button floatButton() {
        // Only direct children of the decor view are searched; null means no Button is attached
        // there, which tests read as the button having been removed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof Button) {
                return (Button) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static void click(int button) {
        // Acts on the most recently created dialog only, then runs the main-looper work the click
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void floatButtonOpensTheUserCentreWhoseSwitchAccountSignsOut() throws Exception {
        signIn();
        assertEquals(View.VISIBLE, floatButton().getVisibility());
        floatButton().performClick();
        String account = VelvonexSDK.getInstance().getAccount().getUserName();
        // The user centre's message must contain the signed-in account's user name.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(account));
        // The positive button switches account: the LOGOUT handle then gets resultCode 1, the SDK
        // forgets the account and the float button hides.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, lua(LOGOUT).getInt("resultCode"));
        assertNull(VelvonexSDK.getInstance().getAccount());
        assertEquals(View.GONE, floatButton().getVisibility());
    }

    @Test
    public void floatButtonHidesOnPauseAndGoesOnDestroy() throws Exception {
        signIn();
        // Pause hides the button, resume shows it again, and destroy removes it from the decor
        // view altogether.
        controller.pause();
        assertEquals(View.GONE, floatButton().getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, floatButton().getVisibility());
        controller.pause().stop().destroy();
        assertNull(floatButton());
    }

    /** Refuses the process exit, running atExit when it is asked for; the caller removes it after. */
    private static void blockExit(Runnable atExit) {
        // System.exit(n) asks for RuntimePermission "exitVM.n", and throwing here stops the exit.
        // atExit runs first so it sees the app's state at the moment of exit. Every other
        // permission check returns normally, including the later setSecurityManager(null).
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM")) {
                    atExit.run();
                    throw new SecurityException(permission.getName());
                }
            }
        });
    }

    @Test
    public void finishingActivityReleasesTheSdkBeforeTheProcessExits() throws Exception {
        signIn();
        boolean[] releasedAtExit = new boolean[1];
        // True only if the float button was already gone when exit was requested; if exit is never
        // requested, the flag stays false and the final assert fails.
        blockExit(() -> releasedAtExit[0] = floatButton() == null);
        try {
            activity.finish();
            controller.pause().stop().destroy();
        } finally {
            // Removed even on failure, so later tests and the test JVM can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(releasedAtExit[0]);
    }

    @Test
    public void confirmedExitEndsTheEngineAndTheProcess() throws Exception {
        initSdk();
        activity.onBackPressed();
        click(AlertDialog.BUTTON_POSITIVE);
        // Installed after the click but before the looper advances, so the exit expected within
        // that second of looper time is caught; exit status 0 names the permission exitVM.0.
        blockExit(() -> { });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } catch (SecurityException expected) {
            assertEquals("exitVM.0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The list's text ending this way means "end" and "terminateProcess" were the last two
        // messages, in that order.
        assertTrue(received.toString().endsWith(", end, terminateProcess]"));
    }

    @Test
    public void cancelledExitKeepsTheGame() throws Exception {
        initSdk();
        activity.onBackPressed();
        click(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The negative button closes the dialog, and a full second of looper time later the engine
        // has still not been told to end.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(received.contains("end"));
    }

    @Test
    public void shareGoesToTheFacebookApp() throws Exception {
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        // Registers an activity of the Facebook app that accepts ACTION_SEND with text/plain in
        // Robolectric's package manager, so a share intent aimed at that package can resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, send);
        initSdk();
        SDK.showFacebookSocialDialog("{}");
        // The share is started for a result and must be addressed to the Facebook package.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", share.getPackage());
        // RESULT_OK for the share request gives resultCode 300 and the success toast; the
        // cancelled result below gives 301.
        shadowOf(activity).callOnActivityResult(VelvonexSDK.SHARE_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(300, lua(FACEBOOK).getInt("resultCode"));
        assertEquals("Facebook分享成功", ShadowToast.getTextOfLatestToast());

        SDK.showFacebookSocialDialog("{}");
        shadowOf(activity).callOnActivityResult(VelvonexSDK.SHARE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(301, lua(FACEBOOK).getInt("resultCode"));
    }

    @Test
    public void shareWithoutTheFacebookAppFails() throws Exception {
        initSdk();
        SDK.showFacebookSocialDialog("{}");
        // With no Facebook activity registered, the share fails with resultCode 302 and the
        // failure toast, without any result being fed back.
        assertEquals(302, lua(FACEBOOK).getInt("resultCode"));
        assertEquals("Facebook分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeGradeOpensThePlayListing() {
        initSdk();
        SDK.goToAppStoreGrade();
        // Read from the application's start queue, which launch() emptied, so this is the intent
        // goToAppStoreGrade started.
        Intent listing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"), listing.getData());
    }
}
