/*
 * Base for the Robolectric tests. Before each test it builds and resumes AppActivity, answers its
 * CAMERA request (code 100) as granted, drops any activity starts left over from launch and
 * empties Cocos2dxHelper.received, so each test sees only what it causes itself. Subclasses
 * register the Lua handles with initSdk or signIn, block on lua() for the JSON a handle last got,
 * read the server's kept requests with reports(), and use answer() to run a started activity and
 * return its result. waitFor is the poll that lua() and the subclasses use for asynchronous
 * outcomes.
 */
package com.brarirex.qztx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.brarirex.qztx.sdk.SDK;
import com.velvonex.server.VelvonexServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.cocos2dx.lib.Cocos2dxHelper.received;

/** Plays the host's and Lua's part around a launched AppActivity whose CAMERA request was granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    /**
     * Handle numbers passed to SDK.setCallBack and SDK.init; lua(handle) looks for messages that
     * start with "lua <handle> ".
     */
    protected static final int LOGIN = 1, LOGOUT = 2, CHARGE = 3, FACEBOOK = 4, INIT = 5;
    protected Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void launch() throws Exception {
        Start.host(app);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Runs the main-looper work posted during setup first, so anything it starts is already
        // recorded when the next two lines discard it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(app).clearNextStartedActivities();
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Emptied last, after the permission answer, so messages from launch and from that answer
        // cannot satisfy a test's lua() or last().
        received.clear();
    }

    /** The manifest's meta-data, which a test may change for itself. */
    protected Bundle setting() {
        // Robolectric's internal mutable PackageInfo is returned, so putString on this Bundle
        // changes the meta-data the package manager hands out from then on, as PayTest does with
        // VELVONEX_SERVER.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    protected void initSdk() {
        SDK.setCallBack(LOGIN, LOGOUT, CHARGE, FACEBOOK);
        SDK.init(INIT);
    }

    protected void signIn() throws Exception {
        initSdk();
        // SDK.login answers asynchronously; lua(LOGIN) blocks until a message for the LOGIN handle
        // arrives.
        SDK.login();
        lua(LOGIN);
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each made of 10 ms of real sleep (letting other threads run) plus 100
        // ms of simulated main-looper time: at most about 10 s real and 100 s simulated before the
        // final check fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The requests the server stand-in kept at path, oldest first. */
    protected static List<JSONObject> reports(String path) {
        List<JSONObject> reports = new ArrayList<>();
        // Iterating a Collections.synchronizedList needs the list's own lock, and the server adds
        // to it from its HTTP thread.
        synchronized (VelvonexServer.reports) {
            for (JSONObject report : VelvonexServer.reports) {
                // optString gives "" for a report without a path, so such a report never matches a
                // non-empty path.
                if (report.optString("path").equals(path)) {
                    reports.add(report);
                }
            }
        }
        return reports;
    }

    /** The latest string sent to this Lua handle. */
    protected JSONObject lua(int handle) throws Exception {
        // For handle 1 the prefix is "lua 1 "; the trailing space keeps it from matching "lua 10
        // ...".
        String prefix = "lua " + handle + " ";
        waitFor(() -> last(prefix) != null);
        // last is read again after the wait, so a message that arrived meanwhile is the one
        // parsed; everything after the prefix must be JSON or this throws.
        return new JSONObject(last(prefix).substring(prefix.length()));
    }

    protected static String last(String prefix) {
        synchronized (received) {
            // Scans from the end so the newest matching entry wins; null when none matches, which
            // is what the waitFor in lua() keeps polling on.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).startsWith(prefix)) {
                    return received.get(i);
                }
            }
        }
        return null;
    }

    /** Runs the activity the request starts, as the device would, and hands its result back. */
    protected void answer(Intent request, int requestCode) throws Exception {
        // Only create() runs, which is enough because PurchaseActivity and CropImage set their
        // result and finish inside onCreate; the request must name an explicit component, or
        // getComponent() is null and this throws.
        Activity answering = Robolectric.buildActivity(
                Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).create().get();
        // The result reaches AppActivity under the caller's request code, as if the started
        // activity had returned.
        shadowOf(activity).callOnActivityResult(requestCode, shadowOf(answering).getResultCode(),
                shadowOf(answering).getResultIntent());
    }
}
