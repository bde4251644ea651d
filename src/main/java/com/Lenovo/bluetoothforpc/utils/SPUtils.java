/*
 * Every call opens the same private preferences file by name. Reads return the given default when
 * the key is missing.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's own preferences file. CommonUtil.removeMac clears
 * another file, so these values outlive an unbind.
 */
public class SPUtils {

    private static final String FILE_NAME = "com.Lenovo.bluetoothforpc.sp";

    private static SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getShared(context).getString(key, defValue);
    }

    public static void saveString(Context context, String key, String value) {
        // commit writes synchronously on the calling thread, so the value is on disk when the call
        // returns.
        getShared(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getShared(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getShared(context).edit().putBoolean(key, value).commit();
    }
}
