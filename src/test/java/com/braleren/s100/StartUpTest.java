/*
 * Walks the app's start path. MyBlueTooth lists the receiver as "name|MAC", and a tap on that row
 * starts CheckCompatibilityActivity, which in turn starts TabbedActivity. OpenTabs replays each
 * step by taking the next started intent from the previous activity's shadow and building the
 * named activity from it. The tests then use the tabs, their buttons and the Base tab's recording
 * start.
 */
package com.braleren.s100;

import static com.braleren.s100.Host.Until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with the test instance and stopped in tearDown.
     */
    private final S100Receiver receiver = S100Receiver.Start();
    private CheckCompatibilityActivity checking;
    private Intent tabs;

    @After
    public void tearDown() {
        receiver.Stop();
    }

    /** Lets the app's handlers and threads run until it starts the next activity (at most 20 s). */
    private static Intent NextStarted(Activity activity) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then
        // removes it, so each call returns a newly started intent.
        Until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The app as MyBlueTooth opens it: the user taps the receiver, and CheckCompatibilityActivity opens the tabs. */
    private TabbedActivity OpenTabs() throws InterruptedException {
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Bound before any activity is created, so later bindService calls find its binder.
        Host.Bind(SendCommandService.class);
        MyBlueTooth devices = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
        ListView list = devices.findViewById(R.id.lvDevices);
        // The adapter's items are strings of the form "name|MAC", and the receiver is in the first
        // row.
        assertEquals(S100Receiver.NAME + "|" + S100Receiver.MAC, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        Intent check = NextStarted(devices);
        checking = Robolectric.buildActivity(CheckCompatibilityActivity.class, check).setup().get();
        tabs = NextStarted(checking);
        assertEquals(TabbedActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(1020003, (int) AlUtility.GetCurrentEsp32Ver());
        // visible() attaches the window, so tab selection and view visibility behave as they would
        // on screen.
        return Robolectric.buildActivity(TabbedActivity.class, tabs).setup().visible().get();
    }

    @Test
    public void aTapOnTheReceiverChecksItsVersionAndOpensTheThreeTabs() throws Exception {
        TabbedActivity tabbed = OpenTabs();

        TabLayout tabLayout = tabbed.findViewById(R.id.tabs);
        assertEquals(3, tabLayout.getTabCount());
        // Selecting tab index 1 must show roverContainer and hide baseContainer.
        tabLayout.getTabAt(1).select();
        assertEquals(View.VISIBLE, tabbed.findViewById(R.id.roverContainer).getVisibility());
        assertEquals(View.GONE, tabbed.findViewById(R.id.baseContainer).getVisibility());
        // A tab's "exit the app" goes back to MyBlueTooth.
        shadowOf(checking).receiveResult(tabs, 1042, null);
        // The result code 1042 received from the tabs becomes the check activity's own result
        // code.
        assertEquals(1042, shadowOf(checking).getResultCode());
    }

    @Test
    public void theTabsOpenTheirScreens() throws Exception {
        TabbedActivity tabbed = OpenTabs();

        // Each pair holds a button id and the activity class that its click must start.
        // NextStarted dequeues each intent, so every loop pass reads that button's own start.
        for (Object[] button : new Object[][]{{R.id.btnRoverNtripSettings, NtripClientSettingsActivity.class},
                {R.id.btnBtBaseSetting, NtripServerSetupActivity.class}, {R.id.btnBrowseContents, BrowseLogActivity.class}}) {
            tabbed.findViewById((int) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), NextStarted(tabbed).getComponent().getClassName());
        }
    }

    @Test
    public void aBaseRecordingStartEndsItsBusyDialogWhenTheFreeSpaceQueryGoesUnanswered() throws Exception {
        // Set before OpenTabs, so the free-space query goes unanswered from the start.
        receiver.answersFreeSpace = false;
        TabbedActivity tabbed = OpenTabs();
        BaseFragment base = (BaseFragment) tabbed.getSupportFragmentManager().findFragmentById(R.id.baseContainer);
        View record = tabbed.findViewById(R.id.btnPpkBaseStart);
        // The record button becomes enabled only after the tabs have opened, so it is polled
        // before the click.
        Until(record::isEnabled);

        record.performClick();
        // the Base tab's own busy dialog, not another tab's
        Until(() -> ReflectionHelpers.getField(base, "progressBusy") != null);
        // progressBusy is a private field of BaseFragment and is read by reflection. The dialog is
        // captured once and then polled until it stops showing, without any answer from the
        // receiver.
        Dialog busy = ReflectionHelpers.getField(base, "progressBusy");
        Until(() -> !busy.isShowing());
    }
}
