/*
 * Switches the phone's hotspot on and off and reads its state by calling WifiManager methods by
 * name through reflection. It also builds and joins client networks through the public API. An
 * instance keeps one WifiManager for starting the hotspot and reading its state, while the static
 * methods fetch their own from the given Context. Every reflective call goes through invoke, so a
 * method the platform lacks or refuses yields a log line and null instead of an exception.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The phone's Wi-Fi hotspot, through WifiManager's hidden hotspot methods, and joining a given
 * network.
 */
public class WifiApUtils {

    private static final String TAG = "WifiApUtils";

    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    private final WifiManager mWifiManager;

    public WifiApUtils(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Opens a WPA2 hotspot with the given name and password.
     */
    public void startWifiAp(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        config.allowedKeyManagement.set(4); // WPA2_PSK
        invoke(mWifiManager, "setWifiApConfiguration",
                new Class<?>[] {WifiConfiguration.class}, config);
        invoke(mWifiManager, "setWifiApEnabled",
                new Class<?>[] {WifiConfiguration.class, boolean.class}, config, true);
    }

    /**
     * A null from invoke is not an Integer, so it becomes WIFI_AP_STATE_FAILED. For example, when
     * getWifiApState cannot be found, the result is 14.
     */
    public int getWifiApStatse() {
        Object state = invoke(mWifiManager, "getWifiApState", new Class<?>[0]);
        return state instanceof Integer ? (Integer) state : WIFI_AP_STATE_FAILED;
    }

    public static void closeWifiAp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The varargs array is {null, false}: no configuration, only the request to switch off.
        invoke(wifiManager, "setWifiApEnabled",
                new Class<?>[] {WifiConfiguration.class, boolean.class}, null, false);
    }

    /**
     * type 1 is an open network, type 3 a WPA network with the given key.
     */
    public static WifiConfiguration CreateWifiInfo(String ssid, String key, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is quoted for a plain-text name, so home is stored as "home" with the quotes;
        // the key is wrapped the same way.
        config.SSID = "\"" + ssid + "\"";
        // Any type other than 3, not only 1, gives an open network and ignores key.
        if (type == 3) {
            config.preSharedKey = "\"" + key + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * Adds the network and connects to it; returns its id, or -1 when it was refused.
     */
    public static int createWifiConnectionByConfigObj(Context context, WifiConfiguration config) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns -1 when the platform rejects the configuration. enableNetwork with
        // true also disables the other saved networks so this one is tried.
        int netId = wifiManager.addNetwork(config);
        if (netId != -1) {
            wifiManager.enableNetwork(netId, true);
        }
        return netId;
    }

    private static Object invoke(WifiManager wifiManager, String name, Class<?>[] types,
            Object... args) {
        try {
            // getMethod finds only public methods. Any failure lands in the catch, including an
            // exception thrown inside the called method, which method.invoke wraps.
            Method method = WifiManager.class.getMethod(name, types);
            return method.invoke(wifiManager, args);
        } catch (Exception e) {
            Log.w(TAG, name + " is not available: " + e);
            return null;
        }
    }
}
