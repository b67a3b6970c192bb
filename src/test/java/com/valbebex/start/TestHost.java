package com.valbebex.start;

import android.content.Intent;
import android.os.BatteryManager;

import com.cocos.game.MyUtils;
import com.cocos.game.PlatformSDK;
import com.cocos.lib.JsbBridge;
import com.google.gson.JsonObject;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_AutoLoginTip;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_WebViewHelper;
import com.valbebex.stubs.SdkServerStub;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Fresh state for each test (statics outlive a Robolectric test) and the common flows. */
public final class TestHost {

    public static SdkServerStub server;
    public static JsonObject login;

    private TestHost() {}

    /** Clears the state that an earlier test left, and registers the app with the server. */
    public static SdkServerStub fresh() throws Exception {
        setStatic(SdkHemaSecureBridge_Init.class, "instance", null);
        SdkHemaSecureBridge_Init.sCachedLogoBitmap = null;
        SdkHemaSecureBridge_WebViewHelper.dismiss();
        SdkHemaSecureBridge_WebViewHelper.dismissBottomSheet();
        SdkHemaSecureBridge_AutoLoginTip.dismiss();
        for (String flag : new String[]{"isInitClient", "sdkInited", "autoLogin"}) setStatic(PlatformSDK.class, flag, false);
        setStatic(PlatformSDK.class, "userId", "");
        setStatic(PlatformSDK.class, "userToken", "");
        MyUtils.orientation = 0;
        JsbBridge.sentToScript().clear();
        server = SdkServerStub.start();
        server.reset();
        server.registerApp("YOUR_APP_ID", "YOUR_APP_KEY", "Demo Game");
        server.registerAccount("player01", "secret01", "Player One");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        return server;
    }

    /** Launches the game and goes through splash and privacy (agreed) up to the SDK's init result. */
    public static void startGame() {
        Host.launchGame();
        Host.passSplashAndPrivacy();
        Host.await("SDK init", () -> SdkHemaSecureBridge_Init.getInstance().isInitialized());
    }

    /** Lets the answers in flight arrive (about 300 ms), for checks that nothing happened. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The player signs in on the H5 login page that the SDK shows now. */
    public static JsonObject h5Login() throws Exception {
        JsonObject form = new JsonObject();
        form.addProperty("app_id", "YOUR_APP_ID");
        form.addProperty("account", "player01");
        form.addProperty("password", "secret01");
        login = Host.h5Post("/api/sdk/login_password", form, null);
        Host.page("/sdk-h5/login").onLoginSuccess(login.toString());
        return login;
    }

    /** After a login: the bind-phone, real-name and sub-account pages. */
    public static void finishLoginFlow() throws Exception {
        SdkHemaSecureBridge_WebViewHelper.SdkJSBridge bindPhone = Host.page("/sdk-h5/bind-phone");
        server.bindPhone(login.get("accountId").getAsString(), "13800000000");
        bindPhone.onBindPhoneDone();
        SdkHemaSecureBridge_WebViewHelper.SdkJSBridge realname = Host.page("/sdk-h5/realname");
        JsonObject id = new JsonObject();
        id.addProperty("real_name", "张三");
        id.addProperty("id_card", "110101199001011234");
        Host.h5Post("/api/sdk/realname_auth", id, login.get("token").getAsString());
        realname.onRealnameDone();
        Host.page("/sdk-h5/sub-account").onSubSelected("{\"sub_account_id\":\"" + login.get("accountId").getAsString() + "\"}");
    }

    /** Game started and the player fully logged in through the script's initSDK. */
    public static void startAndLogin() throws Exception {
        startGame();
        JsbBridge.sendToNative("initSDK", "");
        h5Login();
        finishLoginFlow();
        Host.await("pfLogin", () -> !sent("pfLogin").isEmpty());
    }

    /** The payloads of the messages of that name sent to the script, oldest first. */
    public static List<String> sent(String name) {
        return JsbBridge.sentToScript().stream().filter(m -> m[0].equals(name)).map(m -> m[1]).collect(Collectors.toList());
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
