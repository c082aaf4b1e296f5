package com.braleren.s100;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings of the radio rover, read by NtripClientMainActivityRadio. */
public class RadioRoverSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.radio_rover_settings);
    }
}
