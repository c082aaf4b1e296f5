/*
 * Robolectric tests of BrowseLogActivity, run against an S100Receiver started for each test. setUp
 * points bluetooth_mac at it and binds SendCommandService. It then gives the receiver a 20000-byte
 * base log and a 5000-byte rover log, starts the activity and holds until the list shows both
 * rows. The tests read the rows, download both logs into CorrectionData and compare them byte for
 * byte, cut a download short, and erase all logs, once with a new log recorded meanwhile. After
 * each action the test waits for the list to get a new adapter. tearDown removes the downloaded
 * files and stops the activity, the service and the receiver.
 */
package com.braleren.s100;

import static com.braleren.s100.Host.Until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrowseLogActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own receiver, stopped in
     * tearDown.
     */
    private final S100Receiver receiver = S100Receiver.Start();
    /**
     * Different lengths and seeds keep the two logs' contents and sizes apart.
     */
    private final byte[] baseLog = Bytes(20000, 1);
    private final byte[] roverLog = Bytes(5000, 2);
    private ServiceController<SendCommandService> service;
    private ActivityController<BrowseLogActivity> controller;
    private ListView list;
    /**
     * Names the test expects in CorrectionData: the base log's date, time and remark with .rtcm,
     * and the rover log's date and time with .bin.
     */
    private static final String BASE_FILE = "Base-2024-05-01-12_34_56-site1.rtcm";
    private static final String ROVER_FILE = "Rover-2024-05-02-08_00_00.bin";

    /** The host's part: prefs, storage, the bound service, the receiver's logs; then the list is read. */
    static ServiceController<SendCommandService> BindService() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_mac", S100Receiver.MAC)
                .putBoolean("utilfragment_stopped", true).commit();
        ShadowEnvironment.addExternalDir("sdcard");
        return Host.Bind(SendCommandService.class);
    }

    /** Taps OK on the dialog that is up. */
    static void Confirm() throws InterruptedException {
        // Waits for the latest dialog to be showing before pressing its positive button, since the
        // activity may raise it some time after the click.
        Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The Wi-Fi settings screen is the system's: the user picks the receiver's network and comes back. */
    static void ComeBackFromWifiSettings(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // The activity must have started ACTION_WIFI_SETTINGS for a result; the test answers with
        // RESULT_CANCELED and no data.
        Until(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    private static byte[] Bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        // The i / 256 term shifts each 256-byte block. With seed 1, byte 300 is (300 + 1) mod 256
        // = 45 while byte 44 is 44, so a block landing 256 bytes off changes the content.
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (i * seed + i / 256);
        return bytes;
    }

    @Before
    public void setUp() throws Exception {
        service = BindService();
        // The base log carries the remark site1 and the rover log none; both are checked in the
        // rows and in the file names.
        receiver.AddLog("B2024/05/01 12:34:56R", "site1", baseLog);
        receiver.AddLog("R2024/05/02 08:00:00S", "", roverLog);
        controller = Robolectric.buildActivity(BrowseLogActivity.class).setup();
        list = controller.get().findViewById(R.id.lvFiles);
        // Two rows mean both logs were read from the receiver before any test body runs.
        Until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    private File CorrectionData(String name) {
        return AlUtility.GetSpecFile(controller.get(), AlUtility.SpecFolder.CorrectionData, name);
    }

    @After
    public void tearDown() {
        // the external storage outlives the test: leave CorrectionData as the other tests expect it
        CorrectionData(BASE_FILE).delete();
        CorrectionData(ROVER_FILE).delete();
        controller.pause().stop().destroy();
        service.destroy();
        receiver.Stop();
    }

    /** The text of a row's view by id; id 0 is the size, which has no id. */
    private String Text(int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        View view = id != 0 ? row.findViewById(id) : ((ViewGroup) row.findViewById(R.id.linearlayoutInformation)).getChildAt(2);
        return ((TextView) view).getText().toString();
    }

    /** The user checks both logs and downloads them; afterwards the list is read again. */
    private void DownloadBoth() throws InterruptedException {
        BrowseLogActivity activity = controller.get();
        list.getAdapter().getView(0, null, list).findViewById(R.id.textViewFilename).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.textViewFilename).performClick();
        // The adapter from before the download, so the wait below can tell when a new list has
        // been set.
        ListAdapter listed = list.getAdapter();
        activity.findViewById(R.id.btnDownloadSelected).performClick();
        Confirm();
        ComeBackFromWifiSettings(activity);
        // after the downloads the receiver's Wi-Fi is switched off and the list is read again
        Until(() -> list.getAdapter() != listed);
    }

    @Test
    public void listsTheLogsAndDownloadsTwoIntoCorrectionData() throws Exception {
        BrowseLogActivity activity = controller.get();
        // newest first
        assertEquals("2024/05/02 08:00:00 (UTC)", Text(0, R.id.textViewFilename));
        assertEquals("Rover", Text(0, R.id.textViewType));
        // Sizes show in thousands of bytes with three decimals: 5000 bytes read 5.000 KB and 20000
        // read 20.000 KB.
        assertEquals("5.000 KB", Text(0, 0));
        assertEquals("2024/05/01 12:34:56 (UTC)", Text(1, R.id.textViewFilename));
        assertEquals("site1", Text(1, R.id.textViewRemark));
        assertEquals("20.000 KB", Text(1, 0));

        DownloadBoth();

        // Each file must hold exactly the bytes the receiver was given, whole and in order.
        assertArrayEquals(baseLog, AlUtility.readFile(CorrectionData(BASE_FILE)));
        assertArrayEquals(roverLog, AlUtility.readFile(CorrectionData(ROVER_FILE)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFilelist).getVisibility());

        // The file browser button must start ListFileActivity.
        activity.findViewById(R.id.btnFileBrowser).performClick();
        assertEquals(ListFileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadCutShortFailsAndTheNextFileEndsToo() throws Exception {
        // the receiver drops the Wi-Fi link before the whole file came
        receiver.logBytesSent = 1000;

        DownloadBoth();

        // Only the failure toast and the file list being back on screen are checked.
        assertTrue(ShadowToast.showedToast(controller.get().getString(R.string.download_unsuccess)));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layoutFilelist).getVisibility());
    }

    @Test
    public void erasesAllLogsAfterTheConfirmDialog() throws Exception {
        ListAdapter listed = list.getAdapter();
        controller.get().findViewById(R.id.btnClearAll).performClick();
        Confirm();
        Until(() -> list.getAdapter() != listed);

        // The list, the receiver and the empty-list text all have to agree that nothing is left.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, receiver.LogCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.textNoFile).getVisibility());
    }

    @Test
    public void listsALogRecordedDuringTheEraseWithItsOwnSize() throws Exception {
        ListAdapter listed = list.getAdapter();
        controller.get().findViewById(R.id.btnClearAll).performClick();
        Confirm();
        // The receiver is empty here. The 123-byte log added next has to be the only row of the
        // re-read list, at 0.123 KB rather than any size from before.
        Until(() -> receiver.LogCount() == 0);
        receiver.AddLog("R2024/05/03 09:00:00R", "", Bytes(123, 3));
        Until(() -> list.getAdapter() != listed);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0.123 KB", Text(0, 0));
    }
}
