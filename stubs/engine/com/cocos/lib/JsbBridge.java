package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the game engine's (Cocos) script bridge, which is not part of this project.
 * It records every (name, arg) pair sent to the script, in order, and logs it; sendToNative plays
 * the script's side by handing a pair to the registered callback.
 */
public class JsbBridge {

    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static final List<String[]> sentToScript = new ArrayList<>();
    private static ICallback callback;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0, String arg1) {
        Log.i("JsbBridge", "to script: " + arg0 + " | " + arg1);
        sentToScript.add(new String[]{arg0, arg1});
    }

    /** The script's side: a message from the game script to native code. */
    public static void sendToNative(String arg0, String arg1) {
        if (callback != null) callback.onScript(arg0, arg1);
    }

    /** The pairs sent to the script so far, oldest first (a caller may clear it). */
    public static List<String[]> sentToScript() {
        return sentToScript;
    }
}
