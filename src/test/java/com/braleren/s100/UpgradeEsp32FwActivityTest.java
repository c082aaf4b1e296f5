/*
 * Drives the ESP32 firmware-upgrade screen under Robolectric, using the S100Receiver and a
 * loopback FirmwareServer that serves a 150000-byte pattern at /esp32_fw.bin. setUp binds the
 * command service and fills and publishes the firmware before each test. UpgradeUntilWifiSettings
 * and Done split one upgrade into two halves: the download-and-switch step, then the return from
 * Wi-Fi settings. tearDown releases the activity, service, receiver and server in that order. The
 * tests cover a full transfer, port 5000 held by another socket, an unreachable download server,
 * and the flash-test file check.
 */
package com.braleren.s100;

import static com.braleren.s100.BrowseLogActivityTest.ComeBackFromWifiSettings;
import static com.braleren.s100.BrowseLogActivityTest.Confirm;
import static com.braleren.s100.Host.Until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class UpgradeEsp32FwActivityTest {
    private final S100Receiver receiver = S100Receiver.Start();
    private final byte[] firmware = new byte[150000];
    private ServiceController<SendCommandService> service;
    private FirmwareServer firmwareServer;
    private ActivityController<UpgradeEsp32FwActivity> controller;

    @Before
    public void setUp() throws Exception {
        service = BrowseLogActivityTest.BindService();
        for (int i = 0; i < firmware.length; i++)
            firmware[i] = (byte) (i % 251);
        firmwareServer = new FirmwareServer();
        firmwareServer.Put("/esp32_fw.bin", firmware);
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when a test never built the activity or has already destroyed it, as
        // the port test does, so it is not destroyed twice.
        if (controller != null)
            controller.pause().stop().destroy();
        service.destroy();
        receiver.Stop();
        firmwareServer.Close();
    }

    /** Downloads the firmware and switches the receiver to Wi-Fi; the user then goes to the Wi-Fi settings. */
    private UpgradeEsp32FwActivity UpgradeUntilWifiSettings() throws InterruptedException {
        controller = Robolectric.buildActivity(UpgradeEsp32FwActivity.class).setup();
        UpgradeEsp32FwActivity activity = controller.get();
        // The click has to wait until the next-step button becomes visible.
        Until(() -> activity.findViewById(R.id.btnNextStep).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnNextStep).performClick();
        Confirm();
        return activity;
    }

    private String Done(UpgradeEsp32FwActivity activity) throws InterruptedException {
        ComeBackFromWifiSettings(activity);
        // after the answer to 21/2 the receiver's Wi-Fi is switched off and the screen closes
        Until(activity::isFinishing);
        return ((TextView) activity.findViewById(R.id.textFwDone)).getText().toString();
    }

    @Test
    public void upgradesOnceTheReceiverFetchedTheWholeFirmware() throws Exception {
        UpgradeEsp32FwActivity activity = UpgradeUntilWifiSettings();
        // Waits for the receiver to hold the firmware before coming back from Wi-Fi settings, so
        // Done sees the fetched case.
        Until(() -> receiver.firmware != null);

        assertEquals(activity.getString(R.string.fw_done), Done(activity));
        assertArrayEquals(firmware, receiver.firmware);

        // once the screen is gone, its web server lets go of port 5000
        controller.pause().stop().destroy();
        controller = null;
        // The probe binds only once nothing holds 5000, and try-with-resources closes it at once
        // so the port stays free afterwards.
        Until(() -> {
            try (ServerSocket free = new ServerSocket(5000)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void reportsNotDoneWhenTheReceiverCouldNotFetchTheFirmware() throws Exception {
        // another program holds port 5000, so the app cannot serve the firmware there
        try (ServerSocket other = new ServerSocket(5000)) {
            // The whole upgrade runs inside the try, so port 5000 stays taken throughout and
            // receiver.firmware must stay null.
            UpgradeEsp32FwActivity activity = UpgradeUntilWifiSettings();

            assertEquals(activity.getString(R.string.fw_not_done), Done(activity));
            assertNull(receiver.firmware);
        }
    }

    @Test
    public void closesWithAnErrorWhenTheFirmwareCannotBeDownloaded() throws Exception {
        // the download server cannot be reached
        firmwareServer.Close();
        // The server is closed before the activity is built, so the very first download fails.
        controller = Robolectric.buildActivity(UpgradeEsp32FwActivity.class).setup();
        UpgradeEsp32FwActivity activity = controller.get();

        Until(activity::isFinishing);
        assertEquals(activity.getString(R.string.download_fw_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFlashTestFileThatIsMissingFailsItsCheck() {
        // Each byte is i cast to byte, so values run 0..127, then -128..-1, and repeat every 256
        // bytes.
        byte[] counter = new byte[8192];
        for (int i = 0; i < counter.length; i++)
            counter[i] = (byte) i;
        AlUtility.SaveFileChunk(RuntimeEnvironment.getApplication(), AlUtility.SpecFolder.PolarisGNSS, "flash_test.bin", false, counter, counter.length);

        // The name that was just saved passes the check; a name never saved must fail.
        assertTrue(AlUtility.VerifyFlashTestFile(RuntimeEnvironment.getApplication(), AlUtility.SpecFolder.PolarisGNSS, "flash_test.bin"));
        assertFalse(AlUtility.VerifyFlashTestFile(RuntimeEnvironment.getApplication(), AlUtility.SpecFolder.PolarisGNSS, "missing.bin"));
    }
}
