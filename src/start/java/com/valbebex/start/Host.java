package com.valbebex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PrivacyActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_SplashActivity;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_WebViewHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The hosts' part of a run under Robolectric: Android launching the activities that the app asks
 * for, and the SDK's H5 pages, which load nothing here, calling StarSDKBridge and the server.
 */
public final class Host {

    /** The game's activity, behind the SDK's own activities. */
    public static ActivityController<? extends Activity> game;
    private static final OkHttpClient http = new OkHttpClient();

    private Host() {}

    /** Android launches the game. */
    public static AppActivity launchGame() {
        return launch(AppActivity.class);
    }

    /** Android launches a game's activity. */
    public static <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        game = controller;
        return controller.get();
    }

    /** Idles the main looper until the condition holds (network answers arrive on it). */
    public static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets this much time pass on the main looper. */
    public static void elapse(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Android launches the activity that the app asked for last, in front of the game. */
    public static <T extends Activity> ActivityController<T> launchStarted(Class<T> type) {
        await("start of " + type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent() + ", not " + type.getName());
        }
        game.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Android shows the splash, then the privacy page, where the player agrees. */
    public static void passSplashAndPrivacy() {
        ActivityController<SdkHemaSecureBridge_SplashActivity> splash = Host.launchStarted(SdkHemaSecureBridge_SplashActivity.class);
        Host.elapse(Duration.ofSeconds(2));
        Host.closeFinished(splash);
        ActivityController<SdkHemaSecureBridge_PrivacyActivity> privacy = Host.launchStarted(SdkHemaSecureBridge_PrivacyActivity.class);
        Host.tap(privacy.get(), "同意");
        Host.closeFinished(privacy);
    }

    /** Android closes a finished activity and brings the game back. */
    public static void closeFinished(ActivityController<? extends Activity> started) {
        if (!started.get().isFinishing()) throw new AssertionError(started.get() + " has not finished");
        started.pause();
        game.resume();
        started.stop().destroy();
    }

    /** Taps the view that shows this text. */
    public static void tap(Activity activity, String text) {
        tapIn(activity.getWindow().getDecorView(), text);
    }

    /** Taps the view under this root that shows this text. */
    public static void tapIn(View root, String text) {
        View v = find(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        if (v == null) throw new AssertionError("no view shows " + text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView of the SDK's latest dialog, or null. */
    public static WebView webView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return (WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView);
    }

    /** Waits for the SDK to show the H5 page at this path and returns its StarSDKBridge. */
    public static SdkHemaSecureBridge_WebViewHelper.SdkJSBridge page(String path) {
        await("H5 page " + path, () -> webView() != null
                && String.valueOf(shadowOf(webView()).getLastLoadedUrl()).contains(path + "?"));
        return (SdkHemaSecureBridge_WebViewHelper.SdkJSBridge) shadowOf(webView()).getJavascriptInterface("StarSDKBridge");
    }

    /** A call that an H5 page makes to the server; returns the answer's data, or fails. */
    public static JsonObject h5Post(String path, JsonObject body, String token) throws IOException {
        Request.Builder rb = new Request.Builder().url(com.valbebex.stubs.SdkServerStub.BASE + path)
                .post(RequestBody.create(MediaType.get("application/json"), body.toString()));
        if (token != null) rb.header("Authorization", "Bearer " + token);
        try (Response resp = http.newCall(rb.build()).execute()) {
            JsonObject answer = JsonParser.parseString(resp.body().string()).getAsJsonObject();
            if (answer.get("code").getAsInt() != 0) throw new AssertionError(path + ": " + answer);
            return answer.getAsJsonObject("data");
        }
    }

    /** The first view under root, depth first, that matches. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
