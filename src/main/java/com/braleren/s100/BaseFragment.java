/*
 * Runs the base-station screen. It binds to SendCommandService, sends command frames to the
 * receiver through the service's Messenger, and runs AsyncTask chains that set the receiver up as
 * a base for NTRIP streaming, stand-alone output or raw PPK logging, or move it toward rover
 * setup. Each command exchange follows one order: clear responseList, send with inMessenger as the
 * reply address, then let a Common helper read the replies that IncomingHandler appends on message
 * 14. The connection state from message 205 lands in mBTState, and several tasks wait on it until
 * it reaches 3. Survey time, manual coordinates, logging flags and option checkboxes are kept in
 * SharedPreferences, and the tasks read them back from there.
 */
package com.braleren.s100;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class BaseFragment extends Fragment {

    /**
     * Default SharedPreferences of the activity's context. It is reassigned in onCreateView,
     * onResume and SwitchToRoverTaskMinusOne, and it is read both by the blink runnable and by
     * tasks running off the UI thread.
     */
    private SharedPreferences settings;
    /**
     * Last connection state received in message 205, and reset to 0 in onActivityResult. It is
     * volatile because IncomingHandler writes it while background loops poll it for 3. State 3 is
     * the value that enables the start buttons and ends every wait loop in this class.
     */
    volatile int mBTState;
    /**
     * True between onResume and onStop. When it turns false, AskBtStateTask stops polling and
     * TogglePpkIconTimerThread stops rescheduling itself.
     */
    boolean bIsAlive;

    Button btnBtBaseSetting, btnBtBaseStart, btnStartServer, btnPpkBaseStart, btnUsbBaseStart, btnBtBaseInfo, btnUsbBaseInfo;

    /**
     * Replies from the service. IncomingHandler appends them on message 14, and the Common
     * response helpers consume them. Each sender clears the list just before sending, so a late
     * reply to an earlier command cannot be matched to the new one.
     */
    ArrayList<Esp32Command.Esp32CommandData> responseList;

    Spinner spinnerCfgBasePosSurveyDuration;
    /**
     * Survey-in time in seconds: the spinner's minutes times 60, with a default of 60.
     * StartBaseWithNtripTask1 splits it into two bytes, and the other base tasks pass it as
     * surveyInTime.
     */
    int iBaseSurveyTimeDuration;

    Button btnCfgBasePosSurveySet, btnCfgBasePosSpecofoedSet;

    EditText editLatitude, editLongitude, editHeight;
    String baseLatString, baseLonString, baseAltString;
    double baseLat, baseLon;
    float baseAlt;
    ImageView imageCheckedBaseCoorBySurvey, imageCheckedBaseCoorManually;
    /**
     * Chooses survey-in (true) or the manual coordinates (false). The base tasks set it back to
     * true when all three manual values are zero.
     */
    Boolean isBaseCoorBasedOnSurvey;

    /**
     * Reply address attached as replyTo to the requests sent to the service; the service's answers
     * reach its IncomingHandler.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler(((TabbedActivity) getActivity())));
    /**
     * Messenger to the bound service. It is set in onServiceConnected and cleared only in
     * onServiceDisconnected. doAskBtState and doBindService skip sending while it is null.
     */
    private Messenger outMessenger = null;
    /**
     * Set as soon as bindService is called, before the connection actually arrives.
     * doUnbindService unbinds only when this is set, so calling it twice is harmless.
     */
    boolean mIsBound;

    EditText editPpkBaseProjectName;

    /**
     * Busy dialog that startBusyDialog and stopBusyDialog create and dismiss on the UI thread; it
     * is null when no dialog is showing.
     */
    private CustomProgressDialog progressBusy = null;

    /**
     * Set to true only on the btnStartServer path. It makes SetupRtcmOutputFormat use target 0
     * instead of 1. It also ends the NTRIP chains with the exit dialog instead of opening
     * NtripServerMainActivity.
     */
    Boolean bLogBaseWithoutNtrip = false;

    CheckBox chkRtcmEphDisable, chkPpkBaseContainsEph;

    /**
     * Mirrors of the two checkboxes, saved on every change. ppkBaseContainsEph is passed to
     * SetupRtcmOutputFormat in StartBasePpkTask1; disableRtcmEph is passed to
     * SetupRadioRTcmMessage in StartUsbBaseTask.
     */
    boolean disableRtcmEph = false, ppkBaseContainsEph = false;

    Button btnRtcmEphSet;

    LinearLayout linearLayoutPpkName;

    TextView textBtPpkBase;
    ToggleButton toggleButtonLogRawBase;
    TextView textLogBase;

    LinearLayout linearLayoutDebug;

    Boolean bIsDebugBase = false;

    /**
     * Schedules TogglePpkIconTimerThread. It is created in onViewCreated, so a blink can be posted
     * only after the view exists.
     */
    Handler customHandler;

    /**
     * Blink phase: false means the next tick draws the red icon. Every caller resets it to false
     * before posting the runnable, so blinking starts on red.
     */
    boolean bRecRedToggler = false;

    /**
     * Inflates the base layout and picks one of two activity titles from the stored ssid setting.
     * The widgets are wired later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_tabbed_base, container, false);

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        String ssid = settings.getString("ssid", "");
        if(ssid.startsWith("")) {
            getActivity().setTitle(getResources().getString(R.string.alpha_base_s200));
        } else {
            getActivity().setTitle(getResources().getString(R.string.alpha_base));
        }

        return v;
    }

    /**
     * Sets result code 1043 on the host activity as the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        getActivity().setResult(1043);

        super.onDestroy();
    }

    /**
     * Wires every control and loads the saved settings into them. Some click listeners use fields
     * assigned further down, such as editLatitude and the two check images; this works because the
     * listeners run only on later clicks. The method ends by restarting the PPK blink, or by
     * asking the device for its logging state when no state is stored.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnBtBaseSetting = view.findViewById(R.id.btnBtBaseSetting);
        btnBtBaseSetting.setOnClickListener((v) -> {
            startActivity(new Intent(getActivity(), NtripServerSetupActivity.class));

            getActivity().getFragmentManager().popBackStack();
        });

        btnBtBaseStart = view.findViewById(R.id.btnBtBaseStart);
        btnBtBaseStart.setOnClickListener((v)-> {
            // Stays disabled until IncomingHandler re-enables it on a state-3 or code-14 message,
            // so repeated clicks cannot start a second sequence while the first is running.
            btnBtBaseStart.setEnabled(false);
            bLogBaseWithoutNtrip = false;

            // Single-task NTRIP path: StartBaseWithNtripTask does all the configuration, then
            // NtripServerMainActivity opens.
            new StartBaseWithNtripTask().execute();
        });

        btnStartServer = view.findViewById(R.id.btnStartServer);
        btnStartServer.setOnClickListener((v)-> {
            // Server-only path. EnableAllConstellationsTask runs first and then chains
            // StartBaseWithNtripTask0, 1 and 2. Because this flag is true, the chain ends with the
            // exit dialog.
            bLogBaseWithoutNtrip = true;

            new EnableAllConstellationsTask().execute();
        });

        btnPpkBaseStart = view.findViewById(R.id.btnPpkBaseStart);
        btnPpkBaseStart.setOnClickListener((v)-> {
            bLogBaseWithoutNtrip = false;

            // The PPK button acts as a toggle. A running base log is stopped. A running rover log
            // is stopped first, and then the base log is started. Otherwise the base start begins
            // with the free-space query.
            if(AlUtility.GetAppSharedPreferences().getBoolean("is_logging_base", false)) {
                new SwitchOffBasePpkTask().execute();
            } else if(AlUtility.GetAppSharedPreferences().getBoolean("is_logging_rover", false)) {
                new SwitchOffRoverPpkAndStartBasePpkTask().execute();
            } else {
                new StartBasePpkTask0().execute();
            }
        });

        btnUsbBaseStart = view.findViewById(R.id.btnUsbBaseStart);
        btnUsbBaseStart.setOnClickListener((v)-> {
            bLogBaseWithoutNtrip = false;

            new StartUsbBaseTask().execute();
        });

        btnBtBaseInfo = view.findViewById(R.id.btnBtBaseInfo);
        btnBtBaseInfo.setOnClickListener((v)-> {
            String ssid = settings.getString("ssid", "");
            if(ssid.startsWith("")) {
                ShowAlert(getResources().getString(R.string.info3_title), getResources().getString(R.string.info3_message_s200), 3);
            } else {
                ShowAlert(getResources().getString(R.string.info3_title), getResources().getString(R.string.info3_message), 3);
            }
        });

        btnUsbBaseInfo = view.findViewById(R.id.btnUsbBaseInfo);
        btnUsbBaseInfo.setOnClickListener((v)-> {
            String ssid = settings.getString("ssid", "");
            if(ssid.startsWith("")) {
                ShowAlert(getResources().getString(R.string.info4_title), getResources().getString(R.string.info4_message_s200), 4);
            } else {
                ShowAlert(getResources().getString(R.string.info4_title), getResources().getString(R.string.info4_message), 4);
            }
        });


        // Labels and minute values are parallel arrays, and the spinner position indexes both.
        String[] time_duration_labels = new String[] {"1 min", "2 min", "3 min", "5 min", "10 min"};
        Integer[] timeDurationInt = new Integer[] {1, 2, 3, 5, 10};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.timeduration_spinner, time_duration_labels);
        adapter.setDropDownViewResource(R.layout.time_duration_spinner_drop);

        spinnerCfgBasePosSurveyDuration = view.findViewById(R.id.spinnerCfgBasePosSurveyDuration);
        spinnerCfgBasePosSurveyDuration.setAdapter(adapter);

        iBaseSurveyTimeDuration = settings.getInt("base_survey_time_duration", 60);

        // Finds the entry whose minutes times 60 equal the stored seconds. For example, 300 s
        // selects index 3 ("5 min"). A stored value that matches no entry leaves index 0 selected.
        int tempIndex = 0;
        for (int index = 0; index < 5; index++) {
            if ((timeDurationInt[index] * 60) == iBaseSurveyTimeDuration) {
                tempIndex = index;
            }
        }

        spinnerCfgBasePosSurveyDuration.setSelection(tempIndex);

        spinnerCfgBasePosSurveyDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores seconds, not minutes: position 4 gives 10 * 60 = 600.
                iBaseSurveyTimeDuration = timeDurationInt[i] * 60;

                settings.edit().putInt("base_survey_time_duration", iBaseSurveyTimeDuration).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnCfgBasePosSurveySet = view.findViewById(R.id.btnCfgBasePosSurveySet);
        btnCfgBasePosSurveySet.setOnClickListener((v)-> {
            // Choosing survey only changes the flag; the survey duration itself is saved by the
            // spinner listener.
            settings.edit().putBoolean("is_base_based_on_survey", true).apply();
            isBaseCoorBasedOnSurvey = true;

            imageCheckedBaseCoorBySurvey.setVisibility(View.VISIBLE);
            imageCheckedBaseCoorManually.setVisibility(View.INVISIBLE);

            Toast.makeText(getActivity(), getResources().getString(R.string.succeed_base_survey_duration), Toast.LENGTH_LONG).show();
        });

        btnCfgBasePosSpecofoedSet = view.findViewById(R.id.btnCfgBasePosSpecofoedSet);
        btnCfgBasePosSpecofoedSet.setOnClickListener((v)-> {
            baseLatString = editLatitude.getText().toString();
            baseLonString = editLongitude.getText().toString();
            baseAltString = editHeight.getText().toString();

            // All three fields are parsed before anything is saved, so a malformed entry leaves
            // the stored coordinates and the mode unchanged.
            try {
                baseLat = AlUtility.GetDoubleFromStringLocalize(baseLatString);
                baseLon = AlUtility.GetDoubleFromStringLocalize(baseLonString);
                baseAlt = (float)AlUtility.GetDoubleFromStringLocalize(baseAltString);
            } catch (Exception ex) {
                ShowAlert(getResources().getString(R.string.format_error_title), getResources().getString(R.string.format_error_message));

                return;
            }

            // Saves the raw text rather than the parsed doubles, so every later read parses it
            // again with the same localized parser.
            settings.edit().putBoolean("is_base_based_on_survey", false).putString("base_lat", baseLatString).putString("base_lon", baseLonString).putString("", baseAltString).apply();

            try {
                baseLat = AlUtility.GetDoubleFromStringLocalize(baseLatString);
                baseLon = AlUtility.GetDoubleFromStringLocalize(baseLonString);
                baseAlt = (float)AlUtility.GetDoubleFromStringLocalize(baseAltString);
            } catch (Exception ex) {
                ShowAlert(getResources().getString(R.string.format_error_title), getResources().getString(R.string.format_error_message));

                return;
            }

            isBaseCoorBasedOnSurvey = false;
            imageCheckedBaseCoorBySurvey.setVisibility(View.INVISIBLE);
            imageCheckedBaseCoorManually.setVisibility(View.VISIBLE);

            Toast.makeText(getActivity(), getResources().getString(R.string.succeed_base_manual_coor), Toast.LENGTH_LONG).show();
        });


        editLatitude = getActivity().findViewById(R.id.editLatitude);
        editLongitude = getActivity().findViewById(R.id.editLongitude);
        editHeight = getActivity().findViewById(R.id.editHeight);

        baseLatString = settings.getString("base_lat", "0.0");
        baseLonString = settings.getString("base_lon", "0.0");
        baseAltString = settings.getString("", "0.0");

        // Saved text that cannot be parsed falls back to 0, which the check below treats as "no
        // coordinates".
        try {
            baseLat = AlUtility.GetDoubleFromStringLocalize(baseLatString);
            baseLon = AlUtility.GetDoubleFromStringLocalize(baseLonString);
            baseAlt = (float)AlUtility.GetDoubleFromStringLocalize(baseAltString);
        } catch (Exception ex) {
            baseLat = 0.0;
            baseLon = 0.0;
            baseAlt = 0.0f;
        }

        // Latitude and longitude both at 0 count as unset, so the fields are left empty instead of
        // showing 0.0.
        if(baseLat == 0.0 && baseLon == 0.0) {
            editLatitude.setText("");
            editLongitude.setText("");
            editHeight.setText("");
        } else {
            editLatitude.setText(baseLatString);
            editLongitude.setText(baseLonString);
            editHeight.setText(baseAltString);
        }

        // Survey is the default mode when nothing has been saved.
        isBaseCoorBasedOnSurvey = settings.getBoolean("is_base_based_on_survey", true);

        imageCheckedBaseCoorBySurvey = getActivity().findViewById(R.id.imageCheckedBaseCoorBySurvey);
        imageCheckedBaseCoorManually = getActivity().findViewById(R.id.imageCheckedBaseCoorManually);

        if(isBaseCoorBasedOnSurvey) {
            imageCheckedBaseCoorBySurvey.setVisibility(View.VISIBLE);
            imageCheckedBaseCoorManually.setVisibility(View.INVISIBLE);
        } else {
            imageCheckedBaseCoorBySurvey.setVisibility(View.INVISIBLE);
            imageCheckedBaseCoorManually.setVisibility(View.VISIBLE);
        }

        customHandler = new Handler();

        // When no logging flag is stored, CheckPpkLoggingStatusTask asks the device, and that task
        // starts the blink itself. When the stored flag is true, the blink starts at once from the
        // cached value.
        if(!settings.contains("is_logging_base")) {
            new CheckPpkLoggingStatusTask().execute();
        }else {
            if(settings.getBoolean("is_logging_base", false)) {
                bRecRedToggler = false;
                customHandler.postDelayed(TogglePpkIconTimerThread, 0);
            }
        }

        editPpkBaseProjectName = view.findViewById(R.id.editPpkBaseProjectName);

        String ppkBase = settings.getString("base_ppk_name", "project1");
        editPpkBaseProjectName.setText(ppkBase);

        linearLayoutDebug = getActivity().findViewById(R.id.linearLayoutDebug);
        bIsDebugBase = settings.getBoolean("is_debug", false);
        if(bIsDebugBase)  {
            linearLayoutDebug.setVisibility(View.VISIBLE);
        } else {
            linearLayoutDebug.setVisibility(View.GONE);
        }

        linearLayoutPpkName = getActivity().findViewById(R.id.linearLayoutPpkName);
        // The PPK project-name row is shown only when the stored version value reaches the stored
        // minimum. Esp32CmdLogRaw uses the same comparison to decide whether the name goes into
        // its frame.
        int esp32Ver = settings.getInt("", 0);
        int esp32MinRequiredVer = settings.getInt("minumum_required_esp32_ver", 1_000001);
        if(esp32Ver < esp32MinRequiredVer) {
            linearLayoutPpkName.setVisibility(View.INVISIBLE);
        } else {
            linearLayoutPpkName.setVisibility(View.VISIBLE);
        }


        textBtPpkBase = view.findViewById(R.id.textBtPpkBase);
        textBtPpkBase.setText(getResources().getString(R.string.bt_ppk_base));

        chkPpkBaseContainsEph = view.findViewById(R.id.chkPpkBaseContainsEph);
        // This option is stored through AlUtility.GetAppSharedPreferences(), not through settings.
        // StartBasePpkTask0 writes it there again just before a PPK start.
        ppkBaseContainsEph = AlUtility.GetAppSharedPreferences().getBoolean("ppk_base_contains_epheris", false);
        chkPpkBaseContainsEph.setChecked(ppkBaseContainsEph);
        chkPpkBaseContainsEph.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ppkBaseContainsEph = buttonView.isChecked();

            AlUtility.GetAppSharedPreferences().edit().putBoolean("ppk_base_contains_epheris", ppkBaseContainsEph).apply();
        });

        chkRtcmEphDisable = view.findViewById(R.id.chkRtcmEphDisable);
        disableRtcmEph = settings.getBoolean("disable_rtcm_epheris", false);
        chkRtcmEphDisable.setChecked(disableRtcmEph);
        chkRtcmEphDisable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            disableRtcmEph = buttonView.isChecked();

            settings.edit().putBoolean("disable_rtcm_epheris", disableRtcmEph).apply();
        });

        btnRtcmEphSet = view.findViewById(R.id.btnRtcmEphSet);
        btnRtcmEphSet.setOnClickListener((v)-> {
            // Stores the checkbox state again and confirms with a toast; the checkbox listener has
            // already saved each change.
            disableRtcmEph = chkRtcmEphDisable.isChecked();
            settings.edit().putBoolean("disable_rtcm_epheris", disableRtcmEph).apply();

            Toast.makeText(getActivity(), getResources().getString(R.string.succeed_base_set_radio_rtcm), Toast.LENGTH_LONG).show();
        });
    }
    /**
     * Clearing bIsAlive ends AskBtStateTask's loop and the PPK blink. Unbinding here pairs with
     * doBindService in onResume.
     */
    @Override public void onStop() {
        bIsAlive = false;

        doUnbindService();

        super.onStop();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before any view or task exists, so every handler and task finds a list to
        // use.
        responseList = new ArrayList<>();
    }

    /**
     * Works in a fixed order. The buttons are set from the current mBTState, the service is bound,
     * the manual coordinates are reloaded when manual mode is stored, and AskBtStateTask asks for
     * a fresh state.
     */
    @Override
    public void onResume() {
        bIsAlive = true;

        ShowOrHideButtonsAccordingToBtUsbSwitch();

        super.onResume();

        doBindService();

        // Re-reads the preferences, so coordinates saved since onViewCreated are used by the next
        // task.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        boolean isBaseCoorBased = settings.getBoolean("is_base_based_on_survey", true);
        if (!isBaseCoorBased) {
            baseLatString = settings.getString("base_lat", "0.0");
            baseLonString = settings.getString("base_lon", "0.0");
            baseAltString = settings.getString("", "0.0");

            // If parsing fails, the alert is shown but manual mode is still selected. Any value
            // that did not parse keeps its previous number.
            try {
                baseLat = AlUtility.GetDoubleFromStringLocalize(baseLatString);
                baseLon = AlUtility.GetDoubleFromStringLocalize(baseLonString);
                baseAlt = (float) AlUtility.GetDoubleFromStringLocalize(baseAltString);
            } catch (Exception ex) {
                ShowAlert(getResources().getString(R.string.format_error_title), getResources().getString(R.string.format_error_message));
            }

            isBaseCoorBasedOnSurvey = false;
            imageCheckedBaseCoorBySurvey.setVisibility(View.INVISIBLE);
            imageCheckedBaseCoorManually.setVisibility(View.VISIBLE);
        }

        if(baseLat == 0.0 && baseLon == 0.0) {
            editLatitude.setText("");
            editLongitude.setText("");
            editHeight.setText("");
        } else {
            editLatitude.setText(baseLatString);
            editLongitude.setText(baseLonString);
            editHeight.setText(baseAltString);
        }

        editLatitude.setText(baseLatString);
        editLongitude.setText(baseLonString);
        editHeight.setText(baseAltString);

        new AskBtStateTask().execute();
    }

    /**
     * Runs when NtripServerMainActivity returns; it is the only activity this fragment starts for
     * a result. mBTState is reset to 0, so the waits and buttons treat the link as down until the
     * service reports again. The fragment rebinds because JumpToNtripServerMainActivity stopped
     * the service, then re-reads the PPK logging state from the device.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("", "Back from Activity");

        mBTState = 0;

        doUnbindService();
        doBindService();

        new CheckPpkLoggingStatusTask().execute();
    }

    /**
     * Dialog with a custom layout and a "Demo Video" link. whichDemo 0 to 4 picks one of five link
     * resources. A negative value hides the text, and values above 4 show it without a link. The
     * span covers characters 0 to 10, the full length of "Demo Video". The dialog is posted to the
     * UI thread, so background tasks can call this.
     */
    void ShowAlert(String title, String msg, int whichDemo) {
        getActivity().runOnUiThread(()-> {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.alert_dialog, null);

            TextView txtDemo = layout.findViewById(R.id.demo);

            SpannableString spanString = new SpannableString("Demo Video");

            if (whichDemo < 0) {
                txtDemo.setVisibility(View.INVISIBLE);
            } else {
                switch (whichDemo) {
                    case 0:
                        spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link0)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 1:
                        spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link1)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 2:
                        spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link2)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 3:
                        spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link3)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 4:
                        spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link4)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
            }

            txtDemo.setText(spanString);
            txtDemo.setMovementMethod(LinkMovementMethod.getInstance());

            TextView txtMessage = layout.findViewById(R.id.message);
            txtMessage.setText(msg);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.bulb)
                    .setTitle(title)
                    .setView(layout)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
            alertDialogBuilder.create().show();
        });
    }

    /**
     * Same dialog without the demo link. It also posts to the UI thread, so doInBackground code
     * may call it.
     */
    void ShowAlert(String title, String msg) {
        getActivity().runOnUiThread(()-> {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.bulb)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    })
                    .show();
        });
    }

    void ShowAlertOkToDoNothing(String title, String msg) {
        getActivity().runOnUiThread(()-> {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.bulb)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, (dialog, i) -> {

                    })
                    .show();
        });
    }

    /**
     * Pressing OK starts a new AskBtStateTask, so the state poll begins again each time the alert
     * is confirmed.
     */
    void ShowAlertOkToAskBtState(String title, String msg) {
        getActivity().runOnUiThread(()-> {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.bulb)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        new AskBtStateTask().execute();
                    })
                    .show();
        });
    }

    /**
     * Confirmation between StartBasePpkTask0 and StartBasePpkTask1. Cancel ends the PPK start
     * before any configuration is sent.
     */
    void ShowAlertOkToStartBasePpk(String title, String msg) {
        getActivity().runOnUiThread(()-> {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.bulb)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        new StartBasePpkTask1().execute();
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {

                    })
                    .show();
        });
    }

    /**
     * Ends the stand-alone and server-only paths. OK clears is_debug, sets result 1042 and
     * finishes the host activity; cancel keeps the screen open.
     */
    void ShowAlertOkToExitApp(String title, String msg) {
        getActivity().runOnUiThread(()-> {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.bulb)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        settings.edit().putBoolean("is_debug", false).apply();

                        getActivity().setResult(1042);

                        getActivity().finish();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    })
                    .show();
        });
    }

    /**
     * Sets the four start buttons from mBTState: state 3 enables them with active icons, and any
     * other state disables them with grey ones. In state 3, a running base log restarts the blink;
     * pending ticks are removed first so only one blink loop runs. The settings button is enabled
     * in both cases.
     */
    void ShowOrHideButtonsAccordingToBtUsbSwitch() {
        btnBtBaseSetting.setBackground(getResources().getDrawable(R.drawable.icon_settings_style));
        btnBtBaseSetting.setEnabled(true);

        if (mBTState == 3) {
            btnBtBaseStart.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
            btnBtBaseStart.setEnabled(true);

            if(settings.getBoolean("is_logging_base", false)) {
                bRecRedToggler = false;

                customHandler.removeCallbacks(TogglePpkIconTimerThread);
                customHandler.postDelayed(TogglePpkIconTimerThread, 0);
            } else {
                btnPpkBaseStart.setBackground(getResources().getDrawable(R.drawable.rec_black));
            }
            btnPpkBaseStart.setEnabled(true);

            btnStartServer.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
            btnStartServer.setEnabled(true);

            btnUsbBaseStart.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
            btnUsbBaseStart.setEnabled(true);
        } else {
            btnBtBaseStart.setBackground(getResources().getDrawable(R.drawable.play_grey));
            btnBtBaseStart.setEnabled(false);

            btnPpkBaseStart.setBackground(getResources().getDrawable(R.drawable.rec_grey));
            btnPpkBaseStart.setEnabled(false);

            btnStartServer.setBackground(getResources().getDrawable(R.drawable.play_grey));
            btnStartServer.setEnabled(false);

            btnUsbBaseStart.setBackground(getResources().getDrawable(R.drawable.play_grey));
            btnUsbBaseStart.setEnabled(false);

        }
    }

    /**
     * Sends the Esp32Command with id 0, sub id 0x01 and length 5, then waits for its
     * acknowledgement. Every task that sends V9Commands calls this first and stops when it returns
     * false.
     */
    public boolean PrepareForV9Command() {
        System.out.println("=====PrepareForV9Command");

        byte[] geneCmd = new byte[]{};
        Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0, (byte)0x01, 5, geneCmd);

        responseList.clear();

        Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

        return Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
    }

    /**
     * Builds the start-log frame. Byte 0 is 1 and byte 1 is 'B'; bytes 2 to 20 hold the current
     * GMT time as "yyyy/MM/dd HH:mm:ss". The project name follows when the stored version allows
     * it. The declared length counts only the bytes used: "project1" gives 1 + 1 + 19 + 8 = 29,
     * and older versions get 21.
     */
    public boolean Esp32CmdLogRaw() {
        byte[] parameters = new byte[1 + 1 + 19 + 16];
        int indexOfParameters = 0;

        parameters[indexOfParameters++] = (byte)0x01;

        parameters[indexOfParameters++] = 'B';

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String strNow = sdf.format(new Date());
        // The date pattern always yields exactly 19 ASCII characters, so copying 19 bytes takes
        // the whole timestamp.
        System.arraycopy(strNow.getBytes(), 0, parameters, indexOfParameters, 19);
        indexOfParameters += 19;

        Esp32Command.Esp32CommandData commandData;
        int esp32Ver = settings.getInt("", 0);
        int esp32MinRequiredVer = settings.getInt("minumum_required_esp32_ver", 1_000001);
        if(esp32Ver >= esp32MinRequiredVer) {
            String strPpkProjectName = "" + settings.getString("base_ppk_name", "project1");
            // the name's bytes are cut to the command's 16-byte field
            int nameLength = Math.min(strPpkProjectName.getBytes().length, parameters.length - indexOfParameters);
            System.arraycopy(strPpkProjectName.getBytes(), 0, parameters, indexOfParameters, nameLength);

            commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, 1 + 1 + 19 + nameLength, parameters);
        } else {
            commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, 1 + 1 + 19, parameters);
        }

        responseList.clear();

        Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

        return Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
    }

    /**
     * Divides by 1024 up to three times, one step per level the value reaches. It then puts commas
     * between groups of three digits and appends the text chosen for that level. For example,
     * 5,368,709,120 becomes 5,242,880, then 5,120, then 5. A value of 500 is returned as "500"
     * with nothing appended.
     */
    public static String formatSize(long v) {
        long KB = 1024L;

        String ret = null;
        long value = v;
        if (value >= KB) {
            value /= KB;
            if (value >= KB) {
                value /= KB;
                if (value >= KB) {
                    value /= KB;
                    ret = "";
                } else {
                    ret = "";
                }
            } else {
                ret = "";
            }
        }

        // Group the digits in threes
        StringBuilder sb = new StringBuilder(Long.toString(value));
        // Inserting from the right keeps the earlier positions valid: "1234567" gets commas at 4
        // and then at 1, giving "1,234,567". Only the top level can leave more than three digits;
        // 2^40 gives "1,024".
        for (int i = sb.length() - 3; i > 0; i -= 3) {
            sb.insert(i, ',');
        }
        if (ret != null) {
            sb.append(ret);
        }
        return sb.toString();
    }


    // Gives up after about 10 s; the commands that follow then time out.
    void WaitForBtReady() {
        // Polls once a second, and the count check allows at most ten sleeps. If the state is
        // already 3 on entry, it returns at once.
        int nCount = 0;
        while(mBTState != 3 && nCount++ < 10) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One V9Command exchange that returns whether the reply is an acknowledgement. Callers pass
     * target 0 when bLogBaseWithoutNtrip is set and 1 otherwise. withEphemeris is true on the
     * NTRIP and stand-alone paths and follows the checkbox on the PPK path.
     */
    boolean SetupRtcmOutputFormat(int target, int formatMode, boolean withEphemeris) {
        int rtcmfmt = 0;
        if(withEphemeris) rtcmfmt = 120;

        byte[] param = new byte[]{};
        V9Command v9Command = new V9Command(param);

        responseList.clear();
        Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * One V9Command exchange that reports whether it was acknowledged. StartUsbBaseTask passes the
     * checkbox state, and StartBaseWithNtripTask passes false.
     */
    boolean SetupRadioRTcmMessage(boolean disabled) {
        byte[] param = new byte[]{};
        V9Command v9Command = new V9Command(param);

        responseList.clear();
        Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * The payload is id 0x0e followed by both rates cast to byte; (1, 1) gives {0x0e, 1, 1}. Every
     * caller here passes 1 for both rates.
     */
    boolean SetupUpdateRate(int updateRate, int recUpdateRate) {
        byte[] param = new byte[]{0x0e, (byte)updateRate, (byte)recUpdateRate};

        V9Command v9Command = new V9Command(param);
        responseList.clear();
        Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * Sends query ids 0x6a/0x07 and needs exactly two arrays back: the reply and the output frame.
     * The reply must have 0x83 at byte 4 and repeat both ids at bytes 5 and 6. Then 39 bytes (45 -
     * 6) are copied from offset 6 of the output. It returns null when the exchange throws, when
     * the count is not two, or when the reply does not match.
     */
    byte[] QueryRtkOptMode() {
        byte desCmdId = 0x6a, desSubCmdId = 0x07;

        byte[] param = new byte[]{desCmdId, desSubCmdId};
        byte[] data = null;
        ArrayList<byte[]> outputAndResponse;
        try {
            V9Command v9Command = new V9Command(param);

            responseList.clear();
            Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);
            outputAndResponse = Common.GetV9ResponseWithOutput(responseList);
            if (outputAndResponse.size() != 2) return null;
        } catch(Exception ex) {
            return data;
        }

        byte[] response = outputAndResponse.get(0);
        byte[] actualOutput = outputAndResponse.get(1);

        if (response[4] == (byte)0x83 && response[5] ==  desCmdId && response[6] ==  desSubCmdId) {
            data = new byte[45 - 6];
            System.arraycopy(actualOutput, 6, data, 0, 45 - 6);
        }

        return data;
    }

    /**
     * Same exchange with the single id 0x10. It returns output byte 5 as a signed byte value when
     * the reply matches, and -1 otherwise.
     */
    int QueryUpdateRate() {
        byte desCmdId = 0x10;

        byte[] param = new byte[]{desCmdId};
        ArrayList<byte[]> outputAndResponse;
        try {
            V9Command v9Command = new V9Command(param);

            responseList.clear();
            Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);
            outputAndResponse = Common.GetV9ResponseWithOutput(responseList);
            if (outputAndResponse.size() != 2) return -1;
        } catch(Exception ex) {
            return -1;
        }

        byte[] response = outputAndResponse.get(0);
        byte[] actualOutput = outputAndResponse.get(1);

        if (response[4] == (byte)0x83 && response[5] ==  desCmdId) {
            return actualOutput[5];
        }

        return -1;
    }

    /**
     * Callers pass mode 1 with surveyInTime in seconds and zero coordinates, or mode 2 with the
     * manual coordinates and zero time. The coordinates are converted to big-endian bytes, and the
     * command is sent as one acknowledged V9Command exchange.
     */
    boolean SetupRtkMode(int parameterDoActualAction, int mode /* 1) Survey-in 2) User specified */
            , int surveyInTime, double lat, double lon, float alt) {
        byte[] latBytes = DoubleToByteArray(lat);
        byte[] lonBytes = DoubleToByteArray(lon);
        byte[] altBytes = FloatToByteArray(alt);

        byte[] param = new byte[]{};
        V9Command v9Command = new V9Command(param);

        responseList.clear();
        Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

        return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
    }

    /**
     * Writes the IEEE-754 bits most significant byte first: 1.0 (0x3FF0000000000000) gives 3F F0
     * 00 00 00 00 00 00. For negative bit patterns, % 256 gives a negative remainder, but the byte
     * cast still keeps the right low eight bits. After i shifts the low byte is still original
     * byte i, so the sign extension never reaches the output.
     */
    byte[] DoubleToByteArray(double value) {
        byte[] bytes = new byte[8];
        long tmpva = Double.doubleToLongBits(value);
        for (int i = 7; i >= 0; --i) {
            bytes[i] = (byte) (tmpva % 256);
            tmpva >>=  8;
        }

        return bytes;
    }

    /**
     * Same big-endian layout for the four float bits: 1.0f (0x3F800000) gives 3F 80 00 00.
     */
    byte[] FloatToByteArray(float value) {
        byte[] bytes = new byte[4];
        int tmpva = Float.floatToIntBits(value);
        for (int i = 3; i >= 0; --i) {
            bytes[i] = (byte) (tmpva % 256);
            tmpva >>=  8;
        }

        return bytes;
    }

    /**
     * Sends message 300 with inMessenger as the reply address; the state itself reaches mBTState
     * through message 205 in IncomingHandler. It does nothing when the fragment is not bound, when
     * onServiceConnected has not yet supplied outMessenger, or when the send fails.
     */
    void doAskBtState() {
        if (!mIsBound) {
            return;
        }
        if (outMessenger == null) return;
        try {
            Message msg = Message.obtain(null, 300);
            msg.replyTo = inMessenger;
            outMessenger.send(msg);
        }
        catch (android.os.RemoteException e1) {

        }
    }

    /**
     * Handles what the service sends to inMessenger. Message 0 unbinds and stops the service.
     * Message 205 updates mBTState and the buttons. Message 13 pops the back stack. Message 14
     * turns the received bytes into an Esp32Command.Esp32CommandData and appends it to
     * responseList for the waiting task.
     */
    class IncomingHandler extends Handler {
        int counter = 0;
        Long tsLastTime = System.currentTimeMillis() / 1000;

        IncomingHandler(TabbedActivity activity) {
            WeakReference<TabbedActivity> mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The activity is taken from the fragment, not from the constructor argument. A
            // detached fragment gets null here, and the message is dropped.
            final TabbedActivity activity = (TabbedActivity) getActivity( );
            if (activity == null) return;

            switch (msg.what) {
                case 0:
                    informOfServiceThreadSuicide();
                    break;
                case 3:
                    msg.getData();
                    break;
                case 205: {
                    Bundle data = msg.getData();
                    // Requires the bundle to carry an Integer under "BtState"; unboxing a missing
                    // value would throw.
                    mBTState = (Integer) data.get("BtState");

                    if (mBTState == 2) {
                        Long tsNow = System.currentTimeMillis() / 1000;
                        if (tsNow - tsLastTime < 5) {
                            ++counter;
                        } else {
                            counter = 0;
                        }
                        tsLastTime = tsNow;
                        if (counter > 3) {
                            counter = 0;
                        }
                    }
                    // State 3 enables all four start buttons with their active icons.
                    if (mBTState == 3) {
                        btnBtBaseStart.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
                        btnBtBaseStart.setEnabled(true);

                        btnStartServer.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
                        btnStartServer.setEnabled(true);

                        btnPpkBaseStart.setBackground(getResources().getDrawable(R.drawable.rec_black));
                        btnPpkBaseStart.setEnabled(true);

                        btnUsbBaseStart.setBackground(getResources().getDrawable(R.drawable.icon_play_style));
                        btnUsbBaseStart.setEnabled(true);

                        // A stop request stored under need_to_stop_log runs once the link reports
                        // state 3. The flag is cleared as soon as the task is queued, not after
                        // the task succeeds.
                        if (settings.getBoolean("need_to_stop_log", false)) {
                            new StopBaseRecordingTask().execute();
                            settings.edit().putBoolean("need_to_stop_log", false).apply();
                        }
                    }
                    Log.d("", String.format("BT State = %d  BaseFragment", mBTState));
                }
                break;
                case 13:
                    Log.d("", "will restart");
                    getActivity().getFragmentManager().popBackStack();
                    break;
                // Requires a "data" byte array, and the whole array becomes one response entry.
                // Any such reply also re-enables btnBtBaseStart, which its click listener
                // disabled, together with the server and PPK buttons.
                case 14: {
                    Bundle b = msg.getData();
                    byte[] arr = b.getByteArray("data");
                    Esp32Command.Esp32CommandData esp32Response = new Esp32Command.Esp32CommandData(arr, arr.length);

                    responseList.add(esp32Response);

                    btnBtBaseStart.setTextColor(getResources().getColor(R.color.colorText));
                    btnBtBaseStart.setEnabled(true);

                    btnStartServer.setTextColor(getResources().getColor(R.color.colorText));
                    btnStartServer.setEnabled(true);

                    btnPpkBaseStart.setTextColor(getResources().getColor(R.color.colorText));
                    btnPpkBaseStart.setEnabled(true);
                }
                break;
            }
        }
    }

    /**
     * Called from doInBackground, so creating and showing the dialog are posted to the UI thread.
     * When the fragment is detached, getActivity() returns null; the exception that follows is
     * caught and logged.
     */
    private void startBusyDialog() {
        try {
            getActivity().runOnUiThread(() -> {
                FragmentActivity context = getActivity();
                if (context != null) {
                    progressBusy = CustomProgressDialog.createDialog(context);
                }
                if (progressBusy != null) {
                    progressBusy.show();
                }
            });
        } catch (Exception e) {
            System.out.println("startBusyDialog error");
            e.printStackTrace();
        }
    }

    /**
     * Dismisses and clears progressBusy on the UI thread. When no dialog is showing it does
     * nothing, so a chain may call it at several steps.
     */
    private void stopBusyDialog() {
        try {
            getActivity().runOnUiThread(() -> {
                if(progressBusy != null) {
                    progressBusy.dismiss();
                    progressBusy = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current constellation setting and saves it once for later restoring. It then sends
     * the change and waits for its acknowledgement. onPostExecute starts StartBaseWithNtripTask0
     * whether or not this succeeded.
     */
    public class EnableAllConstellationsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start EnableAllConstTask");

            if(!PrepareForV9Command()) return false;

            // Query ids 100/26. Before byte 7 is read, three checks must pass: the reply needs
            // 0x83 at byte 4, 100 and 26 must come back at bytes 5 and 6, and the output must
            // carry 100 and 0x8c at bytes 4 and 5.
            byte[] cmdSetConstellation = new byte[]{(byte)100, (byte)26};
            V9Command v9Command = new V9Command(cmdSetConstellation);

            responseList.clear();
            Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);
            ArrayList<byte[]> output = Common.GetV9ResponseWithOutput(responseList);

            if((output == null) || (output.size() != 2)) return false;

            byte[] response = output.get(0);
            byte[] actualOutput = output.get(1);

            if((response[4] == (byte)0x83) && (response[5] == (byte)100) && (response[6] == (byte)26) && (actualOutput[4] == (byte)100) && (actualOutput[5] == (byte)0x8c)) {
                // Byte 7 is read unsigned, so 0xFF gives 255, not -1.
                int currentConstellation = ((int)actualOutput[7]) & 0xFF;

                // Only the first run stores the value. While need_to_restore_current_constellation
                // stays true, later runs keep the saved original instead of overwriting it with
                // the changed setting.
                if(!settings.getBoolean("need_to_restore_current_constellation", false))	{
                    settings.edit().putBoolean("need_to_restore_current_constellation", true).apply();
                    settings.edit().putInt("current_constellation", currentConstellation).apply();
                }

                v9Command = new V9Command(new byte[]{});
                responseList.clear();

                Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

                return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            try {
                // Pauses one second on the UI thread before the next step starts.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            new StartBaseWithNtripTask0().execute();
        }
    }

    /**
     * First step toward rover setup. It sends the 21-byte log frame with byte 0 = 0, letter 'R'
     * and the GMT timestamp. On acknowledgement it clears both logging flags and continues with
     * SwitchToRoverTask0. The busy dialog opened here closes in onPostExecute, and the next task
     * opens a new one.
     */
    public class SwitchToRoverTaskMinusOne extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start SwitchToRoverTaskMinusOne");

            startBusyDialog();

            byte[] parameters = new byte[21];
            parameters[0] = 0;
            parameters[1] = (byte)'R';

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String strNow = sdf.format(new Date());

            System.arraycopy(strNow.getBytes(), 0, parameters, 2, 19);

            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, parameters.length, parameters);

            responseList.clear();

            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            stopBusyDialog();

            if(bSuccess) {
                settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                settings.edit().putBoolean("is_logging_rover", false).apply();
                settings.edit().putBoolean("is_logging_base", false).apply();

                new SwitchToRoverTask0().execute();
            }
        }
    }

    /**
     * Waits for state 3, prepares for V9Commands and sends one fixed V9Command; the chain stops if
     * that command is not acknowledged. On success the next step starts after a one-second pause;
     * on failure a retry toast appears.
     */
    public class SwitchToRoverTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start SwitchToRoverTask0");
            WaitForBtReady();

            startBusyDialog();

            if(!PrepareForV9Command()) return false;

            {
                byte[] geneCmd = new byte[]{(byte) 0x6a, (byte) 0x06, 0, 0, 0, 0, 7, (byte) 0xd0, 0, 0, 0, 30,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
                V9Command v9Command = new V9Command(geneCmd);

                responseList.clear();

                Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

                if (!Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            if(bSuccess) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                new SwitchToRoverTask1().execute();
            } else {

                Toast.makeText(getActivity(), getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets both update rates to 1. The chain stops here if this is not acknowledged.
     */
    public class SwitchToRoverTask1 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start SwitchToRoverTask1");
            if(!PrepareForV9Command()) return false;

            {
                int updateRate = 1;
                int recUpdateRate = 1;

                return SetupUpdateRate(updateRate, recUpdateRate);
            }
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            if(bSuccess) {
                new SwitchToRoverTask2().execute();
            }
        }
    }

    /**
     * Sends the same length-5 Esp32Command as PrepareForV9Command. onPostExecute moves on to
     * SwitchToRoverTask4 whatever the reply was.
     */
    public class SwitchToRoverTask2 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start SwitchToRoverTask2");

            byte[] geneCmd = new byte[]{};
            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0, (byte)0x01, 5, geneCmd);

            responseList.clear();
            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            new SwitchToRoverTask4().execute();
        }
    }

    /**
     * doInBackground returns true, so onPostExecute takes the success branch. It closes the busy
     * dialog opened in SwitchToRoverTask0, stops SendCommandService, opens VrsSetupActivity and
     * pops the support back stack.
     */
    public class SwitchToRoverTask4 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            stopBusyDialog();

            if(bSuccess) {
                getActivity().stopService(new Intent(getActivity(), SendCommandService.class));

                startActivity(new Intent(getActivity(), VrsSetupActivity.class));

                getActivity().getSupportFragmentManager().popBackStack();
            } else {

                Toast.makeText(getActivity(), getResources().getString(R.string.failed_switch_to_rover), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Waits 500 ms, asks the service for its state, then polls mBTState every 500 ms while the
     * fragment is alive. If the 19th check still has no state 3 (about 9.5 s in all), it shows an
     * alert whose OK starts a new AskBtStateTask, and this task ends.
     */
    public class AskBtStateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start AskBtStateTask");

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            doAskBtState();

            int nCount = 0;
            while(mBTState != 3 && bIsAlive) {
                System.out.println("mBTState = " + mBTState);

                ++nCount;
                if(nCount > 18) {
                    // This local shadows the settings field and reads the same default
                    // preferences.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                    String ssid = settings.getString("ssid", "");
                    if(ssid.startsWith("")) {
                        ShowAlertOkToAskBtState(getResources().getString(R.string.action_required), getResources().getString(R.string.restart_device_s200));
                    } else {
                        ShowAlertOkToAskBtState(getResources().getString(R.string.action_required), getResources().getString(R.string.restart_device));
                    }
                    break;
                }


                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {

        }
    }

    /**
     * Started by IncomingHandler when need_to_stop_log is set. It waits up to 20 × 500 ms for
     * state 3, then calls WaitForBtReady, which returns at once if the state is already 3. It then
     * sends the 21-byte frame with byte 0 = 0, 'B' and the GMT timestamp. It leaves
     * is_logging_base unchanged.
     */
    public class StopBaseRecordingTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... flags) {
            int nCount = 0;
            while(mBTState != 3 && nCount++ < 20) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                System.out.println("Wating for STATE_CONNECTED");
            }

            System.out.println("=====Start StopBaseRecordingTask");
            WaitForBtReady();

            byte[] parameters = new byte[21];
            parameters[0] = 0;
            parameters[1] = (byte)'B';

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String strNow = sdf.format(new Date());

            System.arraycopy(strNow.getBytes(), 0, parameters, 2, 19);

            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, parameters.length, parameters);

            responseList.clear();

            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            stopBusyDialog();

            if(bSuccess) {
                System.out.println("============= Stop Log Successfully========");

            }
        }
    }


    /**
     * Sends the same frame as StopBaseRecordingTask but without waiting for state 3. It clears
     * is_logging_base only when the frame is acknowledged. The running blink then draws the black
     * icon on its next tick and stops.
     */
    public class SwitchOffBasePpkTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start SwitchOffPpkTask");

            byte[] parameters = new byte[21];
            parameters[0] = 0;
            parameters[1] = (byte)'B';

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String strNow = sdf.format(new Date());

            System.arraycopy(strNow.getBytes(), 0, parameters, 2, 19);

            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, parameters.length, parameters);

            responseList.clear();

            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            if(bSuccess) {
                settings.edit().putBoolean("is_logging_base", false).apply();
            }
        }
    }

    /**
     * Stops a rover log with the 'R' frame. Only after acknowledgement does it clear
     * is_logging_rover and start the base PPK sequence at StartBasePpkTask0.
     */
    public class SwitchOffRoverPpkAndStartBasePpkTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start SwitchOffPpkAndThenTask");

            byte[] parameters = new byte[21];
            parameters[0] = 0;
            parameters[1] = (byte)'R';

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String strNow = sdf.format(new Date());

            System.arraycopy(strNow.getBytes(), 0, parameters, 2, 19);

            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, parameters.length, parameters);

            responseList.clear();

            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            if(bSuccess) {
                settings.edit().putBoolean("is_logging_rover", false).apply();

                new StartBasePpkTask0().execute();
            }
        }
    }

    /**
     * Before the background step, saves the project name and the ephemeris option, so
     * StartBasePpkTask1 reads them from preferences. It then asks the device for free space with
     * Esp32Command 0x0e/0x02 and passes the byte count to the confirmation dialog.
     */
    public class StartBasePpkTask0 extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlUtility.GetAppSharedPreferences().edit().putString("base_ppk_name", editPpkBaseProjectName.getText().toString()).putBoolean("ppk_base_contains_epheris", ppkBaseContainsEph).apply();
        }

        @Override
        protected Long doInBackground(Void... voids) {
            System.out.println("=====Start StartBasePpkTask0=====");

            startBusyDialog();

            byte[] parameters = new byte[0];

            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0x0e, (byte)0x02, parameters.length, parameters);
            responseList.clear();

            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            byte[] esp32Response = Common.GetEsp32Response(commandData, responseList);

            // A reply is accepted only with at least 13 bytes and 4 at byte 6. Bytes 9 to 12 form
            // an unsigned big-endian count: 00 01 00 00 gives 65,536. Any other reply gives -1,
            // and onPostExecute then ends without showing anything.
            if(esp32Response != null && esp32Response.length >= 13 && ((int)esp32Response[6] & 0xFF) == 4) {
                return (((int)esp32Response[9] & 0xFF) * 256L * 256L * 256L + ((int)esp32Response[10] & 0xFF) * 256L * 256L + ((int)esp32Response[11] & 0xFF) * 256L + ((int)esp32Response[12] & 0xFF));
            }

            return Long.valueOf(-1);
        }

        @Override
        protected void onPostExecute(Long freeSpace) {
            stopBusyDialog();

            if(freeSpace < 0) return;

            ShowAlertOkToStartBasePpk(getResources().getString(R.string.free_space), getResources().getString(R.string.free_space_detailed0) + " " +
                    BaseFragment.formatSize(freeSpace) + " " +  getResources().getString(R.string.free_space_detailed1));
        }
    }


    /**
     * Sets up the base and starts the raw log, returning a code to onPostExecute. 0 means success,
     * -1 a failed step with no message, -2 missing manual coordinates with survey restored and an
     * alert, and -3 an unacknowledged start frame with a toast. After starting, it asks for the
     * logging status and stores is_logging_base, which decides whether the blink begins.
     */
    public class StartBasePpkTask1 extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... voids) {
            System.out.println("=====Start StartBasePpkTask1=====");
            startBusyDialog();
            WaitForBtReady();

            if(!PrepareForV9Command()) return Long.valueOf(-1);

            // Target is 0 or 1 as on the other paths; ephemeris follows the PPK checkbox here
            // instead of always being on.
            if(!SetupRtcmOutputFormat(bLogBaseWithoutNtrip?0:1, 0, ppkBaseContainsEph)) return Long.valueOf(-1);

            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int surveyInTime = 0;
            double lat = 0.0, lon = 0.0;
            float alt = 0.0f;
            int positionMode = 1;

            // Survey sends the stored seconds with zero coordinates in mode 1; manual sends the
            // coordinates in mode 2. Manual values that are all 0 count as unset. The mode then
            // goes back to survey, the check images are updated on the UI thread, and the task
            // returns -2 before starting anything.
            if(isBaseCoorBasedOnSurvey) {
                surveyInTime = iBaseSurveyTimeDuration;
            } else {
                if(baseLon == 0.0 && baseLat == 0.0 && baseAlt == 0.0f) {
                    settings.edit().putBoolean("is_base_based_on_survey", true).apply();
                    isBaseCoorBasedOnSurvey = true;

                    getActivity().runOnUiThread(()-> {
                        imageCheckedBaseCoorBySurvey.setVisibility(View.VISIBLE);
                        imageCheckedBaseCoorManually.setVisibility(View.INVISIBLE);
                    });

                    return Long.valueOf(-2);
                }

                lat = baseLat;
                lon = baseLon;
                alt = baseAlt;

                positionMode = 2;
            }

            // Probes with QueryRtkOptMode until one query succeeds or five attempts fail. The
            // returned bytes are dropped, and SetupRtkMode runs either way.
            int retries = 5; while(retries != 0) {
                byte[] temp = QueryRtkOptMode();
                if(temp != null) {

                    break;
                }

                --retries;
            }

            if(!SetupRtkMode(1, positionMode, surveyInTime, lat, lon, alt)) return Long.valueOf(-1);

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Start frame: byte 0 = 1, then 'B', the timestamp and up to 16 name bytes. "project1"
            // gives a declared length of 21 + 8 = 29. When AlUtility.IsSupportedEsp32() is false,
            // the name is left out and the length is 21.
            byte[] parameters = new byte[21 + 16];
            parameters[0] = 1;
            parameters[1] = (byte)'B';

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String strNow = sdf.format(new Date());

            System.arraycopy(strNow.getBytes(), 0, parameters, 2, 19);

            Esp32Command.Esp32CommandData commandData;
            if(AlUtility.IsSupportedEsp32()) {
                String strPpkProjectName = "" + AlUtility.GetAppSharedPreferences().getString("base_ppk_name", "project1");
                // the name's bytes are cut to the command's 16-byte field
                int nameLength = Math.min(strPpkProjectName.getBytes().length, parameters.length - 21);
                System.arraycopy(strPpkProjectName.getBytes(), 0, parameters, 21, nameLength);

                commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, 21 + nameLength, parameters);
            } else {
                commandData = new Esp32Command.Esp32CommandData(0x07, (byte)0x01, 21, parameters);
            }

            responseList.clear();

            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            if(!Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList)) return Long.valueOf(-3);

            Esp32Command.Esp32CommandData statusCommandData = new Esp32Command.Esp32CommandData(0x08, (byte)0x02, parameters.length, parameters);

            responseList.clear();

            Common.SendCommandToBt(statusCommandData.parameters, outMessenger, inMessenger);

            byte[] esp32Response = Common.GetEsp32Response(statusCommandData, responseList);

            if(esp32Response == null || esp32Response.length < 11) return Long.valueOf(-1);

            // Bytes 9 and 10 of the status reply are compared with the 1 and 'B' the start frame
            // carries at bytes 0 and 1. A reply shorter than 11 bytes has already returned -1,
            // leaving the flag unchanged.
            if((esp32Response[9] == 1) && (esp32Response[10] == (byte)'B')) {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", true).apply();
            } else {
                AlUtility.GetAppSharedPreferences().edit().putBoolean("is_logging_base", false).apply();
            }

            return Long.valueOf(0);
        }

        @Override
        protected void onPostExecute(Long result) {
            stopBusyDialog();

            if(result != -1) {
                if (result == -2) {
                    ShowAlert(getResources().getString(R.string.base_coor_not_set), getResources().getString(R.string.use_survey_instead));
                } else if(result == -3) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed_switch_to_base), Toast.LENGTH_LONG).show();
                } else {
                    if(AlUtility.GetAppSharedPreferences().getBoolean("is_logging_base", false)) {
                        bRecRedToggler = false;

                        customHandler.postDelayed(TogglePpkIconTimerThread, 0);
                    }
                }
            }
        }
    }


    /**
     * Sets up the base in one background pass, in this order: radio message setting, output format
     * with ephemeris, 1 Hz rates, RTK mode, then a closing Esp32Command. Full success ends with
     * the exit dialog.
     */
    public class StartUsbBaseTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start StartUsbBaseTask");
            startBusyDialog();
            WaitForBtReady();

            if(!PrepareForV9Command()) return false;

            {
                // When disabling was not requested, a failed reply here is ignored and setup
                // continues; only a failed disable request stops the task with a warning.
                if (!SetupRadioRTcmMessage(disableRtcmEph)) {
                    if(disableRtcmEph) {
                        stopBusyDialog();

                        getActivity().runOnUiThread(()-> {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(R.drawable.bulb)
                                    .setTitle("Warning")
                                    .setMessage(getResources().getString(R.string.failed_set_radio_rtcm_messages))
                                    .setNegativeButton(R.string.cancel, (dialog, i) -> {
                                    })
                                    .show();
                        });

                        return false;
                    }
                }
            }

            {
                if (!SetupRtcmOutputFormat(bLogBaseWithoutNtrip?0:1, 0, true)) {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getResources().getString(R.string.failed_switch_to_base), Toast.LENGTH_LONG).show());

                    return false;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Set update rate to 1Hz
            {
                int updateRate = 1;
                int recUpdateRate = 1;

                if(!SetupUpdateRate(updateRate, recUpdateRate)) return false;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int surveyInTime = 0;
            double lat = 0.0, lon = 0.0;
            float alt = 0.0f;
            int positionMode = 1;

            if(isBaseCoorBasedOnSurvey) {
                surveyInTime = iBaseSurveyTimeDuration;
            } else {
                // Unset manual coordinates switch the mode back to survey and raise the alert, and
                // RTK mode is never sent.
                if(baseLon == 0.0 && baseLat == 0.0 && baseAlt == 0.0f) {
                    settings.edit().putBoolean("is_base_based_on_survey", true).apply();
                    isBaseCoorBasedOnSurvey = true;

                    getActivity().runOnUiThread(()-> {
                        imageCheckedBaseCoorBySurvey.setVisibility(View.VISIBLE);
                        imageCheckedBaseCoorManually.setVisibility(View.INVISIBLE);
                    });

                    ShowAlert(getResources().getString(R.string.base_coor_not_set), getResources().getString(R.string.use_survey_instead));

                    return false;
                }

                lat = baseLat;
                lon = baseLon;
                alt = baseAlt;

                positionMode = 2;
            }

            if(!SetupRtkMode(1, positionMode, surveyInTime, lat, lon, alt)) return false;

            {
                System.out.println("=====Start StartBaseWithUsbTask4");

                // Closing Esp32Command of five zero bytes with declared length 5; the task returns
                // true after this exchange.
                byte[] geneCmd = new byte[]{0, 0, 0, 0, 0};
                Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0, (byte)0x01, 5, geneCmd);

                responseList.clear();
                Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

                Common.GetEsp32ResponseAndVerifyItIsAck(commandData, responseList);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            stopBusyDialog();

            if(bSuccess) {
                // Failures show nothing here; the steps that report a failure do so themselves
                // from doInBackground.
                ShowAlertOkToExitApp(getResources().getString(R.string.usb_base_title), getResources().getString(R.string.usb_base_message));
            }
        }
    }

    /**
     * Does all the configuration in one background pass and returns an empty string on success, or
     * a message for a toast. On an empty result, both logging flags are cleared. It then opens
     * NtripServerMainActivity, or shows the exit dialog when bLogBaseWithoutNtrip is set.
     */
    public class StartBaseWithNtripTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            System.out.println("=====Start StartBaseWithNtripTask0");

            startBusyDialog();

            WaitForBtReady();
            try {
                if (!PrepareForV9Command()) {
                    return String.format("Setting S100 multitasking mode failed.");
                }

                SetupRadioRTcmMessage(false);

                Thread.sleep(500);

                boolean bSuccess = SetupRtcmOutputFormat(bLogBaseWithoutNtrip ? 0 : 1, 0, true);
                if (!bSuccess) {
                    return String.format("Set output format to %s %s", bLogBaseWithoutNtrip ? "" : "", bSuccess ? "successfully" : "failed");
                }

                Thread.sleep(500);

                int surveyInTime = 0;
                double lat = 0.0, lon = 0.0;
                float alt = 0.0f;
                int positionMode = 1;

                if (isBaseCoorBasedOnSurvey) {
                    surveyInTime = iBaseSurveyTimeDuration;
                } else {
                    if (baseLon == 0.0 && baseLat == 0.0 && baseAlt == 0.0f) {
                        settings.edit().putBoolean("is_base_based_on_survey", true).apply();

                        isBaseCoorBasedOnSurvey = true;

                        getActivity().runOnUiThread(() -> {
                            imageCheckedBaseCoorBySurvey.setVisibility(View.VISIBLE);
                            imageCheckedBaseCoorManually.setVisibility(View.INVISIBLE);
                        });

                        return getResources().getString(R.string.use_survey_instead);
                    }

                    lat = baseLat;
                    lon = baseLon;
                    alt = baseAlt;

                    positionMode = 2;
                }

                bSuccess = SetupRtkMode(1, positionMode, surveyInTime, lat, lon, alt);
                if (!bSuccess) {
                    return String.format("Setting mode to RTK %s and function to %s mode failed.", "base", positionMode == 2 ? "user specified" : "automatic survey", bSuccess ? "successfully" : "failed");
                }
                Thread.sleep(1500);

                bSuccess = SetupUpdateRate(1, 1);
                if (!bSuccess) {
                    return String.format("Set update rate to 1HZ %s", bSuccess ? "successfully" : "failed");
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String msg) {
            stopBusyDialog();

            // An empty string means every step passed. Anything else is shown as a toast,
            // including the survey hint when the manual coordinates are unset.
            if(msg.equals("")) {
                settings.edit().putBoolean("is_logging_rover", false).apply();
                settings.edit().putBoolean("is_logging_base", false).apply();

                if(!bLogBaseWithoutNtrip) {
                    JumpToNtripServerMainActivity();
                } else {
                    ShowAlertOkToExitApp(getResources().getString(R.string.base_title), getResources().getString(R.string.base_message));
                }
            } else {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * First step of the server chain: wait for state 3, prepare, set the output format (ephemeris
     * on) and set 1 Hz rates. Success starts StartBaseWithNtripTask1; failure shows a toast.
     */
    public class StartBaseWithNtripTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start StartBaseWithNtripTask0");
            startBusyDialog();
            WaitForBtReady();

            if(!PrepareForV9Command()) return false;

            if(!SetupRtcmOutputFormat(bLogBaseWithoutNtrip?0:1, 0, true)) return false;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return SetupUpdateRate(1, 1);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            stopBusyDialog();

            if(bSuccess) {
                new StartBaseWithNtripTask1().execute();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.failed_switch_to_base), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the RTK mode from raw bytes. Survey sends a fixed V9Command with the duration in bytes
     * 6 and 7. Manual sends the coordinates converted by DoubleToByteArray and FloatToByteArray.
     * Success leads to StartBaseWithNtripTask2; a failure stops the chain, with a message only
     * when the coordinates were missing.
     */
    public class StartBaseWithNtripTask1 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start StartBaseWithNtripTask1");
            startBusyDialog();
            WaitForBtReady();

            if(!PrepareForV9Command()) return false;

            if(isBaseCoorBasedOnSurvey) {
                // The duration is split high byte first: 300 s gives 300 / 256 = 1 and 300 % 256 =
                // 44.
                byte[] cmdSetBaseAsUserSpecified = new byte[]{(byte)106, (byte)6,
                        1, // mode=Survey-in
                        1,
                        0,

                        0x00, (byte)(iBaseSurveyTimeDuration / 256), (byte)(iBaseSurveyTimeDuration % 256),

                        0x00, 0x00, 0, 30,

                        0,0,0,0,0,0,0,0,
                        0,0,0,0,0,0,0,0,
                        0,0,0,0,0,0,0,0, 1};

                V9Command v9Command = new V9Command(cmdSetBaseAsUserSpecified);

                responseList.clear();

                Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

                return Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList);
            } else {
                if(baseLon == 0.0 && baseLat == 0.0 && baseAlt == 0.0f) {
                    settings.edit().putBoolean("is_base_based_on_survey", true).apply();

                    isBaseCoorBasedOnSurvey = true;

                    getActivity().runOnUiThread(()-> {
                        imageCheckedBaseCoorBySurvey.setVisibility(View.VISIBLE);
                        imageCheckedBaseCoorManually.setVisibility(View.INVISIBLE);
                    });

                    ShowAlert(getResources().getString(R.string.base_coor_not_set), getResources().getString(R.string.use_survey_instead));

                    return false;
                }

                byte[] baseLatBytes = DoubleToByteArray(baseLat);
                byte[] baseLonBytes = DoubleToByteArray(baseLon);
                byte[] baseAltBytes = FloatToByteArray(baseAlt);
                // Places latitude (8 bytes), longitude (8 bytes) and altitude (4 bytes) in the
                // payload in that order.
                ByteArrayOutputStream bos = new ByteArrayOutputStream( );
                try {
                    bos.write( new byte[]{} );

                    bos.write( baseLatBytes );
                    bos.write( baseLonBytes );
                    bos.write( baseAltBytes );
                    bos.write( new byte[]{} );
                } catch (IOException e) {
                    e.printStackTrace( );
                }

                byte[] param = bos.toByteArray( );
                V9Command v9Command = new V9Command(param);

                responseList.clear( );
                Common.SendCommandToBt(v9Command.parameters, outMessenger, inMessenger);

                return (Common.GetV9ResponseAndVerifyItIsAck(v9Command, responseList));
            }
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            stopBusyDialog();

            if(bSuccess) {
                new StartBaseWithNtripTask2().execute();
            }
        }
    }

    /**
     * Final step. doInBackground only logs and returns true, so onPostExecute clears both logging
     * flags and moves on to NtripServerMainActivity or the exit dialog.
     */
    public class StartBaseWithNtripTask2 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start StartBaseWithNtripTask2");

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            stopBusyDialog();

            if(bSuccess) {
                settings.edit().putBoolean("is_logging_rover", false).apply();
                settings.edit().putBoolean("is_logging_base", false).apply();

                if(!bLogBaseWithoutNtrip) {
                    JumpToNtripServerMainActivity();
                } else {
                    ShowAlertOkToExitApp(getResources().getString(R.string.base_title), getResources().getString(R.string.base_message));
                }
            } else {

                Toast.makeText(getActivity(), getResources().getString(R.string.failed_switch_to_base), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stops SendCommandService before starting NtripServerMainActivity for a result. When it
     * returns, onActivityResult binds with BIND_AUTO_CREATE, which creates the service again.
     */
    void JumpToNtripServerMainActivity() {
        getActivity().stopService(new Intent(getActivity(), SendCommandService.class));

        System.out.println("=====Start NtripServerMainActivity");
        startActivityForResult(new Intent(getActivity(), NtripServerMainActivity.class), 0);
    }

    /**
     * Reaction to message 0. It unbinds first, so doUnbindService can still send message 2 through
     * the binding, and then stops the service.
     */
    void informOfServiceThreadSuicide() {
        doUnbindService();
        getActivity().stopService(new Intent(getActivity().getBaseContext(), SendCommandService.class));
    }

    /**
     * Sends message 2 with inMessenger as the reply address, then unbinds. Does nothing when not
     * bound, so onStop and onActivityResult may both call it.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                }
                catch (android.os.RemoteException e1) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Wraps the binder in outMessenger. It then sends message 1 with inMessenger as the reply
        // address, followed by messages 3 and 7. A RemoteException ends the sequence at the send
        // that failed.
        public void onServiceConnected(ComponentName className, IBinder service) {
            outMessenger = new Messenger(service);

            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send( msg );

                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            }
            catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }

        }

        // Clearing outMessenger makes doAskBtState and doBindService skip their sends until the
        // next connection.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            outMessenger = null;
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if it is not running, and marks the
     * fragment bound at once. Messages 3 (with replyTo) and 7 go out here only if an outMessenger
     * from an earlier connection still exists. A fresh connection sends them from
     * onServiceConnected instead.
     */
    void doBindService() {
        getActivity().bindService(new Intent(getActivity(), SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
        System.out.println("Connecting...");
        mIsBound = true;

        if (outMessenger == null) return;
        try {
            Message msg = Message.obtain(null, 3, 0, 0);
            msg.replyTo = inMessenger;
            outMessenger.send(msg);

            msg = Message.obtain(null, 7, 0, 0);
            outMessenger.send(msg);
        } catch (RemoteException e) {
            System.out.println(e.toString( ));
        }
    }

    /**
     * Asks for the logging status with Esp32Command 0x08/0x02 and no payload. is_logging_base
     * becomes true only when byte 9 of the reply is 1 and byte 10 is 'B'. When the flag is set,
     * the blink starts. A missing reply, or one shorter than 11 bytes, leaves the stored flag
     * unchanged.
     */
    public class CheckPpkLoggingStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            WaitForBtReady();
            System.out.println("=====Start CheckPpkLoggingStatusTask");
            byte[] parameters = new byte[0];

            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0x08, (byte)0x02, parameters.length, parameters);
            responseList.clear();

            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            byte[] esp32Response = Common.GetEsp32Response(commandData, responseList);

            if(esp32Response == null || esp32Response.length < 11) return false;

            if((esp32Response[9] == 1) && (esp32Response[10] == (byte)'B')) {
                settings.edit().putBoolean("is_logging_base", true).apply();
            } else {
                settings.edit().putBoolean("is_logging_base", false).apply();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            if(bSuccess) {
                if(settings.getBoolean("is_logging_base", false)) {
                    bRecRedToggler = false;
                    customHandler.postDelayed(TogglePpkIconTimerThread, 0);
                }
            }
        }
    }

    /**
     * Blinks the PPK button every 700 ms while is_logging_base is true, alternating red and empty
     * icons. It stops rescheduling after drawing the black icon once the flag is false. It stops
     * silently when the fragment is no longer alive or the button does not exist.
     */
    private Runnable TogglePpkIconTimerThread = new Runnable() {
        public void run() {
            if(btnPpkBaseStart == null) return;

            if(!bIsAlive) return;

            if(settings.getBoolean("is_logging_base", false)) {
                if(bRecRedToggler) {
                    btnPpkBaseStart.setBackground(getResources().getDrawable(R.drawable.rec_empty));
                } else {
                    btnPpkBaseStart.setBackground(getResources().getDrawable(R.drawable.rec_red));
                }

                bRecRedToggler = !bRecRedToggler;

                customHandler.postDelayed(this, 700);
            } else {
                if (btnPpkBaseStart != null) {
                    btnPpkBaseStart.setBackground(getResources().getDrawable(R.drawable.rec_black));
                    btnPpkBaseStart.setVisibility(View.VISIBLE);
                }
            }
        }
    };

}
