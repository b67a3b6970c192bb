/*
 * Reports changes of the default display's rotation to a caller-supplied listener as degrees. init
 * records the current angle, then registers a DisplayManager listener on the main looper that
 * converts each change of that display to degrees and calls the listener only when the angle
 * differs from the last one seen.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

/**
 * 屏幕旋转监听：屏幕旋转角度变化时回调一次（0 / 90 / 180 / 270）。
 */
public class ScreenOrientationHelper {

    public interface ScreenOrientationChangeListener {
        void onChange(int i);
    }

    private int lastDegrees;

    public void init(Activity activity, ScreenOrientationChangeListener listener) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Seeded with the current angle so that init itself triggers no callback.
        lastDegrees = toDegrees(display.getRotation());
        DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        dm.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int displayId) {}
            @Override public void onDisplayRemoved(int displayId) {}
            @Override
            public void onDisplayChanged(int displayId) {
                // Changes on any other display are ignored.
                if (displayId != display.getDisplayId()) return;
                int degrees = toDegrees(display.getRotation());
                if (degrees != lastDegrees) {
                    lastDegrees = degrees;
                    listener.onChange(degrees);
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private static int toDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            // ROTATION_0 and any unexpected value map to 0.
            default: return 0;
        }
    }
}
