/*
 * Lists the log files stored on a connected device and downloads the checked ones into app
 * storage. File count, sizes and names come over a bound messaging service: each request clears
 * responseListBt, sends through Common.SendCommandToBt, and then reads the replies that
 * IncomingHandler appends. A download runs RebootEsp32Task and SwitchToWifiTask, then starts a TCP
 * server on port 9000. Once the user has picked a network in Wi-Fi settings, GetFileTask queues
 * one file request per checked entry in commandList. The socket Service thread sends each request
 * and streams the bytes through an 8192-byte buffer into a file, reporting back through the
 * volatile isDownloading flag. AsyncTasks start one another from onPostExecute, which fixes the
 * order of every step; after the last file, TurnOffEsp32WifiTask and ReStartWifiTask rejoin the
 * saved network, close the sockets and refresh the list.
 */
package com.braleren.s100;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Its fields are shared by the UI thread, the AsyncTask worker thread, ServerThread and the
 * executor's Service thread. Hand-offs go through volatile fields, the synchronized commandList
 * and runOnUiThread posts, not locks.
 */
public class BrowseLogActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate. It serves as the dialog context, and IncomingHandler casts it back to
     * the activity.
     */
    Context thisContext;


    //UI elements
    LinearLayout layoutFilelist;
    /**
     * Swapped with layoutFilelist: the Service thread shows this and hides the list while bytes
     * arrive, and GetFileTask restores the list after the last file.
     */
    LinearLayout layoutDownloadProgress;
    ProgressBar progressbarDownloadWifi;
    TextView textDownloadingFilename;

    //other UI elements
    private ListView lvFiles;
    CustomAdapter customAdapter;
    Button btnDownloadSelected;
    Button btnClearAll;
    Button btnFileBrowser;
    TextView tvDownloadSelected;
    TextView tvClearAll;
    TextView tvFileBrowser;
    TextView textNoFile;
    TextView textScanning;

    /**
     * Adapter positions of the files still to download. A position equals the device file index
     * because the name, size and remark lists are filled in order 0 to fileNumber-1; element 0 is
     * the file currently being fetched.
     */
    List<Integer> checkedItems;

    //socket related
    private final List<Socket> mSocketList = new ArrayList<>();
    /**
     * Volatile because ServerThread creates it, while ReStartWifiTask and onDestroy close it from
     * other threads.
     */
    private volatile ServerSocket server = null;
    private ExecutorService mExecutorService = null;
    /**
     * ServerSocket binds this port on all interfaces, and ServerThread accepts one client on it
     * per run.
     */
    private static final int PORT = 9000;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the main thread.
     */
    private final Handler handler = new Handler();
    ServerThread serverThread;
    /**
     * Size of the buffer each in.read fills. A read may return fewer bytes than this.
     */
    final int WIFI_PACKAGE_SIZE = 4096;

    // BT realted
    static int COMMAND_BASE = 0x00008000;
    /**
     * Synchronized because GetFileTask adds requests on the AsyncTask thread while Service takes
     * them on an executor thread. COMMAND_BASE + 2 gives 0x8002, the only request after which
     * Service reads file content.
     */
    List<Esp32Command.Esp32CommandData> commandList = Collections.synchronizedList(new ArrayList<>());
    /**
     * IncomingHandler appends every reply (message 14) here on the main thread. Each request
     * clears the list before sending, so old replies cannot be matched to a new command.
     */
    ArrayList<Esp32Command.Esp32CommandData> responseListBt = new ArrayList<>();
    /**
     * Updated from message 205. Tasks reset it to 0 before a new stage so that WaitForBtReady
     * waits for a fresh report from the service.
     */
    int mBTState;
    /**
     * Shared by showAlertSelectWifi and showAlertRemoveAll, so while either dialog is showing, a
     * call to either one does nothing.
     */
    AlertDialog alertDialog = null;

    //individual file information
    ArrayList<String> arrayStringNames;
    ArrayList<String> arrayStringSizes;
    ArrayList<String> arrayStringRemarks;
    List<Map<String, Object>> items = new ArrayList<>();

    //wifi information
    static WifiManager wifiManager;
    static String SSID;

    //internal file storage
    private final byte DataToSave[] = new byte[8192];
    final int TEMP_CHUNK_SIZE = 8192;
    private int DataToSaveIndex = 0;
    /**
     * Set by GetFileTask for each file before its request is queued; SaveDataChunk writes under
     * this name.
     */
    String fileNameToWrite = "file.dat";


    // progress dialog
    private CustomProgressDialog progressBusy = null;
    private final CustomProgressDialogNew progressBusyNew = null;
    private ConnectingProgressDialog progressConnecting = null;

    /**
     * Download handshake: 1 means a request is in flight, 0 means the file was saved or no
     * download is pending, and -1 means the socket side failed. Volatile because GetFileTask polls
     * it while ServerThread and Service write it.
     */
    volatile Integer isDownloading = 0;
    /**
     * File count taken from the command 9 reply. The tasks that follow loop from 0 to this value.
     */
    Integer fileNumber = 0;
    /**
     * Expected byte count of the current file, parsed by GetFileTask from arrayStringSizes before
     * the request is queued.
     */
    Integer fileSizeToWrite;
    /**
     * Written by the Service thread and read later in a runOnUiThread lambda, so the bar shows
     * whatever value holds when the lambda runs.
     */
    int progress = 0;
    boolean bIsWifiConnected = false;
    boolean IsSendCommandSwitchToBtTaskFinished = false;

    /**
     * The bind task is started before the views are looked up. Its onPostExecute is posted to the
     * main thread, so it cannot run until onCreate has returned and all views are assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_wifi);

        //============================================= for full-screen app
        System.out.println("=======BrowseLogActivity Create!!!!");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        //==============================================



        // Start the long-running task in a background thread
        new DoBindServiceTask().execute();

        lvFiles = findViewById(R.id.lvFiles);

        // download the checked files
        btnDownloadSelected = findViewById(R.id.btnDownloadSelected);
        // Downloading starts only when the adapter exists and at least one row is checked. A
        // missing adapter shows error 1001 instead.
        btnDownloadSelected.setOnClickListener(v -> {
            List<Integer> checkedItemsPositions = null;
            if (customAdapter != null) {
                checkedItemsPositions = customAdapter.getCheckedItems();
            } else {
                ShowAlertNoAskingBtState(getResources().getString(R.string.something_wrong), getResources().getString(R.string.error_number_1001));
            }
            if (checkedItemsPositions != null) {
                checkedItems = new ArrayList<>(customAdapter.getCheckedItems());
                if (!checkedItems.isEmpty()) {
                    // First link of the download chain: RebootEsp32Task, then SwitchToWifiTask,
                    // then InitWifiTask, the Wi-Fi settings screen, and GetFileTask.
                    new RebootEsp32Task().execute();
                }
            }
        });

        tvDownloadSelected = findViewById(R.id.tvDownloadSelected);
        // Same path as the button above, but reports error 1003 when the adapter is missing.
        tvDownloadSelected.setOnClickListener(v -> {
            if (customAdapter != null) {
                if (customAdapter.getCheckedItems() != null) {
                    checkedItems = new ArrayList<>(customAdapter.getCheckedItems());
                    if (!checkedItems.isEmpty()) {
                        new RebootEsp32Task().execute();
                    }
                }
            } else {
                ShowAlertNoAskingBtState(getResources().getString(R.string.something_wrong), getResources().getString(R.string.error_number_1003));
            }
        });

        btnClearAll = findViewById(R.id.btnClearAll);
        // Asks for confirmation first; only OK runs RemoveAllTask.
        btnClearAll.setOnClickListener(v -> {
            showAlertRemoveAll(getResources().getString(R.string.confirm_to_erase_all_title), getResources().getString(R.string.confirm_to_erase_all_description));
        });

        tvClearAll = findViewById(R.id.tvClearAll);
        tvClearAll.setOnClickListener(v -> {
            showAlertRemoveAll(getResources().getString(R.string.confirm_to_erase_all_title), getResources().getString(R.string.confirm_to_erase_all_description));
        });

        btnFileBrowser = findViewById(R.id.btnFileBrowser);
        // Opens ListFileActivity with a plain startActivity, so returning from it does not trigger
        // onActivityResult.
        btnFileBrowser.setOnClickListener(v -> {
            // Create an Intent to start the new activity
            Intent intent = new Intent(thisContext, ListFileActivity.class);

            // Start the new activity
            startActivity(intent);
        });

        tvFileBrowser = findViewById(R.id.tvFileBrowser);
        tvFileBrowser.setOnClickListener(v -> {
            // Create an Intent to start the new activity
            Intent intent = new Intent(thisContext, ListFileActivity.class);

            // Start the new activity
            startActivity(intent);
        });

        textNoFile = findViewById(R.id.textNoFile);
        textScanning = findViewById(R.id.textScanning);

        // Assigned after the listeners are registered but before any of them can fire, since
        // clicks are handled only after onCreate returns.
        thisContext = this;
        // Static and taken from the application context, so it does not hold a reference to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        layoutFilelist = findViewById(R.id.layoutFilelist);
        layoutDownloadProgress = findViewById(R.id.layoutDownloadProgress);
        progressbarDownloadWifi = findViewById(R.id.progressbarDownloadWifi);
        textDownloadingFilename = findViewById(R.id.textDownloadingFilename);

    }

    /**
     * Copies the list in order; an empty list gives an empty array.
     */
    public static String[] GetStringArray(ArrayList<String> arr) {

        // declaration and initialise String Array
        String str[] = new String[arr.size()];

        // ArrayList to Array Conversion
        for (int j = 0; j < arr.size(); j++) {
            // Assign each value to String array
            str[j] = arr.get(j);
        }

        return str;
    }

    /**
     * Each string must be at least 20 characters long, or substring throws
     * StringIndexOutOfBoundsException. substring(1, 20) keeps characters 1 to 19, dropping the
     * leading B or R and anything after the 20th character.
     */
    public static String[] GetStringArrayWithoutFirstLetter(ArrayList<String> arr) {

        // declaration and initialise String Array
        String str[] = new String[arr.size()];

        // ArrayList to Array Conversion
        for (int j = 0; j < arr.size(); j++) {
            // Assign each value to String array
            arr.get(j).substring(1, 20);
            str[j] = arr.get(j).substring(1, 20);
        }

        return str;
    }

    /**
     * Formats byte counts in decimal units (1000, not 1024) with exactly three digits after the
     * point. Results come back in input order.
     */
    String[] ReformNumer(String[] sizes_str) {
        // declaration and initialise String Array
        String str[] = new String[sizes_str.length];

        int cc = 0;
        for (String numStr : sizes_str) {
            // A non-numeric entry throws NumberFormatException, which aborts the whole formatting
            // call.
            Integer num = Integer.valueOf(numStr);
            // Example: 1234567 gives megaValue 1 and remainder 234567, so kiloValue is 234 and the
            // result is "1.234 MB". Bytes below 1000 within the megabyte are dropped.
            if (num >= 1000000) {
                Integer megaValue = num / 1000000;
                Integer remainingValue = num % 1000000;
                Integer kiloValue = remainingValue / 1000;
                String kiloValueStr;
                // Pads to three digits: 50 becomes "050", and 5 first becomes "05", which is then
                // overwritten to "005". So 5050000 gives "5.050 MB".
                if (kiloValue < 100) {
                    kiloValueStr = "0" + kiloValue.toString();
                    if (kiloValue < 10) {
                        kiloValueStr = "00" + kiloValue.toString();
                    }
                } else {
                    kiloValueStr = kiloValue.toString();
                }

                str[cc++] = megaValue.toString() + "." + kiloValueStr + " " + "MB";
            } else {
                // Values below 1000 are shown as fractions of a KB: 999 gives "0.999 KB" and 5
                // gives "0.005 KB".
                if (num < 1000) {
                    Integer remainingValue = num % 1000;
                    String kiloValueStr;

                    if (remainingValue < 100) {
                        kiloValueStr = "0" + remainingValue.toString();
                        if (remainingValue < 10) {
                            kiloValueStr = "00" + remainingValue.toString();
                        }
                    } else {
                        kiloValueStr = remainingValue.toString();
                    }
                    str[cc++] = "0." + kiloValueStr + " " + "KB";
                } else {
                    // Example: 12345 gives kiloValue 12 and remainder 345, so the result is
                    // "12.345 KB".
                    Integer kiloValue = num / 1000;
                    Integer remainingValue = num % 1000;

                    String remainingValueStr;
                    if (remainingValue < 100) {
                        remainingValueStr = "0" + remainingValue.toString();
                        if (remainingValue < 10) {
                            remainingValueStr = "00" + remainingValue.toString();
                        }
                    } else {
                        remainingValueStr = remainingValue.toString();
                    }

                    str[cc++] = kiloValue.toString() + "." + remainingValueStr + " " + "KB";
                }
            }
        }

        return str;
    }

    /**
     * Dismisses any busy spinner first, both immediately and again inside the posted runnable, so
     * that no spinner stays up over the alert.
     */
    void ShowAlert(String title, String message) {
        stopBusyDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                // No alert appears while the activity is paused, since isActivityActive is false
                // between onPause and onResume.
                if (isActivityActive) {
                    stopBusyDialog();
                    new AlertDialog.Builder(thisContext)
                            .setIcon(R.drawable.bulb)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // OK starts AskBtStateTask again, and that task may bring this
                                // alert back. The user is asked again until the BT state reaches
                                // 3.
                                public void onClick(DialogInterface dialog, int which) {
                                    //================Check BT State================
                                    new AskBtStateTask().execute();
                                    //============================================
                                }
                            })
                            .show();
                }
            }
        });
    }
    /**
     * Unlike ShowAlert, it does not check isActivityActive, and its OK button does nothing more
     * than close the dialog.
     */
    void ShowAlertNoAskingBtState(String title, String message) {
        stopBusyDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                stopBusyDialog();
                new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows the Wi-Fi selection prompt. Its single button leads to the system Wi-Fi settings,
     * where the user joins the device's network.
     */
    void showAlertSelectWifi(String title, String message) {
        runOnUiThread(() -> {
            // Skips the call while a dialog in alertDialog is still showing, so repeated calls do
            // not stack dialogs.
            if (alertDialog == null || !alertDialog.isShowing()) {
                LayoutInflater inflater = LayoutInflater.from(thisContext);
                View dialogView = inflater.inflate(R.layout.alert_select_wifi, null);

                alertDialog = new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setMessage(message)
                        .setView(dialogView)
                        .setPositiveButton(R.string.next, (dialog, which) -> {
                            // Returning from the settings screen triggers onActivityResult, which
                            // starts GetFileTask.
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
                        })
                        .show();
            }

        });
    }

    void showAlertRemoveAll(String title, String message) {
        runOnUiThread(() -> {
            if (alertDialog == null || !alertDialog.isShowing()) {

                // Cancel only closes the dialog; no command is sent.
                alertDialog = new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            new RemoveAllTask().execute();
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {

                        })
                        .show();
            }

        });
    }

    /**
     * Both branches start GetFileTask, so any result from the Wi-Fi settings screen begins the
     * download, even if the user backed out without joining a network.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            new GetFileTask().execute();
        } else {
            new GetFileTask().execute();
        }
    }

    /**
     * Tries to rejoin the network saved under "original_ssid". Returns false when Wi-Fi cannot be
     * enabled or location permission is missing; otherwise it returns enableNetwork's result for
     * the last matching configuration, or false when none matched.
     */
    boolean ConnectBackToOriginalNeworkFunc() throws InterruptedException {

        final boolean isSuccess;
        boolean enabled  = wifiManager.setWifiEnabled(true);
        if(enabled){
            // Without ACCESS_FINE_LOCATION the code stops here, before reading the configured
            // networks or disconnecting.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            // Restores WiFi connection to the last used access point
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // With the empty default, only an SSID of length 0 matches below, so every configured
            // network is disabled.
            final String originalSsid = preferences.getString("original_ssid", "");
            final String originalIp = preferences.getString("original_ip", "");

            wifiManager.disconnect();

            boolean connected = false;

            for(final WifiConfiguration wifiConfig : configuredNetworks){

                // For equal lengths, contains means the two strings are equal, so this is an exact
                // SSID match.
                if(wifiConfig.SSID.contains(originalSsid) && originalSsid.length() == wifiConfig.SSID.length()){
                    connected = wifiManager.enableNetwork(wifiConfig.networkId, true);
                }else{
                    wifiManager.disableNetwork(wifiConfig.networkId);
                }
            }

            // Reconnect runs after the loop, once only the matching network is left enabled.
            wifiManager.reconnect();

            isSuccess = connected;

            String ssid = wifiManager.getConnectionInfo().getSSID();
            System.out.println("~~~~~~~~~~~Connected SSID = "+ ssid);
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Walks interfaces in enumeration order and returns the first address that is neither loopback
     * nor link-local, which can be IPv6. Returns null when none exists or enumeration fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }

    /**
     * Looks only at interfaces whose name contains SSID and returns the first non-loopback 4-byte
     * (IPv4) address. Returns null when nothing matches.
     */
    public String getWifiApIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains(SSID)) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // first non-loopback IPv4 address of the interface
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                            Log.d("", inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("", ex.toString());
        }
        return null;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached only through this messenger once binding completes, since
            // bindService returns before the connection exists.
            outMessenger = new Messenger(service);

            // Send the Messenger to the service
            Message msg = null;
            try {
                // Message 1 carries inMessenger as replyTo, the messenger behind IncomingHandler.
                // Messages 3 and 7 follow in that order; a RemoteException skips whatever has not
                // been sent yet.
                msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);
                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);
                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            } catch (RemoteException e) {

            }

        }
        // Android calls this only when the connection drops unexpectedly, not after unbindService,
        // so outMessenger can still hold a messenger from an earlier binding.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected
            outMessenger = null;
        }
    };

    /**
     * Backed by IncomingHandler; the service sends its replies through it.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler());
    private Messenger outMessenger = null;
    /**
     * Set right after bindService is called, before the connection completes, so doUnbindService
     * knows an unbind is due.
     */
    boolean mIsBound;

    boolean isConnectingWithWifi = false;
    /**
     * Created on the main thread, so every message it receives is handled there. It is the only
     * writer of responseListBt and mBTState.
     */
    class IncomingHandler extends Handler {
        int counter = 0;
        Long tsLastTime = System.currentTimeMillis() / 1000;

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            AppCompatActivity activity = (AppCompatActivity) thisContext;
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // Message 0 unbinds and stops SendCommandService.
                case 0:
                    // the service asks other activities to close
                    informOfServiceThreadSuicide();
                    break;
                case 3:
                    msg.getData();
                    break;
                // Message 13 pops the fragment back stack.
                case 13:
                    Log.d("alex", "will restart");
                    getFragmentManager().popBackStack();

                    break;
                // Each message 14 becomes one entry in responseListBt, which the waiting task
                // reads through Common.
                case 14:
                    // raw response bytes from the device
                    byte cmd[] = msg.getData().getByteArray("data");

                    Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(cmd, cmd.length);

                    responseListBt.add(command);
                    System.out.println("Got data from BT BrowseLogActivity");

                    break;
                // Message 205 updates mBTState, which WaitForBtReady and AskBtStateTask poll.
                case 205:
                    Bundle data = msg.getData();

                    mBTState = (int) data.get("BtState");
                    Log.d("", String.format("BT State = %d", mBTState));
                    break;
            }
        }
    }

    /**
     * Blocks with 1-second sleeps and no timeout until message 205 reports state 3. It must run
     * off the UI thread, because that message is handled on the main thread and could never arrive
     * while the main thread sleeps here.
     */
    void WaitForBtReady() {
        // 3 means the BT link is ready
        while (mBTState != 3) {
            try {
                Thread.sleep(1000);
                System.out.println("WaitForBtReady");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends command 0 with 5 zero bytes and returns whether the reply is an acknowledgement. The
     * response list is cleared first so the check sees only this command's reply.
     */
    public boolean SetMuxToNullCommand() {
        System.out.println("=====SetMuxToNullCommand");
        Esp32Command.Esp32CommandData data;
        byte[] byteData = new byte[5];
        data = new Esp32Command.Esp32CommandData(0, (byte) 1, 5, byteData);
        responseListBt.clear();
        Common.SendCommandToBt(data.parameters, outMessenger, inMessenger);
        return Common.GetEsp32ResponseAndVerifyItIsAck(data, responseListBt);
    }

    /**
     * Unbinds before stopping the service, so the unbind message still reaches a running service.
     */
    void informOfServiceThreadSuicide() {
        doUnbindService();
        stopService(new Intent(getBaseContext(), SendCommandService.class));
    }
    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed; onServiceConnected later
     * sends messages 1, 3 and 7.
     */
    void doBindService() {

        bindService(new Intent(this, SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
        System.out.println("Bind SendCommandService");
        mIsBound = true;

        // Runs only when a messenger from an earlier connection is still held; it resends messages
        // 3 and 7 right away instead of waiting for the new connection.
        if (outMessenger != null) {
            try {
                Message msgForSetToNullMux = Message.obtain(null, 3, 0, 0);
                msgForSetToNullMux.replyTo = inMessenger;
                outMessenger.send(msgForSetToNullMux);
                outMessenger.send(Message.obtain(null, 7, 0, 0));
            } catch (RemoteException e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * The mIsBound guard matters, because unbindService on a connection that is not bound throws
     * IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (outMessenger != null) {
                try {
                    // Message 2 is sent before unbinding, while the messenger is still usable.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }

            unbindService(mConnection);
            System.out.println("[browse log]  UNBind SendCommandService");
            mIsBound = false;

        }
    }
    //================================= WIFI CLASS ==================================
    class ServerThread extends Thread {
        /**
         * Each run closes any previous server socket, binds port 9000 again and accepts exactly
         * one client, which it hands to a Service on a new cached thread pool.
         */
        @Override
        public void run() {
            System.out.println("run server");
            try {
                // Closing the old socket first frees the port, so a repeated download can bind
                // 9000 again.
                if (server != null) {
                    server.close();
                }
                server = new ServerSocket(PORT);
                // you will wait for 60 seconds for connection
                server.setSoTimeout(60000);
                System.out.println("server socket OK:" + server.getLocalPort());
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("server socket error");
                // A failed bind marks the download as failed right away, so GetFileTask skips the
                // request and reports the failure.
                isDownloading = -1;
                bIsWifiConnected = false;
                return;
            }

            // A fresh pool for each run; ReStartWifiTask and onDestroy shut down whichever pool
            // was created last.
            mExecutorService = Executors.newCachedThreadPool();
            try {

                Socket client = server.accept();
                // Recorded so that ReStartWifiTask and onDestroy can close it later.
                mSocketList.add(client);
                mExecutorService.execute(new Service(client));
                // The Service thread now owns the socket streams. Closing happens in
                // ReStartWifiTask or onDestroy through mSocketList.
                stopConnectingProgressBar();

                bIsWifiConnected = true;
            } catch (IOException e) {

                e.printStackTrace();
                // The failure flag is set on the main thread through handler, so a GetFileTask
                // that is polling sees it only after that post runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("disConncet");
                        isDownloading = -1;
                    }
                });
                bIsWifiConnected = false;
            }
        }
    }

    /**
     * Waits for the BT link, sends command 3 and checks that the reply is an acknowledgement. Only
     * on success does InitWifiTask run; otherwise a toast reports the failure and the chain stops.
     */
    public class SwitchToWifiTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("===  SwitchToWifiTask");
            startBusyDialog();

            WaitForBtReady();

            byte[] bytes = new byte[0];
            // responseListBt is cleared just before sending, so only this command's reply is
            // checked.
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(3, (byte)1, 0, bytes);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();
            if (result) {
                new InitWifiTask().execute();
            } else {
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.wifi_unsuccess), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * All of its work is in onPostExecute on the UI thread; doInBackground only logs and returns
     * 0.
     */
    public class InitWifiTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            System.out.println("=========Start InitWifiTask");

            return 0;
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Integer result) {
            // Forces later BT waits to require a new state report after the service is bound
            // again.
            mBTState = 0;

            // The service is released before the phone leaves its current network for the device's
            // Wi-Fi.
            doUnbindService();

            // No message is passed, so the dialog shows only its title and the inflated view.
            showAlertSelectWifi(getResources().getString(R.string.select_wifi), null);

            // The server starts listening while the user picks the device's Wi-Fi network in the
            // settings screen; a failure of an earlier download no longer counts.
            isDownloading = 0;
            serverThread = new ServerThread();
            serverThread.start();
        }
    }
//==============================================================================================
    // Downloads the first checked file over Wi-Fi; when done, the next checked file follows.
    public class GetFileTask extends AsyncTask<Void, Void, Integer> {
        int fileIndex;

        @Override
        protected Integer doInBackground(Void... voids) {
            System.out.println("=========Start GetFileTask");
            // Re-reads the checked positions from the adapter on every run. onPostExecute removes
            // the finished file from that list, so each run takes the next file.
            checkedItems = new ArrayList<>(customAdapter.getCheckedItems());

            // With nothing checked, it returns at once, and onPostExecute takes the finishing
            // path: success toast, rebind, and Wi-Fi shutdown.
            if (checkedItems.isEmpty()) {
                return 1;
            }
            // Only the first checked position is fetched per task; the chain in onPostExecute
            // handles the rest.
            Integer fileIndex = checkedItems.get(0);

            // After a failure the socket thread has ended, so no one would fetch this file either.
            if (isDownloading != -1)
                isDownloading = 1;


            // The file name is built from the device name: a leading B becomes "Base-" and a
            // leading R becomes "Rover-", then slashes and spaces become dashes, colons become
            // underscores, and the remark (if any) and extension are appended.
            fileNameToWrite = arrayStringNames.get(fileIndex);
            String fileRemark = arrayStringRemarks.get(fileIndex);

            if (fileNameToWrite.startsWith("B")) {
                fileNameToWrite = "Base-" + fileNameToWrite.substring(1);
            } else if (fileNameToWrite.startsWith("R")) {
                fileNameToWrite = "Rover-" + fileNameToWrite.substring(1);
            }

            fileNameToWrite = fileNameToWrite.replace("/", "-");
            fileNameToWrite = fileNameToWrite.replace(" ", "-");

            String fileType = "SkyTraq";
            // The type is decided before truncation. For a 21-character name, that last character
            // is the one truncation removes: "Base-" plus 20 characters is 25, cut to 24.
            if (fileNameToWrite.endsWith("R")) {
                fileType = "RTCM";
            }

            // Both limits keep "Base-" or "Rover-" plus at most 19 characters of the device name.
            if (fileNameToWrite.startsWith("Base") && fileNameToWrite.length() >= 25) {
                fileNameToWrite = fileNameToWrite.substring(0, 24);
            }
            if (fileNameToWrite.startsWith("Rover") && fileNameToWrite.length() >= 26) {
                fileNameToWrite = fileNameToWrite.substring(0, 25);
            }

            // An empty remark gives "name.rtcm" or "name.bin"; otherwise the result is
            // "name-remark.rtcm" or "name-remark.bin".
            if (fileRemark.equals("")) {
                if (fileType.startsWith("RTCM")) {
                    fileNameToWrite = fileNameToWrite + ".rtcm";

                } else {
                    fileNameToWrite = fileNameToWrite + ".bin";
                }
            } else {
                if (fileType.startsWith("RTCM")) {
                    fileNameToWrite = fileNameToWrite + "-" + fileRemark + ".rtcm";
                } else {
                    fileNameToWrite = fileNameToWrite + "-" + fileRemark + ".bin";
                }
            }

            fileNameToWrite = fileNameToWrite.replace(":", "_");
            System.out.println("===Save file " + fileNameToWrite);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textDownloadingFilename.setText(fileNameToWrite);
                }
            });

            // Throws NumberFormatException on a non-numeric size; the same value drives the read
            // loop in Service.
            fileSizeToWrite = Integer.parseInt(arrayStringSizes.get(fileIndex));
            System.out.println("===File size = " + fileSizeToWrite);

            byte[] bytes = new byte[2];
            // Big-endian 2-byte index: 300 gives 300/256 = 1, so 0x01, and 300%256 = 44, so 0x2C.
            bytes[0] = (byte) (((fileIndex / 256) & (0xFF)));//file index, high byte
            bytes[1] = (byte) ((fileIndex % 256) & (0xFF));//file index, low byte
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(COMMAND_BASE + 2, (byte)2, 2, bytes);
            // After a failure the request is not queued, the loop below is skipped, and the
            // failure toast appears.
            if (isDownloading == 1)
                commandList.add(command);


            // The Service thread sets isDownloading to 0 after the whole file is saved, or to -1
            // when it fails and ends. This task polls every 500 ms until one of those happens.
            while (isDownloading == 1) {
                // Because tasks started with execute() share AsyncTask's serial executor, no other
                // such task runs while this loop waits.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Only the failure case gets a toast here; success is announced once after the last
            // file.
            if (isDownloading == -1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.download_unsuccess), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // onPostExecute never reads the return value, so it is the same for success and
            // failure.
            return 1;
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Integer result) {

            // The bar and label are reset before the next file starts.
            textDownloadingFilename.setText("");
            progressbarDownloadWifi.setProgress(0);

            // Removes the finished position and writes the list back to the adapter, so the next
            // GetFileTask reads the remaining ones.
            if (!checkedItems.isEmpty()) {
                checkedItems.remove(0);
                customAdapter.setCheckedItems(checkedItems);
            }



            if (!checkedItems.isEmpty()) {
                new GetFileTask().execute();
            } else {
                // Reached after the last file, or when nothing was checked; the success toast
                // shows even if one of the files failed.
                layoutFilelist.setVisibility(View.VISIBLE);
                layoutDownloadProgress.setVisibility(View.GONE);
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.download_success), Toast.LENGTH_LONG).show();
                // Binding again lets the BT commands in TurnOffEsp32WifiTask reach the device,
                // since InitWifiTask unbound the service.
                doBindService();
                new TurnOffEsp32WifiTask().execute();
            }

        }
    }
//=======================------Wifi Class------====================================================

    // Waits until the utility fragment has stopped, then binds the command service
    public class DoBindServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            startBusyDialog();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // Polls the shared preference every 500 ms with no timeout; binding waits until
            // something else stores true under "utilfragment_stopped".
            boolean isUtilityFragmentStopped = sharedPref.getBoolean("utilfragment_stopped", false);
            System.out.println("====utilfragment_stopped = " + isUtilityFragmentStopped);
            while (!isUtilityFragmentStopped) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("waiting for utilfragment stops");
                isUtilityFragmentStopped = sharedPref.getBoolean("utilfragment_stopped", false);
            }

            doBindService();


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            stopBusyDialog();
            // On the serial executor, AskBtStateTask finishes (up to about 9 seconds of polling)
            // before the file-count task starts.
            new AskBtStateTask().execute();
            new GetFileNumberAndCorrespondingTimeTask0().execute();

        }
    }





    /**
     * Waits for the BT link, sends command 9 and reads the file count from the reply. A count of 0
     * installs an empty adapter; any other count starts the size query.
     */
    public class GetFileNumberAndCorrespondingTimeTask0 extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            System.out.println("GetFileNumberAndCorrespondingTimeTask0");
            startBusyDialog();

            WaitForBtReady();

            byte[] bytes = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(9, (byte)2, 0, bytes);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            byte[] response = Common.GetEsp32Response(command, responseListBt);


            // Bytes 9 and 10 form a big-endian count: 0x01, 0x02 gives 1*256 + 2 = 258.
            fileNumber = ((response[9] & 0xFF) * 256) + (response[10] & 0xFF);
            System.out.println("FileNumer = " + fileNumber);
            return null;
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Void result) {
            stopBusyDialog();
            System.out.println("file number = " + fileNumber);
            if (fileNumber == 0) {
                textScanning.setVisibility(View.GONE);
                textNoFile.setVisibility(View.VISIBLE);
                // Empty data for the ListView
                String[] names = new String[]{};
                String[] sizes = new String[]{};
                String[] types = new String[]{};
                String[] remarks = new String[]{};

                // Create the custom adapter and set it to the ListView
                customAdapter = new CustomAdapter(getApplicationContext(), names, remarks, types, sizes, null);
                // An empty adapter is still installed, so the download and clear buttons find a
                // non-null customAdapter with nothing checked.
                lvFiles.setAdapter(customAdapter);

                stopBusyDialog();

            } else {
                textNoFile.setVisibility(View.GONE);

                // The size and name queries run only when there is at least one file.
                new GetFileNumberAndCorrespondingTimeTask1().execute();
            }
        }
    }

    /**
     * Sends command 10 once per file index and stores each size as a decimal string in
     * arrayStringSizes, in index order.
     */
    public class GetFileNumberAndCorrespondingTimeTask1 extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            System.out.println("GetFileNumberAndCorrespondingTimeTask1");
            if (arrayStringSizes != null) {
                arrayStringSizes.clear();
            } else {
                arrayStringSizes = new ArrayList<>();

            }
            for (int i = 0; i < fileNumber; ++i) {
                byte[] bytes = new byte[2];
                bytes[0] = (byte) (((i / 256) & (0xFF)));//file index, high byte
                bytes[1] = (byte) ((i % 256) & (0xFF));//file index, low byte

                // The request payload is the same big-endian 2-byte index format that GetFileTask
                // uses.
                Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(10, (byte)2, 2, bytes);
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                byte[] response = Common.GetEsp32Response(command, responseListBt);

                // Bytes 9 to 12 form a big-endian size: 0x00, 0x01, 0xE2, 0x40 gives 65536 + 57856
                // + 64 = 123456. A top byte of 0x80 or more overflows int into a negative value.
                Integer iSize = ((response[9] & 0xFF) * 16777216) + ((response[10] & 0xFF) * 65536) + ((response[11] & 0xFF) * 256) + (response[12] & 0xFF);
                System.out.println("size of file [" + i + "] = " + iSize);
                arrayStringSizes.add(iSize.toString());
            }

            return null;
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Void result) {
            new GetFileNumberAndCorrespondingTimeTask2().execute();
        }
    }

    /**
     * Sends command 11 once per file index to collect the 21-byte name and optional remark. It
     * then builds the adapter rows from names, remarks, formatted sizes and Base/Rover types.
     */
    public class GetFileNumberAndCorrespondingTimeTask2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            System.out.println("GetFileNumberAndCorrespondingTimeTask2");
            // Both lists are cleared or created together, since they are only ever allocated as a
            // pair.
            if (arrayStringNames != null) {
                arrayStringNames.clear();
                arrayStringRemarks.clear();
            } else {
                arrayStringNames = new ArrayList<>();
                arrayStringRemarks = new ArrayList<>();
            }

            for (int i = 0; i < fileNumber; ++i) {
                byte[] bytes = new byte[2];
                bytes[0] = (byte) (((i / 256) & (0xFF)));//file index, high byte
                bytes[1] = (byte) ((i % 256) & (0xFF));//file index, low byte

                Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(11, (byte)2, 2, bytes);
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                byte[] response = Common.GetEsp32Response(command, responseListBt);

                byte fileNameTemp[] = new byte[21];

                // Byte 8 gives the total length of the name and remark; a value of 20 means no
                // remark follows.
                Integer iAllLenth = response[8] & 0xFF;
                // Bytes 9 to 29 of the reply hold the name, decoded with the platform default
                // charset, so trailing zero bytes stay in the string.
                System.arraycopy(response, 9, fileNameTemp, 0, 21);
                arrayStringNames.add(new String(fileNameTemp));

                if ((iAllLenth - 20) == 0) {
                    arrayStringRemarks.add(new String(""));
                } else {
                    byte fileRemarkTemp[] = new byte[15];
                    // Copies at most 15 bytes, never past the end of the reply, and never a
                    // negative count. Example: length 26 copies 5 bytes from offset 30, while 21,
                    // or any value below it other than 20, copies none and gives an empty remark.
                    int remarkCopyLength = Math.max(0, Math.min(Math.min(iAllLenth - 21, fileRemarkTemp.length), response.length - 30));
                    System.arraycopy(response, 30, fileRemarkTemp, 0, remarkCopyLength);
                    Charset ascii = Charset.forName("US-ASCII");
                    int length;
                    // The remark ends at the first zero byte. Bytes not copied stay zero, so the
                    // text is at most the copied part.
                    for (length = 0; length < 15; ++length){
                        if (fileRemarkTemp[length] == 0x00) {
                            break;
                        }
                    }
                    String fileRemarkStr = new String(fileRemarkTemp, 0, length, ascii);

                    arrayStringRemarks.add(fileRemarkStr);
                }

                System.out.println("file [" + i + "] = " + arrayStringNames.get(i));
            }

            return null;
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Void result) {

            // Rebuilds items from scratch. Each map holds the first letter as type and characters
            // 1 to 18 of the name.
            items.clear();
            for (int i = 0; i < fileNumber; i++) {
                Map<String, Object> item = new HashMap<>();

                String fullfileName = arrayStringNames.get(i);
                String fileType = fullfileName.substring(0, 1);
                String shortFileName = fullfileName.substring(1, 19);
                String remark = arrayStringNames.get(i);

                item.put("type", fileType);
                item.put("filename", shortFileName);
                item.put("remark", remark);

                items.add(item);
            }

            String[] arrayWithoutFirstLetter = GetStringArrayWithoutFirstLetter(arrayStringNames);
            String[] remarks = arrayStringRemarks.toArray(new String[0]);
            // Sizes pass through GetStringArray, then ReformNumer, so the adapter gets strings
            // such as "12.345 KB".
            String[] sizes = ReformNumer(GetStringArray(arrayStringSizes));
            String[] arrayStringTypes = new String[arrayStringNames.size()];
            int tempCounter = 0;
            // Any name not starting with B is labeled Rover.
            for (String name : arrayStringNames) {
                if (name.startsWith("B")) {
                    arrayStringTypes[tempCounter++] = "Base";
                } else {
                    arrayStringTypes[tempCounter++] = "Rover";
                }
            }

            String[] arrayWithoutFirstLetterNew = new String[arrayWithoutFirstLetter.length];
            tempCounter = 0;
            for (String name : arrayWithoutFirstLetter) {
                // Each 19-character display name gets a " (UTC)" suffix.
                arrayWithoutFirstLetterNew[tempCounter++] = name + " (UTC)";
            }

            // Create the custom adapter and set it to the ListView
            customAdapter = new CustomAdapter(getApplicationContext(), arrayWithoutFirstLetterNew, remarks, arrayStringTypes, sizes, null);
            // A new adapter replaces the old one, so checks made before the refresh are lost.
            lvFiles.setAdapter(customAdapter);
            textScanning.setVisibility(View.GONE);
            stopBusyDialog();
        }
    }

    /**
     * Runs after the last download, once the service is bound again: it waits for the BT link and
     * sends command 19. ReStartWifiTask follows whether or not the reply was an acknowledgement.
     */
    public class TurnOffEsp32WifiTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=========Start TurnOffEsp32WifiTask");
            startBusyDialog();

            WaitForBtReady();

            byte[] bytes = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(19, (byte)1, 0, bytes);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();
            new ReStartWifiTask().execute();
        }
    }

    /**
     * Rejoins the saved network and closes the download sockets, then refreshes the names through
     * the BT link.
     */
    public class ReStartWifiTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("===  ReStartWifiTask");

            try {
                // The boolean result is ignored; the sockets are closed either way.
                ConnectBackToOriginalNeworkFunc();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //start
            try {
                // Sockets and the executor are touched only when a server was created. shutdownNow
                // interrupts the Service thread after its socket has been closed.
                if (server != null) {
                    server.close();

                    for (int i = 0; i < mSocketList.size(); i++) {
                        mSocketList.get(i).close();
                    }
                    mExecutorService.shutdownNow();

                    Log.v("Socket-status", "");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            //end

            return true;
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Boolean result) {
            // Only the names and remarks are fetched again; fileNumber and arrayStringSizes keep
            // their values from the last full scan.
            new AskBtStateTask().execute();
            new GetFileNumberAndCorrespondingTimeTask2().execute();
        }
    }

    /**
     * Waits for the BT link and sends command 13 without checking any reply. After a 3-second
     * pause it clears mBTState, so SwitchToWifiTask waits for a new ready report.
     */
    public class RebootEsp32Task extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=========Start RebootEsp32Task");
            startBusyDialog();

            WaitForBtReady();

            byte[] bytes = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(13, (byte)1, 0, bytes);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);


            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        // This runs on the UI thread after doInBackground completes
        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();
            mBTState = 0;

            new SwitchToWifiTask().execute();
        }
    }
    //-==================================================================================
    public class RemoveAllTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Unlike the other command tasks, it does not call WaitForBtReady, so it sends even when
         * mBTState is not 3.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("start ClearAllTask");
            startBusyDialog();

            byte[] bytes = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(12, (byte)1, 0, bytes);
            //=======================================================================
            responseListBt.clear();

            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            // The success toast depends only on this acknowledgement; the 2-second pause after it
            // comes before the list is scanned again.
            boolean isSuccess = Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
            //=======================================================================

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.erase_all_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.erase_all_unsuccess), Toast.LENGTH_LONG).show();
            }
            // Rescans from the file count, so an emptied device shows the no-file text.
            new GetFileNumberAndCorrespondingTimeTask0().execute();
        }
    }

    //-==================================================================================
    // Waits for the BT link; if it is not ready in time, asks the user to restart the device.
    public class AskBtStateTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * Checks the state every 500 ms up to 18 times, about 9 seconds. On the 19th pass without
         * state 3 it shows one restart alert, chosen by the stored "ssid" prefix, and stops.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            System.out.println("=====Start AskBtStateTask");

            int counter = 0;

            while (mBTState != 3) {
                counter++;
                if (counter <= 18) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                String model = sharedPref.getString("ssid", "");
                if (model.startsWith("S200")) {
                    ShowAlert(getResources().getString(R.string.action_required), getResources().getString(R.string.restart_device_s200));
                } else {
                    ShowAlert(getResources().getString(R.string.action_required), getResources().getString(R.string.restart_device));
                }

                break;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isServiceTaskFinished) {


        }
    }

    /**
     * Runs on the executor for the one accepted client. It takes requests from commandList, writes
     * them to the socket, and after a 0x8002 request reads fileSizeToWrite bytes into the staging
     * buffer. isDownloading is set to 0 on success or -1 on failure.
     */
    class Service implements Runnable {
        private final Socket socket;
        private volatile boolean running;
        private InputStream in = null;
        private OutputStream outStream = null;

        /**
         * A stream that cannot be opened is left null. sendmsg fetches the output stream again
         * when it is null.
         */
        public Service(Socket socket) {
            super();
            running = true;
            this.socket = socket;
            try {
                in = socket.getInputStream();
            } catch (IOException e) {
                System.out.println("Can't get socket input stream. ");
            }
            try {
                outStream = this.socket.getOutputStream();
            } catch (IOException e) {
                System.out.println("Can't get socket output stream. ");
            }
        }

        /**
         * The loop keeps running after a finished file, so the next queued request is served over
         * the same socket.
         */
        public void run() {
            byte[] buffer = new byte[WIFI_PACKAGE_SIZE];
            Integer bytesWritten = 0;

            while (running) {
                try {
                    // With no request queued, the loop goes straight back to the check without
                    // sleeping.
                    if (commandList.isEmpty()) {
                        continue;
                    }
                    Esp32Command.Esp32CommandData command = null;
                    if (!commandList.isEmpty()) {
                        try {
                            // get and remove are separate calls on the synchronized list;
                            // GetFileTask is the only other writer, and it only appends.
                            command = commandList.get(0);
                            commandList.remove(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (command == null) {
                            isDownloading = -1;
                            return;
                        }


                        // sendmsg is tried up to 11 times (sendRetry 10 down to 0), each with 3
                        // write attempts. After the 11th failure, the download is marked failed
                        // and the thread ends.
                        for (int sendRetry = 10; sendRetry >= 0 && !sendmsg(command.parameters); sendRetry--) {
                            if (sendRetry == 0) {
                                isDownloading = -1;

                                return;
                            }
                        }


                    }

                    // only the file data request (0x8002) is followed by the file content
                    if (command != null && (command.parameters[4] != (byte) 0x80 || command.parameters[5] != 2)) {
                        continue;
                    }

                    System.out.println("Start reading file");


                    // Reset for each file, so the first full chunk of every file is written with
                    // append off.
                    bHasNeverSaveDataChunk = true;

                    bytesWritten = 0;
                    // Loops until at least the expected number of bytes has arrived. Every byte
                    // read, including any beyond the size, goes to the buffer.
                    while (bytesWritten < fileSizeToWrite) {
                        // Example: 4096 of 16384 bytes gives 0.25 × 100, so progress is 25.
                        progress = (int) (((float) bytesWritten / fileSizeToWrite) * 100);
                        //================


                        System.out.println("bytesWritten = " + bytesWritten + ", fileSizeToWrite = " + fileSizeToWrite + ", progress = " + progress);
                        runOnUiThread(() -> {
                            progressbarDownloadWifi.setProgress(progress);
                        });
                        // The list is hidden and the progress layout shown only when needed, so
                        // the posted runnable does nothing on later passes.
                        runOnUiThread(() -> {
                            if (layoutFilelist.getVisibility() == View.VISIBLE) {
                                layoutFilelist.setVisibility(View.GONE);
                            }
                            if (layoutDownloadProgress.getVisibility() == View.GONE) {
                                layoutDownloadProgress.setVisibility(View.VISIBLE);
                            }
                        });
                        int temp = progress % 10;


                        //===================

                        int bytesRead = in.read(buffer);
                        // the device closed the link before the whole file came
                        if (bytesRead == -1) {
                            isDownloading = -1;
                            return;
                        }
                        // bytesRead is never 0 here, since a blocking read returns at least one
                        // byte or -1.
                        bytesWritten += bytesRead;

                        SaveDataToFileAppend(buffer, bytesRead);

                    }

                    // For a file under 8192 bytes no chunk has been written yet, so the whole file
                    // goes out with append off. A larger file already wrote its first chunk in
                    // SaveDataToFileAppend, so the rest is appended; nothing is written if no
                    // bytes remain.
                    if (fileSizeToWrite < TEMP_CHUNK_SIZE) {
                        SaveDataChunk(false);
                    } else {
                        SaveDataChunk(true);
                    }

                    stopBusyDialog();
                    System.out.println("Finish reading file");

                    // Set only after the final chunk is written, so GetFileTask moves on only once
                    // the file is complete.
                    isDownloading = 0;

                    //=========================
                } catch (IOException e) {
                    // Any I/O error ends the loop and marks the download failed; the socket itself
                    // is closed later by ReStartWifiTask or onDestroy.
                    System.out.println("close");
                    running = false;
                    isDownloading = -1;
                    e.printStackTrace();
                }

            }
        }

        /**
         * Writes the whole message, trying up to 3 times. After each IOException it drops
         * outStream so the next attempt fetches it again from the socket; it returns false after
         * three failures.
         */
        public boolean sendmsg(byte[] messageToSend) {
            boolean sendSuccessful = false;

            int sendRetry = 3;
            while(sendRetry > 0){
                try {
                    if (outStream == null) {
                        outStream = socket.getOutputStream();
                    }

                    outStream.write(messageToSend, 0, messageToSend.length);

                    System.out.println("OK: send out Wifi data ");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < messageToSend.length; i++) {
                        sb.append(String.format("%02X ", messageToSend[i]));
                    }
                    System.out.println(sb.toString());
                    return true;

                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("ERROR: send out Wifi data ");
                    outStream = null;
                    sendRetry--;
                }

            }

            return sendSuccessful;
        }


        class TimeTest1 {
            public void main(String[] args) {
                long startTime = System.currentTimeMillis();    //計算前時間
                for (int i = 0; i < 10000000; i++) {
                }
                long endTime = System.currentTimeMillis();    //計算後時間
                System.out.println(endTime - startTime);                 //計算時間差
            }
        }
    }

    //=================================================================
    // In-App log file
    boolean bHasNeverSaveDataChunk = true;

    /**
     * Appends dataSize bytes to the 8192-byte staging buffer, writing every full chunk as it
     * fills. Example: with 6000 bytes pending and 4096 incoming, 2192 bytes fill the buffer, it is
     * written and reset, and the remaining 1904 bytes are staged.
     */
    private void SaveDataToFileAppend(byte[] tempDataToSave, int dataSize) {
        int tempPosition = 0;
        int remainingDataSize;
        while (true) {
            remainingDataSize = dataSize - tempPosition;
            // The strict less-than keeps a buffer filled to exactly 8192 on the write path below.
            // Leftover input of 0 bytes also returns here.
            if (DataToSaveIndex + remainingDataSize < TEMP_CHUNK_SIZE) {
                //Append data size is not enough to write a file block -> append directly in to ram buffer, it will be output later
                System.arraycopy(tempDataToSave, tempPosition, DataToSave, DataToSaveIndex, remainingDataSize);
                DataToSaveIndex = DataToSaveIndex + remainingDataSize;
                return;
            }
            remainingDataSize = TEMP_CHUNK_SIZE - DataToSaveIndex;
            System.arraycopy(tempDataToSave, tempPosition, DataToSave, DataToSaveIndex, remainingDataSize);
            DataToSaveIndex = DataToSaveIndex + remainingDataSize;
            tempPosition += remainingDataSize;
            // The first chunk of each file passes ShouldAppend false and later chunks pass true;
            // Service resets the flag before each file.
            if (bHasNeverSaveDataChunk) {
                SaveDataChunk(false);
                bHasNeverSaveDataChunk = false;
            } else {
                SaveDataChunk(true);
            }
            Log.d("RAWData", "Write into file complete (" + remainingDataSize + " bytes)");
        }
    }

    /**
     * Does nothing when no bytes are pending. Otherwise it passes the buffered bytes to AlUtility
     * under fileNameToWrite in the CorrectionData folder and empties the buffer.
     */
    private void SaveDataChunk(boolean ShouldAppend) {
        if (DataToSaveIndex > 0) {
            AlUtility.SpecFolder fileFolder = AlUtility.SpecFolder.CorrectionData;

            AlUtility.SaveFileChunk(this, fileFolder, fileNameToWrite, ShouldAppend, DataToSave, DataToSaveIndex);

            DataToSaveIndex = 0;
        }
    }
    private void print(byte[] strInput) {
    }
//==========================
    private void startBusyDialog() {
        // Safe to call from background tasks, since all dialog work is posted to the UI thread.
        // The dialog is created on first use and reused until stopBusyDialog clears it.
        try {
            runOnUiThread(() -> {
                // If createDialog returns null, nothing is shown.
                if (progressBusy == null) progressBusy = CustomProgressDialog.createDialog(this);
                if (progressBusy == null) return;
                try {
                    progressBusy.show();
                } catch (Exception e) {
                }
            });
        } catch (Exception e) {
            System.out.println("startBusyDialog error");
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field after dismiss makes the next startBusyDialog create a fresh dialog.
     */
    private void stopBusyDialog() {
        try {
            runOnUiThread(() -> {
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
     * Clears isConnectingWithWifi and dismisses the connecting dialog on the UI thread;
     * ServerThread calls it once a client is accepted.
     */
    private void stopConnectingProgressBar() {
        try {
            runOnUiThread(() -> {
                isConnectingWithWifi = false;
                if (progressConnecting != null) {
                    progressConnecting.dismiss();
                    progressConnecting = null;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes any bytes still buffered, with append on, then unbinds, rejoins the saved network and
     * closes the server, the client sockets and the executor.
     */
    @Override
    protected void onDestroy() {
        stopBusyDialog();
        // Does nothing when the buffer is empty, the usual state after a completed download.
        SaveDataChunk(true);
        doUnbindService();

        try {
            ConnectBackToOriginalNeworkFunc();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            if (server != null) {
                server.close();

                for (int i = 0; i < mSocketList.size(); i++) {
                    mSocketList.get(i).close();
                }
                mExecutorService.shutdownNow();

                Log.v("Socket-status", " ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String model = sharedPref.getString("ssid", "");
        // The stored "ssid" value chooses the S200 title or the default one.
        if (model.startsWith("S200")) {
            setTitle(getResources().getString(R.string.log_list_s200));
        } else {
            setTitle(getResources().getString(R.string.log_list));
        }

        isActivityActive = true;
        super.onResume();

        // Message 10 is sent only when a connection exists; right after onCreate the bind is still
        // pending, so nothing is sent.
        if (mIsBound && outMessenger != null) {
            try {
                Message msg = Message.obtain(null, 10, 0, 0);
                msg.replyTo = inMessenger;

                outMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Read by ShowAlert so that no dialog is built while the activity is paused.
     */
    boolean isActivityActive = false;

    /**
     * Clears the flag before the superclass call, so alerts posted from now on are skipped.
     */
    @Override
    protected void onPause() {
        isActivityActive = false;
        super.onPause();

    }
}
