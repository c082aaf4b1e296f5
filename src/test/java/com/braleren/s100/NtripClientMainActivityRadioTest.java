/*
 * Drives the radio rover screen end to end. A survey file is saved to the POI folder, the
 * receiver's MAC is stored, mock location is allowed and NtripClientServiceRadio is bound, all
 * before the activity is built. The test waits for the fix label and compares the shown
 * coordinates with the receiver's. It then taps the first survey and expects its points as map
 * markers. Last, it collects a point under a German default locale and checks that the point is
 * appended to the survey file in US number format. Both the receiver and the bound service are
 * torn down after the test.
 */
package com.braleren.s100;

import static com.braleren.s100.Host.Until;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NtripClientMainActivityRadioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started when the test instance is created, before the test body runs; tearDown stops it.
     */
    private final S100Receiver receiver = S100Receiver.Start();
    private ServiceController<NtripClientServiceRadio> service;

    @After
    public void tearDown() {
        receiver.Stop();
        service.destroy();
    }

    @Test
    public void showsTheRadioFixedPositionAndATappedSurveysPoints() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // Each row holds a group name, a latitude, a longitude and a third number; the marker
        // check below expects exactly these two latitude and longitude pairs.
        byte[] survey = "Field,22.1,114.1,30.000\nField,22.2,114.3,31.000\n".getBytes();
        AlUtility.SaveFileChunk(app, AlUtility.SpecFolder.POI, "S100_Field.txt", false, survey, survey.length);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_mac", S100Receiver.MAC).commit();
        Host.AllowMockLocation();
        service = Host.Bind(NtripClientServiceRadio.class);
        receiver.radioCorrections = true;
        NtripClientMainActivityRadio activity = Robolectric.buildActivity(NtripClientMainActivityRadio.class).setup().get();

        Until(() -> Text(activity, R.id.textFix).equals("Fixed RTK"));
        // The latitude is split over two text views, so their texts are joined before parsing;
        // 1e-8 degrees is about 1 mm.
        assertEquals(receiver.latitude, Double.parseDouble(Text(activity, R.id.textInfo2) + Text(activity, R.id.textInfo2_1)), 1e-8);
        assertEquals(receiver.longitude, Double.parseDouble(Text(activity, R.id.textInfo3) + Text(activity, R.id.textInfo3_1)), 1e-8);

        ListView surveys = activity.findViewById(R.id.lvGroup);
        surveys.getAdapter().getView(0, null, surveys).findViewById(R.id.linearlayoutPoiFiles).performClick();
        List<String> points = new ArrayList<>();
        for (Object overlay : ((MapView) activity.findViewById(R.id.map)).getOverlays())
            if (overlay instanceof Marker && overlay != activity.currentMarker)
                points.add(((Marker) overlay).getPosition().getLatitude() + "," + ((Marker) overlay).getPosition().getLongitude());
        assertEquals(List.of("22.1,114.1", "22.2,114.3"), points);

        // A point collected on a device whose locale writes decimal commas joins the tapped survey.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        File file = AlUtility.GetSpecFile(app, AlUtility.SpecFolder.POI, "S100_Field.txt");
        try {
            activity.findViewById(R.id.btnGetPoint).performClick();
            // The file grows past the original bytes only once the new row has been appended.
            Until(() -> file.length() > survey.length);
        } finally {
            Locale.setDefault(locale);
        }
        // Formatted with Locale.US, so the row must use decimal points although the default locale
        // was German when it was written; the altitude is the receiver's altitude plus its
        // separation.
        assertEquals(String.format(Locale.US, "Field,%13.9f,%13.9f,%5.3f\n", receiver.latitude, receiver.longitude,
                receiver.altitude + receiver.separation), new String(Files.readAllBytes(file.toPath())).substring(survey.length));
    }

    private static String Text(NtripClientMainActivityRadio activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
