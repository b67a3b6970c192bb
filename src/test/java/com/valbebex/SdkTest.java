/*
 * Exercises the SDK facade SdkHemaSecureProxy and its bridge SdkHemaSecureBridge_Init from a plain
 * Activity, with Recorder acting as the game's callback and logging each call as "event:code" in
 * arrival order. start() runs the fixed sequence of init, setCallback, start, splash and privacy,
 * up to init:0; loggedIn() adds the H5 login and the pages after it, up to the "flow" event.
 * Assertions compare the recorded events, the URLs the SDK web view loads, its bridge calls, and
 * what the server stub stored. restart() clears the SDK's static instance to stand for a second
 * app start on the same stored data.
 */
package com.valbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_ApiClient;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PrivacyActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_SplashActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_UserData;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_WebViewHelper.SdkJSBridge;
import com.valbebex.start.Host;
import com.valbebex.start.TestHost;
import com.valbebex.stubs.SdkServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /** What the game hears from the SDK, as "event:code". */
    static class Recorder implements SdkHemaSecureBridge_Callback {
        /**
         * Events are kept in callback order; tests compare whole lists, so they clear this list
         * before each phase they check.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The last user handed to onLoginFinished; tests read its accountId, playerName and token.
         */
        SdkHemaSecureBridge_UserData user;
        public void onInitFinished(int code, String msg) { events.add("init:" + code); }
        public void onLoginFinished(int code, String msg, SdkHemaSecureBridge_UserData u) { events.add("login:" + code); user = u; }
        public void onFlowComplete() { events.add("flow"); }
        public void onProtocolEnd(boolean agreed) { events.add("protocol:" + agreed); }
        public void onPayFinished(int code, String msg, SdkHemaSecureBridge_PayOrder o) { events.add("pay:" + code); }
        public void onExitFinished(int code, String msg) { events.add("exit:" + code); }
        public void onUpRoleFinished(int code, String msg) { events.add("role:" + code); }
        public void onLogoutFinished(int code, String msg) { events.add("logout:" + code); }
    }

    private SdkServerStub server;
    private Recorder game;

    @Before
    public void setUp() throws Exception {
        server = TestHost.fresh();
        game = new Recorder();
    }

    /** Any game: init, callback, start, then splash and privacy agreed, up to the init result. */
    private void start() {
        SdkHemaSecureProxy.init(Host.launch(Activity.class), "YOUR_APP_ID", "YOUR_APP_KEY");
        // The callback is set before start, so the protocol and init results that start triggers
        // are recorded.
        SdkHemaSecureProxy.setCallback(game);
        SdkHemaSecureProxy.start();
        Host.passSplashAndPrivacy();
        // Returns only after init:0 has been recorded; any failure code leaves this waiting in
        // Host.await.
        awaitEvent("init:0");
    }

    private void loggedIn() throws Exception {
        start();
        SdkHemaSecureProxy.login();
        TestHost.h5Login();
        // finishLoginFlow walks the pages after login; "flow" marks the end of that page flow.
        TestHost.finishLoginFlow();
        awaitEvent("flow");
    }

    private void awaitEvent(String event) {
        Host.await(event, () -> game.events.contains(event));
    }

    private static SdkHemaSecureBridge_Init sdk() {
        return SdkHemaSecureProxy.getBridge();
    }

    private static String pageUrl() {
        return Host.webView() == null ? "" : shadowOf(Host.webView()).getLastLoadedUrl();
    }

    private static SdkJSBridge bridge() {
        // Each SDK page registers its bridge under the name "StarSDKBridge"; the cast gives the
        // typed page callbacks.
        return (SdkJSBridge) shadowOf(Host.webView()).getJavascriptInterface("StarSDKBridge");
    }

    @Test
    public void initReadsChannelAndStartRunsConfigSplashPrivacyInit() {
        start();
        // A normal start records exactly protocol:true, then init:0.
        assertEquals(List.of("protocol:true", "init:0"), game.events);
        assertTrue(sdk().isInitialized());
        assertEquals(SdkServerStub.BASE, sdk().getBaseUrl());
        SdkHemaSecureProxy.login();
        assertTrue(Host.page("/sdk-h5/login").getClass() != null);
        // The login URL carries the app id, channel 1, guild and promote ids of 0, and the
        // portrait orient flag.
        assertTrue(pageUrl(), pageUrl().contains("?app_id=YOUR_APP_ID&channel_id=1&guild_id=0&promote_org_id=0&_orient=portrait"));
    }

    @Test
    public void fiveArgumentInitTakesBootstrapAndChannelAsGiven() {
        // The five-argument init takes the bootstrap URL and the channel as given; channel 5 shows
        // up in the login URL.
        SdkHemaSecureProxy.init(Host.launch(Activity.class), SdkServerStub.BASE, "YOUR_APP_ID", "YOUR_APP_KEY", 5);
        SdkHemaSecureProxy.setCallback(game);
        SdkHemaSecureProxy.start();
        Host.passSplashAndPrivacy();
        awaitEvent("init:0");
        SdkHemaSecureProxy.login();
        Host.page("/sdk-h5/login");
        assertTrue(pageUrl(), pageUrl().contains("&channel_id=5&"));
    }

    @Test
    public void refusedPrivacyEndsInit() {
        SdkHemaSecureProxy.init(Host.launch(Activity.class), "YOUR_APP_ID", "YOUR_APP_KEY");
        SdkHemaSecureProxy.setCallback(game);
        SdkHemaSecureProxy.start();
        ActivityController<SdkHemaSecureBridge_SplashActivity> splash = Host.launchStarted(SdkHemaSecureBridge_SplashActivity.class);
        // The splash gets a splash_url on the stub's site and the game name the stub registered
        // for the app.
        assertTrue(splash.get().getIntent().getStringExtra("splash_url").startsWith(SdkServerStub.BASE));
        assertEquals("Demo Game", splash.get().getIntent().getStringExtra("game_name"));
        Host.elapse(Duration.ofSeconds(2));
        Host.closeFinished(splash);
        ActivityController<SdkHemaSecureBridge_PrivacyActivity> privacy = Host.launchStarted(SdkHemaSecureBridge_PrivacyActivity.class);
        Host.tap(privacy.get(), "不同意");
        // After the refusal, the tap on the other button adds no event, so the list holds only
        // protocol:false and init:-1, and the SDK stays uninitialized.
        Host.tap(privacy.get(), "同意");
        assertEquals(List.of("protocol:false", "init:-1"), game.events);
        assertFalse(sdk().isInitialized());
    }

    @Test
    public void unknownAppFailsInitWithServerCode() {
        // An empty stub fails init with the server's code 1001, before any splash or privacy
        // activity is started.
        server.reset();
        SdkHemaSecureProxy.init(Host.launch(Activity.class), "YOUR_APP_ID", "YOUR_APP_KEY");
        SdkHemaSecureProxy.setCallback(game);
        SdkHemaSecureProxy.start();
        awaitEvent("init:1001");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The app starts again: a new SDK instance on the same app; the agreement skips the privacy page. */
    private void restart() throws Exception {
        // Cleared by reflection so the next init builds a new bridge, while the app's stored data,
        // including the agreement and the token, remains.
        TestHost.setStatic(SdkHemaSecureBridge_Init.class, "instance", null);
        game = new Recorder();
        SdkHemaSecureProxy.init(Host.launch(Activity.class), "YOUR_APP_ID", "YOUR_APP_KEY");
        SdkHemaSecureProxy.setCallback(game);
        SdkHemaSecureProxy.start();
        ActivityController<SdkHemaSecureBridge_SplashActivity> splash = Host.launchStarted(SdkHemaSecureBridge_SplashActivity.class);
        Host.elapse(Duration.ofSeconds(2));
        Host.closeFinished(splash);
        awaitEvent("init:0");
        assertEquals(List.of("protocol:true", "init:0"), game.events);
        // Only the splash runs: no privacy activity is started after it, because the agreement was
        // already stored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        game.events.clear();
    }

    @Test
    public void storedTokenShowsWelcomeTipThatConfirmsAfterThreeSeconds() throws Exception {
        loggedIn();
        restart();
        SdkHemaSecureProxy.login();
        // The stored token logs in without a page, and login:0 carries the earlier account.
        awaitEvent("login:0");
        assertEquals(TestHost.login.get("accountId").getAsString(), game.user.accountId);
        Host.elapse(Duration.ofMillis(500));
        // The welcome tip is showing 500 ms after login; 3 s later it confirms on its own, and the
        // flow continues.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.elapse(Duration.ofSeconds(3));
        // The phone is bound and the name is real: the flow goes on to the sub-account page.
        Host.page("/sdk-h5/sub-account");
    }

    @Test
    public void welcomeTipSwitchAccountClearsSessionAndOpensLogin() throws Exception {
        loggedIn();
        game.events.clear();
        SdkHemaSecureProxy.login();
        awaitEvent("login:0");
        Host.elapse(Duration.ofMillis(500));
        View tip = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Host.tapIn(tip, "切换账号");
        assertEquals(List.of("login:0", "logout:0"), game.events);
        assertFalse(sdk().isLoggedIn());
        Host.page("/sdk-h5/login");
        assertFalse(pageUrl().contains("token="));
        Host.elapse(Duration.ofSeconds(3));
        assertEquals(List.of("login:0", "logout:0"), game.events);
    }

    @Test
    public void deadTokenGoesToLoginPage() {
        start();
        // A token saved as "dead" fails its check, so login falls back to the login page and
        // records no login event.
        sdk().getTokenManager().saveToken("dead", "1", 0, "x");
        SdkHemaSecureProxy.login();
        Host.page("/sdk-h5/login");
        assertTrue(game.events.stream().noneMatch(e -> e.startsWith("login")));
    }

    @Test
    public void loginPasswordAndSms() {
        start();
        SdkHemaSecureProxy.loginPassword("player01", "nope");
        // A wrong password reports the server code 1005.
        awaitEvent("login:1005");
        SdkHemaSecureProxy.loginPassword("player01", "secret01");
        awaitEvent("login:0");
        assertEquals("Player One", game.user.playerName);
        assertTrue(sdk().isLoggedIn());

        game.events.clear();
        SdkHemaSecureProxy.sendSmsCode("13900001111");
        Host.await("sms", () -> server.smsCode("13900001111") != null);
        SdkHemaSecureProxy.loginSms("13900001111", "wrong!");
        // A wrong SMS code reports 1004; the code the stub stored for the number logs in.
        awaitEvent("login:1004");
        SdkHemaSecureProxy.loginSms("13900001111", server.smsCode("13900001111"));
        awaitEvent("login:0");
        // After an SMS login, the bridge's account id and token match those handed to the game.
        assertEquals(game.user.accountId, sdk().getAccountId());
        assertEquals(game.user.token, sdk().getToken());
    }

    @Test
    public void flowAfterLoginEndsWithToastFloatBallAndPopupOnlyWithContent() throws Exception {
        start();
        SdkHemaSecureProxy.login();
        TestHost.h5Login();
        SdkJSBridge bindPhone = Host.page("/sdk-h5/bind-phone");
        server.bindPhone(TestHost.login.get("accountId").getAsString(), "13800000000");
        bindPhone.onBindPhoneDone();
        Host.page("/sdk-h5/realname").onRealnameDone();
        // Without a real name the sub-account page still follows the real-name page.
        Host.page("/sdk-h5/sub-account").onSubSelected("{\"sub_token\":\"sub-1\",\"sub_account_id\":\"9\"}");
        awaitEvent("flow");
        assertEquals("sub-1", sdk().getSubToken());
        // The flow's end shows a welcome toast with the player name, shows the ball, and opens the
        // game popup with auto=1.
        assertEquals("欢迎回来，Player One", ShadowToast.getTextOfLatestToast());
        assertNotNull(FloatWindowTest.ball());
        Host.page("/sdk-h5/game-popup");
        assertTrue(pageUrl().contains("&auto=1"));
        // The popup's container stays fully transparent until the page reports that it is ready
        // with content.
        assertEquals(0f, ((View) Host.webView().getParent().getParent()).getAlpha(), 0);
        bridge().onPopupReady(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, ((View) Host.webView().getParent().getParent()).getAlpha(), 0);
        // A popup shown with content stays open after 11 s; the 10 s timeout in
        // gamePopupClosesWithoutContentOrAfterTimeout applies only before it is ready.
        Host.elapse(Duration.ofSeconds(11));
        assertNotNull(Host.webView());
    }

    @Test
    public void gamePopupClosesWithoutContentOrAfterTimeout() throws Exception {
        loggedIn();
        SdkHemaSecureProxy.getBridge().showGamePopupPage();
        Host.page("/sdk-h5/game-popup");
        // Opened by direct call, the popup has auto=0; ready(false) closes it at once.
        assertTrue(pageUrl().contains("&auto=0"));
        bridge().onPopupReady(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.webView());

        sdk().showGamePopupPage();
        Host.page("/sdk-h5/game-popup");
        // With no ready report at all, the popup closes itself after 10 s.
        Host.elapse(Duration.ofSeconds(10));
        assertNull(Host.webView());
    }

    @Test
    public void logoutEndsSessionOnServerAndLocally() throws Exception {
        loggedIn();
        String token = sdk().getToken();
        SdkHemaSecureProxy.logout();
        awaitEvent("logout:0");
        assertFalse(sdk().isLoggedIn());
        assertNull(FloatWindowTest.ball());
        SdkHemaSecureProxy.login();
        Host.page("/sdk-h5/login");
        // After logout, the login page URL carries no account id.
        assertFalse(pageUrl(), pageUrl().contains("account_id="));
        JsonObject probe = new JsonObject();
        try {
            // The old token is dead on the server: h5Post fails with an AssertionError mentioning
            // 401. The IllegalStateException is thrown outside the catch, so it fails the test if
            // the post succeeds.
            Host.h5Post("/api/sdk/check_token", probe, token);
            throw new IllegalStateException("token still live");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().contains("401"));
        }
    }

    @Test
    public void rechargeOpensPaySheetAndPayResultAndVerifyReachTheGame() throws Exception {
        loggedIn();
        SdkHemaSecureBridge_PayOrder order = new SdkHemaSecureBridge_PayOrder();
        order.productId = "gem60";
        order.productName = "60 gems";
        // The price is passed as the string "600.0".
        order.productPrice = "600.0";
        SdkHemaSecureProxy.createRecharge(order);
        SdkJSBridge paySheet = Host.page("/sdk-h5/pay");
        assertTrue(pageUrl().contains("&order_no=" + order.orderNo));
        View title = Host.find(Host.webView().getRootView(), v -> v instanceof android.widget.TextView
                && "Platform".contentEquals(((android.widget.TextView) v).getText()));
        // The stub's pay URL is overridden (true) rather than loaded in the sheet.
        assertTrue(shadowOf(Host.webView()).getWebViewClient().shouldOverrideUrlLoading(Host.webView(), "http://127.0.0.1:18081/pay"));
        paySheet.setTitleVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding the title hides the parent of the "Platform" title view.
        assertEquals(View.GONE, ((View) title.getParent()).getVisibility());
        // A pay result of code 0 reaches the game as pay:0, and the sheet closes.
        paySheet.onPayResult("{\"code\":0}");
        awaitEvent("pay:0");
        assertNull(Host.webView());

        sdk().verifyRecharge(order.orderNo, "r", "t", "web");
        // Verifying an unpaid order reports 1008; once the stub marks it paid, the same verify
        // reports 0.
        awaitEvent("pay:1008");
        server.markPaid(order.orderNo);
        game.events.clear();
        sdk().verifyRecharge(order.orderNo, "r", "t", "web");
        awaitEvent("pay:0");
    }

    @Test
    public void rechargeBeforeLoginReportsFailure() {
        start();
        SdkHemaSecureProxy.createRecharge(new SdkHemaSecureBridge_PayOrder());
        // Recharge without a session reports 401 to the game.
        awaitEvent("pay:401");
    }

    @Test
    public void roleUserInfoPayReportAndRealname() throws Exception {
        loggedIn();
        SdkHemaSecureBridge_RoleData role = new SdkHemaSecureBridge_RoleData();
        role.roleId = "r1";
        role.roleName = "Hero";
        SdkHemaSecureProxy.onUpRole(role);
        awaitEvent("role:0");
        assertEquals("online", server.characters().get(0).get("upload_type").getAsString());
        // A role report is sent with upload_type online and the game_id the stub assigns, 100.
        assertEquals(100, server.characters().get(0).get("game_id").getAsInt());

        SdkHemaSecureProxy.getUserInfo();
        SdkHemaSecureProxy.payReport(6.5);
        Host.await("pay report", () -> !server.payReports().isEmpty());
        assertEquals(6.5, server.payReports().get(0).get("amount").getAsDouble(), 0);
        assertEquals("YOUR_APP_ID", server.payReports().get(0).get("app_id").getAsString());

        List<String> answers = new ArrayList<>();
        SdkHemaSecureBridge_ApiClient.Callback cb = new SdkHemaSecureBridge_ApiClient.Callback() {
            public void onSuccess(int code, String msg, String data) { answers.add(code + data); }
            public void onFail(int httpCode, String error) { answers.add("fail"); }
        };
        sdk().realnameAuth("张三", "123", cb);
        Host.await("answer", () -> answers.size() == 1);
        sdk().realnameAuth("张三", "110101199001011234", cb);
        Host.await("second answer", () -> answers.size() == 2);
        // An invalid id card answers with code 1006 and empty data; a valid one answers with code
        // 0 and is_realname 1.
        assertEquals(List.of("1006{}", "0{\"is_realname\":1}"), answers);
    }

    @Test
    public void exitAsksThenLogsOutAndReopensLogin() throws Exception {
        loggedIn();
        game.events.clear();
        SdkHemaSecureProxy.exit();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the exit dialog records only logout:0, ends the session, and opens the login
        // page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("logout:0"), game.events);
        assertFalse(sdk().isLoggedIn());
        Host.page("/sdk-h5/login");
    }

    @Test
    public void customerServicePrivacyPageAndVersions() {
        start();
        SdkHemaSecureProxy.showCustomerService();
        Host.page("/sdk-h5/service");
        // The first TextView in the page's root is the title, "Platform".
        assertEquals("Platform", ((android.widget.TextView) Host.find(Host.webView().getRootView(),
                v -> v instanceof android.widget.TextView)).getText().toString());

        sdk().showPrivacyPage();
        // showPrivacyPage starts the privacy activity.
        Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SdkHemaSecureBridge_PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        assertEquals("1.0.0", SdkHemaSecureProxy.getSdkVersion());
        assertEquals(1, SdkHemaSecureProxy.getSdkVersionCode());
    }

    @Test
    public void h5CloseWebViewAndSaveImageToAlbum() throws Exception {
        start();
        SdkHemaSecureProxy.login();
        SdkJSBridge page = Host.page("/sdk-h5/login");
        android.webkit.WebView webView = Host.webView();
        String png = "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/mipmap/ic_launcher.png")));
        // A valid PNG data URL is written to MediaStore under Pictures/SDK_Game, and the page is
        // told the result through onSaveImageResult(true).
        page.saveImageToAlbum(png);
        Host.await("save result", () -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        assertEquals("window.onSaveImageResult&&window.onSaveImageResult(true)", shadowOf(webView).getLastEvaluatedJavascript());
        android.content.ContentValues saved = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/SDK_Game", saved.getAsString(android.provider.MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", saved.getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE));
        // An empty string saves nothing, and the page gets (false).
        page.saveImageToAlbum("");
        Host.await("second result", () -> shadowOf(webView).getLastEvaluatedJavascript().endsWith("(false)"));

        // Only the page's own site loads under the bridge; another site goes to the system.
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Same-site URLs return false and load in the bridge web view; other sites return true and
        // go to an ACTION_VIEW style intent carrying the URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, SdkServerStub.BASE + "/sdk-h5/register?app_id=1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/login"));
        assertEquals("https://other.example/login", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // closeWebView removes the web view once the looper has run.
        page.closeWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.webView());
    }
}
