package com.sysavan.afgeprijsdstore.tools_camera;

import android.util.Log;

/**
 * Blocking pause used by the camera screens.
 */
public class Wait {

    private static final String TAG = "Wait";

    /**
     * Sleeps the calling thread for the given number of seconds (0.5 is half a second).
     */
    public static void manySec(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Log.w(TAG, "manySec: interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
}
