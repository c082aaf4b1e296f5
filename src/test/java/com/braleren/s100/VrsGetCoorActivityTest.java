/*
 * Runs the whole VRS base-position flow under Robolectric. The setup screen stores the caster
 * settings and starts VrsGetCoorActivity. NtripClientVrsService connects to a loopback NtripCaster
 * and sends the last VRS position upstream, and the caster then feeds back one RTCM frame. The
 * S100Receiver supplies the stable position that the screen shows and saves. tearDown stops the
 * receiver, the caster and the service, which are only set inside the test.
 */
package com.braleren.s100;

import static com.braleren.s100.Host.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VrsGetCoorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final S100Receiver receiver = S100Receiver.Start();
    private NtripCaster caster;
    private ServiceController<NtripClientVrsService> service;

    @After
    public void tearDown() throws IOException {
        receiver.Stop();
        caster.Close();
        service.destroy();
    }

    /**
     * The service sends the last VRS position (10.5 N, 100.25 E) up; the screen takes the receiver's
     * stable position as the new one, then four fixed positions, and saves their average as the base.
     */
    @Test
    public void fillsTheRowsWithFixedPositionsAndSavesTheirAverageAsTheBase() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // "base" is the caster's source password; the service logs in below as rover/secret.
        caster = new NtripCaster("base");
        caster.AddUser("rover", "secret");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The VRS caster as a user enters it in the VRS setup screen, which then opens this screen.
        VrsSetupActivity setup = Robolectric.buildActivity(VrsSetupActivity.class).setup().get();
        ((EditTextPreference) setup.findPreference("ntripcasterip_vrs")).setText("127.0.0.1");
        ((EditTextPreference) setup.findPreference("ntripcasterport_vrs")).setText(String.valueOf(caster.Port()));
        ((EditTextPreference) setup.findPreference("ntripstream_vrs")).setText("VRS");
        ((EditTextPreference) setup.findPreference("ntripusername_vrs")).setText("rover");
        ((EditTextPreference) setup.findPreference("ntrippassword_vrs")).setText("secret");
        ListView items = setup.getListView();
        int item = 0;
        // Finds the adapter position of the vrs_get_coor preference by identity; clicking that
        // position is what starts the next screen, which is captured just after.
        while (items.getAdapter().getItem(item) != setup.findPreference("vrs_get_coor"))
            item++;
        items.performItemClick(null, item, item);
        Intent opened = shadowOf(setup).getNextStartedActivity();
        // These are committed before the service is bound, so they are what it reads.
        prefs.edit()
                .putString("bluetooth_mac", S100Receiver.MAC)
                .putString("ntriplatitude_vrs", "10.5")
                .putString("ntriplongitude_vrs", "100.25")
                .commit();
        Host.AllowMockLocation();
        service = Host.Bind(NtripClientVrsService.class);
        // 10.5 degrees is 10 deg 30 min and 100.25 is 100 deg 15 min, so the upstream text must
        // read 1030.0000000,N,10015.0000000,E; this shows the service reached the caster with the
        // stored position.
        Until(() -> caster.upstream.containsKey("VRS") && caster.upstream.get("VRS").toString().contains(",1030.0000000,N,10015.0000000,E,"));
        // An RTCM 3 frame with an empty payload: preamble 0xD3, a zero length, then the CRC-24Q of
        // those three bytes, high byte first, six bytes in all.
        int crc = S100Receiver.Crc24q(new byte[]{(byte) 0xD3, 0, 0}, 0, 3);
        caster.Feed("VRS", new byte[]{(byte) 0xD3, 0, 0, (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc});
        assertEquals(VrsGetCoorActivity.class.getName(), opened.getComponent().getClassName());
        VrsGetCoorActivity activity = Robolectric.buildActivity(VrsGetCoorActivity.class, opened).setup().get();
        // tvLat3 is the last of the four rows, so this waits for all four fixed positions.
        Until(() -> !Text(activity, R.id.tvLat3).isEmpty());

        // The stored VRS latitude has been replaced by the receiver's stable latitude.
        assertEquals(receiver.latitude, Double.parseDouble(prefs.getString("ntriplatitude_vrs", "")), 1e-8);
        assertEquals("Fixed RTK", Text(activity, R.id.textFix));
        for (int row : new int[]{R.id.tvLat0, R.id.tvLat3})
            assertEquals(receiver.latitude, Double.parseDouble(Text(activity, row)), 1e-7);
        activity.findViewById(R.id.btnSaveBaseCoor).performClick();
        // Seven decimals, to the last one.
        assertEquals(receiver.latitude, Double.parseDouble(prefs.getString("base_lat", "")), 1e-7);
        assertEquals(receiver.longitude, Double.parseDouble(prefs.getString("base_lon", "")), 1e-7);
        // The base altitude is receiver.altitude plus receiver.separation, checked to within 1e-4.
        assertEquals(receiver.altitude + receiver.separation, Double.parseDouble(prefs.getString("base_alt", "")), 1e-4);
        // Saving the base also closes the screen.
        assertTrue(activity.isFinishing());
    }

    private static String Text(VrsGetCoorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
