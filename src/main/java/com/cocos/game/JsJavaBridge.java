/*
 * Routes messages both ways between the game script and native code. register installs an engine
 * callback that replays each message on the UI thread and switches on its name to a PlatformSDK
 * call. pushPlatformFunc splits a native "name|json" string and sends the two parts to the script.
 * commitUserInfo and pay parse the payload as a JSON object, showExit and doExit read it as a
 * boolean, copyClipboard takes it as raw text, and the other messages ignore it.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.lib.JsbBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏脚本与 PlatformSDK 之间的唯一通道。
 * 原生 → 脚本：消息格式 "name|json"，按第一个 '|' 拆成 (name, json) 发给脚本；
 * 脚本 → 原生：(name, json) 在 UI 线程调用 PlatformSDK 同名方法。
 */
public class JsJavaBridge {
    private static final String TAG = "JsJavaBridge";

    /** 向引擎注册脚本消息回调 */
    public static void register() {
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String name, String json) {
                AppActivity activity = AppActivity.instance;
                // Each message is posted to the activity's UI thread, so PlatformSDK methods run
                // there whichever thread delivered the callback; the activity is captured when the
                // message arrives.
                activity.runOnUiThread(() -> dispatch(activity, name, json));
            }
        });
    }

    public static void pushPlatformFunc(String msg) {
        // Only the first '|' splits, so the payload may contain '|' itself: "battery|{"level":80}"
        // gives name "battery" and json {"level":80}; a message without '|' is sent as a name with
        // an empty json.
        int sep = msg.indexOf('|');
        String name = sep >= 0 ? msg.substring(0, sep) : msg;
        String json = sep >= 0 ? msg.substring(sep + 1) : "";
        JsbBridge.sendToScript(name, json);
    }

    private static void dispatch(AppActivity activity, String name, String json) {
        try {
            switch (name) {
                case "initSDK":
                    PlatformSDK.initSDK(activity);
                    break;
                case "commitUserInfo":
                    PlatformSDK.commitUserInfo(activity, new JSONObject(json));
                    break;
                case "pay":
                    PlatformSDK.pay(activity, new JSONObject(json));
                    break;
                case "switchAccount":
                    PlatformSDK.switchAccount(activity);
                    break;
                case "logoutSDK":
                    PlatformSDK.logoutSDK(activity);
                    break;
                case "copyClipboard":
                    PlatformSDK.copyClipboard(activity, json);
                    break;
                case "restart":
                    PlatformSDK.restart();
                    break;
                case "showExit":
                    // Boolean.parseBoolean is true only for "true" in any letter case; an empty or
                    // any other payload gives false.
                    PlatformSDK.showExit(activity, Boolean.parseBoolean(json));
                    break;
                case "doExit":
                    PlatformSDK.doExit(activity, Boolean.parseBoolean(json));
                    break;
                default:
                    Log.w(TAG, "未知的脚本消息: " + name);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "脚本消息 " + name + " 的 json 无效: " + json);
        }
    }
}
