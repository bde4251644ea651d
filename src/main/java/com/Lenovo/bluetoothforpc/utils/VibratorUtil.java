/*
 * Vibrates the device once for the given number of milliseconds through the system vibrator
 * service, then logs the duration.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * <p>振動ユーティリティ</p>
 */

public class VibratorUtil {
    /**
     * <p>振動させる</p>
     */
    public static void Vibrate(Context context, long milliseconds) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
        LogUtil.info(VibratorUtil.class, "Vibrator::" + milliseconds + "mm");
    }
}
