/*
 * Passes straight through to TrafficStats. Both counters start from boot and return
 * TrafficStats.UNSUPPORTED (-1) where the device cannot count.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.net.TrafficStats;

/**
 * Mobile traffic counters since boot.
 */
public class NetStat {

    public static long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }
}
