/*
 * Tests sign-in, sign-out, role and event reports and device details, driven through the static
 * SDK calls the Lua side makes. Answers are read back as the JSON given to a Lua callback, through
 * lua, and as the requests VelvonexServer recorded, through reports. Where a test repeats a call,
 * received is cleared first so the second answer is read on its own.
 */
package com.brarirex.qztx;

import static org.cocos2dx.lib.Cocos2dxHelper.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.brarirex.qztx.sdk.SDK;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.server.VelvonexServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

public class AccountTest extends GameHost {
    @Test
    public void loginSignsTheDeviceAccountIn() throws Exception {
        initSdk();
        SDK.login();
        JSONObject login = lua(LOGIN);
        // A first login should succeed with a guest user name built from the uid, the configured
        // app and channel ids, and a non-empty authorize code.
        assertEquals(1, login.getInt("resultCode"));
        assertEquals("guest" + login.getString("uid"), login.getString("user_name"));
        assertEquals("10086", login.getString("app_id"));
        assertEquals("109439", login.getString("game_channel_id"));
        assertEquals("1", login.getString("channel_id"));
        assertFalse(login.getString("authorize_code").isEmpty());

        // A second login should keep the same uid and authorize code but get a new session id.
        received.clear();
        SDK.login();
        JSONObject again = lua(LOGIN);
        assertEquals(login.getString("uid"), again.getString("uid"));
        assertEquals(login.getString("authorize_code"), again.getString("authorize_code"));
        assertNotEquals(login.getString("session_id"), again.getString("session_id"));
    }

    @Test
    public void loginFailsWhenTheServerCannotBeReached() throws Exception {
        // Nothing answers on localhost port 1, so the login request fails and Lua receives
        // resultCode 0.
        setting().putString("VELVONEX_SERVER", "http://localhost:1/");
        initSdk();
        SDK.login();
        assertEquals(0, lua(LOGIN).getInt("resultCode"));
    }

    @Test
    public void callsBeforeInitDoNothing() throws Exception {
        // INIT_FLAG is private, so reflection sets it to false to simulate a game that never
        // called init.
        Field initFlag = SDK.class.getDeclaredField("INIT_FLAG");
        initFlag.setAccessible(true);
        initFlag.set(null, false);
        VelvonexServer.reports.clear();
        SDK.login();
        SDK.logout();
        SDK.trackEvent("{\"eventName\":\"early\"}");
        SDK.uploadUserInfo("{\"type\":1}");
        // The sleep and the main-looper idle give any background or posted work time to appear
        // before the test checks that nothing reached the engine or the server.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(received.isEmpty());
        assertTrue(VelvonexServer.reports.isEmpty());
    }

    @Test
    public void logoutSignsTheAccountOut() throws Exception {
        signIn();
        SDK.logout();
        assertEquals(1, lua(LOGOUT).getInt("resultCode"));
        received.clear();
        SDK.logout();
        assertEquals(0, lua(LOGOUT).getInt("resultCode"));
    }

    @Test
    public void roleReportsCarryTheirActionAndTheGameUser() throws Exception {
        initSdk();
        VelvonexServer.reports.clear();
        // loginRsp supplies the game's own uid and token, which every role report must repeat as
        // game_uid and game_session_id.
        SDK.loginRsp("{\"uid\":\"g7\",\"uname\":\"Hero\",\"token\":\"t7\"}");
        // Types 1, 2 and 3 are expected to arrive as actions 8, 9 and 11 in any order, each with
        // role_level copied into role_rank.
        for (int type = 1; type <= 3; type++) {
            SDK.uploadUserInfo("{\"type\":" + type + ",\"role_id\":\"r1\",\"role_level\":\"12\"}");
        }
        waitFor(() -> reports("role/report").size() == 3);
        Set<Integer> actions = new HashSet<>();
        for (JSONObject role : reports("role/report")) {
            actions.add(role.getInt("action"));
            assertEquals("12", role.getString("role_rank"));
            assertEquals("g7", role.getString("game_uid"));
            assertEquals("t7", role.getString("game_session_id"));
        }
        assertEquals(new HashSet<>(Arrays.asList(8, 9, 11)), actions);
    }

    @Test
    public void trackEventReachesTheServer() throws Exception {
        initSdk();
        SDK.trackEvent("{\"eventName\":\"level_up\"}");
        // Only the newest event report is checked, so events sent earlier by other calls do not
        // affect the result.
        waitFor(() -> !reports("event").isEmpty()
                && reports("event").get(reports("event").size() - 1).optString("event_name").equals("level_up"));
    }

    @Test
    public void deviceInfoDescribesTheDevice() throws Exception {
        DeviceInfo info = DeviceInfo.getInstance(app);
        // Both forms of the model give "Acme X1": one that already starts with the manufacturer,
        // and one without it.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme X1");
        assertEquals("Acme X1", info.getDeviceName());
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", info.getDeviceName());

        // Without the phone permission only the android id goes into the UUID.
        String androidId = "" + Settings.System.getString(app.getContentResolver(), Settings.System.ANDROID_ID);
        // Prefixing with "" turns a null android id into the text "null", so hashCode still gives
        // a value. The UUID uses it as its high bits and 0 as its low bits.
        assertEquals(new UUID(androidId.hashCode(), 0).toString(), info.getDeviceUUID(app));
        assertEquals("UNKNOWN", info.getIMEI(app));

        // The advertising id entry is polled for before it is read, and is then expected to be
        // empty.
        waitFor(() -> info.getDeviceInfoV2(app).has("android_adv_id"));
        assertEquals("", info.getDeviceInfoV2(app).getString("android_adv_id"));
        JSONObject device = new JSONObject(info.getDeviceInfo(app));
        assertEquals("google_play", device.getString("jh_channel"));
        assertEquals("2.6.2", device.getString("sdk_version"));
        assertEquals(Build.VERSION.SDK_INT + "", device.getString("android_sdk_level"));
        assertEquals("com.brarirex.qztx", new JSONObject(info.getDeviceInfoNew(app)).getString("package_name"));
        assertEquals("14", info.getDeviceInfoNewAgain(app).getString("application_version"));
        // The Wi-Fi connection is given a fixed address, which getLocalIpAddress must return as
        // dotted text.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.0.7"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("192.168.0.7", info.getLocalIpAddress(app));
        assertTrue(SdkInfo.newInstance().getDebugModel(app));
        assertFalse(SdkInfo.newInstance().isOneStoreDebug(app));
    }
}
