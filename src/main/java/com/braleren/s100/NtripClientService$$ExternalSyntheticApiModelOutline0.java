package com.braleren.s100;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Static wrappers, each making a single call to a newer platform API.
 */
public final class NtripClientService$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        // NotificationChannel needs API 26.
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * startForegroundService needs API 26; the started service must then call startForeground
     * promptly.
     */
    public static ComponentName m(NtripClientMainActivity ntripClientMainActivity, Intent intent) {
        return ntripClientMainActivity.startForegroundService(intent);
    }

    /**
     * Does nothing.
     */
    public static void m() {
    }

    /**
     * This startForeground takes a foreground service type and needs API 29, as do the two below.
     */
    public static void m(NtripClientService ntripClientService, int i, Notification notification, int i2) {
        ntripClientService.startForeground(i, notification, i2);
    }

    public static void m(NtripClientServiceRadio ntripClientServiceRadio, int i, Notification notification, int i2) {
        ntripClientServiceRadio.startForeground(i, notification, i2);
    }

    public static void m(NtripClientVrsService ntripClientVrsService, int i, Notification notification, int i2) {
        ntripClientVrsService.startForeground(i, notification, i2);
    }
}
