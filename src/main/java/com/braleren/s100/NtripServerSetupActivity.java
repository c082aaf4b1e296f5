package com.braleren.s100;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings of the base's NTRIP caster upload, read by NtripServerMainActivity. */
public class NtripServerSetupActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ntrip_server_setup);
    }
}
