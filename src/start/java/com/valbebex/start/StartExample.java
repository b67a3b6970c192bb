package com.valbebex.start;

import android.content.Intent;
import android.os.BatteryManager;

import com.cocos.lib.JsbBridge;
import com.google.gson.JsonObject;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_WebViewHelper;
import com.valbebex.stubs.SdkServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: AppActivity launched under Robolectric against the server stand-in. This example
 * does the hosts' part only and prints each message the app sends to the game script.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        SdkServerStub server = SdkServerStub.start();
        server.registerApp("YOUR_APP_ID", "YOUR_APP_KEY", "Demo Game");
        server.registerAccount("player01", "secret01", "Player One");
        // The device's battery, as Android reports it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        Host.launchGame();

        Host.passSplashAndPrivacy();
        Host.await("SDK init", () -> JsbBridge.sentToScript().stream().anyMatch(m -> m[0].equals("changeInfo")));

        // The game script asks for a login.
        JsbBridge.sendToNative("initSDK", "");

        // The H5 login page signs the player in with the server and reports to the SDK.
        JsonObject form = new JsonObject();
        form.addProperty("app_id", "YOUR_APP_ID");
        form.addProperty("account", "player01");
        form.addProperty("password", "secret01");
        JsonObject login = Host.h5Post("/api/sdk/login_password", form, null);
        Host.page("/sdk-h5/login").onLoginSuccess(login.toString());
        String token = login.get("token").getAsString();

        // The bind-phone page binds the player's phone.
        SdkHemaSecureBridge_WebViewHelper.SdkJSBridge bindPhonePage = Host.page("/sdk-h5/bind-phone");
        server.bindPhone(login.get("accountId").getAsString(), "13800000000");
        bindPhonePage.onBindPhoneDone();

        // The real-name page sends the player's name and id card.
        JsonObject id = new JsonObject();
        id.addProperty("app_id", "YOUR_APP_ID");
        id.addProperty("real_name", "张三");
        id.addProperty("id_card", "110101199001011234");
        SdkHemaSecureBridge_WebViewHelper.SdkJSBridge realnamePage = Host.page("/sdk-h5/realname");
        Host.h5Post("/api/sdk/realname_auth", id, token);
        realnamePage.onRealnameDone();

        // The sub-account page: the player keeps the main account.
        Host.page("/sdk-h5/sub-account").onSubSelected("{\"sub_account_id\":\"" + login.get("accountId").getAsString() + "\"}");
        Host.await("pfLogin", () -> JsbBridge.sentToScript().stream().anyMatch(m -> m[0].equals("pfLogin")));
        Host.elapse(Duration.ofSeconds(1));

        for (String[] m : JsbBridge.sentToScript()) {
            System.out.println("to script: " + m[0] + "|" + m[1]);
        }
    }
}
