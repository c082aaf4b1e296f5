/*
 * Checks the base side, NtripServerMainActivity. Start builds an NtripCaster, stores the
 * receiver's MAC and enters the caster settings through NtripServerSetupActivity, then builds the
 * activity through a controller that tearDown uses. One test connects a plain socket to /BASE as a
 * rover. It waits until a 1005 frame arrives there and the screen's base latitude matches the
 * receiver's baseEcef converted with ECEF.asLLA. The other two tests check a rejected source
 * password and the exit when Bluetooth is off.
 */
package com.braleren.s100;

import static com.braleren.s100.Host.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class NtripServerMainActivityTest {
    private final S100Receiver receiver = S100Receiver.Start();
    private NtripCaster caster;
    private ActivityController<NtripServerMainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // The controller is null when a test has already destroyed the activity itself, so the
        // activity is not torn down twice.
        if (controller != null)
            controller.pause().stop().destroy();
        caster.Close();
        receiver.Stop();
    }

    private NtripServerMainActivity Start(String password) throws Exception {
        caster = new NtripCaster("secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bluetooth_mac", S100Receiver.MAC).commit();
        // The caster as a user enters it in the Base tab's setup screen.
        NtripServerSetupActivity setup = Robolectric.buildActivity(NtripServerSetupActivity.class).setup().get();
        ((EditTextPreference) setup.findPreference("ntripcasterip_server")).setText("127.0.0.1");
        ((EditTextPreference) setup.findPreference("ntripcasterport_server")).setText(String.valueOf(caster.Port()));
        ((EditTextPreference) setup.findPreference("ntripstream_server")).setText("/BASE");
        ((EditTextPreference) setup.findPreference("ntrippassword_server")).setText(password);
        controller = Robolectric.buildActivity(NtripServerMainActivity.class).setup();
        return controller.get();
    }

    private static String Text(NtripServerMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadsTheBaseRtcmToTheMountAndShowsTheBasePosition() throws Exception {
        // Set before Start, so it holds from the activity's first contact with the receiver.
        receiver.base = true;
        NtripServerMainActivity activity = Start("secret");
        // The rover user is added after the activity has started; the request below authenticates
        // as rover:pw with HTTP Basic.
        caster.AddUser("rover", "pw");
        Socket client = new Socket(InetAddress.getLoopbackAddress(), caster.Port());
        // A request line and a Basic Authorization header, ended by a blank line.
        client.getOutputStream().write(("GET /BASE HTTP/1.0\r\nAuthorization: Basic "
                + Base64.getEncoder().encodeToString("rover:pw".getBytes()) + "\r\n\r\n").getBytes());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Reads byte by byte until the stream ends, and the catch just ends the thread.
        // ByteArrayOutputStream's write and toString are synchronized, so the polling thread can
        // read the bytes while this thread adds them.
        Thread reader = new Thread(() -> {
            try (InputStream in = client.getInputStream()) {
                for (int c; (c = in.read()) >= 0; )
                    received.write(c);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        // A 1005 frame: D3, length 19, then message number 1005 (0x3ED) and station 0.
        String frameStart = new String(new byte[]{(byte) 0xD3, 0, 19, 0x3E, (byte) 0xD0}, StandardCharsets.ISO_8859_1);
        // The expected position comes from the app's own ECEF conversion of the receiver's
        // baseEcef metres, so the screen is compared with that conversion and not with fixed
        // numbers.
        ECEF ecef = new ECEF();
        ecef.setXPosition(new DistanceMetric(receiver.baseEcef[0], DistanceMetric.Unit.METERS));
        ecef.setYPosition(new DistanceMetric(receiver.baseEcef[1], DistanceMetric.Unit.METERS));
        ecef.setZPosition(new DistanceMetric(receiver.baseEcef[2], DistanceMetric.Unit.METERS));
        LLA expected = ecef.asLLA();

        // ISO-8859-1 maps each byte to exactly one char, so the binary frame start can be searched
        // for as text.
        Until(() -> received.toString(StandardCharsets.ISO_8859_1).contains(frameStart)
                && Math.abs(Double.parseDouble(Text(activity, R.id.textBaseLatitude)) - expected.getLat()) < 1e-8);
        // Closing the socket ends the reader thread's loop.
        client.close();

        assertEquals("Correct", Text(activity, R.id.textLoginInfoCorrectOrNot));
        assertNotEquals("", Text(activity, R.id.textviewUploadProgress));
        assertEquals(expected.getLat(), Double.parseDouble(Text(activity, R.id.textBaseLatitude)), 1e-8);
        assertEquals(expected.getLon(), Double.parseDouble(Text(activity, R.id.textBaseLongitude)), 1e-8);
        // The altitude is checked to 1 mm, and the latitude and longitude to 1e-8 degrees.
        assertEquals(expected.getAltitude().getValue(), Double.parseDouble(Text(activity, R.id.textBaseAltitude2)), 1e-3);
        assertTrue(received.toString(StandardCharsets.ISO_8859_1).contains(frameStart));
    }

    @Test
    public void showsBadPasswordWhenTheCasterRejectsTheSource() throws Exception {
        // This source password differs from the "secret" the caster was built with.
        NtripServerMainActivity activity = Start("wrong");
        String badPassword = activity.getString(R.string.bad_password);

        Until(() -> badPassword.equals(Text(activity, R.id.textLoginInfoCorrectOrNot)));

        assertEquals(badPassword, Text(activity, R.id.textLoginInfoCorrectOrNot));
        // The busy dialog shown while connecting is gone once the caster has answered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closesAtOnceWhenBluetoothIsOffAndIsDestroyedCleanly() throws Exception {
        // The adapter is turned off before Start, so the activity is already finishing when setup
        // returns.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        NtripServerMainActivity activity = Start("secret");

        assertTrue(activity.isFinishing());
        // Destroyed here, and the controller is cleared so that tearDown skips its own pause, stop
        // and destroy.
        controller.pause().stop().destroy();
        controller = null;
    }
}
