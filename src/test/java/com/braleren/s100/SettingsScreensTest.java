package com.braleren.s100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each settings screen stores what the user enters under the key and type that its readers use. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void text(PreferenceActivity a, String key, String value) {
        ((EditTextPreference) a.findPreference(key)).setText(value);
    }

    @Test
    public void ntripClientSettingsStoreModeAsNumberStringAndFlagsAsTheirReadersTakeThem() {
        NtripClientSettingsActivity a = Robolectric.buildActivity(NtripClientSettingsActivity.class).setup().get();
        // Until the user chooses, the lists hold the readers' defaults.
        assertEquals("0", prefs().getString("ntripoperationmode", null));
        assertEquals("false", prefs().getString("ntripexportutm", null));

        ListPreference mode = (ListPreference) a.findPreference("ntripoperationmode");
        assertArrayEquals(new CharSequence[]{"0", "1", "2"}, mode.getEntryValues());
        mode.setValue("2");
        ((ListPreference) a.findPreference("ntripexportutm")).setValue("true");
        ((CheckBoxPreference) a.findPreference("savenmeadata_rover")).setChecked(true);
        ((CheckBoxPreference) a.findPreference("keepscreenon")).setChecked(true);

        assertEquals(2, Integer.parseInt(prefs().getString("ntripoperationmode", "0")));
        assertTrue(Boolean.parseBoolean(prefs().getString("ntripexportutm", "false")));
        assertTrue(prefs().getBoolean("savenmeadata_rover", false));
        assertTrue(prefs().getBoolean("keepscreenon", false));
    }

    @Test
    public void radioRoverSettingsStoreNmeaLoggingAsBooleanString() {
        RadioRoverSettingsActivity a = Robolectric.buildActivity(RadioRoverSettingsActivity.class).setup().get();
        ((ListPreference) a.findPreference("radio_rover_settings_enableLogNmea")).setValue("true");
        assertTrue(Boolean.parseBoolean(prefs().getString("radio_rover_settings_enableLogNmea", "false")));
    }

    @Test
    public void vrsSetupStoresCasterAndOpensVrsGetCoor() {
        VrsSetupActivity a = Robolectric.buildActivity(VrsSetupActivity.class).setup().get();
        text(a, "ntripcasterip_vrs", "127.0.0.1");
        text(a, "ntripcasterport_vrs", "2101");
        text(a, "ntripstream_vrs", "VRS");
        text(a, "ntripusername_vrs", "user");
        text(a, "ntrippassword_vrs", "pw");
        assertEquals("127.0.0.1", prefs().getString("ntripcasterip_vrs", ""));
        assertEquals("2101", prefs().getString("ntripcasterport_vrs", ""));
        assertEquals("VRS", prefs().getString("ntripstream_vrs", ""));
        assertEquals("user", prefs().getString("ntripusername_vrs", ""));
        assertEquals("pw", prefs().getString("ntrippassword_vrs", ""));

        // Tap the item as the user does: the screen's list hands the click to the preference.
        ListView list = a.getListView();
        int pos = 0;
        while (list.getAdapter().getItem(pos) != a.findPreference("vrs_get_coor")) pos++;
        list.performItemClick(null, pos, pos);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.braleren.s100.VrsGetCoorActivity", started.getComponent().getClassName());
    }
}
