/*
 * Reads mobile data state through TelephonyManager from API 26 on, and through reflection before
 * that. Switching is handed to CommonUtil.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Reads and switches the mobile data connection.
 */
public class ClsUtils {

    public static boolean getMobileNetEnable(Context context) {
        // TelephonyManager.isDataEnabled exists from API 26.
        if (CommonUtil.getAndroidSDKVersion() >= 26) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.isDataEnabled();
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Hidden before API 26; reached by reflection as CommonUtil.toggleMobileData does.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure reads as disabled, so a false result cannot tell "off" from
            // "unknown".
            return false;
        }
    }

    public static void setMobileNetEnable(Context context, boolean enable) {
        CommonUtil.toggleMobileData(context, enable);
    }
}
