/*
 * Static pass-throughs to Android platform calls that each forward their arguments unchanged and
 * return the platform's result. The typed startForeground overloads need API level 29 (Q), and
 * NtripClientService calls them only at that level or above.
 */
package com.braleren.s100;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

public final class NewerApi {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Gives back the ComponentName that the activity's own startForegroundService returns.
     */
    public static ComponentName startForegroundService(NtripClientMainActivity ntripClientMainActivity, Intent intent) {
        return ntripClientMainActivity.startForegroundService(intent);
    }

    public static void noOp() {
    }

    /**
     * The foregroundServiceType argument requires Q or higher; below that, NtripClientService
     * calls the two-argument startForeground itself.
     */
    public static void startForeground(NtripClientService ntripClientService, int id, Notification notification, int foregroundServiceType) {
        ntripClientService.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(NtripClientServiceRadio ntripClientServiceRadio, int id, Notification notification, int foregroundServiceType) {
        ntripClientServiceRadio.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(NtripClientVrsService ntripClientVrsService, int id, Notification notification, int foregroundServiceType) {
        ntripClientVrsService.startForeground(id, notification, foregroundServiceType);
    }
}
