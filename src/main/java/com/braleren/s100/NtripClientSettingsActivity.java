package com.braleren.s100;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings of the NTRIP rover: operation mode, point export, NMEA logging, screen and caster. */
public class NtripClientSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ntrip_client_settings);
    }
}
