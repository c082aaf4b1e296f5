/*
 * Runs a maintenance screen for a device reached through SendCommandService. It binds to that
 * service with a pair of Messengers, tracks the BT state the service reports, and enables or greys
 * the device buttons from that state. Every device operation is a chain of AsyncTasks: each step
 * clears the shared responseList, sends bytes through Common.SendCommandToBt, and checks the reply
 * that IncomingHandler appends to that list, and a step's onPostExecute starts the next step only
 * on success. On resume, when bNeedDoQueryLicense is set and a network is up,
 * CheckEsp32VerOnNetTask fetches the published firmware version and then starts
 * QueryV9VersionTask0, QueryV9VersionTask1 and QueryEsp32VersionTask, which read both device
 * versions and compare them with it. Pole length, heading threshold and the debug flag live in
 * default SharedPreferences, while static fields keep versions and license texts across fragment
 * instances.
 */
package com.braleren.s100;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UtilFragment extends Fragment {

    TextView textInfo, textV9Version, textEsp32Version, tvNewEsp32FwIsReady, tvSerial, tvLicenseStatus, tvLicenseDate, textAppVersion, textBrowseDetails;
    Button btnBrowseContents, btnColdStart, btnSendLicenseData, btnUpdateEsp32Fw, btnCopySerial, btnSetPoleLength,
            btnSetHeadingCalibrationThreshold, btnUsbInterface;
    SwitchCompat switchDebugBase;
    LinearLayout llSerial, llLicense, layoutSpeedThread;
    EditText teLicense;
    /**
     * Created lazily by startBusyDialog and set back to null by stopBusyDialog, so every start
     * after a stop builds a fresh dialog; it is only touched inside runOnUiThread blocks, even
     * when background tasks ask for it.
     */
    private CustomProgressDialog progressBusy = null;
    /**
     * Default SharedPreferences; it is reassigned in many places below, always to the same default
     * preferences of the activity's base context, so each reassignment leaves the same store in
     * place.
     */
    private SharedPreferences settings;

    /**
     * True between onResume and onStop; AskBtStateTask polls it from its background thread, so its
     * wait loop ends as soon as the fragment stops.
     */
    boolean bIsAlive;
    /**
     * Starts true so the firmware update button stays disabled until QueryEsp32VersionTask finds
     * that the device version differs from the version fetched from the network.
     */
    boolean bEsp32VerOnNetIsEqualToS100 = true;
    /**
     * Pole length in meters; onViewCreated splits it into whole meters and centimeters for the two
     * pickers, e.g. 2.5 gives poleLengthM 2 and poleLengthCm 50.
     */
    Float poleLength;
    Integer poleLengthM = 1, poleLengthCm = 0;
    /**
     * The 0.2 default matches the default used when the heading_calibration_threshold preference
     * is read in onViewCreated.
     */
    Float headingCalibrationThreshold = (float)0.2;

    /**
     * Written by IncomingHandler on message 205 and read from background threads by WaitForBtReady
     * and AskBtStateTask, so volatile lets those loops see new values; state 3 is the one that
     * enables the device buttons.
     */
    volatile int mBTState;
    NumberPicker numberPickerM, numberPickerCm, numberPickerHeadingCalibrationThreshold;
    Boolean bIsDebugBase;

    /**
     * Never changed in this class, so the keep-screen-on flag added in onResume and cleared in
     * onDestroy is applied only if this initial value is changed.
     */
    private Boolean KeepScreenOn = false;
    /**
     * Wires every view: reads stored versions, pole length, debug flag and heading threshold from
     * preferences into the widgets, and attaches listeners that open activities, compose an email,
     * save preferences, or start the AsyncTask chains that talk to the device.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = PreferenceManager.getDefaultSharedPreferences(requireActivity().getBaseContext());
        String ssid = settings.getString("ssid", "");
        if (ssid.startsWith(""))
            getActivity().setTitle(getResources().getString(R.string.alpha_utility_s200));
        else
            getActivity().setTitle(getResources().getString(R.string.alpha_utility));
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // These static strings are also filled by the version tasks; reading them here lets
        // onResume show the last known values before any new query finishes.
        v9Version = settings.getString("v9_version", "");
        esp32Version = settings.getString("esp32_version", "");
        btnBrowseContents = view.findViewById(R.id.btnBrowseContents);
        // Opens the log browser and pops the platform fragment back stack so this screen does not
        // stay behind it.
        btnBrowseContents.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), BrowseLogActivity.class));
            getActivity().getFragmentManager().popBackStack();
        });

        btnCopySerial = view.findViewById(R.id.btnCopySerial);
        btnCopySerial.setOnClickListener(v -> {
            // The serial in tvSerial is written by GetSerialTask1; the email body wraps it between
            // two string resources.
            String strMsg = getResources().getString(R.string.email_body1) + tvSerial.getText() + getResources().getString(R.string.email_body2);
            // ACTION_SENDTO with a mailto Uri limits the chooser to email apps, and EXTRA_EMAIL
            // repeats the address for apps that read the extra instead of the Uri.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getResources().getString(R.string.info_email_addr), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, strMsg);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.info_email_addr)});
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        });

        btnSendLicenseData = view.findViewById(R.id.btnSendLicenseData);
        // SetLicenseTask0 prepares the device first and then passes the typed license text to
        // SetLicenseTask1.
        btnSendLicenseData.setOnClickListener(v -> new SetLicenseTask0().execute());


        btnUpdateEsp32Fw = view.findViewById(R.id.btnUpdateEsp32Fw);
        btnUpdateEsp32Fw.setOnClickListener(v -> {
            // Reads the packed version integer that QueryEsp32VersionTask writes under the same
            // preference key; 0 means it was never written, which skips the warning and goes
            // straight to the upgrade screen.
            int nVer = settings.getInt("", 0);
            // A nonzero version below this threshold goes through two confirmation dialogs before
            // UpgradeEsp32FwActivity starts.
            if (nVer < 1000002 && nVer != 0)
                ShowAlertOkToUpgradeEsp32Fw();
            else {
                startActivity(new Intent(getActivity(), UpgradeEsp32FwActivity.class));
                getActivity().getFragmentManager().popBackStack();
            }
        });

        teLicense = view.findViewById(R.id.etLicense);

        tvSerial = view.findViewById(R.id.tvSerial);
        tvLicenseStatus = view.findViewById(R.id.tvLicenseStatus);
        tvLicenseDate = view.findViewById(R.id.tvLicenseDate);
        llSerial = view.findViewById(R.id.llSerial);
        llLicense = view.findViewById(R.id.llLicense);

        btnColdStart = view.findViewById(R.id.btnColdStart);
        // Two-step chain: ColdStartTask1 sends its V9 command only after ColdStartTask0 gets an
        // ack for the preparing Esp32 command.
        btnColdStart.setOnClickListener(v -> new ColdStartTask0().execute());

        btnUsbInterface = view.findViewById(R.id.btnUsbInterface);
        // Starts the four-step SwitchToUsbInterfaceTask chain, which ends in a dialog offering to
        // close the activity.
        btnUsbInterface.setOnClickListener(v -> new SwitchToUsbInterfaceTask0().execute());

        btnSetPoleLength = view.findViewById(R.id.btnSetPoleLength1);
        textAppVersion = view.findViewById(R.id.textAppVersion);
        textAppVersion.setText(getVersionName(getActivity()));
        textV9Version = view.findViewById(R.id.textV9Version);
        textEsp32Version = view.findViewById(R.id.textEsp32Version);

        textInfo = view.findViewById(R.id.textInfo);
        // The underline marks the info text as a link; a tap hands the parsed Uri to ACTION_VIEW.
        textInfo.setPaintFlags(textInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textInfo.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(""));
            startActivity(browserIntent);
        });
        tvNewEsp32FwIsReady = view.findViewById(R.id.tvNewEsp32FwIsReady);

        ////////  Pole length start ///////////
        poleLength = settings.getFloat("pole_length", (float)0);
        // intValue truncates toward zero, and the result is used directly as the picker index, so
        // entry n of pole_length_list_m is expected to stand for n meters.
        poleLengthM = poleLength.intValue();
        // Centimeters come from the fraction: 2.5 m gives (int)250.0 % 100 = 50, used as an index
        // into the centimeter list in the same way.
        poleLengthCm = (int)(poleLength * 100) % 100;
        numberPickerM = getActivity().findViewById(R.id.pickerPoleLengthM);
        String[] nums = getResources().getStringArray(R.array.pole_length_list_m);

        numberPickerM.setMinValue(0);
        numberPickerM.setMaxValue(nums.length - 1);
        numberPickerM.setDisplayedValues(nums);
        numberPickerM.setValue(poleLengthM);
        numberPickerM.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // raising the keyboard, so values are only chosen by scrolling.
        numberPickerM.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Only the field changes here; nothing is written to preferences until btnSetPoleLength is
        // pressed.
        numberPickerM.setOnValueChangedListener((picker, oldVal, newVal) -> {
            poleLengthM = newVal;
            System.out.println("Pole Len M = " + poleLengthM);
        });

        numberPickerCm = getActivity().findViewById(R.id.pickerPoleLengthCm);
        String[] poleArrayCm = getResources().getStringArray(R.array.pole_length_list_cm);

        numberPickerCm.setMinValue(0);
        numberPickerCm.setMaxValue(poleArrayCm.length - 1);
        numberPickerCm.setDisplayedValues(poleArrayCm);
        numberPickerCm.setValue(poleLengthCm);
        numberPickerCm.setWrapSelectorWheel(false);
        numberPickerCm.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerCm.setOnValueChangedListener((picker, oldVal, newVal) -> {
            poleLengthCm = newVal;
            System.out.println("Pole Len Cm = " + poleLengthCm);
        });

        btnSetPoleLength.setOnClickListener(v -> {
            // Rebuilds meters plus centimeters/100, e.g. indexes 2 and 50 give 2 + 0.5 = 2.5f,
            // which is written to pole_length and confirmed by a toast.
            poleLength = (float) poleLengthM + (float)poleLengthCm / 100;
            System.out.println("Pole Len = " + poleLength);
            settings.edit().putFloat("pole_length", poleLength).apply();
            Toast.makeText(getActivity(), "Set pole length successfully", Toast.LENGTH_LONG).show();
        });
        ////////  Pole length end ///////////

        switchDebugBase = view.findViewById(R.id.switchDebugBase);
        bIsDebugBase = settings.getBoolean("is_debug", false);
        switchDebugBase.setChecked(bIsDebugBase);
        // Each toggle writes is_debug at once, unlike the pickers, which wait for their Set
        // buttons.
        switchDebugBase.setOnCheckedChangeListener((compoundButton, b) -> {
            bIsDebugBase = b;
            settings.edit().putBoolean("is_debug", bIsDebugBase).apply();
        });

        ////////  Heading Calibration Threshold start //////////////////
        numberPickerHeadingCalibrationThreshold = getActivity().findViewById(R.id.pickerHeadingCalibrationThreshold);
        String[] strThreshold = getResources().getStringArray(R.array.heading_calibration_threshold_list);
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Read again each time the view is built, so a threshold saved earlier reappears as the
        // picker's selection.
        headingCalibrationThreshold = settings.getFloat("heading_calibration_threshold", (float)0.2);
        int nIndex = 0;
        // Picks the first entry whose text starts with Float.toString of the stored value, e.g.
        // 0.2f gives "0.2"; when nothing matches, the loop leaves nIndex equal to the array
        // length.
        for (String s : strThreshold) {
            if (s.startsWith(headingCalibrationThreshold.toString()))
                break;
            nIndex++;
        }
        // Fall back to the first entry when the stored threshold is not in the list
        if (nIndex >= strThreshold.length)
            nIndex = 0;
        numberPickerHeadingCalibrationThreshold.setMinValue(0);
        numberPickerHeadingCalibrationThreshold.setMaxValue(strThreshold.length - 1);
        numberPickerHeadingCalibrationThreshold.setDisplayedValues(strThreshold);
        numberPickerHeadingCalibrationThreshold.setValue(nIndex);
        numberPickerHeadingCalibrationThreshold.setWrapSelectorWheel(false);
        numberPickerHeadingCalibrationThreshold.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerHeadingCalibrationThreshold.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Takes only the first three characters of the chosen entry, so each entry must begin
            // with a three-character number such as 0.3; any text after it is ignored.
            headingCalibrationThreshold = Float.parseFloat(strThreshold[newVal].substring(0, 3));
            System.out.println("Threshold = " + headingCalibrationThreshold);
        });

        btnSetHeadingCalibrationThreshold = view.findViewById(R.id.btnSetHeadingCalibrationThreshold);
        // Saves the threshold to preferences before starting SetHeadingCalibrationThresholdTask,
        // so the stored value survives even if sending it to the device fails.
        btnSetHeadingCalibrationThreshold.setOnClickListener(v -> {
            System.out.println("Set Threshold = " + headingCalibrationThreshold);
            settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
            settings.edit().putFloat("heading_calibration_threshold", headingCalibrationThreshold).apply();
            new SetHeadingCalibrationThresholdTask().execute();
        });

        layoutSpeedThread = getActivity().findViewById(R.id.layoutSpeedThread);
        if (ssid.startsWith(""))
            layoutSpeedThread.setVisibility(View.VISIBLE);
        ////////  Heading Calibration Threshold end //////////////////

        textBrowseDetails = view.findViewById(R.id.textBrowseDetails);
        if (ssid.startsWith(""))
            textBrowseDetails.setText(getActivity().getResources().getString(R.string.browse_details_s200));
        else
            textBrowseDetails.setText(getActivity().getResources().getString(R.string.browse_details));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_tabbed_util, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops SendCommandService whenever the view goes away, on top of the unbind already done
        // in onStop.
        getActivity().stopService(new Intent(getActivity(), SendCommandService.class));
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("onCreate");

        // Created before any task or handler message can use it; every task clears this one list
        // before sending, and IncomingHandler appends each reply to it.
        responseList = new ArrayList<>();
        if (mBTState == 3) {
            btnBrowseContents.setTextColor(getResources().getColor(R.color.colorText));
            btnBrowseContents.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Clearing bIsAlive first ends any running AskBtStateTask loop, and doUnbindService tells
        // the service to drop inMessenger before the activity stops it.
        bIsAlive = false;
        doUnbindService();
        super.onStop();

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Records that this screen is stopped; onResume writes false to the same key.
        settings.edit().putBoolean("utilfragment_stopped", true).apply();
        System.out.println("utilfragment_stopped = true");
    }

    // Blocks until the BT state reported by the service is 3 (connected), for about 10 s at most
    void WaitForBtReady() {
        int nCount = 0;
        // nCount++ < 10 allows ten one-second sleeps, after which the method returns even if state
        // 3 never arrived, so callers go on to send their commands anyway.
        while (mBTState != 3 && nCount++ < 10) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity dismisses the busy dialog, whatever the request or result code.
        stopBusyDialog();
    }

    //Send SetMux command
    public boolean SetMuxToNullCommand() {

        // Sends the same Esp32 command as PrepareForV9Command but with five zero parameter bytes,
        // and returns true only when the reply collected in responseList verifies as an ack.
        System.out.println("=====SetMuxToNullCommand");
        Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{0, 0, 0, 0, 0});
        responseList.clear();
        Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

        return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
    }

    /**
     * Posted to the UI thread because AskBtStateTask calls it from doInBackground; OK starts a
     * fresh AskBtStateTask, so the wait repeats as long as the user keeps confirming.
     */
    void ShowAlertOkToAskBtState(String title, String msg) {
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.bulb)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    new AskBtStateTask().execute();
                })
                .show());
    }

    /**
     * Sends message 300 with inMessenger as replyTo, so any answer goes to IncomingHandler;
     * nothing is sent while unbound or before a messenger is held, and a RemoteException is
     * ignored.
     */
    void doAskBtState() {
        if (mIsBound)
        {
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 300);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
    }



    /**
     * Callable from background threads because the work is posted with runOnUiThread; a dialog is
     * created only when none exists and the activity is still attached, and an exception, such as
     * getActivity returning null after detach, is caught and logged.
     */
    private void startBusyDialog() {
        try {
            getActivity().runOnUiThread(() -> {
                if (progressBusy == null) {
                    FragmentActivity act = getActivity();
                    if (act != null)
                        progressBusy = CustomProgressDialog.createDialog(act);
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
     * Dismisses and clears the dialog on the UI thread; with no dialog it does nothing, which lets
     * onResume, onDestroy and the tasks call it without checking first.
     */
    private void stopBusyDialog() {
        try {
            getActivity().runOnUiThread(() -> {
                if (progressBusy != null) {
                    progressBusy.dismiss();
                    progressBusy = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain GET with a 15 s connect and a 10 s read timeout, used below API 28; the caller owns
     * the returned stream and must close it, which CheckEsp32VerOnNetTask does in its finally
     * block.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        return conn.getInputStream();
    }

    /**
     * Fetches the published firmware version text from a URL held in string resources, stores it
     * in preferences when the read succeeds, and always starts QueryV9VersionTask0 afterwards, so
     * the device query chain runs even when the network read fails.
     */
    public class CheckEsp32VerOnNetTask extends AsyncTask<Void, Void, Boolean> {
        InputStream is = null;
        /**
         * "none" marks that nothing was read; onPostExecute skips the preference write while the
         * text still starts with it.
         */
        String strVersion = "none";

        String GetContent(InputStream is) throws IOException {
            try {
                // One read of at most 16 bytes, and the string is built from the whole buffer, so
                // a shorter body leaves trailing zero characters; the later comparison in
                // QueryEsp32VersionTask only checks that this text starts with the device version.
                byte[] buffer = new byte[16];
                int bytesReadTotal = is.read(buffer);
                if (bytesReadTotal != -1)
                    strVersion = new String(buffer, StandardCharsets.US_ASCII);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return strVersion;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("");
            // From API 28 the https URL resource is opened through URL.openConnection; older
            // levels go through downloadUrl with the other pair of URL resources and its explicit
            // timeouts.
            if (Build.VERSION.SDK_INT >= 28) {
                URL url = null;
                URLConnection urlConnectionn = null;

                try {
                    settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                    String ssid = settings.getString("ssid", "");
                    if (ssid.startsWith(""))
                        url = new URL(getResources().getString(R.string.esp32_fw_ver_url_https_s200));
                    else
                        url = new URL(getResources().getString(R.string.esp32_fw_ver_url_https));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // ShowAlert posts its dialog to the UI thread, so it can be called from this
                    // background method.
                    ShowAlert(getResources().getString(R.string.something_wrong), getResources().getString(R.string.error_number_1005));
                }

                if (url != null) {
                    try {
                        urlConnectionn = url.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A failure in opening the URL or the connection leaves is null, which the check
                // below turns into false.
                if (urlConnectionn != null) {
                    try {
                        is = urlConnectionn.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                    String ssid = settings.getString("ssid", "");
                    if (ssid.startsWith(""))
                        is = downloadUrl(getResources().getString(R.string.esp32_fw_ver_url_s200));
                    else
                        is = downloadUrl(getResources().getString(R.string.esp32_fw_ver_url));
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            try {
                if (is == null)
                    return false;
                strVersion = GetContent(is);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Once opened, the stream is closed on every path, including when GetContent
                // throws.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The network version is stored only on success; a failed fetch keeps any value stored
            // earlier, and QueryEsp32VersionTask compares against that older value.
            if (result && !strVersion.startsWith("none")) {
                try {
                    if (settings != null) {
                        settings.edit().putString("esp32_version_on_net", strVersion).apply();
                    }
                } catch (Exception e) {
                    try {
                        ShowAlert(getResources().getString(R.string.something_wrong), getResources().getString(R.string.error_number_1004));
                    } catch (Exception ex) {
                    }
                }
            }

            // Runs whatever the result, so the device versions are read even without a fresh
            // network version.
            new QueryV9VersionTask0().execute();
        }
    }


    /**
     * The first step of each two-step operation sends the same Esp32 command with no parameters
     * and must get an ack before its V9 step runs.
     */
    public class ColdStartTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start ColdStartTask0");
            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{});
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            // responseList was cleared right before sending, so the check sees only replies that
            // IncomingHandler appended after this send.
            return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                new ColdStartTask1().execute();
            }
        }
    }

    public class ColdStartTask1 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start ColdStartTask1");

            // Fifteen-byte V9 payload; the reply must verify as an ack for the success toast, and
            // a failure shows nothing.
            byte[] payload = {1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            V9Command send = new V9Command(payload);
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetV9ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(UtilFragment.this.getActivity(), "Cold Start Successfully", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Started when QueryLicenseTask1 reports that a license is needed; waits for state 3 before
     * sending the preparing command.
     */
    public class GetSerialTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start GetSerialTask0");
            WaitForBtReady();

            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{});
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                new GetSerialTask1().execute();
            }
        }
    }

    public class GetSerialTask1 extends AsyncTask<Void, Void, Boolean> {
        String strSerial = "";
        byte[] serial = new byte[12];
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start GetSerialTask1");

            byte[] payload = {100, 110};
            V9Command send = new V9Command(payload);
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            // The reply must come back as exactly two arrays, a header and then a data block; any
            // other shape counts as failure.
            ArrayList<byte[]> receivedHeaderDataPairs = Common.GetV9ResponseWithOutput(responseList);
            if (receivedHeaderDataPairs != null && receivedHeaderDataPairs.size() == 2) {
                byte[] header = receivedHeaderDataPairs.get(0);
                byte[] data = receivedHeaderDataPairs.get(1);
                // Accepts only a header with 0x83 at index 4 whose bytes 5 and 6 echo the two
                // payload bytes, so a reply to a different command is rejected.
                if (header[4] == (byte) 0x83 && header[5] == payload[0] && header[6] == payload[1]) {
                    // The serial is the twelve data bytes starting at offset 7, shown as the hex
                    // text Common.ByteArrayToHexString returns.
                    System.arraycopy(data, 7, serial, 0, 12);
                    strSerial = Common.ByteArrayToHexString(serial);
                    System.out.println("Serial = " + strSerial);
                    return true;
                }
            }

            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                tvSerial.setText(strSerial);
                // The email button appears only after a serial has been read, so the mail body
                // always carries one.
                btnCopySerial.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Final step of the version chain: after waiting for state 3 it sends SetMuxToNullCommand,
     * then the version query, and derives the text and packed forms of the device version.
     */
    public class QueryEsp32VersionTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            // Called from the background thread; startBusyDialog posts to the UI thread itself.
            startBusyDialog();
            System.out.println("=====Start QueryEsp32VersionTask");
            WaitForBtReady();

            if (!SetMuxToNullCommand())
                return false;

            byte[] payload = new byte[] {};
            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(5, (byte)2, 0, payload);
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            byte[] bytes = Common.GetEsp32Response(send, responseList);
            // Bytes 9 to 12 of the reply hold the four version parts; & 0xff reads each one as 0
            // to 255 instead of a negative byte.
            int nBuild = bytes[9] & 0xff;
            int nBugFix = bytes[10] & 0xff;
            int nMinor = bytes[11] & 0xff;
            int nMajor = bytes[12] & 0xff;
            esp32Version = String.format("", nBuild) + "." + String.format("", nBugFix) + "." + String.format("", nMinor) + "." + String.format("", nMajor);
            // Packs the parts as decimal pairs with build first, e.g. build 2, bug fix 3, minor 4,
            // major 5 give 2030405; stored in preferences for the update button and passed to
            // AlUtility.
            int nVer = nBuild * 1000000 + nBugFix * 10000 + nMinor * 100 + nMajor;
            settings.edit().putInt("", nVer).apply();
            AlUtility.SetCurrentEsp32Ver(nVer);
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed first so the dialog closes whether or not the query succeeded.
            stopBusyDialog();

            if (result) {
                textEsp32Version.setText(esp32Version);
                settings.edit().putString("esp32_version", esp32Version).apply();
                String esp32VerOnNet = settings.getString("esp32_version_on_net", "");
                // Prefix test: the network text, which may carry trailing padding from GetContent,
                // counts as equal when it starts with the device version.
                bEsp32VerOnNetIsEqualToS100 = esp32VerOnNet.startsWith(esp32Version);
                // While the versions differ the flag stays set, so the next onResume repeats the
                // whole network and device check.
                bNeedDoQueryLicense = !bEsp32VerOnNetIsEqualToS100;

                System.out.println("S100 version = " + esp32Version + ", internet version = " + esp32VerOnNet);

                if (!bEsp32VerOnNetIsEqualToS100) {
                    tvNewEsp32FwIsReady.setText(getResources().getString(R.string.new_esp32_fw));
                    btnUpdateEsp32Fw.setEnabled(true);
                    btnUpdateEsp32Fw.setTextColor(getResources().getColor(R.color.colorText));
                } else {
                    tvNewEsp32FwIsReady.setText(getResources().getString(R.string.no_new_esp32_fw));
                    btnUpdateEsp32Fw.setEnabled(false);
                    btnUpdateEsp32Fw.setTextColor(getResources().getColor(R.color.colorTextGray));
                }

                // Enables the button again only while state 3 holds; without an update the branch
                // above has already disabled it.
                if (mBTState == 3 && !bEsp32VerOnNetIsEqualToS100) {
                    btnUpdateEsp32Fw.setTextColor(getResources().getColor(R.color.colorText));
                    btnUpdateEsp32Fw.setEnabled(true);
                }
            }
        }
    }


    /**
     * Started by CheckEsp32VerOnNetTask; the busy dialog opened here stays up through
     * QueryV9VersionTask1 and is closed here only when the preparing command fails.
     */
    public class QueryV9VersionTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start QueryV9VersionTask0");
            WaitForBtReady();
            startBusyDialog();

            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{});
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                new QueryV9VersionTask1().execute();
            } else {
                stopBusyDialog();
            }
        }
    }

    public class QueryV9VersionTask1 extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start QueryV9VersionTask1");

            // Two-byte V9 query; the header check below only needs index 5 to echo payload[0].
            byte[] payload = {2, 1};
            V9Command send = new V9Command(payload);
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            ArrayList<byte[]> receivedHeaderDataPairs = Common.GetV9ResponseWithOutput(responseList);
            if (receivedHeaderDataPairs != null && receivedHeaderDataPairs.size() == 2) {
                byte[] header = receivedHeaderDataPairs.get(0);
                byte[] data = receivedHeaderDataPairs.get(1);
                if (header[4] == (byte) 0x83 && header[5] == payload[0]) {
                    // Data bytes 15 to 17 hold the year since 2000, the month and the day; padding
                    // month and day to two digits makes the result an eight-digit yyyyMMdd string,
                    // since the year stays between 2000 and 2255.
                    int nYear = data[15] & 0xff;
                    nYear = 2000 + nYear;
                    int nMonth = data[16] & 0xff;
                    int nDay = data[17] & 0xff;

                    String month = Integer.toString(nMonth);
                    if (nMonth < 10) {
                        month = "0" + month;
                    }

                    String day = Integer.toString(nDay);
                    if (nDay < 10) {
                        day = "0" + day;
                    }
                    v9Version = nYear + month + day;
                    return true;
                }
            }

            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();

            // Only a successful read saves v9_version and goes on to QueryEsp32VersionTask; the
            // catch turns a failure in these UI calls into an error alert.
            if (result) {
                try {
                    textV9Version.setText(v9Version);
                    settings.edit().putString("v9_version", v9Version).apply();
                    new QueryEsp32VersionTask().execute();
                } catch (Exception e) {
                    ShowAlert(getResources().getString(R.string.something_wrong), getResources().getString(R.string.error_number_1006));
                }
            }
        }
    }

    /**
     * Closes the busy dialog and shows a toast naming success or failure for either outcome.
     */
    public class SetPoleLengthTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start SetPoleLengthTask");

            int nIntBits =  Float.floatToIntBits(poleLength);
            byte[] poleLengthInByteArray = {};

            startBusyDialog();

            // Sends only after PrepareForV9Command gets an ack; otherwise it returns false without
            // sending.
            if (PrepareForV9Command()) {
                byte[] payload = {0x7a, 13, 1/* pole length */, poleLengthInByteArray[3], poleLengthInByteArray[2], poleLengthInByteArray[1], poleLengthInByteArray[0], 1};
                V9Command send = new V9Command(payload);
                responseList.clear();
                Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

                return Common.GetV9ResponseAndVerifyItIsAck(send, responseList);
            } else {
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();
            Toast toast = result ? Toast.makeText(UtilFragment.this.getActivity(), "Set Pole Length Successfully", Toast.LENGTH_LONG) :
                    Toast.makeText(UtilFragment.this.getActivity(), "Failed to Set Pole Length", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Sends the saved threshold after preparing the device, using the same command layout as
     * SetPoleLengthTask with 3 instead of 1 as the third payload byte.
     */
    public class SetHeadingCalibrationThresholdTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start SetHeadingCalibrationThresholdTask");

            System.out.println("Going to set thread = " + headingCalibrationThreshold);
            int nIntBits =  Float.floatToIntBits(headingCalibrationThreshold);
            byte[] thresholdInByteArray = {};

            startBusyDialog();

            if (PrepareForV9Command()) {
                byte[] payload = {0x7a, 13, 3/* Heading Calibration Threshold */, thresholdInByteArray[3], thresholdInByteArray[2], thresholdInByteArray[1], thresholdInByteArray[0], 1};
                V9Command send = new V9Command(payload);
                responseList.clear();
                Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

                return Common.GetV9ResponseAndVerifyItIsAck(send, responseList);
            } else {
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Either outcome closes the dialog opened in doInBackground and ends with a toast.
            stopBusyDialog();
            Toast toast = result ? Toast.makeText(UtilFragment.this.getActivity(), "Set Threshold Successfully", Toast.LENGTH_LONG) :
                    Toast.makeText(UtilFragment.this.getActivity(), "Failed to Set Threshold", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Started after a license is set; opens the busy dialog that QueryLicenseTask1 closes, waits
     * for state 3, and sends the preparing command.
     */
    public class QueryLicenseTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            startBusyDialog();
            System.out.println("=====Start QueryLicenseTask0");
            WaitForBtReady();

            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{});
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                new QueryLicenseTask1().execute();
            }
        }
    }

    // Return value:
    // -2: error or expired
    // -1: needs license
    // 0: a perpetual license
    // 1: valid
    public class QueryLicenseTask1 extends AsyncTask<Void, Void, Integer> {
        /**
         * Text for tvLicenseDate, set only when a dated license has been decoded.
         */
        String strEndDate;
        @Override
        protected Integer doInBackground(Void... voids) {

            System.out.println("=====Start QueryLicenseTask1");

            byte[] payload = {};
            V9Command send = new V9Command(payload);
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            ArrayList<byte[]> receivedHeaderDataPairs = Common.GetV9ResponseWithOutput(responseList);
            if (receivedHeaderDataPairs != null && receivedHeaderDataPairs.size() == 2) {

                byte[] header = receivedHeaderDataPairs.get(0);
                byte[] data = receivedHeaderDataPairs.get(1);
                if (header[4] == (byte) 0x83 && header[5] == payload[0] && header[6] == payload[1] && header[7] == payload[2]) {

                    // Ten license bytes start at data offset 7; each is XORed with one fixed mask
                    // byte before its fields are checked.
                    byte[] byteEncryptedLicense = new byte[10];
                    System.arraycopy(data, 7, byteEncryptedLicense, 0, 10);

                    byte[] byteDecryptedLicense = new byte[10];
                    for (int i = 0, j = 0; i < byteEncryptedLicense.length; i++, j++)
                        byteDecryptedLicense[j] = (byte)(byteEncryptedLicense[i] ^ (byte)0xffffffaa);

                    System.out.println("keys = " + Common.ByteArrayToHexString(byteEncryptedLicense));
                    System.out.println("XORED keys = " + Common.ByteArrayToHexString(byteDecryptedLicense));

                    // A perpetual license
                    if (byteDecryptedLicense[5] == 0 && byteDecryptedLicense[6] == 0 && byteDecryptedLicense[7] == 0)
                        return 0;

                    // return -1 for out of range.
                    if (byteDecryptedLicense[2] <= 0 || byteDecryptedLicense[2] >= 99)
                        return -1;
                    // Bytes 2 to 4 are checked with the same ranges as the end date in bytes 5 to
                    // 7, although only bytes 5 to 7 build the date below.
                    if (byteDecryptedLicense[3] < 1 || byteDecryptedLicense[3] > 12)
                        return -1;
                    if (byteDecryptedLicense[4] < 1 || byteDecryptedLicense[4] > 31)
                        return -1;
                    if (byteDecryptedLicense[5] <= 0 || byteDecryptedLicense[5] >= 99)// year
                        return -1;
                    if (byteDecryptedLicense[6] < 1 || byteDecryptedLicense[6] > 12)// month
                        return -1;
                    if (byteDecryptedLicense[7] < 1 || byteDecryptedLicense[7] > 31)// day
                        return -1;

                    // Assume the century is 20.
                    Date now = new Date();
                    // Each part is padded to two digits and the year gets "20" in front, giving
                    // text in yyyy/MM/dd form.
                    String year  = byteDecryptedLicense[5] > 9 ? Integer.toString(byteDecryptedLicense[5]) : "0" + Integer.toString(byteDecryptedLicense[5]);
                    String month = byteDecryptedLicense[6] > 9 ? Integer.toString(byteDecryptedLicense[6]) : "0" + Integer.toString(byteDecryptedLicense[6]);
                    String day   = byteDecryptedLicense[7] > 9 ? Integer.toString(byteDecryptedLicense[7]) : "0" + Integer.toString(byteDecryptedLicense[7]);
                    String strEndDate1  = "20" + year + "/" + month + "/" + day + "";
                    strEndDate  = "Valid through 20" + year + "/" + month + "/" + day;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                    Date endDate;
                    try {
                        // If parsing throws, endDate falls back to now, and now.after(now) is
                        // false, so the result becomes -2.
                        endDate = sdf.parse(strEndDate1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        endDate = now;
                    }

                    // Returns 1 only when the end date lies strictly after the current moment.
                    return endDate.after(now) ? 1 : -2;
                }
            }

            return -2;
        }


        @Override
        protected void onPostExecute(Integer result) {
            stopBusyDialog();

            // -2 has no case, so an expired or unreadable license leaves the status views and
            // cached texts as they were, apart from the closed dialog.
            switch (result) {
                case 1:
                    tvLicenseStatus.setText(getResources().getString(R.string.valid_license));
                    tvLicenseStatus.setTextColor(getResources().getColor(R.color.colorText));
                    tvLicenseDate.setText(strEndDate);
                    // The shown texts are copied to static fields so a later onResume can show
                    // them without asking the device again.
                    strLicenseStatus = tvLicenseStatus.getText().toString();
                    strLicenseDate = tvLicenseDate.getText().toString();
                    bNeedDoQueryLicense = false;
                    break;

                case 0:
                    tvLicenseStatus.setText(getResources().getString(R.string.valid_license));
                    tvLicenseStatus.setTextColor(getResources().getColor(R.color.colorText));
                    tvLicenseDate.setText(getResources().getString(R.string.perpetual_license));
                    strLicenseStatus = tvLicenseStatus.getText().toString();
                    strLicenseDate = tvLicenseDate.getText().toString();
                    bNeedDoQueryLicense = false;
                    break;

                case -1:
                    tvLicenseStatus.setText(getResources().getString(R.string.license_required));
                    tvLicenseStatus.setTextColor(Color.RED);
                    // A needed license starts the serial read and shows the serial and license
                    // entry rows, so the user can mail the serial and type a key.
                    new GetSerialTask0().execute();
                    llSerial.setVisibility(View.VISIBLE);
                    llLicense.setVisibility(View.VISIBLE);
                    bNeedDoQueryLicense = true;
                    break;
            }
        }
    }

    /**
     * Step one of four: opens the busy dialog, which step four closes, then waits for state 3 and
     * sends the preparing command.
     */
    public class SwitchToUsbInterfaceTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            startBusyDialog();

            WaitForBtReady();
            System.out.println("=====Start SwitchToUsbInterfaceTask0");

            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{});
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                new SwitchToUsbInterfaceTask1().execute();
            }
        }
    }

    /**
     * Only logs and passes straight on to the next step.
     */
    public class SwitchToUsbInterfaceTask1 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start SwitchToBaseTask1");

            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                new SwitchToUsbInterfaceTask2().execute();
            }
        }
    }

    /**
     * Only logs and passes straight on to step four.
     */
    public class SwitchToUsbInterfaceTask2 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start SwitchToUsbInterfaceTask2");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                new SwitchToUsbInterfaceTask3().execute();
            }
        }
    }

    public class SwitchToUsbInterfaceTask3 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start SwitchToUsbInterfaceTask3");

            // Same five-zero parameter command as SetMuxToNullCommand; its ack leads to the dialog
            // that can finish the activity.
            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{0, 0, 0, 0, 0});
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();
            if (result) {
                String ssid = settings.getString("ssid", "");
                if (ssid.startsWith(""))
                    ShowAlertOkToExitApp(getResources().getString(R.string.usb_interface_title), getResources().getString(R.string.usb_interface_message_s200));
                else
                    ShowAlertOkToExitApp(getResources().getString(R.string.usb_interface_title), getResources().getString(R.string.usb_interface_message));
            }
        }
    }

    public class SetLicenseTask0 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            System.out.println("=====Start SetLicenseTask0");
            WaitForBtReady();

            Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{});
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The license text is read here on the UI thread and handed over as the task
                // parameter, since views are meant to be read on the UI thread, not in
                // doInBackground.
                new SetLicenseTask1().execute(teLicense.getText().toString());
            }
        }
    }

    public class SetLicenseTask1 extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... license) {

            System.out.println("=====Start SetLicenseTask1");
            String strLicense = license[0];
            // Spaces typed between groups are removed first; exactly 32 characters, 16 bytes in
            // hex, are required, and any other length fails without sending.
            strLicense = strLicense.replace(" ", "");
            if (strLicense.length() != 32)
                return false;

            byte[] byteLicense = Common.hexStrToByteArray(strLicense);
            // Output is three command bytes followed by the 16 license bytes, 19 bytes in all.
            byte[] byteTypeArg = new byte[]{}, byteOutput = new byte[3 + 16];

            if (byteLicense == null)
                return false;

            System.arraycopy(byteTypeArg, 0, byteOutput, 0, 3);
            System.arraycopy(byteLicense, 0, byteOutput, 3, byteLicense.length);
            V9Command send = new V9Command(byteOutput);
            responseList.clear();
            Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

            return Common.GetV9ResponseAndVerifyItIsAck(send, responseList);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast toast = Toast.makeText(UtilFragment.this.getActivity(), "Set License OK", Toast.LENGTH_LONG);
                toast.show();
                // On success the entry rows are hidden and the license is queried again, so the
                // status text reflects the new key.
                llSerial.setVisibility(View.GONE);
                llLicense.setVisibility(View.GONE);
                new QueryLicenseTask0().execute();
            } else {
                Toast toast = Toast.makeText(UtilFragment.this.getActivity(), "Set License NG", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }


    /**
     * Receives the service's replies on the looper of the thread that constructs the fragment; the
     * activity check drops messages that arrive after the fragment is detached.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        private final WeakReference<TabbedActivity> mTarget;
        IncomingHandler(TabbedActivity target)
        {
            mTarget = new WeakReference<TabbedActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TabbedActivity act = (TabbedActivity) UtilFragment.this.getActivity();
            if (act == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Message 0 leads to unbinding and stopping SendCommandService.
                    informOfServiceThreadSuicide();
                    break;

                case 13:
                    Log.d("", "will restart");
                    getActivity().getFragmentManager().popBackStack();
                    break;

                case 14:
                    Bundle bundle = msg.getData();
                    byte[] readBuf = bundle.getByteArray("data");
                    // Message 14 carries raw reply bytes under "data"; they are wrapped and
                    // appended to responseList for the running task's Common call to read, and the
                    // browse button is enabled.
                    Esp32Command.Esp32CommandData receive = new Esp32Command.Esp32CommandData(readBuf, readBuf.length);
                    responseList.add(receive);
                    btnBrowseContents.setTextColor(getResources().getColor(R.color.colorText));
                    btnBrowseContents.setEnabled(true);
                    break;

                case 205:
                    Bundle data = msg.getData();
                    // Message 205 carries the BT state; state 3 enables the device buttons, the
                    // firmware button only when an update was found, and any other state greys
                    // them.
                    mBTState = (Integer) data.get("BtState");
                    if (mBTState == 3) {
                        btnBrowseContents.setTextColor(getResources().getColor(R.color.colorText));
                        btnBrowseContents.setEnabled(true);
                        btnColdStart.setTextColor(getResources().getColor(R.color.colorText));
                        btnColdStart.setEnabled(true);
                        btnSetPoleLength.setTextColor(getResources().getColor(R.color.colorText));
                        btnSetPoleLength.setEnabled(true);
                        btnSetHeadingCalibrationThreshold.setTextColor(getResources().getColor(R.color.colorText));
                        btnSetHeadingCalibrationThreshold.setEnabled(true);
                        btnUsbInterface.setTextColor(getResources().getColor(R.color.colorText));
                        btnUsbInterface.setEnabled(true);

                        if (!bEsp32VerOnNetIsEqualToS100) {
                            btnUpdateEsp32Fw.setTextColor(getResources().getColor(R.color.colorText));
                            btnUpdateEsp32Fw.setEnabled(true);
                        }
                    } else {
                        btnBrowseContents.setTextColor(getResources().getColor(R.color.colorTextGray));
                        btnBrowseContents.setEnabled(false);
                        btnColdStart.setTextColor(getResources().getColor(R.color.colorTextGray));
                        btnColdStart.setEnabled(false);
                        btnSetPoleLength.setTextColor(getResources().getColor(R.color.colorTextGray));
                        btnSetPoleLength.setEnabled(false);
                        btnUsbInterface.setTextColor(getResources().getColor(R.color.colorTextGray));
                        btnUsbInterface.setEnabled(false);

                        btnUpdateEsp32Fw.setTextColor(getResources().getColor(R.color.colorTextGray));
                        btnUpdateEsp32Fw.setEnabled(false);
                    }
                    Log.d("", String.format("BT State = %d", mBTState));
                    break;
            }
        }
    }

    /**
     * Waits half a second, asks the service for its state, then polls every 500 ms; after the 19th
     * pass without state 3, about 9.5 s in, it shows a dialog whose OK starts a new task and then
     * stops, and it also stops once bIsAlive turns false.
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

            int cnt = 0;
            // With execute(), AsyncTasks run one at a time on a shared serial executor, so this
            // loop delays tasks queued after it, such as the version tasks chained from
            // CheckEsp32VerOnNetTask.
            while (mBTState != 3 && bIsAlive) {
                cnt++;

                System.out.println("mBTState = " + mBTState);
                if (cnt > 18) {
                    String ssid = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("ssid", "");
                    if (ssid.startsWith(""))
                        ShowAlertOkToAskBtState(getResources().getString(R.string.action_required), getResources().getString(R.string.restart_device_s200));
                    else
                        ShowAlertOkToAskBtState(getResources().getString(R.string.action_required), getResources().getString(R.string.restart_device));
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
        protected void onPostExecute(Boolean result) {
        }
    }

    boolean mIsBound;
    /**
     * Set by onServiceConnected and cleared only by onServiceDisconnected; the direct sends in
     * this class check it for null first.
     */
    private Messenger outMessenger = null;
    final Messenger inMessenger = new Messenger(new IncomingHandler((TabbedActivity) getActivity()));
    /**
     * Shared by IncomingHandler, which appends replies, and the tasks, which clear it before each
     * send; created in onCreate.
     */
    ArrayList<Esp32Command.Esp32CommandData> responseList;
    /**
     * Static, so the last versions and license texts read outlive this fragment instance and are
     * shown again by onResume.
     */
    static String v9Version, esp32Version;
    static String strLicenseStatus, strLicenseDate;
    /**
     * Starts true so the first onResume runs the network and device check; it turns false on a
     * decoded license or matching versions, and true again on a needed license or differing
     * versions.
     */
    static boolean bNeedDoQueryLicense = true;

    private ServiceConnection mConnection = new ServiceConnection() {
        // Runs some time after bindService returns; message 1 carries inMessenger as replyTo so
        // the service can answer, followed by messages 3 and 7 with zero arguments.
        public void onServiceConnected(ComponentName className, IBinder service) {
            outMessenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);

            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            outMessenger = null;
        }
    };

    /**
     * Handles message 0: unbinds first, since a bound service is not destroyed while a client
     * stays bound, then stops the service.
     */
    void informOfServiceThreadSuicide() {
        doUnbindService();
        getActivity().stopService(new Intent(getActivity().getBaseContext(), SendCommandService.class));
    }

    /**
     * bindService returns before the connection exists, so on a first bind outMessenger is still
     * null and these sends are skipped; onServiceConnected then sends its own messages.
     */
    void doBindService() {
        getActivity().bindService(new Intent(getActivity(), SendCommandService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        System.out.println("Bind SendCommandService");
        mIsBound = true;
        if (outMessenger != null) {
            try {
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            } catch (RemoteException e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Acts only while mIsBound is set, so calls from onStop and from message 0 unbind once;
     * message 2 goes out only while a messenger is held.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            System.out.println("[util] UNBind SendCommandService");
            mIsBound = false;
        }
    }

    /**
     * Sets bIsAlive before starting AskBtStateTask so its loop runs, rebinds the service, shows
     * the cached versions, and either starts the network version check, when bNeedDoQueryLicense
     * is set and a network is present, or shows the cached license texts.
     */
    @Override
    public void onResume() {
        bIsAlive = true;
        super.onResume();

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        settings.edit().putBoolean("utilfragment_stopped", false).apply();

        stopBusyDialog();
        doBindService();

        if (mIsBound) {
            if (outMessenger != null) {
                try {
                    // Message 10 goes out only when a messenger from an earlier connection is
                    // still held.
                    Message msg = Message.obtain(null, 10, 0, 0);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
        }

        if (KeepScreenOn)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textV9Version.setText(v9Version);
        textEsp32Version.setText(esp32Version);

        if(bNeedDoQueryLicense) {
            // getConnectionType returns 0 when the active network has none of the checked
            // transports, and then the check waits for a later resume.
            if (getConnectionType() != 0) {
                System.out.println("!!!!!!!!!!!!==========Internet available");
                new CheckEsp32VerOnNetTask().execute();
            } else {
                System.out.println("!!!!!!!!!!!!==========Internet NOT available");
            }
        } else {
            tvLicenseStatus.setText(strLicenseStatus);
            tvLicenseStatus.setTextColor(getResources().getColor(R.color.colorText));
            tvLicenseDate.setText(strLicenseDate);
        }

        new AskBtStateTask().execute();
    }

    @Override
    public void onDestroy() {
        stopBusyDialog();
        // Sets result code 1043; ShowAlertOkToExitApp sets 1042 before finishing.
        getActivity().setResult(1043);
        super.onDestroy();

        if (KeepScreenOn)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * OK only closes the dialog; posting to the UI thread lets background tasks call this.
     */
    void ShowAlert(String title, String msg) {
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.bulb)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {

                })
                .show());
    }

    /**
     * OK sets result 1042 and finishes the activity; Cancel only closes the dialog.
     */
    void ShowAlertOkToExitApp(String title, String msg) {
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.bulb)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    getActivity().setResult(1042);
                    getActivity().finish();
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                })
                .show());
    }

    /**
     * First of two confirmations: Start opens the second dialog, while the other button opens the
     * log browser instead of upgrading.
     */
    void ShowAlertOkToUpgradeEsp32Fw() {
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.bulb)
                .setTitle(getResources().getString(R.string.upgrade_esp32_title))
                .setMessage(getResources().getString(R.string.upgrade_esp32_message))
                .setPositiveButton(R.string.start_upgrade, (dialog, which) -> {
                    ShowAlertOkToUpgradeEsp32FwAgain();
                })
                .setNegativeButton(R.string.backup_ppk, (dialog, which) -> {
                    startActivity(new Intent(getActivity(), BrowseLogActivity.class));
                    getActivity().getFragmentManager().popBackStack();
                })
                .show());
    }

    /**
     * Only this second confirmation starts UpgradeEsp32FwActivity.
     */
    void ShowAlertOkToUpgradeEsp32FwAgain() {
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.bulb)
                .setTitle(getResources().getString(R.string.upgrade_esp32_again_title))
                .setMessage(getResources().getString(R.string.upgrade_esp32_again_message))
                .setPositiveButton(R.string.start_upgrade, (dialog, which) -> {
                    startActivity(new Intent(getActivity(), UpgradeEsp32FwActivity.class));
                    getActivity().getFragmentManager().popBackStack();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {

                })
                .show());
    }


    /**
     * Sends the preparing Esp32 command that the first step of each two-step chain also sends, and
     * returns whether an ack came back; the tasks call it from doInBackground.
     */
    public boolean PrepareForV9Command() {
        System.out.println("=====PrepareForV9Command");
        Esp32Command.Esp32CommandData send = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{});
        responseList.clear();
        Common.SendCommandToBt(send.parameters, outMessenger, inMessenger);

        return Common.GetEsp32ResponseAndVerifyItIsAck(send, responseList);
    }

    /**
     * Checks Wi-Fi, then cellular, then VPN, so a network with several transports reports the
     * first match in that order.
     */
    public int getConnectionType() {
        int result = 0; // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: vpn
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities == null)
                return result;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                result = 2;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                result = 1;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                result = 3;
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null)
                return result;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = 2;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = 1;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Returns versionName from the app's own package info, or an empty string when the lookup
     * throws NameNotFoundException.
     */
    public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String strVer;
        try {
            strVer = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            strVer = "";
            e.printStackTrace();
        }
        return strVer;
    }
}
