package com.braleren.s100;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings of the VRS caster; its last item opens VrsGetCoorActivity. */
public class VrsSetupActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.vrs_setup);
    }
}
