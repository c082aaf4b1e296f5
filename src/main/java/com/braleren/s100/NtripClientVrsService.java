package com.braleren.s100;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * VrsGetCoorActivity's service: NtripClientService on the VRS caster (the *_vrs prefs). Once
 * ntriplatitude_vrs and ntriplongitude_vrs are set, the GGA it sends up carries that position in place
 * of the receiver's. Its clients get the position status only, with the position also as info2, info3
 * and info4 (latitude, longitude, height); when the caster goes away it asks them to restart it (13).
 */
public class NtripClientVrsService extends NtripClientService {

    public NtripClientVrsService() {
        casterPrefs = "_vrs";
    }

    @Override
    String CasterGga() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lat = prefs.getString("ntriplatitude_vrs", "");
        String lon = prefs.getString("ntriplongitude_vrs", "");
        String own = gga;
        if (own == null || lat.isEmpty() || lon.isEmpty())
            return own;
        String[] f = own.substring(1, own.indexOf('*')).split(",", -1);
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        f[2] = Angle(latitude, 2);
        f[3] = latitude < 0 ? "S" : "N";
        f[4] = Angle(longitude, 3);
        f[5] = longitude < 0 ? "W" : "E";
        String body = String.join(",", f);
        int checksum = 0;
        for (int i = 0; i < body.length(); i++)
            checksum ^= body.charAt(i);
        return String.format(Locale.US, "$%s*%02X\r\n", body, checksum);
    }

    /** Signed decimal degrees as NMEA's unsigned d..dmm.mmmmmmm, with the given number of degree digits. */
    private static String Angle(double degrees, int digits) {
        double a = Math.abs(degrees);
        return String.format(Locale.US, "%0" + digits + "d%010.7f", (int) a, (a - (int) a) * 60);
    }

    /** VrsGetCoorActivity takes each status as a position, so the satellite Bundles stay here. */
    @Override
    void SendStatus(Bundle bundle) {
        if (!bundle.containsKey("fix"))
            return;
        bundle.putString("info2", bundle.getString("latitude"));
        bundle.putString("info3", bundle.getString("longitude"));
        bundle.putString("info4", bundle.getString("infoAlt"));
        super.SendStatus(bundle);
    }

    @Override
    boolean Reconnect() {
        handler.post(() -> SendToClients(13, null));
        return false;
    }
}
