/*
 * Opens each settings activity, sets its preferences as a user would, and reads the default
 * SharedPreferences back with the parse calls that the readers use. List choices come back as
 * strings, which are parsed with Integer.parseInt or Boolean.parseBoolean, and check boxes come
 * back as booleans.
 */
package com.braleren.s100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each settings screen stores what the user enters under the key and type that its readers use. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Both the settings screens and the assertions go through this default preferences file.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void ntripClientSettingsStoreModeAsNumberStringAndFlagsAsTheirReadersTakeThem() {
        NtripClientSettingsActivity a = Robolectric.buildActivity(NtripClientSettingsActivity.class).setup().get();
        // Until the user chooses, the lists hold the readers' defaults.
        assertEquals("0", prefs().getString("ntripoperationmode", null));
        assertEquals("false", prefs().getString("ntripexportutm", null));

        ListPreference mode = (ListPreference) a.findPreference("ntripoperationmode");
        // The mode values are the strings "0" to "2", so setValue("2") stores "2", which parses to
        // 2.
        assertArrayEquals(new CharSequence[]{"0", "1", "2"}, mode.getEntryValues());
        mode.setValue("2");
        ((ListPreference) a.findPreference("ntripexportutm")).setValue("true");
        ((CheckBoxPreference) a.findPreference("savenmeadata_rover")).setChecked(true);
        ((CheckBoxPreference) a.findPreference("keepscreenon")).setChecked(true);

        // The fallback "0" applies only when the key is absent, and here the key holds "2".
        assertEquals(2, Integer.parseInt(prefs().getString("ntripoperationmode", "0")));
        assertTrue(Boolean.parseBoolean(prefs().getString("ntripexportutm", "false")));
        assertTrue(prefs().getBoolean("savenmeadata_rover", false));
        assertTrue(prefs().getBoolean("keepscreenon", false));
    }

    @Test
    public void radioRoverSettingsStoreNmeaLoggingAsBooleanString() {
        // A ListPreference stores "true" as a String, so it must be read with getString and
        // parsed; getBoolean on that key would throw ClassCastException.
        RadioRoverSettingsActivity a = Robolectric.buildActivity(RadioRoverSettingsActivity.class).setup().get();
        ((ListPreference) a.findPreference("radio_rover_settings_enableLogNmea")).setValue("true");
        assertTrue(Boolean.parseBoolean(prefs().getString("radio_rover_settings_enableLogNmea", "false")));
    }
}
