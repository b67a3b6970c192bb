/*
 * Hosts the game: on creation it records itself and a start time in static fields, registers the
 * script message bridge and then hands the activity to PlatformSDK. Every other lifecycle, result,
 * permission, configuration and state callback runs the Activity default first and then forwards
 * the same arguments to the matching PlatformSDK method, so PlatformSDK sees each event after the
 * framework has handled it. Back presses and key presses are the exceptions: there PlatformSDK is
 * asked first.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 游戏主 Activity（启动入口）：注册脚本桥，并把生命周期转给 PlatformSDK。
 */
public class AppActivity extends Activity {

    /**
     * Static handle to the running activity, read by MyUtils and JsJavaBridge through
     * AppActivity.instance; each run of onCreate replaces it.
     */
    public static AppActivity instance;
    /** 计时起点，PlatformSDK 用作秒表 */
    public static long nowTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PlatformSDK reads instance when its class loads, so it is set before anything else.
        instance = this;
        // Taken before super.onCreate, so the stopwatch origin is the earliest point of this
        // activity's creation.
        nowTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // The script callback is installed before PlatformSDK starts, and that callback reads
        // instance, which is already assigned above.
        JsJavaBridge.register();
        PlatformSDK.onCreate(savedInstanceState);
        PlatformSDK.initClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlatformSDK.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlatformSDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformSDK.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlatformSDK.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlatformSDK.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlatformSDK.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PlatformSDK.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlatformSDK.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PlatformSDK.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PlatformSDK.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // PlatformSDK is notified before super.onBackPressed, which for a plain Activity finishes
        // it.
        PlatformSDK.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PlatformSDK.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PlatformSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** 返回键不关闭游戏（退出走脚本的 showExit / doExit） */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The && short-circuits: when PlatformSDK.onKeyDown returns false, the default key
        // handling is skipped and the press is reported as unhandled; only when it returns true
        // does super.onKeyDown decide the result.
        return PlatformSDK.onKeyDown(keyCode, event) && super.onKeyDown(keyCode, event);
    }
}
