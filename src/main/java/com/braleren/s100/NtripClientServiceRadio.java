package com.braleren.s100;

import android.preference.PreferenceManager;

/**
 * The radio rover's service: NtripClientService without a caster, as the receiver takes its corrections
 * from a radio on its USB port. The receiver's NMEA is logged (is_debug_bt, debug_bt_file) only while
 * radio_rover_settings_enableLogNmea is "true".
 */
public class NtripClientServiceRadio extends NtripClientService {

    @Override
    void RunCaster() {
        casterInfo = "Corrections from the radio";
    }

    @Override
    void SaveDebug(String flag, String file, byte[] data) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("radio_rover_settings_enableLogNmea", "false").equals("true"))
            super.SaveDebug(flag, file, data);
    }
}
