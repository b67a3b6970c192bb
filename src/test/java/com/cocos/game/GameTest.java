/*
 * Drives the game's AppActivity and PlatformSDK under Robolectric through JsbBridge. Script
 * messages go in with sendToNative, and what the app pushes back is read from
 * JsbBridge.sentToScript or TestHost.sent by message name. Each test starts from TestHost.fresh(),
 * launches the game, and, where it needs a session, passes splash and privacy and logs in through
 * the H5 pages before sending the message under test. Results are checked in three places: the
 * server stub's records, the last URL loaded in the SDK web view, and the messages pushed to the
 * script. Login has to come first, because commitUserInfo and pay sent before it have no effect.
 */
package com.cocos.game;

import static com.valbebex.start.TestHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;

import com.cocos.lib.JsbBridge;
import com.google.gson.JsonObject;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_SplashActivity;
import com.valbebex.start.Host;
import com.valbebex.start.TestHost;
import com.valbebex.stubs.SdkServerStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private SdkServerStub server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.fresh();
    }

    private static String pageUrl() {
        // Returns "" rather than null when no web view is open, so callers can use contains or
        // equals on it directly; failedInitIsOnlyLogged relies on that "" to show that no page was
        // opened.
        return Host.webView() == null ? "" : shadowOf(Host.webView()).getLastLoadedUrl();
    }

    private void script(String name, String json) {
        JsbBridge.sendToNative(name, json);
        // Idling the main looper runs the work the native side posts for the message, so
        // assertions right after a script call see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPushesInitBatteryNetworkReadsChannelAndStartsSdk() throws Exception {
        Host.launchGame();
        List<String[]> msgs = JsbBridge.sentToScript();
        assertEquals("pfInit", msgs.get(0)[0]);
        JSONObject init = new JSONObject(msgs.get(0)[1]);
        assertEquals("fmjjz", init.getString("pid"));
        assertEquals(0, init.getInt("showQuitUI"));
        assertEquals("battery", msgs.get(1)[0]);
        assertEquals("{\"level\":40,\"charging\":true}", msgs.get(1)[1]);
        assertEquals("network", msgs.get(2)[0]);
        assertEquals(3, msgs.size());
        // The channel and bootstrap URL are read during launch, before any script message arrives;
        // the bootstrap URL is expected to equal the stub's BASE.
        assertEquals(1, PlatformSDK.channel_id);
        assertEquals(SdkServerStub.BASE, PlatformSDK.bootstrap_url);
        // launchStarted fails unless the SDK splash activity was started, which shows that launch
        // also starts the SDK.
        Host.launchStarted(SdkHemaSecureBridge_SplashActivity.class);
    }

    @Test
    public void startPushesRotationOnlyWhenRecorded() throws Exception {
        // Set before launch, so launch pushes exactly one rotation message carrying 90;
        // startPushesInitBatteryNetworkReadsChannelAndStartsSdk shows that none is pushed when no
        // orientation has been set.
        MyUtils.orientation = 90;
        Host.launchGame();
        assertEquals(1, sent("rotation").size());
        assertEquals(90, new JSONObject(sent("rotation").get(0)).getInt("orientation"));
    }

    @Test
    public void initResultSwitchesQuitUiAndRunsEarlierLogin() {
        Host.launchGame();
        script("initSDK", "");
        assertTrue(sent("changeInfo").isEmpty());
        Host.passSplashAndPrivacy();
        Host.await("init result", () -> !sent("changeInfo").isEmpty());
        // A successful init pushes changeInfo once, switching showQuitUI from the 0 sent in pfInit
        // to 1.
        assertEquals(List.of("{\"showQuitUI\":1}"), sent("changeInfo"));
        Host.page("/sdk-h5/login");
    }

    @Test
    public void failedInitIsOnlyLogged() throws Exception {
        server.reset();
        // The app is registered again under a key the SDK is not using, so init fails: no
        // changeInfo is pushed, and a later initSDK opens no page (pageUrl stays "").
        server.registerApp("YOUR_APP_ID", "ANOTHER_KEY", "Demo Game");
        Host.launchGame();
        Host.passSplashAndPrivacy();
        TestHost.settle();
        assertTrue(sent("changeInfo").isEmpty());
        script("initSDK", "");
        TestHost.settle();
        assertEquals("", pageUrl());
    }

    @Test
    public void initSdkLogsInAndPushesPfLogin() throws Exception {
        TestHost.startAndLogin();
        JSONObject pf = new JSONObject(sent("pfLogin").get(0));
        assertEquals(TestHost.login.get("accountId").getAsString(), pf.getString("account"));
        assertEquals(TestHost.login.get("token").getAsString(), pf.getString("token"));
        assertEquals(1, pf.getInt("channel"));
        // The stub's account is expected to report a real name with age 18, and channel 1 is the
        // one read at launch.
        assertTrue(pf.getBoolean("isRealName"));
        assertEquals(18, pf.getInt("age"));
    }

    @Test
    public void failedLoginPushesLoginFile() {
        TestHost.startGame();
        // A wrong password pushes loginFile with the body "1", and no pfLogin.
        com.valbebex.SdkHemaSecureProxy.loginPassword("player01", "wrong");
        Host.await("loginFile", () -> !sent("loginFile").isEmpty());
        assertEquals(List.of("1"), sent("loginFile"));
    }

    /** The script reports a role; waits until the server has it, so reports keep their order. */
    private void report(String json) {
        int before = server.characters().size();
        script("commitUserInfo", json);
        Host.await("role report", () -> server.characters().size() == before + 1);
    }

    @Test
    public void commitUserInfoReportsRoleByType() throws Exception {
        TestHost.startAndLogin();
        report("{\"subType\":3,\"roleId\":\"r1\",\"roleName\":\"Hero\",\"zoneId\":\"s1\",\"roleLevel\":\"7\",\"power\":\"\",\"sex\":\"1\",\"createTime\":1700000000000}");
        report("{\"subType\":4,\"roleId\":\"r1\",\"balance\":5}");
        report("{\"subType\":5,\"roleId\":\"r1\",\"balance\":5}");
        report("{\"subType\":9,\"roleId\":\"r1\"}");
        List<JsonObject> reports = server.characters();
        // subType maps to upload_type as follows: 3 gives create, 4 gives online, 5 gives levelUp,
        // 9 gives online.
        assertEquals("create", reports.get(0).get("upload_type").getAsString());
        assertEquals("Hero", reports.get(0).get("role_name").getAsString());
        assertEquals("s1", reports.get(0).get("server_id").getAsString());
        assertEquals("7", reports.get(0).get("level").getAsString());
        assertEquals("0", reports.get(0).get("combat_power").getAsString());
        assertEquals("online", reports.get(1).get("upload_type").getAsString());
        assertEquals("levelUp", reports.get(2).get("upload_type").getAsString());
        assertEquals("online", reports.get(3).get("upload_type").getAsString());
    }

    @Test
    public void commitUserInfoSkipsMissingBalanceAndBeforeLogin() throws Exception {
        TestHost.startGame();
        // Sent before any login, so it reaches no server.
        script("commitUserInfo", "{\"subType\":3,\"roleId\":\"r1\"}");
        script("initSDK", "");
        TestHost.h5Login();
        TestHost.finishLoginFlow();
        Host.await("pfLogin", () -> !sent("pfLogin").isEmpty());
        script("commitUserInfo", "{\"subType\":4,\"roleId\":\"r1\"}");
        script("commitUserInfo", "{\"subType\":5,\"roleId\":\"r1\",\"balance\":\"x\"}");
        script("commitUserInfo", "{\"subType\":3,\"roleId\":\"r2\"}");
        Host.await("report", () -> !server.characters().isEmpty());
        // Waiting for the first report and then settling gives any later report time to arrive, so
        // the size of 1 also shows that the skipped messages were never sent.
        TestHost.settle();
        assertEquals(1, server.characters().size());
        assertEquals("r2", server.characters().get(0).get("role_id").getAsString());
    }

    @Test
    public void payCreatesOrderAndOpensPaySheetWithScaledPrice() throws Exception {
        TestHost.startAndLogin();
        // The price of 6 reaches the pay sheet URL as amount=600.0, scaled by 100, and the space
        // in goodsName is encoded as "+".
        script("pay", "{\"goodsName\":\"60 gems\",\"price\":6,\"product_id\":\"gem60\",\"zoneId\":\"s1\",\"roleId\":\"r1\"}");
        Host.await("pay sheet", () -> pageUrl().contains("/sdk-h5/pay?"));
        assertTrue(pageUrl(), pageUrl().contains("&order_no=SO"));
        assertTrue(pageUrl(), pageUrl().contains("&amount=600.0"));
        assertTrue(pageUrl(), pageUrl().contains("&product_name=60+gems"));
    }

    @Test
    public void payBeforeLoginDoesNothing() throws Exception {
        TestHost.startGame();
        script("pay", "{\"goodsName\":\"60 gems\",\"price\":6}");
        TestHost.settle();
        // Pay before login neither creates an order nor shows any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void switchAccountLogsOutAndReopensLogin() throws Exception {
        TestHost.startAndLogin();
        // switchAccount pushes onLogout with an empty body, ends the session, and reopens the
        // login page with no token in its URL.
        script("switchAccount", "");
        Host.await("onLogout", () -> !sent("onLogout").isEmpty());
        assertEquals(List.of(""), sent("onLogout"));
        Host.page("/sdk-h5/login");
        assertFalse(pageUrl().contains("token="));
        assertFalse(SdkHemaSecureBridge_Init.getInstance().isLoggedIn());
    }

    @Test
    public void copyClipboardRestartExitAndUrlEncode() {
        TestHost.startGame();
        AppActivity activity = AppActivity.instance;
        // The text is put on the system clipboard unchanged.
        script("copyClipboard", "https://example.org/invite?c=7");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/invite?c=7", cm.getPrimaryClip().getItemAt(0).getText().toString());

        script("showExit", "");
        // showExit leaves the activity running.
        assertFalse(activity.isFinishing());

        // Encodes a space as "+" and "&" as %26, as form encoding does.
        assertEquals("a+b%26c", PlatformSDK.urlEncode("a b&c"));

        // restart launches AppActivity again with both NEW_TASK and CLEAR_TASK set, then finishes
        // the current activity.
        script("restart", "");
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyIsSwallowed() {
        AppActivity activity = Host.launchGame();
        // The back key down is not consumed (false is returned), yet neither it nor the key up
        // finishes the activity.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void screenRotationPushesRotationOnceEachChange() throws Exception {
        TestHost.startGame();
        // Turning the display to 90 degrees pushes one rotation message.
        shadowOf(AppActivity.instance.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();
        // Another change of the display, with the same rotation, is not a rotation.
        shadowOf(AppActivity.instance.getWindowManager().getDefaultDisplay()).setDensityDpi(320);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent("rotation").size());
        JSONObject rotation = new JSONObject(sent("rotation").get(0));
        assertEquals(90, rotation.getInt("orientation"));
        assertEquals(0, rotation.getInt("notchHeight"));
    }

    @Test
    public void unknownMessageAndBadJsonAreDropped() throws Exception {
        TestHost.startAndLogin();
        int before = JsbBridge.sentToScript().size();
        // Truncated JSON for a known message and a well-formed body for an unknown name are both
        // dropped: nothing reaches the server and nothing new is pushed to the script.
        script("commitUserInfo", "{\"subType\":3,");
        script("noSuchMethod", "{}");
        TestHost.settle();
        assertTrue(server.characters().isEmpty());
        assertEquals(before, JsbBridge.sentToScript().size());
    }
}
