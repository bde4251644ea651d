/*
 * Every line goes out at info level under one fixed tag. The class overload prefixes the simple
 * class name, as in "CaptureActivity: started".
 */
package com.Lenovo.bluetoothforpc.utils;

import android.util.Log;

/**
 * Writes information lines to the Android log under the app's tag.
 */
public class LogUtil {

    private static final String TAG = "LenovoBluetooth";

    public static void info(Class<?> cls, String msg) {
        Log.i(TAG, cls.getSimpleName() + ": " + msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
