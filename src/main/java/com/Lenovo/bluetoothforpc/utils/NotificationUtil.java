/*
 * Builds one notification whose tap opens the given activity with the MAC under scan_mac_key. This
 * is the same extra CaptureActivity sends to the service.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the service's ongoing notification. A tap opens the given activity with the PC's MAC.
 */
public class NotificationUtil {

    @SuppressWarnings("deprecation")
    public static Notification getOnGoingNotification(Context context, Class<?> cls, String mac,
            String tickerText, String title, String message, int iconId) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("scan_mac_key", mac);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // replaces its extras. An older notification's tap therefore carries the latest MAC.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(context)
                .setSmallIcon(iconId)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
