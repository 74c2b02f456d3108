/*
 * Tests AppActivity's part as the game's host: the launch setup, the camera permission gate before
 * the engine starts, image capture and cropping, forwarding of battery and network changes, and
 * SDK init. Engine calls are checked in the received list. The tests deliver activity results with
 * request code 15535 after openCamera, 15536 after openPhoto, and 15537 for the crop.
 */
package com.brarirex.qztx;

import static org.cocos2dx.lib.Cocos2dxHelper.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.brarirex.qztx.sdk.SDK;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AppTest extends GameHost {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void launchAsksForCameraThenStartsTheGame() {
        // At launch the activity should lock to sensor landscape, keep the screen on, hide the
        // navigation and status bars, start LocalService, read app id 10086, and ask for the
        // camera before initNative runs.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("10086", SDK.getAppID());
        assertNotNull(activity.findViewById(R.id.img_permission));
        assertEquals(CAMERA[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(received.contains("initNative"));

        // Granting the camera under request code 100 is what lets initNative and init reach the
        // engine.
        activity.onRequestPermissionsResult(100, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(received.contains("initNative") && received.contains("init"));
    }

    @Test
    public void cameraHeldAtLaunchStartsTheGameWithoutAsking() {
        // With the permission already granted, no request is made and the engine starts during
        // setup.
        shadowOf(app).grantPermissions(CAMERA);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(received.contains("initNative"));
    }

    @Test
    public void refusedCameraShowsTheMissingPermissionDialog() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        received.clear();
        // A denied camera keeps the engine from starting and shows a dialog instead.
        activity.onRequestPermissionsResult(100, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(received.contains("initNative"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Further prompts are blocked, so allowing opens the app's settings page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The recorded started activities are drained first, so the next one checked is the
        // settings page opened by the dialog's button.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void cameraAndGalleryImagesAreCroppedSavedAndHandedToTheEngine() throws Exception {
        ImagePicker.openCamera();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test acts as the camera app by writing a 400 by 300 JPEG to the file named in
        // EXTRA_OUTPUT.
        writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).callOnActivityResult(15535, Activity.RESULT_OK, null);
        assertSavedAsCrop();

        File picked = new File(app.getCacheDir(), "picked.jpg");
        writeImage(picked);
        ImagePicker.openPhoto();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A gallery pick returns the picked file's Uri as the result data.
        shadowOf(activity).callOnActivityResult(15536, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop writes its output elsewhere, never over the user's own photo.
        assertNotEquals(Uri.fromFile(picked), assertSavedAsCrop().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void cropResultWithoutAnImageStillAnswersTheEngine() {
        // A crop result with only a saved flag and no image still reports onImageSaved, leaving
        // the path after the space empty.
        shadowOf(activity).callOnActivityResult(15537, Activity.RESULT_OK, new Intent().putExtra("saved", true));
        assertEquals("onImageSaved ", last("onImageSaved"));
    }

    private static void writeImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private Intent assertSavedAsCrop() throws Exception {
        received.clear();
        // The crop activity is polled for instead of read at once, since it may start after the
        // result call returns.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop is answered with code 15537. The saved file must sit under the app's Files
        // directory with an MI_ prefix and measure 226 by 226, even though the source image is 400
        // by 300.
        answer(crop, 15537);
        String path = last("onImageSaved ").substring("onImageSaved ".length());
        assertTrue(path.contains("/Android/data/com.brarirex.qztx/Files/MI_"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(226, saved.getWidth());
        assertEquals(226, saved.getHeight());
        return crop;
    }

    @Test
    public void cancelledImageResultIsIgnored() throws Exception {
        ImagePicker.openCamera();
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(15535, Activity.RESULT_CANCELED, null);
        // One second of main-looper time lets any delayed work run. A cancelled capture must still
        // start no crop.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void batteryAndNetworkChangesReachTheEngine() {
        // A level of 50 on a scale of 100 is expected to reach the engine as notifyBatteryLevel
        // 50.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is set as the active network and also under TYPE_WIFI before the broadcast. The
        // engine is expected to receive notifyNetworkType 1 0.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(received.toString(), received.contains("notifyBatteryLevel 50"));
        assertTrue(received.contains("notifyNetworkType 1 0"));
    }

    @Test
    public void initAnswersLuaAndIdsAnswer() throws Exception {
        // Init should answer Lua with resultCode 1 and then report the ids 109439, 5000, 1 and
        // 10086.
        initSdk();
        assertEquals(1, lua(INIT).getInt("resultCode"));
        assertEquals("109439", SDK.getGameChannelID());
        assertEquals("5000", SDK.getPlatID());
        assertEquals("1", SDK.getChannelID());
        assertEquals("10086", SDK.getGameID());
    }

    @Test
    public void initFailsWithoutAnAppId() throws Exception {
        // Removing VELVONEX_APP_ID from the settings makes init answer resultCode 0.
        setting().remove("VELVONEX_APP_ID");
        initSdk();
        assertEquals(0, lua(INIT).getInt("resultCode"));
    }
}
