/*
 * Wakes the screen through CommonUtil.acquireScreen, then disables the keyguard with a new
 * KeyguardLock tagged "BTlocker". The lock object is not kept, and nothing shown here re-enables
 * the keyguard.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Lights the screen and lifts the keyguard, so that a dialog shown next can be read.
 */
public class WakeUpScreenUtil {

    @SuppressWarnings("deprecation")
    public static void wakeUpAndUnlock(Context context) {
        CommonUtil.acquireScreen(context);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = km.newKeyguardLock("BTlocker");
        lock.disableKeyguard();
    }
}
