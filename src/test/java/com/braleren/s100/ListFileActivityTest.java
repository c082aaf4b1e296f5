/*
 * Writes six one-byte files into the correction-data folder, opens ListFileActivity and checks the
 * names its list shows for each filter button, reading each row back through the adapter's own
 * views. The first view shows the Base files, and the rover and NMEA buttons switch the list to
 * their own files. None of the three views shows .hidden or Other.txt.
 */
package com.braleren.s100;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListFileActivityTest {

    @Test
    public void listsCorrectionDataByPrefixWithoutHiddenFiles() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Adds an external storage directory before any file is saved through AlUtility.
        ShadowEnvironment.addExternalDir("sdcard");
        for (String name : new String[]{"Base2.ubx", "Base1.ubx", "Rover1.ubx", "NMEA1.txt", ".hidden", "Other.txt"})
            AlUtility.SaveFileChunk(ctx, AlUtility.SpecFolder.CorrectionData, name, false, new byte[]{1}, 1);

        ListFileActivity activity = Robolectric.buildActivity(ListFileActivity.class).setup().get();
        ListView lv = activity.findViewById(R.id.lv);
        assertEquals(List.of("Base2.ubx", "Base1.ubx"), names(lv));
        ((Button) activity.findViewById(R.id.btnShowRoverLogs)).performClick();
        assertEquals(List.of("Rover1.ubx"), names(lv));
        ((Button) activity.findViewById(R.id.btnShowNmeaLogs)).performClick();
        assertEquals(List.of("NMEA1.txt"), names(lv));
        // The path label is expected to show the correction-data folder itself, which is the spec
        // file for an empty name.
        assertEquals(AlUtility.GetSpecFile(ctx, AlUtility.SpecFolder.CorrectionData, "").getPath(),
                ((TextView) activity.findViewById(R.id.txtCorsPath)).getText().toString());
    }

    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        // getView with a null convertView inflates a new row each time, so the name read is the
        // one the adapter binds for position i.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textViewFilename)).getText().toString());
        return out;
    }
}
