/*
 * Runs NtripClientMainActivity against a local NtripCaster and the S100Receiver. Open stores the
 * caster settings through the settings screen, grants mock location, binds NtripClientService and
 * builds the activity. FixRtk waits for the rover to join MOUNT, feeds it an RTCM 1005 frame and
 * waits for Fixed RTK. The tests then read the views, chart, dialogs, files and map that the app
 * updated, polling with Host.Until because the app works through its own threads and handlers. The
 * caster and service fields are set only by Open, so every test calls it before tearDown runs.
 */
package com.braleren.s100;

import static com.braleren.s100.Host.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NtripClientMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with the test instance and stopped first in tearDown, before the caster and the
     * service.
     */
    private final S100Receiver receiver = S100Receiver.Start();
    private NtripCaster caster;
    private ServiceController<NtripClientService> service;
    private NtripClientMainActivity activity;

    @After
    public void tearDown() throws IOException {
        receiver.Stop();
        caster.Close();
        service.destroy();
    }

    /** The screen as the Rover tab opens it: caster settings on the stand-in, mock location granted, the service bound. */
    private void Open(String password) throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        caster = new NtripCaster("base");
        caster.AddUser("rover", "secret");
        // Stores S100Receiver.MAC under bluetooth_mac before any screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_mac", S100Receiver.MAC).commit();
        // The caster as a user enters it in the Rover tab's settings screen.
        NtripClientSettingsActivity settings = Robolectric.buildActivity(NtripClientSettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("ntripcasterip")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("ntripcasterport")).setText(String.valueOf(caster.Port()));
        ((EditTextPreference) settings.findPreference("ntripstream")).setText("MOUNT");
        ((EditTextPreference) settings.findPreference("ntripusername")).setText("rover");
        ((EditTextPreference) settings.findPreference("ntrippassword")).setText(password);
        Host.AllowMockLocation();
        service = Host.Bind(NtripClientService.class);
        // The service is bound before the activity is built, so the activity's bindService finds
        // the binder that Host.Bind registered.
        activity = Robolectric.buildActivity(NtripClientMainActivity.class).setup().get();
    }

    /** A base station sends its position (RTCM 1005) once the rover is on the mount; the rover gets to fixed RTK. */
    private void FixRtk() throws InterruptedException {
        // Waiting first means the frame is fed while the rover is already connected to MOUNT.
        Until(() -> caster.ClientCount("MOUNT") > 0);
        // The coordinates are in units of 0.1 mm, so x is -2417184.8991 m, y 5386020.9957 m and z
        // 2406213.0180 m.
        caster.Feed("MOUNT", Rtcm1005(-24171848991L, 53860209957L, 24062130180L));
        Until(() -> Text(R.id.textFix).equals("Fixed RTK"));
    }

    @Test
    public void showsTheReceiversFixedRtkPositionAndItsGpsSatellites() throws Exception {
        Open("secret");
        FixRtk();

        assertEquals(receiver.latitude, Double.parseDouble(Text(R.id.textInfo2) + Text(R.id.textInfo2_1)), 1e-8);
        assertEquals(receiver.longitude, Double.parseDouble(Text(R.id.textInfo3) + Text(R.id.textInfo3_1)), 1e-8);
        // The shown altitude is the receiver's altitude plus its separation, checked to within 1
        // mm.
        assertEquals(receiver.altitude + receiver.separation, Double.parseDouble(Text(R.id.textInfoAlt)), 1e-3);
        assertEquals(22.31, Double.parseDouble(Text(R.id.textInfo12)), 1e-8);
        BarChart chart = activity.findViewById(R.id.chart0);
        // Polled separately, because the chart may get its data after the fix label has changed.
        Until(() -> chart.getData() != null);
        IBarDataSet gps = chart.getData().getDataSets().get(0);
        // The first data set has six bars, and the bar at index 0 has the height 44.
        assertEquals(6, gps.getEntryCount());
        assertEquals(44f, gps.getEntryForIndex(0).getY(), 0f);
        // Drawn, each bar has its satellite's id under it (BarChartCustomRenderer).
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 300);
        List<float[]> bars = new ArrayList<>();
        List<Object[]> texts = new ArrayList<>();
        // This Canvas subclass records every rectangle and every text without painting them, so
        // bars and labels can be matched by their positions afterwards.
        chart.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bars.add(new float[]{left, top, right, bottom});
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(new Object[]{text, x, y});
            }
        });
        List<Integer> under = new ArrayList<>();
        for (float[] bar : bars)
            for (Object[] text : texts)
                if ((float) text[1] == (bar[0] + bar[2]) / 2 && (float) text[2] > bar[3])
                    under.add(Integer.parseInt((String) text[0]));
        assertEquals(List.of(2, 5, 12, 15, 24, 29), under);
        // The text that reached MOUNT from the rover must include a GGA sentence.
        assertTrue(caster.upstream.get("MOUNT").toString().contains("GGA,"));
    }

    @Test
    public void aWrongPasswordShowsTheInvalidLoginDialog() throws Exception {
        Open("wrong");

        // The dialog appears some time after the caster refuses the login, so it is polled before
        // its title is read.
        Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.invalid_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void getPointAppendsTheFixedPositionToTheGroupsFile() throws Exception {
        Open("secret");
        FixRtk();

        // A device whose locale writes decimal commas.
        Locale locale = Locale.getDefault();
        // German formatting writes 22,1 for 22.1, so a row written with the default locale would
        // not match the US-formatted row that is expected.
        Locale.setDefault(Locale.GERMANY);
        File file = AlUtility.GetSpecFile(app, AlUtility.SpecFolder.POI, "S100_Shape1.txt");
        try {
            activity.findViewById(R.id.btnGetPoint).performClick();
            // The group file does not exist until the point has been saved, so its existence marks
            // the write.
            Until(file::exists);
        } finally {
            // Restored in finally, so a timeout does not leave the German locale in place for
            // other tests.
            Locale.setDefault(locale);
        }

        // The whole file must be exactly one row: the group name Shape1, the latitude and
        // longitude in 13.9 fields and the altitude in a 5.3 field.
        assertEquals(String.format(Locale.US, "Shape1,%13.9f,%13.9f,%5.3f\n", receiver.latitude, receiver.longitude,
                receiver.altitude + receiver.separation), new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void backEndsAGetPointThatWaitsForAFix() throws Exception {
        Open("secret");
        // The label reads GPS here because no 1005 frame is fed, so the point request clicked next
        // has no fixed position to take.
        Until(() -> Text(R.id.textFix).equals("GPS"));

        activity.findViewById(R.id.btnGetPoint).performClick();
        activity.onBackPressed();
        // The reboot that back queues behind the point's wait closes the screen.
        Until(activity::isFinishing);
    }

    @Test
    public void theServicesRestartMessageStartsAndBindsItAgain() throws Exception {
        Open("secret");
        Until(() -> Text(R.id.textFix).equals("GPS"));

        // The message with what 13 is sent straight to the activity's messenger. The test then
        // expects the service to be stopped, bound again and the button to show the disconnect
        // text.
        activity.inMessenger.send(Message.obtain(null, 13));
        // This value is non-null once the app has stopped the service, and mIsBound turns true
        // again when the service is bound once more.
        Until(() -> shadowOf(app).getNextStoppedService() != null);
        Until(() -> activity.mIsBound);
        assertEquals(activity.getString(R.string.disconnect_server), Text(R.id.btnDisconnectFromServer));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aStakeoutPointShowsItsDistance() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // 0.0001 degrees of latitude is about 11 m north, and the screen must report that distance
        // to within 2 mm.
        double north = receiver.latitude + 0.0001;
        // This CSV puts the longitude before the latitude, the reverse of the POI rows, and starts
        // with a header row.
        byte[] csv = String.format(Locale.US, "Name,Longitude,Latitude\nP1,%.7f,%.7f\n", receiver.longitude, north).getBytes();
        AlUtility.SaveFileChunk(app, AlUtility.SpecFolder.Stakeout, "points.csv", false, csv, csv.length);
        // The stakeout file is in place before the activity is created.
        Open("secret");

        ListView points = activity.findViewById(R.id.lvPoints);
        points.getAdapter().getView(0, null, points).findViewById(R.id.linearlayoutPoints).performClick();
        Until(() -> Text(R.id.textDistance).startsWith("Distance"));

        float[] distance = new float[1];
        Location.distanceBetween(receiver.latitude, receiver.longitude, north, receiver.longitude, distance);
        // The distance is the second space-separated word of the label; for example, a label
        // "Distance 11.057" yields 11.057.
        assertEquals(distance[0], Double.parseDouble(Text(R.id.textDistance).split(" ")[1]), 0.002);
        // The file's header row is no point.
        activity.findViewById(R.id.btnDrawAllStakeoutPoints).performClick();
        // The first overlay of map1 is taken as P1's marker.
        Marker p1 = (Marker) ((MapView) activity.findViewById(R.id.map1)).getOverlays().get(0);
        assertEquals("P1", p1.getTitle());
        assertEquals(north, p1.getPosition().getLatitude(), 1e-9);
    }

    private String Text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** An RTCM 3 message 1005 for a base at ECEF x, y, z (0.1 mm), with its CRC-24Q. */
    private static byte[] Rtcm1005(long x, long y, long z) {
        // 25 bytes: a 3-byte header, a 19-byte payload and a 3-byte CRC.
        byte[] frame = new byte[25];
        frame[0] = (byte) 0xD3;
        // Byte 1 stays 0 and byte 2 holds 19, the 10-bit payload length that ends the header.
        frame[2] = 19;
        // Bit offsets count from the start of the frame, so the payload begins at bit 24. The
        // message number takes 12 bits there, and the 12-bit station id that follows is left at 0.
        Put(frame, 24, 12, 1005);
        // x starts at bit 24+34, because the 10 bits between the station id and x stay zero.
        Put(frame, 24 + 34, 38, x);
        // y starts at 34+38+2, skipping two one-bit fields after x; z starts at 74+38+2, skipping
        // a two-bit field after y.
        Put(frame, 24 + 74, 38, y);
        Put(frame, 24 + 114, 38, z);
        // The CRC covers the header and the payload, which are bytes 0 to 21.
        int crc = S100Receiver.Crc24q(frame, 0, 22);
        // Stored big-endian in the last three bytes; each byte cast keeps only the low 8 bits of
        // its shift.
        frame[22] = (byte) (crc >> 16);
        frame[23] = (byte) (crc >> 8);
        frame[24] = (byte) crc;
        return frame;
    }

    /**
     * Writes the low length bits of value, most significant first, starting at bit offset, where
     * bit 0 is the top bit of b[0]. It only ORs bits in, so the target bits must start at zero. A
     * negative value works because >> keeps the sign, which leaves its two's complement in the low
     * bits. For example, offset 24, length 12 and value 1005 (0x3ED) set b[3] to 0x3E and the top
     * nibble of b[4] to 0xD.
     */
    private static void Put(byte[] b, int offset, int length, long value) {
        for (int i = 0; i < length; i++)
            if ((value >> (length - 1 - i) & 1) != 0)
                b[(offset + i) / 8] |= (byte) (0x80 >> ((offset + i) % 8));
    }
}
