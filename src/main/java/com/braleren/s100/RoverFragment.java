/*
 * Drives a rover-setup screen that configures a Bluetooth-connected receiver through a bound
 * SendCommandService. Button handlers choose a rover type and start chains of AsyncTasks; each
 * task builds Esp32Command or V9Command frames, clears the shared responseList, sends the frame
 * with Common.SendCommandToBt and checks the reply inside doInBackground. IncomingHandler runs on
 * the main thread, appends incoming frames to responseList and tracks the Bluetooth state in
 * mBTState, which decides whether the start buttons are enabled. A chained task starts the next
 * one from onPostExecute only when it succeeded, and the last step opens an NTRIP client activity,
 * shows an exit dialog or sets the PPK record button blinking. Shared preferences carry the
 * logging flags, update rate and project name between runs; the static readyForV9Command flag
 * records whether the mode handshake has been acknowledged, and every resume binds the service
 * again and re-checks the Bluetooth state.
 */
package com.braleren.s100;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class RoverFragment extends Fragment {

 /**
  * Written to shared preferences in onCreate under the key spelled "minumum_required_esp32_ver";
  * onViewCreated reads it back and compares the stored current version against it to decide
  * whether the PPK project-name row is visible.
  */
 static Integer MINIMUM_REQUIRED_ESP32_VER = 1000002;

 Context mCtx;

    TextView tvDebug;
    /**
     * Reply-to Messenger attached to every command and service message. Its IncomingHandler runs
     * on the main thread, so responses and state changes are handled there while tasks wait on
     * background threads; handleMessage looks up getActivity() again on each message rather than
     * using the constructor argument.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler((TabbedActivity)getActivity()));
    /**
     * Null until onServiceConnected wraps the binder, and set back to null in
     * onServiceDisconnected; doBindService, doUnbindService and doAskBtState send nothing while it
     * is null.
     */
    private Messenger mService = null;
    /**
     * Busy dialog shared by all tasks: startBusyDialog creates it lazily on the UI thread and
     * stopBusyDialog dismisses it and clears the field, so through this field at most one dialog
     * exists and the next start builds a fresh one.
     */
    private CustomProgressDialog progressBusy = null;
    /**
     * Set as soon as bindService is requested, not when the connection arrives; doUnbindService
     * checks it so unbindService is called once per bind, and doAskBtState sends only while it is
     * true.
     */
    boolean mIsBound;
    String mySsid;
    /**
     * Latest Bluetooth state from the service, where 3 means connected. It is volatile because
     * IncomingHandler writes it on the main thread while WaitForBtReady, AskBtStateTask and
     * StopRoverRecordingTask poll it from background threads.
     */
    volatile int mBTState;

    /**
     * True between onResume and onStop; the blink runnable and the AskBtStateTask wait loop both
     * stop at their next check once it turns false.
     */
    boolean bIsAlive;
    /**
     * Frames collected by IncomingHandler. Each command helper clears it right before sending, so
     * the Common reply checks look only at frames that arrived after the command went out;
     * clearing after the send could discard a fast reply.
     */
    ArrayList<Esp32Command.Esp32CommandData> responseList;
    /**
     * Static, so its value outlives a fragment instance. It becomes true when the type-0 handshake
     * is acknowledged; onResume, RebootEsp32Task, SetMuxToNullCommand and ResetReadyForV9Command
     * clear it, and SetupRoverOutputTask0 skips the handshake while it is true.
     */
    static boolean readyForV9Command = false;
    boolean ppkRoverContainsEph = false;

    /**
     * Rover types stored in roverType by the start buttons; SwitchToRoverTask1,
     * SwitchToRoverTask2, SwitchToRoverTask4 and ShowAlertOkToStartRoverPpk branch on them, so a
     * new type needs handling in each of those places.
     */
    static int ROVERTYPE_ROVER_BT_N_CLIENT = 0;
    static int ROVERTYPE_ROVER_BT         = 1;
    static int ROVERTYPE_ROVER_USB         = 2;
    static int ROVERTYPE_ROVER_PPK         = 3;
    static int ROVERTYPE_ROVER_RADIO         = 4;
    int roverType = ROVERTYPE_ROVER_BT_N_CLIENT;


    CheckBox chkPpkRoverContainsEph;

    /**
     * Parsed from the "ntripoperationmode" preference string on each NTRIP start press, so a
     * non-numeric stored string makes Integer.parseInt throw. The value 2 selects the alternate
     * paths in SwitchToRoverTaskAll, AskBtStateTask, SetupOutputFormatRtcm, the RTK table in
     * SwitchToRoverTask0 and the 60-unit survey time in StartRoverPpkTask1.
     */
    public int optMode = 0;

    /**
     * Main-thread Handler created in onViewCreated and used only to schedule
     * TogglePpkIconTimerThread.
     */
    Handler customHandler;
    /**
     * Chooses which drawable the next blink tick shows; every restart resets it to false so
     * blinking begins with rec_red.
     */
    boolean bRecRedToggler = false;
    /**
     * Blinks the PPK record button while "is_logging_rover" is true by swapping rec_red and
     * rec_empty and reposting itself every 700 ms. Once the preference reads false it sets
     * rec_black and stops reposting, so clearing the flag (as SwitchOffRoverPpkTask does) ends the
     * blinking at the next tick; it also stops without touching the button when the button is null
     * or the fragment is no longer alive.
     */
    private Runnable TogglePpkIconTimerThread = new Runnable() {
        public void run() {
            if (null != btnPpkRoverStart && bIsAlive) {
                if (AlUtility.GetAppSharedPreferences().getBoolean("is_logging_rover", false)) {
                    if (bRecRedToggler) {
                        btnPpkRoverStart.setBackground(getResources().getDrawable(R.drawable.rec_empty));
                    }
                    else {
                        btnPpkRoverStart.setBackground(getResources().getDrawable(R.drawable.rec_red));
                    }

                    bRecRedToggler = !bRecRedToggler;
                    customHandler.postDelayed(this, 700);
                } else {
                    if (null != btnPpkRoverStart)
                        btnPpkRoverStart.setBackground(getResources().getDrawable(R.drawable.rec_black));
                }
            }
        }
    };

    /**
     * Only inflates the layout and records the SSID, title and container context; all views are
     * wired in onViewCreated once the hierarchy exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
       View v = inflater.inflate(R.layout.activity_tabbed_rover, container, false);

        mySsid = AlUtility.GetAppSharedPreferences().getString("ssid", "");
        getActivity().setTitle(getResources().getString(R.string.alpha_rover));
        mCtx = container.getContext();

       return v;

    }

    Button btnNtripClientSettings;
    Button btnNtripClientStart;
    Button btnRadioRoverSettings;
    Button btnRadioRoverStart;
    Button btnPpkRoverStart;
    Button btnStartRemoteNtripClientBt;
    Button btnStartRemoteNtripClientUsb;
    Button btnSetupRoverOutput;

    Button imageViewInfo0;
    Button imageViewInfo1;
    Button imageViewInfo2;
    Button imageViewInfo3;

    EditText editPpkRoverProjectName;
    TextView textBtPpkRover;
    LinearLayout linearLayoutPpkNameRover;

    Spinner spinnerUpdateRate;
    /**
     * Selected update rate, one of the values in updateRates; loaded from "update_rate", rewritten
     * whenever the spinner changes, and sent by SwitchToRoverTask1 and SwitchToRoverTaskAll.
     */
    int iUpdateRate;
    /**
     * Wires every button to its task chain, restores the spinner, project name and ephemeris
     * checkbox from preferences, and decides whether the PPK icon should start blinking or the
     * device must first be asked about its logging state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNtripClientSettings = view.findViewById(R.id.btnRoverNtripSettings);
        btnNtripClientSettings.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), NtripClientSettingsActivity.class));
            getActivity().getFragmentManager().popBackStack();
        });

        btnNtripClientStart = view.findViewById(R.id.btnRoverNtripStart);
        // Normal NTRIP start: in mode 2 it resets "debug_mode_step" to 0 and switches at once; in
        // any other mode it switches only when mock locations are enabled and otherwise shows
        // AlUtility's no-mock alert instead.
        btnNtripClientStart.setOnClickListener(v -> {

            optMode = Integer.parseInt(AlUtility.GetAppSharedPreferences().getString("ntripoperationmode", "0"));

            if (optMode == 2) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_peeking_rover", true)
                        .putInt("debug_mode_step", 0).apply();

                roverType = ROVERTYPE_ROVER_BT_N_CLIENT;
                new SwitchToRoverTaskAll().execute();
            } else {
                boolean bMockLocationEnabled = AlUtility.isMockLocationEnabled(getActivity());

                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_peeking_rover", true).apply();
                roverType = ROVERTYPE_ROVER_BT_N_CLIENT;

                if( !bMockLocationEnabled ) {
                    AlUtility.showNoMockAlertAndExit(getContext(), getActivity(), false);
                } else {
                    new SwitchToRoverTaskAll().execute();
                }
            }
        });

        // Long press takes the same route to SwitchToRoverTaskAll but skips the mock-location
        // check and leaves "debug_mode_step" untouched; both branches do the same thing. Returning
        // true consumes the event so the short-click handler does not also run.
        btnNtripClientStart.setOnLongClickListener(v -> {

            optMode = Integer.parseInt(AlUtility.GetAppSharedPreferences().getString("ntripoperationmode", "0"));

            if (optMode == 2) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_peeking_rover", true).apply();

                roverType = ROVERTYPE_ROVER_BT_N_CLIENT;
                new SwitchToRoverTaskAll().execute();
            } else {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_peeking_rover", true).apply();

                roverType = ROVERTYPE_ROVER_BT_N_CLIENT;
                new SwitchToRoverTaskAll().execute();
            }
            return true;
        });

        btnRadioRoverSettings = view.findViewById(R.id.btnRoverUsbRadioSettings);
        btnRadioRoverSettings.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), RadioRoverSettingsActivity.class));
            getActivity().getFragmentManager().popBackStack();
        });

        btnPpkRoverStart = view.findViewById(R.id.btnPpkRoverStart);
        // One button with three outcomes: if rover logging is on it stops it; else if base logging
        // is on it stops the base log first and SwitchOffBasePpkAndStartRoverTask continues into
        // the rover flow; otherwise it starts the rover flow with the free-space query.
        btnPpkRoverStart.setOnClickListener(v -> {
            if( AlUtility.GetAppSharedPreferences().getBoolean("is_logging_rover", false) ) {
                new SwitchOffRoverPpkTask().execute();
            } else if( AlUtility.GetAppSharedPreferences().getBoolean("is_logging_base", false) ) {
                new SwitchOffBasePpkAndStartRoverTask().execute();
            } else {
                roverType = ROVERTYPE_ROVER_PPK;
                new StartRoverPpkTask0().execute();
            }
        });

        btnStartRemoteNtripClientBt = view.findViewById(R.id.btnRover3rdPartyNtripStart);
        // BT and USB rovers share SwitchToRoverTaskMinusOne, which stops any rover log before the
        // V9 setup chain; roverType decides the final dialog in SwitchToRoverTask4.
        btnStartRemoteNtripClientBt.setOnClickListener(v -> {
            roverType = ROVERTYPE_ROVER_BT;
            new SwitchToRoverTaskMinusOne().execute();
        });

        btnStartRemoteNtripClientUsb = view.findViewById(R.id.btnRoverUsbInputStart);
        btnStartRemoteNtripClientUsb.setOnClickListener(v -> {
            roverType = ROVERTYPE_ROVER_USB;
            new SwitchToRoverTaskMinusOne().execute();
        });

        btnRadioRoverStart = view.findViewById(R.id.btnRoverUsbRadioStart);
        // Radio rover uses the same chain as the BT and USB buttons but, like the normal NTRIP
        // start, requires mock locations to be enabled first.
        btnRadioRoverStart.setOnClickListener(v -> {
            boolean bMockLocationEnabled = AlUtility.isMockLocationEnabled(getActivity());
            if( bMockLocationEnabled ) {
                roverType = ROVERTYPE_ROVER_RADIO;
                new SwitchToRoverTaskMinusOne().execute();
            } else {
                AlUtility.showNoMockAlertAndExit(getContext(), getActivity(), false);
            }
        });

        tvDebug = view.findViewById(R.id.tvDebug);

        imageViewInfo0 = view.findViewById(R.id.btnRoverNtripMoreInfo);
        // Each info button passes a demo index to ShowAlert; this one uses 0, and the radio
        // button's -1 hides the demo link.
        imageViewInfo0.setOnClickListener(v -> {
            ShowAlert(getResources().getString(R.string.info0_title),
                    getResources().getString(R.string.info0_message), 0);
        });

        imageViewInfo1 = view.findViewById(R.id.btnRover3rdPartyNtripMoreInfo);
        imageViewInfo1.setOnClickListener(v -> {
            ShowAlert(getResources().getString(R.string.info1_title),
                    getResources().getString(R.string.info1_message), 1);
        });

        imageViewInfo2 = view.findViewById(R.id.btnRoverUsbInputMoreInfo);
        imageViewInfo2.setOnClickListener(v -> {
            ShowAlert(getResources().getString(R.string.info2_title),
                    getResources().getString(R.string.info2_message), 2);
        });

        imageViewInfo3 = view.findViewById(R.id.btnRoverUsbRadioMoreInfo);
        imageViewInfo3.setOnClickListener(v -> {
            ShowAlert(getResources().getString(R.string.info2_1_title),
                    getResources().getString(R.string.info2_1_message), -1);
        });

        String [] updateRateLabels = new String[]{
                "",
                "",
                "",
                "",
                "",
                ""
        };
        // Values parallel to the spinner entries by position; onItemSelected indexes this array
        // with the chosen position, and the search loop below is hard-coded to 6 entries, so both
        // arrays must keep that length.
        final int [] updateRates = new int [] {
                1,
                2,
                4,
                5,
                8,
                10
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.update_rate_spinner, updateRateLabels);
        adapter.setDropDownViewResource(R.layout.update_rate_spinner_drop);

        spinnerUpdateRate = view.findViewById(R.id.spinnerUpdateRate);
        spinnerUpdateRate.setAdapter(adapter);
        iUpdateRate = AlUtility.GetAppSharedPreferences().getInt("update_rate", 1);
        int iPosition = 0;

        // Finds the spinner position of the stored rate; a value not in the table leaves position
        // 0, i.e. rate 1. Example: a stored 5 matches index 3, so the spinner opens on the fourth
        // entry.
        for( int i = 0; i < 6; i++ ) {
            if( updateRates[i] == iUpdateRate ) iPosition = i;
        }

        spinnerUpdateRate.setSelection(iPosition);
        // Each selection writes the rate to preferences immediately, so later tasks and the next
        // visit to this screen use it without any save step.
        spinnerUpdateRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                iUpdateRate = updateRates[position];
                AlUtility.GetAppSharedPreferences().edit().putInt("update_rate", iUpdateRate).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        btnSetupRoverOutput = view.findViewById(R.id.btnSetupRoverOutput);
        btnSetupRoverOutput.setOnClickListener(v -> {
            new SetupRoverOutputTask0().execute();
        });

        // Created before the logging-status check below, because both that branch and
        // CheckPpkLoggingStatusTask post the blink runnable to it.
        customHandler = new Handler();

        // When "is_logging_rover" has never been written, the device is queried for its logging
        // state; otherwise the stored flag alone decides whether blinking starts.
        if( !AlUtility.GetAppSharedPreferences().contains("is_logging_rover") ) {
            new CheckPpkLoggingStatusTask().execute();
        } else {
            if( AlUtility.GetAppSharedPreferences().getBoolean("is_logging_rover", false) ) {
                bRecRedToggler = false;
                customHandler.postDelayed(TogglePpkIconTimerThread, 0);
            }
        }

        editPpkRoverProjectName = view.findViewById(R.id.editRoverPpkName);
        String ppkNameRover = AlUtility.GetAppSharedPreferences().getString("rover_ppk_name", "project1");
        editPpkRoverProjectName.setText(ppkNameRover);

        linearLayoutPpkNameRover = getActivity().findViewById(R.id.linearLayoutPpkNameRover);
        int currentEsp32Ver = AlUtility.GetAppSharedPreferences().getInt("", 0);
        int minimumEsp32Ver = AlUtility.GetAppSharedPreferences().getInt("minumum_required_esp32_ver", 1000001);
        // A version below the stored minimum hides the PPK name row with INVISIBLE, so it keeps
        // its layout space; any equal or higher version shows it.
        if (currentEsp32Ver < minimumEsp32Ver) {
            linearLayoutPpkNameRover.setVisibility(View.INVISIBLE);
        }
        else {
            linearLayoutPpkNameRover.setVisibility(View.VISIBLE);
        }

        textBtPpkRover = view.findViewById(R.id.textBtPpkRover);
        textBtPpkRover.setText(getResources().getString(R.string.bt_ppk_rover));

        chkPpkRoverContainsEph = view.findViewById(R.id.chkPpkRoverContainsEph);
        // The checkbox starts from the stored choice and writes every change back at once;
        // StartRoverPpkTask0 saves it again before the PPK start chain reads ppkRoverContainsEph.
        ppkRoverContainsEph = AlUtility.GetAppSharedPreferences().getBoolean("ppk_rover_contains_epheris", false);
        chkPpkRoverContainsEph.setChecked(ppkRoverContainsEph);
        chkPpkRoverContainsEph.setOnCheckedChangeListener((checkBox, b) -> {
            ppkRoverContainsEph = checkBox.isChecked();
            AlUtility.GetAppSharedPreferences().edit().putBoolean("ppk_rover_contains_epheris", ppkRoverContainsEph).apply();
        });

        // A pending constellation restore is retried on each view creation until
        // RestoreConstellationsTask gets an ack and clears the flag.
        if( AlUtility.GetAppSharedPreferences().getBoolean("need_to_restore_current_constellation", false)) {
            new RestoreConstellationsTask().execute();
        }

        // Sets button states from whatever mBTState holds before the first state report; with the
        // initial 0 every start button is greyed and disabled. onResume calls it again.
        ShowOrHideButtonsAccordingToBtUsbSwitch();
    }

    /**
     * Builds the info dialog on the UI thread from the alert_dialog layout. iDemo 0 to 4 links the
     * "Demo Video" text to the matching demo_link resource, any other non-negative value leaves it
     * as plain text, and a negative value hides it; LinkMovementMethod makes the link clickable.
     */
    void ShowAlert(String title, String message, int iDemo) {
        getActivity().runOnUiThread(() -> {

            LayoutInflater linf = LayoutInflater.from(getActivity());
            final View layout = linf.inflate(R.layout.alert_dialog, null);

            TextView textView = layout.findViewById(R.id.demo);
            // The span range 0 to 10 covers the whole ten-character text, so the entire label is
            // the link.
            SpannableString ss = new SpannableString(String.format("Demo Video"));

            if( iDemo < 0) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                switch (iDemo) {
                    case 0:
                        ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link0)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 1:
                        ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link1)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 2:
                        ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link2)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 3:
                        ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link3)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 4:
                        ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link4)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    default:
                        break;

                }
            }
            textView.setText(ss);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView textViewMessage = layout.findViewById(R.id.message);
            textViewMessage.setText(message);

            @SuppressLint("ResourceType") AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.bulb);
            ad.setTitle(title);
            ad.setView(layout);
            ad.setPositiveButton(R.string.ok, (dialog, which) -> {});
            ad.show();
        });
    }

    /**
     * Confirmation shown after the free-space query. OK continues to StartRoverPpkTask1, except
     * that a PPK rover with a rate above 1 first gets the 1 Hz warning; cancel ends the flow with
     * nothing sent.
     */
    void ShowAlertOkToStartRoverPpk(String title, String message) {
        getActivity().runOnUiThread(() -> {
            @SuppressLint("ResourceType") AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.bulb);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setPositiveButton(R.string.ok, (dialog, which) -> {

                if( roverType == ROVERTYPE_ROVER_PPK && iUpdateRate > 1 ) {
                    ShowAlert1HzToStartRoverPpk(getResources().getString(R.string.free_space),
                            getResources().getString(R.string.ppk_1hz_warning));
                } else {
                    new StartRoverPpkTask1().execute();
                }
            });
            ad.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {});
            ad.show();
        });
    }

    /**
     * Second confirmation for a PPK start at a rate above 1; OK starts StartRoverPpkTask1 and
     * cancel drops the whole start.
     */
    void ShowAlert1HzToStartRoverPpk(String title, String message) {
        getActivity().runOnUiThread(() -> {
            @SuppressLint("ResourceType") AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.bulb);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setPositiveButton(R.string.ok, (dialog, which) -> {
                new StartRoverPpkTask1().execute();
            });
            ad.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {});
            ad.show();
        });
    }

    /**
     * Informational dialog used for failures such as a rejected start-log command; OK only closes
     * it.
     */
    void ShowAlertOkToDoNothing(String title, String message) {
        getActivity().runOnUiThread(() -> {
            @SuppressLint("ResourceType") AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.bulb);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            ad.show();
        });
    }

    /**
     * Has no cancel button: OK starts a new AskBtStateTask, so the user can retry the wait after
     * restarting the device.
     */
    void ShowAlertOkToAskBtState(String title, String message) {
        getActivity().runOnUiThread(() -> {
            @SuppressLint("ResourceType") AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.bulb);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setPositiveButton(R.string.ok, (dialog, which) -> {
                new AskBtStateTask().execute();
            });

            ad.show();
        });
    }

    /**
     * OK sets activity result 1042 and finishes the activity; cancel leaves the screen open with
     * the rover already configured.
     */
    void ShowAlertOkToExitApp(String title, String message) {
        getActivity().runOnUiThread(() -> {

            @SuppressLint("ResourceType") AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.bulb);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setPositiveButton(R.string.ok, (dialog, which) -> {

                getActivity().setResult(1042);
                getActivity().finish();
            });
            ad.setNegativeButton(R.string.cancel, (dialog, which) -> {

            });

            ad.show();
        });

    }

    /**
     * Sleeps one second before clearing bIsAlive and unbinding. Clearing bIsAlive lets the blink
     * runnable and the AskBtStateTask loop end at their next check, and unbinding here pairs with
     * the bind in every onResume.
     */
    @Override
    public void onStop() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        bIsAlive = false;
        doUnbindService();
        super.onStop();
    }

    /**
     * Sets activity result 1043 as the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        getActivity().setResult(1043);
        super.onDestroy();
    }

    /**
     * Creates responseList before any view or task exists, and stores the minimum version before
     * onViewCreated reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        responseList = new ArrayList<>();

        AlUtility.GetAppSharedPreferences().edit().putInt("minumum_required_esp32_ver", MINIMUM_REQUIRED_ESP32_VER).apply();

        String permissions[] = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // If either storage permission is missing, both are requested together with request code
        // 100 and onCreate returns.
        for( String perm : permissions ) {
            if( getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED ) {
                requestPermissions(permissions, 100);
                return;
            }
        }

        String writePermissions[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        String perm = writePermissions[0];
        if( getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED ) {
            requestPermissions(writePermissions, 101);
        }
    }

    /**
     * Order matters: readyForV9Command is cleared so the next flow repeats the handshake, buttons
     * are set from the last known state, then the service is bound and AskBtStateTask waits for
     * state 3.
     */
    @Override
    public void onResume() {
        bIsAlive = true;
        readyForV9Command = false;
        ShowOrHideButtonsAccordingToBtUsbSwitch();
        super.onResume();

        doBindService();
        new AskBtStateTask().execute();
    }

    /**
     * Settings buttons are enabled in every state; the five start buttons get their active style
     * only when mBTState is 3 and are greyed and disabled otherwise.
     */
    void ShowOrHideButtonsAccordingToBtUsbSwitch() {
        btnNtripClientSettings.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_settings_style));
        btnNtripClientSettings.setEnabled(true);
        btnRadioRoverSettings.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_settings_style));
        btnRadioRoverSettings.setEnabled(true);

        // 3: Bluetooth connected
        if( mBTState == 3 ) {
            btnNtripClientStart.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_play_style));
            btnNtripClientStart.setEnabled(true);
            btnRadioRoverStart.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_play_style));
            btnRadioRoverStart.setEnabled(true);

            boolean bStatus = AlUtility.GetAppSharedPreferences().getBoolean("is_logging_rover", false);

            // While connected and rover logging is on, the record icon is left to the blink
            // runnable instead of being set to rec_black.
            if( bStatus ) {
                bRecRedToggler = false;
                customHandler.postDelayed(TogglePpkIconTimerThread, 0);
            } else {
                btnPpkRoverStart.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rec_black));
                btnPpkRoverStart.setEnabled(true);
            }
            btnPpkRoverStart.setEnabled(true);
            btnStartRemoteNtripClientBt.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_play_style));
            btnStartRemoteNtripClientBt.setEnabled(true);
            btnStartRemoteNtripClientUsb.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_play_style));
            btnStartRemoteNtripClientUsb.setEnabled(true);
        } else {
            btnNtripClientStart.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.play_grey));
            btnNtripClientStart.setEnabled(false);
            btnRadioRoverStart.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.play_grey));
            btnRadioRoverStart.setEnabled(false);
            btnPpkRoverStart.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rec_grey));
            btnPpkRoverStart.setEnabled(false);
            btnStartRemoteNtripClientBt.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.play_grey));
            btnStartRemoteNtripClientBt.setEnabled(false);
            btnStartRemoteNtripClientUsb.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.play_grey));
            btnStartRemoteNtripClientUsb.setEnabled(false);
        }
    }

    /**
     * Mode handshake sent before V9 commands: an Esp32Command of type 0 with length 5 and no
     * payload bytes. All callers are doInBackground methods, and the reply it checks is added to
     * responseList by IncomingHandler on the main thread; the outcome is also stored in the static
     * readyForV9Command.
     */
    public boolean PrepareForV9Command() {
        System.out.println("=====PrepareForV9Command");
        Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(0, (byte) 1, 5,
                new byte[] {});
        responseList.clear();

        Common.SendCommandToBt(command.parameters, mService, inMessenger);
        readyForV9Command = Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList);

        return readyForV9Command;
    }

    /**
     * Dispatches service messages by what code: 14 carries a response frame, 13 pops the back
     * stack, 205 reports a Bluetooth state change, 3 is read and ignored, and 0 means the service
     * thread ended.
     */
    class IncomingHandler extends Handler
    {
        private final WeakReference<TabbedActivity> mTarget;

        /**
         * Track how many state-2 reports arrive less than 5 seconds apart; see the 205 branch
         * below.
         */
        Long tsLastTime = System.currentTimeMillis() / 1000;
        int counter = 0;

        IncomingHandler(TabbedActivity target) {
            mTarget = new WeakReference<TabbedActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while the fragment has no activity are dropped, because every
            // branch touches views or the activity.
            TabbedActivity target = (TabbedActivity) getActivity();

            if( null != target ) {
                switch (msg.what) {
                    case 14:
                        // response data from the device
                        Bundle bundle = msg.getData();
                        byte[] bytes = bundle.getByteArray("data");

                        // The raw frame is parsed and appended for whichever task is waiting on
                        // responseList; any received frame also re-enables four of the start
                        // buttons.
                        Esp32Command.Esp32CommandData response = new Esp32Command.Esp32CommandData(bytes, bytes.length);

                        responseList.add(response);

                        btnNtripClientStart.setTextColor(getResources().getColor(R.color.colorText));
                        btnNtripClientStart.setEnabled(true);
                        btnRadioRoverStart.setTextColor(getResources().getColor(R.color.colorText));
                        btnRadioRoverStart.setEnabled(true);
                        btnPpkRoverStart.setTextColor(getResources().getColor(R.color.colorText));
                        btnPpkRoverStart.setEnabled(true);
                        btnStartRemoteNtripClientBt.setTextColor(getResources().getColor(R.color.colorText));
                        btnStartRemoteNtripClientBt.setEnabled(true);

                        break;
                    case 13:
                        Log.d("","will restart");
                        getActivity().getFragmentManager().popBackStack();
                        break;

                    case 205:
                        // Bluetooth state changed
                        System.out.println("=====SendCommandService.MSG_BT_STATE_CHANGED===");
                        Bundle data = msg.getData();
                        // data.get returns Object, so the cast unboxes and the "BtState" entry
                        // must hold an Integer.
                        mBTState = (int) data.get("BtState");
                        // A state-2 report less than 5 s after the previous one raises counter, a
                        // slower one resets it, and a count above 3 resets it to 0. Example: with
                        // the handler created at second 0, reports at seconds 1, 3, 5 and 7 give
                        // 1, 2, 3, then 4, which is reset to 0.
                        if( mBTState == 2 ) {

                            Long tsLong = System.currentTimeMillis()/1000;
                            if( tsLong - tsLastTime < 5 ) {
                                counter++;
                            } else {
                                counter = 0;
                            }
                            tsLastTime = tsLong;
                            if( counter > 3) {
                                counter = 0;
                            }
                        }

                        // On connection all start buttons and the output setup button are enabled.
                        if( mBTState == 3 ) {
                            btnNtripClientStart.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
                            btnNtripClientStart.setEnabled(true);
                            btnRadioRoverStart.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
                            btnRadioRoverStart.setEnabled(true);
                            btnPpkRoverStart.setBackground(getResources().getDrawable(R.drawable.rec_black));
                            btnPpkRoverStart.setEnabled(true);
                            btnStartRemoteNtripClientBt.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
                            btnStartRemoteNtripClientBt.setEnabled(true);
                            btnStartRemoteNtripClientUsb.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
                            btnStartRemoteNtripClientUsb.setEnabled(true);
                            btnSetupRoverOutput.setTextColor(getResources().getColor(R.color.colorText));
                            btnSetupRoverOutput.setEnabled(true);

                            // The "need_to_stop_log" flag is cleared right after the stop task is
                            // started, before its command has been acknowledged, so a failed stop
                            // is not retried automatically.
                            if( AlUtility.GetAppSharedPreferences().getBoolean("need_to_stop_log", false)) {
                                new StopRoverRecordingTask().execute();
                                AlUtility.GetAppSharedPreferences().edit().putBoolean("need_to_stop_log", false).apply();
                            }
                        }

                        Log.d("", String.format("BT State = %d",mBTState));
                        break;

                    case 3:
                        msg.getData();
                        break;

                    // Unbinds and stops the service so the fragment does not keep sending to a
                    // service whose thread has ended.
                    case 0:
                        // the service thread has ended
                        informOfServiceThreadSuicide();
                        break;
                }
            }
        }
    }

    /**
     * Divides by 1024 up to three times, stopping once the value is below 1024, then inserts a
     * comma every three digits; integer division drops fractions. Example: 5,000,000 becomes 4,882
     * after one division and 4 after the second, returning "4"; 1,048,575 becomes 1,023 and
     * returns "1,023".
     */
    public static String formatSize(long v) {
        String desc = null;

        if (v < 1024) {
        } else {
            v = v / 1024;
            if (v < 1024) {
            } else {
                v = v / 1024;
                if (v < 1024) {
                } else {
                    v = v / 1024;
                }
            }
        }

        StringBuilder sb = new StringBuilder(Long.toString(v));
        // Inserts from the right so earlier inserts do not shift later positions: "1023" gets a
        // comma at index 1, and a seven-digit value gets commas at 4 and then 1.
        for (int i = sb.length() - 3; i > 0; i -= 3)
            sb.insert(i, ',');

        if( null != desc )
            sb.append(desc);

        return sb.toString();
    }

    /**
     * Asks the service for its Bluetooth state and waits for state 3 while the fragment is alive;
     * the result is always true.
     */
    public class AskBtStateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start AskBtStateTask");

            try {
                // doAskBtState sends nothing until onServiceConnected has set mService, so this
                // pause gives the bind started in onResume time to complete.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            doAskBtState();
            int ii = 0;
            // Polls every 500 ms; after ten sleeps (about 5 s) without state 3 the eleventh pass
            // shows the restart dialog, whose OK starts a fresh AskBtStateTask.
            while( mBTState != 3 && bIsAlive ) {
                ii++;
                System.out.println("mBTState = " + mBTState);
                if( ii > 10) {
                    ShowAlertOkToAskBtState(getResources().getString(R.string.action_required),
                            getResources().getString(R.string.restart_device));
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }
        /**
         * In mode 2 with "debug_mode_step" at 1, the state check advances the step to 2 and reruns
         * SwitchToRoverTaskAll, which at step 2 takes its alternate command sequence.
         */
        protected void onPostExecute(final Boolean success) {
            if( optMode == 2 && AlUtility.GetAppSharedPreferences().getInt("debug_mode_step", 0) == 1 ) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_peeking_rover", true)
                        .putInt("debug_mode_step", 2).apply();
                roverType = ROVERTYPE_ROVER_BT_N_CLIENT;
                new SwitchToRoverTaskAll().execute();
            }
        }

    }

    /**
     * true sends the 17-byte table, false sends the disable payload instead; the caller shown,
     * SwitchToRoverTaskAll's step-2 path, passes false.
     */
    boolean SetupRawOutputFormat(boolean bEnable) {
        byte[] params = {
                0x20,       // 0 ID
                0x01,       // 1 Version
                0,          // 2 Reserved
                0,          // 3 Reserved
                1,          // 4 Enable Output
                0,          // 5 Terrestrial
                0,          // 6 SBAS
                0,          // 7 GALILEO
                0,          // 8 Reserved
                0,          // 9 QZSS
                0,          // 10 Reserved
                0,          // 11 Reserved
                0,          // 12 Reserved
                0,         // 13 Reserved
                0,          // 14 Reserved
                0,          // 15 Reserved
                1           // 16
        };

        byte[] disable = {};

        V9Command v9Command = new V9Command(bEnable ? params : disable);
        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    boolean SetupOutputFormatRtcm() {
        byte[] params = {};

        byte[] disable = {};

        // Mode 2 picks the disable payload; every other mode sends params.
        V9Command v9Command = new V9Command(optMode == 2 ? disable : params);
        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * Sends one of two 37-byte tables that share their first two id bytes. Only iWhich 2 selects
     * altParams; every other value, including the 0 and 1 that SwitchToRoverTask0 can pass as
     * optMode, sends params.
     */
    boolean SetupRtkOptFunction(int iWhich) {
        byte[] params = {
                0x6A,       // 0 0x6A
                0x06,       // 1 0x06
                0,          // 2 dgps
                0,          // 3 sol4 fixratio
                0,          // 4 dgpscorr
                0,          // 5 float_amb
                0x07,       // 6
                (byte) 0xD0,        // 7
                0,          // 8
                0,          // 9
                0x00,       // 10
                0x1E,       // 11
                0,          // 12
                0,          // 13
                0,          // 14
                0,          // 15
                0,          // 16
                0,          // 17
                0,          // 18
                0,          // 19
                0,          // 20
                0,          // 21
                0,          // 22
                0,          // 23
                0,          // 24
                0,          // 25
                0,          // 26
                0,          // 27
                0,          // 28
                0,          // 29
                0,          // 30
                0,          // 31
                0,          // 32
                0,          // 33
                0,          // 34
                0,          // 35
                1,          // 36
        };

        byte[] altParams = {
                0x6A,       // 0 0x6A
                0x06,       // 1 0x06
                0x01,          // 2 dgps
                0x01,          // 3 sol4 fixratio
                0,          // 4 dgpscorr
                0,          // 5 float_amb
                0,       // 6
                0x3C,        // 7
                0,          // 8
                0,          // 9
                0x00,       // 10
                0x1E,       // 11           30
                0,          // 12
                0,          // 13
                0,          // 14
                0,          // 15
                0,          // 16
                0,          // 17
                0,          // 18
                0,          // 19
                0,          // 20
                0,          // 21
                0,          // 22
                0,          // 23
                0,          // 24
                0,          // 25
                0,          // 26
                0,          // 27
                0,          // 28
                0,          // 29
                0,          // 30
                0,          // 31
                0,          // 32
                0,          // 33
                0,          // 34
                0,          // 35
                0,          // 36
        };

        V9Command v9Command = new V9Command(iWhich == 2 ? altParams : params);
        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * Three-byte V9 payload: id 0x0E, the rate cast to a byte and a measurement ratio of 1; the
     * spinner's rates of 1 to 10 fit in the byte unchanged.
     */
    boolean SetupUpdateRate(int iRate) {
        byte[] params = {
                0x0E,       // 0 id
                (byte) iRate,       // 1 update rate
                1,          // 2 Measurement Ratio
        };

        V9Command v9Command = new V9Command(params);
        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);

        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    boolean SetupTempLicense() {
        byte[] params = {};
         V9Command v9Command = new V9Command(params);
         responseList.clear();
        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * Five-byte payload with the interval and selector cast to bytes; values above 255 keep only
     * their low 8 bits.
     */
    boolean SetupPstiInterval(int iInterval, int iWhich) {
        byte[] paramsNmea = {
                0x64,       // 0 id
                0x21,       // 1
                (byte) iInterval,   // 2 Interval
                (byte) iWhich,      // 3
                0
        };
        V9Command v9Command = new V9Command(paramsNmea);
        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * 21-byte payload: the mode, one ASCII tag character, then the current time formatted as
     * "yyyy/MM/dd HH:mm:ss" in GMT at offsets 2 to 20. SwitchToRoverTask calls it with 0 and 'R'
     * to stop the rover log.
     */
    boolean SetupPpkMode(int iMode, char cMode) {
        byte[] params = new byte[21];

        params[0] = (byte)iMode;
        params[1] = (byte)cMode;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // TimeZone.getTimeZone returns the GMT zone for any id it cannot resolve, so the timestamp
        // is formatted in GMT either way.
        TimeZone tz = TimeZone.getTimeZone("gmt");
        sdf.setTimeZone(tz);
        Date date = new Date();
        // The pattern produces 19 characters, exactly filling offsets 2 to 20 of the 21-byte
        // buffer.
        System.arraycopy(sdf.format(date).getBytes(), 0, params, 2, 19);

        Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(7, (byte) 1, 21,
                params);
        responseList.clear();

        Common.SendCommandToBt(command.parameters, mService, inMessenger);
        return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList);
    }

    /**
     * Returns "-3" when no packet arrived, "-2" when only one did, "0" when the decoded end-date
     * fields are all zero, "-1" when any decoded field is out of range, and otherwise either the
     * "Valid through" text or "-2".
     */
    String QueryLicense() {
        byte[] params = {};

        V9Command v9Command = new V9Command(params);

        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        ArrayList<byte[]> list = Common.GetV9ResponseWithOutput(responseList);

        if( list.size() == 1) return "-2";

        if( list.size() == 0) return "-3";

        byte [] returnAck = list.get(0);
        byte [] returnInfo = list.get(1);

        if( returnAck[4] != (byte)-125 ||
                returnAck[5] != params[0] ||
                returnAck[6] != params[1] ||
                returnAck[7] != params[2]	) return "-2";

        byte [] keys = new byte[10];
        // Ten key bytes start at offset 7 of the info packet; indexes 2 to 4 and 5 to 7 of the
        // decoded result are range-checked below.
        System.arraycopy(returnInfo, 7, keys, 0, 10);

        byte [] theXor = new byte[10];
        // After the cast only the low 8 bits matter, so each byte is XORed with 0xAA. Example: key
        // byte 0xAB becomes 0x01.
        for( int i = 0; i < 10; i++)
            theXor[i] = (byte)(keys[i] ^ 0xFFFFFFAA);

        System.out.println("keys = " + Common.ByteArrayToHexString(keys));
        System.out.println("XORED keys = " + Common.ByteArrayToHexString(theXor));

        // Bytes 5 to 7 act as year, month and day of the end date; all three at zero returns "0"
        // before any range check.
        if( theXor[5] == 0 && theXor[6] == 0 && theXor[7] == 0)
            return "0";

        // Years must be 1 to 98, months 1 to 12 and days 1 to 31; Java bytes are signed, so any
        // value above 127 appears negative and fails.
        if( theXor[2] <= 0 || theXor[2] >= 99 ) return "-1";
        if( theXor[3] < 1 || theXor[3] > 12) return "-1";
        if( theXor[4] < 1 || theXor[4] > 31) return "-1";
        if( theXor[5] <= 0 || theXor[5] >= 99 ) return "-1";
        if( theXor[6] < 1 || theXor[6] > 12) return "-1";
        if( theXor[7] < 1 || theXor[7] > 31) return "-1";

        Date now = new Date();
        String s1 = null;
        String s2 = null;
        String s3 = null;
        // Pads each field to two digits. Example: month 3 becomes "03" and day 12 stays "12", so
        // the text reads 20yy/03/12.
        if( theXor[5] > 9)
            s1 = Integer.toString(theXor[5]);
        else
            s1 = "0" + Integer.toString(theXor[5]);
        if( theXor[6] > 9)
            s2 = Integer.toString(theXor[6]);
        else
            s2 = "0" + Integer.toString(theXor[6]);
        if( theXor[7] > 9)
            s3 = Integer.toString(theXor[7]);
        else
            s3 = "0" + Integer.toString(theXor[7]);

        String s = "20" + s1 + "/" + s2 + "/" + s3 + "";
        String s0 = "Valid through 20" + s1 + "/" + s2 + "/" + s3;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = now;
        try {
            date = sdf.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing fails, date stays equal to now, and since a date is not after itself the
        // method returns "-2".
        if( date.after(now))
            return s0;
        return "-2";
    }

    /**
     * Waits up to 10 s for Bluetooth, then asks the device which log is running with an
     * Esp32Command of type 8.
     */
    public class CheckPpkLoggingStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            startBusyDialog();

            WaitForBtReady();

            System.out.println("=====Start CheckPpkLoggingStatusTask");

            byte[] paramArray = {};

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(8, (byte) 2, 0,
                    paramArray);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            byte[] bytes = Common.GetEsp32Response(command, responseList);

            // A missing or shorter-than-11-byte reply returns false and leaves the preference
            // unset, so the next onViewCreated asks again.
            if( bytes == null || bytes.length < 11 ) return false;

            // Index 9 equal to 1 with 'R' at index 10 means the rover log is running; any other
            // reply of valid length records that it is not.
            if( bytes[9] == 1 && bytes[10] == (byte) 'R') {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", true).apply();
            } else {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
            }

            return true;
        }
        /**
         * On success, blinking starts only when the rover log is running; the busy dialog is
         * closed either way.
         */
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();

            if( success ) {
                boolean bStatus = AlUtility.GetAppSharedPreferences().getBoolean("is_logging_rover", false);

                if( bStatus ) {
                    bRecRedToggler = false;
                    customHandler.postDelayed(TogglePpkIconTimerThread, 0);
                }
            }
        }
    }

    /**
     * Pauses two seconds, performs the handshake, then sends a V9 payload whose fourth byte is the
     * stored "current_constellation" (default 15) truncated to a byte.
     */
    public class RestoreConstellationsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start RestoreConstellationsTask");

            startBusyDialog();

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if( !PrepareForV9Command() ) return false;

            byte[] params1 = {
                    0x64,
                    0x19,
                    0,
                    Integer.valueOf(AlUtility.GetAppSharedPreferences().getInt("current_constellation", 15)).byteValue(),
                    1
            };

            V9Command v9Command = new V9Command(params1);
            responseList.clear();

            Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
            return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
        }

        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();

            // The restore flag is cleared only on an ack, so a failed restore is tried again on
            // the next onViewCreated.
            if( success ) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("need_to_restore_current_constellation", false).apply();
            }
        }
    }

    /**
     * onPreExecute runs on the main thread and saves the project name and ephemeris choice before
     * any background work, so StartRoverPpkTask1 later reads the name from preferences.
     */
    public class StartRoverPpkTask0 extends AsyncTask<Void, Void, Long> {
        protected void onPreExecute() {
            super.onPreExecute();

            AlUtility.GetAppSharedPreferences().edit().putString("rover_ppk_name", editPpkRoverProjectName.getText().toString())
                    .putBoolean("ppk_rover_contains_epheris", ppkRoverContainsEph)
                    .apply();
        }
        @Override
        protected Long doInBackground(Void... params) {
            System.out.println("=====Start StartRoverPpkTask0=====");

            startBusyDialog();

            byte[] params1 = {};

            // Type 2 query with no payload, answered with the device's free storage.
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(14, (byte) 2, 0,
                    params1);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            byte[] esp32Response = Common.GetEsp32Response(command, responseList);

            // Accepted only when the reply has at least 13 bytes and index 6 is 0x04; indexes 9 to
            // 12 form a big-endian unsigned 32-bit count. Example: 00 01 00 00 gives 65,536, which
            // formatSize shows as "64". Any other reply returns -1.
            if (esp32Response != null && esp32Response.length >= 13 && (0xFF & esp32Response[6]) == 0x04) {
                long lFreeSpace = (0xFF & esp32Response[9]) * 0x1000000L +
                        (0xFF & esp32Response[10]) * 0x10000L +
                        (0xFF & esp32Response[11]) * 0x100L +
                        (0xFF & esp32Response[12]);
                return lFreeSpace;
            }

            return (long) (-1);
        }
        /**
         * A negative result ends the flow without a message; otherwise the size is shown and the
         * user confirms before logging starts.
         */
        protected void onPostExecute(final Long lFreeSpace) {
            stopBusyDialog();

            if( lFreeSpace < 0) return;

            ShowAlertOkToStartRoverPpk(getResources().getString(R.string.free_space),
                    getResources().getString(R.string.free_space_detailed0) + " " + formatSize(lFreeSpace) + " " + getResources().getString(R.string.free_space_detailed1));
        }
    }

    /**
     * Whole PPK start sequence on one background thread: wait for Bluetooth, handshake, RTCM
     * output setup, a 1.2 s pause, up to five RTK mode queries, RTK mode setup, a 3 s pause, the
     * start-log command and a status query. Returns -1 when a setup or status step fails, -3 when
     * the start-log command is not acknowledged, and 0 on success.
     */
    public class StartRoverPpkTask1 extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            System.out.println("=====Start StartRoverPpkTask1=====");

            startBusyDialog();

            WaitForBtReady();

            if( !PrepareForV9Command() ) return (long) -1;

            if( !SetupRtcmOutputFormat(1, 0, ppkRoverContainsEph) ) return (long) -1;

            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 60 in mode 2 and 2000 otherwise, passed to SetupRtkMode as its survey-in time.
            int surveyInTime = optMode == 2 ? 60 : 2000;

            // query the RTK mode up to 5 times until it answers
            int iCounter = 5;
            byte[] bytes = null;
            // Stops at the first non-null reply, or after five null replies; either way the setup
            // continues.
            while(iCounter != 0 ) {
                bytes = QueryRtkOptMode();
                if (null != bytes) {
                    iCounter = 0;
                } else {
                    iCounter--;
                }
            }

            if( !SetupRtkMode(0, 1, surveyInTime, 0, 0, 0) ) return (long) -1;

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 37 bytes: flag 1 and 'R' at indexes 0 and 1, the GMT timestamp at 2 to 20, and up to
            // 16 name bytes from index 21.
            byte[] paramsRover = new byte[37];

            paramsRover[0] = 1;
            paramsRover[1] = 'R';
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("gmt");
            sdf.setTimeZone(tz);
            Date date = new Date();
            System.arraycopy(sdf.format(date).getBytes(), 0, paramsRover, 2, 19);

            Esp32Command.Esp32CommandData command = null;

            if( AlUtility.IsSupportedEsp32() ) {
                String nameRover = "" + AlUtility.GetAppSharedPreferences().getString("rover_ppk_name", "GPS");
                // the name's bytes are cut to the command's 16-byte field
                int nameLength = Math.min(nameRover.getBytes().length, paramsRover.length - 21);
                // Example: "project1" is 8 bytes, so the command length is 29; a 20-byte name is
                // cut to 16 bytes and the length becomes 37.
                System.arraycopy(nameRover.getBytes(), 0, paramsRover, 21, nameLength);

                command = new Esp32Command.Esp32CommandData(7, (byte) 1, nameLength + 21,
                        paramsRover);
            } else {
                // Without a supported version the name is left out and the command carries only
                // the first 21 bytes.
                command = new Esp32Command.Esp32CommandData(7, (byte) 1, 21,
                        paramsRover);
            }
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            if( !Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList)) {
                return (long) -3;
            }

            {
                // The same buffer is sent as a type 8 status query, and the reply is read as in
                // CheckPpkLoggingStatusTask to set "is_logging_rover".
                Esp32Command.Esp32CommandData statusCommand = new Esp32Command.Esp32CommandData(8, (byte) 2, 37,
                        paramsRover);
                responseList.clear();

                Common.SendCommandToBt(statusCommand.parameters, mService, inMessenger);
                byte[] statusResponse = Common.GetEsp32Response(statusCommand, responseList);

                if (statusResponse == null || statusResponse.length < 11) return (long) -1;

                if (statusResponse[9] == 1 && statusResponse[10] == 'R') {
                    AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", true).apply();
                } else {
                    AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
                }
            }

            return (long) 0;
        }
        /**
         * -1 and -2 end silently, -3 shows the file-name dialog, and 0 starts the blinking icon
         * only when the status query confirmed rover logging.
         */
        protected void onPostExecute(final Long result) {
            stopBusyDialog();

            if( result == -1 || result == -2 ) return;

            if( result == -3 ) {
                ShowAlertOkToDoNothing(getResources().getString(R.string.filename_insufficient_title), getResources().getString(R.string.filename_insufficient_message));
                return;
            }

            boolean bIsLoggingRover = AlUtility.GetAppSharedPreferences().getBoolean("is_logging_rover", false);
            if( bIsLoggingRover ) {
                bRecRedToggler = false;
                customHandler.postDelayed(TogglePpkIconTimerThread, 0);
            }
        }
    }

    /**
     * First step of the output setup: performs the handshake unless it is already done, and starts
     * SetupRoverOutputTask1 only on success.
     */
    public class SetupRoverOutputTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns before startBusyDialog, so no dialog is shown; SetupRoverOutputTask1 still
            // calls stopBusyDialog, which does nothing when the field is null.
            if( readyForV9Command ) return readyForV9Command;

            startBusyDialog();

            System.out.println("=====Start SetupRoverOutputTask0");

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(0, (byte) 1, 5,
                    new byte[] {});
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            readyForV9Command = Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList);

            return readyForV9Command;
        }
        protected void onPostExecute(final Boolean success) {
            if( success ) {
                new SetupRoverOutputTask1().execute();
            }
        }
    }

    /**
     * Sends the update rate in a V9 command and, only on its ack, resets the mux with
     * SetMuxToNullCommand; the toast reports the combined result.
     */
    public class SetupRoverOutputTask1 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SetupRoverOutputTask1");

            byte[] params1 = {};
            params1[1] = (byte) iUpdateRate;

            V9Command v9Command = new V9Command(params1);
            responseList.clear();
            boolean bSuccess = false;

            Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
            bSuccess = Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);

            // SetMuxToNullCommand also clears readyForV9Command, so pressing the output button
            // again repeats the handshake.
            if( bSuccess ) {
                bSuccess = SetMuxToNullCommand();
            }

            return bSuccess;
        }
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();
            Toast toast= success ? Toast.makeText(getActivity(), getResources().getString(R.string.config_rover_output_success), Toast.LENGTH_LONG) :
                    Toast.makeText(getActivity(), getResources().getString(R.string.config_rover_output_fail), Toast.LENGTH_LONG);
            toast.show();

        }
    }

    /**
     * Sends the 0x6A 0x07 query and returns 39 bytes of the reply, or null on any failure.
     */
    byte[] QueryRtkOptMode() {
        byte[] params = {
                0x6A,
                0x07,
        };
        byte[] returnParams = null;
        ArrayList<byte[]> outputAndResponse;

        try {

            V9Command v9Command = new V9Command(params);
            responseList.clear();

            Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
            outputAndResponse = Common.GetV9ResponseWithOutput(responseList);

            // Exactly two packets are expected, the ack and the info packet; any other count, or
            // any exception while sending or reading, returns null.
            if (outputAndResponse.size() != 2) return null;
        } catch(Exception e ) {
            return returnParams;
        }

        byte[] returnAck = outputAndResponse.get(0);
        byte[] returnInfo = outputAndResponse.get(1);

        // The ack must hold -125 at index 4 and echo both query id bytes at 5 and 6; the 39 bytes
        // are then copied from index 6 of the info packet, otherwise null is returned.
        if (returnAck[4] == (byte) -125 &&
                returnAck[5] == params[0] &&
                returnAck[6] == params[1]) {
            returnParams = new byte[39];
            System.arraycopy(returnInfo, 6, returnParams, 0, 39);
        }
        return returnParams;
    }

    /**
     * Returns null unless two packets arrive and the ack carries -125 at index 4 and 0x02 at index
     * 5.
     */
    long [] QueryVersion() {
        byte[] params = {
                0x02,
                0x01,
        };

        V9Command v9Command = new V9Command(params);

        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        ArrayList<byte[]> outputAndResponse = Common.GetV9ResponseWithOutput(responseList);

        if (outputAndResponse.size() != 2) return null;

        byte[] returnAck = outputAndResponse.get(0);
        byte[] returnInfo = outputAndResponse.get(1);

        if (returnAck[4] != (byte) -125 ||
                returnAck[5] != (byte) 0x02) return null;

        byte[] returnParams = new byte[13];
        System.arraycopy(returnInfo, 5, returnParams, 0, 13);

        // After copying 13 bytes from index 5, each version packs three bytes big-endian. Example:
        // bytes 1, 2 and 3 at indexes 2 to 4 give 0x010203, which is 66,051.
        long[] alVersions = {
                ((0xFF & returnParams[3]) << 8) & 0xFF00 |
                        ((0xFF & returnParams[2]) << 16) & 0xFF0000 |
                        (0xFF & returnParams[4]),

                ((0xFF & returnParams[7]) << 8) & 0xFF00 |
                        ((0xFF & returnParams[6]) << 16) & 0xFF0000 |
                        (0xFF & returnParams[8]),

                ((0xFF & returnParams[11]) << 8) & 0xFF00 |
                        ((0xFF & returnParams[10]) << 16) & 0xFF0000 |
                        (0xFF & returnParams[12]),
        };

        return alVersions;
    }

    /**
     * Polls once a second for state 3 and gives up after ten counted seconds without throwing, so
     * callers continue with no sign of the timeout; an interrupted sleep skips the countdown for
     * that pass.
     */
    void WaitForBtReady() {
        int iCounter = 10;
        while (mBTState != 3 ) {
            try {
                Thread.sleep(1000);
                System.out.println("WaitForBtReady");
                iCounter--;
                if( iCounter == 0 ) {
                    System.out.println("WaitForBtReady timeout!");
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the 21-byte stop command with 0 and 'B' to end the base log; on an ack it clears
     * "is_logging_base" and starts the rover PPK flow. No busy dialog is shown.
     */
    public class SwitchOffBasePpkAndStartRoverTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SwitchOffPpkAndThenTask");

            byte[] paramsRover = new byte[21];

            paramsRover[0] = 0;
            paramsRover[1] = 'B';
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("gmt");
            sdf.setTimeZone(tz);
            Date date = new Date();
            System.arraycopy(sdf.format(date).getBytes(), 0, paramsRover, 2, 19);

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(7, (byte) 1, 21,
                    paramsRover);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);

            return (Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if( success) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();

                roverType = ROVERTYPE_ROVER_PPK;
                new StartRoverPpkTask0().execute();
            }
        }
    }

    /**
     * Sends the stop command with 0 and 'R'; on an ack it clears "is_logging_rover", and the blink
     * runnable sees that at its next tick and sets rec_black.
     */
    public class SwitchOffRoverPpkTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SwitchOffPpkTask");

            byte[] paramsRover = new byte[21];

            paramsRover[0] = 0;
            paramsRover[1] = 'R';
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("gmt");
            sdf.setTimeZone(tz);
            Date date = new Date();
            System.arraycopy(sdf.format(date).getBytes(), 0, paramsRover, 2, 19);

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(7, (byte) 1,
                    21, paramsRover);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            return (Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if( success) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
                System.out.println("!!!SwitchOffRoverPpkTask OK!!!");
            } else {
                System.out.println("!!!SwitchOffRoverPpkTask NG!!!");
            }
        }
    }

    /**
     * Used by the NTRIP client start. The handshake result is ignored, but every later command
     * must be acknowledged or the task returns false.
     */
    public class SwitchToRoverTaskAll extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SwitchToRoverTask0");

            startBusyDialog();

            PrepareForV9Command();

            // At "debug_mode_step" 2 in mode 2 it disables raw output, loads the alternate RTK
            // table and forces rate 1; otherwise it loads the default table and the chosen rate.
            // Both paths end by selecting mux 4.
            if( optMode == 2 && AlUtility.GetAppSharedPreferences().getInt("debug_mode_step", 0) == 2 ) {
                if( !SetupRawOutputFormat(false) ) return false;

                if( !SetupRtkOptFunction(2) ) return false;
                if( !SetupUpdateRate(1) ) return false;
                if( !SetEsp32MuxCommand(4) ) return false;

            } else {
                if( !SetupRtkOptFunction(0) ) return false;

                if( !SetupUpdateRate(iUpdateRate) ) return false;
                if( !SetEsp32MuxCommand(4) ) return false;
            }

            return true;
        }
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();

            if( success )
                JumpToNtripClientMainActivity();
        }
    }

    /**
     * First step for BT, USB and radio rovers: sends the stop-rover-log command; on an ack both
     * logging flags are cleared and SwitchToRoverTask0 starts the V9 setup.
     */
    public class SwitchToRoverTaskMinusOne extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SwitchToRoverTaskMinusOne");

            startBusyDialog();

            byte[] paramsRover = new byte[21];

            paramsRover[0] = 0;
            paramsRover[1] = 'R';
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("gmt");
            sdf.setTimeZone(tz);
            Date date = new Date();
            System.arraycopy(sdf.format(date).getBytes(), 0, paramsRover, 2, 19);

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(7, (byte) 1, 21,
                    paramsRover);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            return (Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();
            if( success) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();
                new SwitchToRoverTask0().execute();
            }
        }
    }

    /**
     * Handshake, RTCM output setup, a one-second pause, then the RTK table chosen by optMode, so
     * only mode 2 loads the alternate table.
     */
    public class SwitchToRoverTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SwitchToRoverTask0");
            startBusyDialog();

            if( !PrepareForV9Command() ) return false;

            if( !SetupOutputFormatRtcm() ) return false;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return SetupRtkOptFunction(optMode);
        }

        /**
         * onPostExecute runs on the main thread, so this one-second sleep delays the UI before
         * SwitchToRoverTask1 starts.
         */
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();
            if( success ) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                new SwitchToRoverTask1().execute();
            }
        }
    }

    /**
     * Repeats the handshake and then sends the three-byte update-rate payload, the same layout
     * SetupUpdateRate builds.
     */
    public class SwitchToRoverTask1 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SwitchToRoverTask1");

            startBusyDialog();

            if( !PrepareForV9Command() ) return false;

            byte[] params1 = {
                    0x0E,   // 0 Message ID
                    (byte) iUpdateRate,   // 1 update rate
                    0x01    // 2 Measurement ratio
            };

            // A PPK rover is capped at rate 1; for example a chosen 5 is sent as 1, matching the
            // warning in ShowAlert1HzToStartRoverPpk.
            if( roverType == ROVERTYPE_ROVER_PPK )
                if( iUpdateRate > 1 )
                    params1[1] = 1;

            V9Command v9Command = new V9Command(params1);
            responseList.clear();

            Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
            return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();
            if (success) {

                new SwitchToRoverTask2().execute();
            }
        }
    }

    /**
     * Sends an Esp32Command of type 0 and stores its ack in readyForV9Command; only an ack moves
     * on to SwitchToRoverTask4.
     */
    public class SwitchToRoverTask2 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            startBusyDialog();
            System.out.println("=====Start SwitchToRoverTask2");

            byte [] params1 = {};

            if( roverType == ROVERTYPE_ROVER_USB || roverType == ROVERTYPE_ROVER_RADIO) {
                params1[1] = 8;
            }

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(0, (byte) 1, 5,
                    params1);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            readyForV9Command = Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList);

            return readyForV9Command;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();
            if( success )
                new SwitchToRoverTask4().execute();
        }
    }

    /**
     * Only the PPK type sends anything here, the start-log command laid out as in
     * StartRoverPpkTask1; every other type returns true at once.
     */
    public class SwitchToRoverTask4 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            startBusyDialog();
            System.out.println("=====Start SwitchToRoverTask4");

            byte[] paramsRover = new byte[37];

            // Returns before the payload is filled, so non-PPK types never send the start-log
            // command.
            if( roverType != ROVERTYPE_ROVER_PPK) return true;

            paramsRover[0] = 1;
            paramsRover[1] = 'R';
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("gmt");
            sdf.setTimeZone(tz);
            Date date = new Date();
            System.arraycopy(sdf.format(date).getBytes(), 0, paramsRover, 2, 19);

            Esp32Command.Esp32CommandData command = null;

            if( AlUtility.IsSupportedEsp32() ) {
                String nameRover = "" + AlUtility.GetAppSharedPreferences().getString("rover_ppk_name", "GPS");
                // the name's bytes are cut to the command's 16-byte field
                int nameLength = Math.min(nameRover.getBytes().length, paramsRover.length - 21);
                System.arraycopy(nameRover.getBytes(), 0, paramsRover, 21, nameLength);

                command = new Esp32Command.Esp32CommandData(7, (byte) 1, nameLength + 21,
                        paramsRover);
            } else {
                command = new Esp32Command.Esp32CommandData(7, (byte) 1, 21,
                        paramsRover);
            }
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);
            return (Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList));
        }

        /**
         * On failure, PPK shows the file-name dialog and every other type a toast; nothing else
         * changes.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();

            if( !success ) {
                if( roverType == ROVERTYPE_ROVER_PPK ) {
                    ShowAlertOkToDoNothing(getResources().getString(R.string.filename_insufficient_title), getResources().getString(R.string.filename_insufficient_message));
                }
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed_switch_to_rover), Toast.LENGTH_LONG).show();
                return;
            }

            // BT and USB clear both logging flags and show an exit dialog; the NTRIP client and
            // radio types clear them and open their client activities; PPK rechecks the device's
            // logging status, which starts the blinking.
            if( roverType == ROVERTYPE_ROVER_BT || roverType == ROVERTYPE_ROVER_USB ) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();

                if( roverType == ROVERTYPE_ROVER_BT )
                    ShowAlertOkToExitApp(getResources().getString(R.string.use_lefebure_title), getResources().getString(R.string.use_lefebure_message));
                else if( roverType == ROVERTYPE_ROVER_USB )
                    ShowAlertOkToExitApp(getResources().getString(R.string.usb_rover_title), getResources().getString(R.string.usb_rover_message));
            }
            else if( roverType == ROVERTYPE_ROVER_BT_N_CLIENT ) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();
                JumpToNtripClientMainActivity();
            }
            else if( roverType == ROVERTYPE_ROVER_PPK ) {
                new CheckPpkLoggingStatusTask().execute();
            }
            else if( roverType == ROVERTYPE_ROVER_RADIO ) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();
                JumpToNtripClientMainActivityRadio();
            }
        }
    }

    /**
     * Stops the rover log with SetupPpkMode(0, 'R'), clears both logging flags in the background
     * and again in onPostExecute, then starts SwitchToRoverTask0.
     */
    public class SwitchToRoverTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start SwitchToRoverTask");

            startBusyDialog();

            boolean bSuccess = SetupPpkMode(0, 'R');
            if( !bSuccess ) return false;

            AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
            AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();

            return bSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();
            if( success ) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_rover", false).apply();
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();
                new SwitchToRoverTask0().execute();
            }
        }
    }

    /**
     * Waits up to 20 × 500 ms for state 3 and then sends the stop-rover-log command whether or not
     * the link came up; onPostExecute does nothing with the result.
     */
    public class StopRoverRecordingTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            int nCount = 0;
            // The post-increment stops the wait after 20 passes even if state 3 never arrives.
            while(mBTState != 3 && nCount++ < 20) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("Wating for STATE_CONNECTED");
            }

            System.out.println("=====Start StopRoverRecordingTask");

            byte[] paramsRover = new byte[21];

            paramsRover[0] = 0;
            paramsRover[1] = 'R';
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("gmt");
            sdf.setTimeZone(tz);
            Date date = new Date();
            System.arraycopy(sdf.format(date).getBytes(), 0, paramsRover, 2, 19);

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(7, (byte) 1, 21,
                    paramsRover);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);

            return (Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }
    }

    /**
     * Sends the type 13 command and does not wait for an ack, since the device drops the link as
     * it reboots.
     */
    public class RebootEsp32Task extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=========Start RebootEsp32Task");

            startBusyDialog();

            WaitForBtReady();

            byte[] params1 = {};

            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(13, (byte) 1, 0,
                    params1);
            responseList.clear();

            Common.SendCommandToBt(command.parameters, mService, inMessenger);

            // the device reboots, so wait for the connection to come back
            readyForV9Command = false;
            // Reset to 0 so WaitForBtReady cannot pass on the stale connected value and waits, up
            // to 10 s, for a fresh state-3 report.
            mBTState = 0;
            WaitForBtReady();

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            stopBusyDialog();
        }
    }

    /**
     * Unbinds first and then stops the service.
     */
    void informOfServiceThreadSuicide() {
        doUnbindService();
        getActivity().stopService(new Intent(getActivity().getBaseContext(), SendCommandService.class));
    }

    /**
     * Sends the unregister message (what 2) with inMessenger as replyTo, then unbinds; mIsBound
     * keeps unbindService to one call per bind, since a second call on an unbound connection
     * throws IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    // unregister this client
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Asks the service for its state with message 300; AskBtStateTask then watches mBTState, which
     * the 205 branch of IncomingHandler updates.
     */
    void doAskBtState() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 300);
                    msg.replyTo = inMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
        }
    }


    /**
     * Tasks call this from doInBackground, so the dialog work is posted to the UI thread. The
     * dialog is created once, when an activity is attached, and shown; if the fragment is
     * detached, getActivity() is null and the exception is caught and printed.
     */
    private void startBusyDialog() {
        try {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {

                    if(progressBusy==null) {

                        FragmentActivity activity = getActivity();
                        if( null != activity )

                            progressBusy = CustomProgressDialog.createDialog(activity);

                    }


                    if( null != progressBusy)

                        progressBusy.show();

                }

            });

        } catch (Exception e) {

            System.out.println("startBusyDialog error");
            e.printStackTrace();
        }
    }

    /**
     * Dismisses on the UI thread and clears the field, so the next startBusyDialog creates a new
     * dialog.
     */
    private void stopBusyDialog() {
        try {

            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    if (progressBusy != null) {
                        progressBusy.dismiss();
                        progressBusy = null;
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * bindService connects asynchronously, so on a fresh bind mService is still null and these
     * messages are skipped; onServiceConnected then registers and sends the same two messages. The
     * block here runs only when an earlier connection left mService set.
     */
    void doBindService() {
        getActivity().bindService(new Intent(getActivity(), SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);

        System.out.println("Connecting...");
        mIsBound = true;
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                mService.send(msg);

                msg = Message.obtain(null,
                        7, 0, 0);
                mService.send(msg);

            } catch (RemoteException e) {
                System.out.println(e.toString());
                // In this case the service has crashed before we could even do anything with it;
            }
        }
    }

    /**
     * Registers inMessenger (what 1) before anything else so replies have a target, then sends
     * messages 3 and 7 as doBindService does.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mService = new Messenger(service);
            try {
                // register this client
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                mService.send(msg);

                mService.send(Message.obtain(null, 3, 0, 0));

                mService.send(Message.obtain(null, 7, 0, 0));
            }
            catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        // Only the reference is cleared; mIsBound stays true, so doUnbindService still unbinds
        // later.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
            mService = null;
        }
    };

    /**
     * Converts lat, lon and alt to big-endian bytes with DoubleToByteArray and FloatToByteArray,
     * then sends a V9 command and returns whether it was acknowledged.
     */
    boolean SetupRtkMode(int parameterDoActualAction, int mode, int surveyInTime, double lat, double lon, float alt) {

        byte [] latBytes, lonBytes, altBytes;
        latBytes = DoubleToByteArray(lat);
        lonBytes = DoubleToByteArray(lon);
        altBytes = FloatToByteArray(alt);

        byte[] params = {};

        V9Command v9Command = new V9Command(params);
        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * Five-byte type 0 payload with the mux value at index 1 and zeros elsewhere;
     * SwitchToRoverTaskAll passes 4. Unlike SetMuxToNullCommand it leaves readyForV9Command
     * unchanged.
     */
    public boolean SetEsp32MuxCommand(int mux) {
        System.out.println("===== SetMuxToNullCommand");
        byte[] params = {
                0,
                (byte) mux,
                0, 0, 0
        };
        Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(0, (byte) 1, 5,
                params);
        responseList.clear();

        Common.SendCommandToBt(command.parameters, mService, inMessenger);
        return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList);
    }

    /**
     * Same frame layout as SetEsp32MuxCommand with mux 0.
     */
    public boolean SetMuxToNullCommand() {
        System.out.println("===== SetMuxToNullCommand");
        byte[] params = {
                '\0',
                '\0',
                0, 0, 0
        };

        Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(0, (byte) 1, 5,
                params);
        // Cleared before sending, whatever the reply, so SetupRoverOutputTask0 performs the
        // handshake again next time.
        readyForV9Command = false;
        responseList.clear();

        Common.SendCommandToBt(command.parameters, mService, inMessenger);
        return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseList);
    }

    /**
     * Stops the command service, opens the NTRIP client activity and pops this fragment. A service
     * that is still bound is not destroyed by stopService alone; it ends once onStop unbinds.
     */
    void JumpToNtripClientMainActivity() {
        getActivity().stopService(new Intent(getActivity(), SendCommandService.class));
        startActivity(new Intent(getActivity(), NtripClientMainActivity.class));
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Same steps as JumpToNtripClientMainActivity but opens the radio client activity.
     */
    void JumpToNtripClientMainActivityRadio() {
        getActivity().stopService(new Intent(getActivity(), SendCommandService.class));
        startActivity(new Intent(getActivity(), NtripClientMainActivityRadio.class));
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Called from StartRoverPpkTask1 with 1, 0 and the ephemeris checkbox value; sends one V9
     * command and returns whether it was acknowledged.
     */
    boolean SetupRtcmOutputFormat(int iMsg1001, int iMsg1006, boolean ponderEph) {
        int i = (ponderEph ? 60 * 2 : 0);

        byte[] params0 = {};

        V9Command v9Command = new V9Command(params0);
        responseList.clear();

        Common.SendCommandToBt(v9Command.parameters, mService, inMessenger);
        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * Big-endian IEEE 754 bits, with index 0 holding the most significant byte. l % 256 can be
     * negative for negative bit patterns, but the byte cast keeps the low 8 bits and >>= is
     * arithmetic, so each byte matches the pattern. Example: 1.0 gives 3F F0 00 00 00 00 00 00.
     */
    byte [] DoubleToByteArray(double input) {
        byte [] b = new byte[8];
        long l = Double.doubleToLongBits(input);
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) (l % 256);
            l >>= 8;
        }
        return b;
    }

    /**
     * Same scheme for the 32-bit float pattern. Example: 1.0f gives 3F 80 00 00.
     */
    byte [] FloatToByteArray(float input) {
        byte [] b = new byte[4];
        int l = Float.floatToIntBits(input);
        for (int i = 3; i >= 0; i--) {
            b[i] = (byte) (l % 256);
            l >>= 8;
        }
        return b;
    }

    /**
     * Static so other classes can force the next handshake without holding a fragment instance.
     */
    public static void ResetReadyForV9Command() {
        readyForV9Command = false;
    }

}
