/*
 * Reads device state and reports it to the game script as "name|json" messages through
 * JsJavaBridge.pushPlatformFunc: battery level and charging, connection type, and screen rotation
 * with the top notch inset. Rotation is kept in the static orientation field, which
 * statusBarOrientation writes before statusBarOrientationChange reads it into the payload. Each
 * refresh builds a fresh JSONObject; a failed put is printed and whatever was put is still sent.
 */
package com.cocos.game;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备状态工具：CPU 架构、电量、网络、屏幕旋转与刘海高度，结果推给脚本。
 */
public class MyUtils {
    private static final String TAG = "legend-platform";

    /** 最近一次记录的屏幕旋转角度（0 / 90 / 180 / 270） */
    public static int orientation = 0;

    public static String getCPUABI() {
        // First entry of the supported ABIs, which Android lists in order of preference.
        return Build.SUPPORTED_ABIS[0];
    }

    /** 读取粘性广播 ACTION_BATTERY_CHANGED，推送 battery|{"level","charging"} */
    public static void refreshBatteryState() {
        // Registering a null receiver only returns the last sticky battery broadcast; it does not
        // subscribe to later ones.
        Intent battery = AppActivity.instance.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            Log.i(TAG, "取不到电量信息");
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        JSONObject obj = new JSONObject();
        try {
            // Scaled to a percentage: level 45 with scale 50 gives 90; a scale of zero or less
            // keeps the raw level, and a missing level with the default scale gives -1.
            obj.put("level", scale > 0 ? level * 100 / scale : level);
            // A full battery is reported as charging, the same as one actively charging.
            obj.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsJavaBridge.pushPlatformFunc("battery|" + obj);
    }

    /** 推送 network|{"type":"wifi"|"mobile"|"none"} */
    @SuppressWarnings("deprecation")
    public static void refreshNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) AppActivity.instance.getSystemService(AppActivity.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, no active network or a network that is not connected all report
        // "none"; any connected type other than Wi-Fi counts as "mobile".
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        String type;
        if (info == null || !info.isConnected()) {
            type = "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "wifi";
        } else {
            type = "mobile";
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsJavaBridge.pushPlatformFunc("network|" + obj);
    }

    /** 刘海屏顶部安全区高度（px），没有时为 0 */
    public static int getNotchHeight() {
        // Display cutouts exist from Android 9 (API 28); older versions, or no activity yet,
        // report 0.
        if (AppActivity.instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        // Root insets are null until the decor view is attached, which also yields 0.
        WindowInsets insets = AppActivity.instance.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }

    /** rotation| 之后的 json：{"orientation","notchHeight"} */
    public static String statusBarOrientationChange() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("orientation", orientation);
            obj.put("notchHeight", getNotchHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /** 记录屏幕旋转角度并推送给脚本 */
    public static void statusBarOrientation(int degrees) {
        // The field is set first because the pushed JSON is built from it: 270 gives
        // rotation|{"orientation":270,"notchHeight":...}.
        orientation = degrees;
        JsJavaBridge.pushPlatformFunc("rotation|" + statusBarOrientationChange());
    }
}
