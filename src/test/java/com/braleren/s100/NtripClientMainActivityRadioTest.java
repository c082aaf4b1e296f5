package com.braleren.s100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NtripClientMainActivityRadioTest {
    private final Application app = RuntimeEnvironment.getApplication();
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
        byte[] survey = "Field,22.1,114.1,30.000\nField,22.2,114.3,31.000\n".getBytes();
        AlUtility.SaveFileChunk(app, AlUtility.SpecFolder.POI, "S100_Field.txt", false, survey, survey.length);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_mac", S100Receiver.MAC).commit();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent intent = new Intent(app, NtripClientServiceRadio.class);
        service = Robolectric.buildService(NtripClientServiceRadio.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, NtripClientServiceRadio.class),
                service.get().onBind(intent));
        receiver.radioCorrections = true;
        NtripClientMainActivityRadio activity = Robolectric.buildActivity(NtripClientMainActivityRadio.class).setup().get();

        Until(() -> Text(activity, R.id.textFix).equals("Fixed RTK"));
        assertEquals(receiver.latitude, Double.parseDouble(Text(activity, R.id.textInfo2) + Text(activity, R.id.textInfo2_1)), 1e-8);
        assertEquals(receiver.longitude, Double.parseDouble(Text(activity, R.id.textInfo3) + Text(activity, R.id.textInfo3_1)), 1e-8);

        ListView surveys = activity.findViewById(R.id.lvGroup);
        surveys.getAdapter().getView(0, null, surveys).findViewById(R.id.linearlayoutPoiFiles).performClick();
        List<String> points = new ArrayList<>();
        for (Object overlay : ((MapView) activity.findViewById(R.id.map)).getOverlays())
            if (overlay instanceof Marker && overlay != activity.currentMarker)
                points.add(((Marker) overlay).getPosition().getLatitude() + "," + ((Marker) overlay).getPosition().getLongitude());
        assertEquals(List.of("22.1,114.1", "22.2,114.3"), points);
    }

    private static String Text(NtripClientMainActivityRadio activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void Until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
