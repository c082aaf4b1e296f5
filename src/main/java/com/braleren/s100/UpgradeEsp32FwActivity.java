/*
 * Drives a device firmware update through stages that run one after another: background tasks
 * download an image into esp32_alpha2.bin, then use a bound SendCommandService (a Messenger pair)
 * to send Bluetooth commands that reboot the board and ask it to switch to Wi-Fi. Once the switch
 * is acknowledged, an embedded HTTP server on port 5000 serves the image while the user joins the
 * board's network in system Wi-Fi settings. Returning from settings rebinds the service, waits for
 * Bluetooth, reads the outcome and turns the board's Wi-Fi off. IncomingHandler fills shared
 * state, mainly mBTState and responseListBt, that the polling tasks read, and each task starts the
 * next from onPostExecute, so the order is fixed. A socket Runnable also moves queued commands out
 * and file bytes in through an 8 KB staging buffer.
 */
package com.braleren.s100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

public class UpgradeEsp32FwActivity extends AppCompatActivity
{
    /**
     * Set true by SwitchToBtTask half a second after it queues its command on commandList.
     */
    boolean IsSendCommandSwitchToBtTaskFinished;
    /**
     * Written by StartWebServerTask on a background thread and read by onDestroy on the main
     * thread, hence volatile.
     */
    private volatile AsyncHttpServer webServer = null;
    /**
     * Closed in onDestroy together with every socket in mSocketList and the thread pool.
     */
    private volatile ServerSocket server = null;          // 设为volatile，保证并发时是安全的
    private ExecutorService mExecutorService = null;       // 线程池
    private List<Socket> mSocketList = new ArrayList<Socket>(); // 保存socket，以便管理
    static WifiManager wifiManager;
    /**
     * Matched against network interface names in getWifiApIpAddress.
     */
    static String SSID;
    static String SSID_OLD;
    static String WifiPass;
    List<Integer> checkedItems;
    static WifiConfiguration wifiConfig;
    ArrayList<String> arrayStringNames;
    ArrayList<String> arrayStringSizes;
    CustomAdapter customAdapter;
    String response;
    private Handler myHandler = null;
    private Handler handler = new Handler();
    ProgressBar progressbarDownloadBurn;
    boolean mIsBound;
    /**
     * Outgoing socket command queue: SwitchToBtTask appends, and Service.run removes from the
     * front and writes each entry.
     */
    ArrayList<Esp32Command.Esp32CommandData> commandList = new ArrayList<>();
    /**
     * Replies read from the socket by Service.run; SwitchToBtTask clears it before queuing.
     */
    ArrayList<Esp32Command.Esp32CommandData> responseList = new ArrayList<>();
    /**
     * Replies that arrive from the Bluetooth service as message 14; each sender clears it just
     * before sending, so Common's response checks see only replies to that command.
     */
    ArrayList<Esp32Command.Esp32CommandData> responseListBt = new ArrayList<>();
    List<Map<String, Object>> items = new ArrayList<>();
    /**
     * Staging buffer of TEMP_CHUNK_SIZE (8192) bytes; DataToSaveIndex counts filled bytes, stays
     * in 0..8192 and returns to 0 after every SaveDataChunk write.
     */
    private byte[] DataToSave = new byte[8*1024];
    private int DataToSaveIndex = 0;
    private Boolean SaveDGPSDataToFile = false;
    String fileNameToWrite = "file.dat";
    private CustomProgressDialog progressBusy = null;
    private ConnectingProgressDialog progressConnecting = null;
    Boolean bDownloading = false;
    Integer fileNumber = 0;
    final int TEMP_CHUNK_SIZE = 8*1024;
    final int WIFI_PACKAGE_SIZE = 4 * 1024;
    /**
     * Passed as replyTo on messages to the service, so its replies reach IncomingHandler on the
     * main thread.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler());
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null before the first
     * connection, so every sender checks it first.
     */
    private Messenger outMessenger = null;
    Button btnCancel;
    Button btnNextStep;
    Context thisContext;
    /**
     * Number of bytes Service.run reads in file mode; it must be set before such a command is
     * handled, because comparing a null Integer with an int throws NullPointerException.
     */
    Integer fileSizeToWrite;
    /**
     * Written on the main thread by IncomingHandler (message 205) and polled by background loops,
     * which need volatile to see each update.
     */
    volatile int mBTState;
    boolean isConnectingWithWifi = false;
    long fwFileSize = 0;
    boolean bCanceled = false;
    TextView textNoFile;
    TextView textFwDone;
    private String Url;
    private String hostip;
    /**
     * 32768 is 0x8000; SwitchToBtTask sends COMMAND_BASE + 4.
     */
    static int COMMAND_BASE = 32768;
    AlertDialog alertDialog = null;
    private Runnable mMyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        }
    };

    //region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds an untitled full-screen window, looks up the views, queues the bind, reboot and
        // download tasks, and wires Next to the Wi-Fi selection dialog.
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, otherwise Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrade_esp32_fw);
        setTitle(getResources().getString(R.string.fw_upgrade));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        myHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                int what = msg.what;
            }
        };

        textNoFile = findViewById(R.id.textNoFile);
        textFwDone = findViewById(R.id.textFwDone);
        responseList = new ArrayList<>();
        thisContext = this;
        progressbarDownloadBurn = findViewById(R.id.progressbarDownloadBurn);
        // execute() uses AsyncTask's default serial executor, so the bind task (which waits for
        // the utilfragment_stopped preference), the reboot command and the download run one after
        // another, in this order, on one background thread.
        new DoBindServiceTask().execute();
        // Taken from the application context and kept static; ConnectBackToOriginalNeworkFunc uses
        // it during onDestroy.
        wifiManager = (WifiManager) this.getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        new RebootEsp32Task().execute();
        new DownloadFwTask((Activity) thisContext).execute();

        btnNextStep = findViewById(R.id.btnNextStep);
        btnNextStep.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The stored ssid picks the dialog text: a value starting with S200 gets the S200
                // strings, and an empty or missing value gets the default ones.
                String SSID = preferences.getString("ssid", "");
                if(SSID.startsWith("S200"))
                    showAlertSelectWifi(getResources().getString(R.string.select_wifi_s200), getResources().getString(R.string.select_wifi_description0_s200));
                else
                    showAlertSelectWifi(getResources().getString(R.string.select_wifi), getResources().getString(R.string.select_wifi_description0));
            }
        });
    }
    //endregion

    public static String[] GetStringArray(ArrayList<String> arr)
    {
        // Copies the elements in order; an empty list gives an empty array.
        String str[] = new String[arr.size()];
        for (int j = 0; j < arr.size(); j++)
            str[j] = arr.get(j);
        return str;
    }

    public static String[] GetStringArrayWithoutFirstLetter(ArrayList<String> arr)
    {
        // Drops the first character of each element, so "#abc" becomes "abc"; an empty element
        // makes substring(1) throw StringIndexOutOfBoundsException.
        String str[] = new String[arr.size()];
        for (int j = 0; j < arr.size(); j++)
            str[j] = arr.get(j).substring(1);
        return str;
    }

    /**
     * Formats byte counts given as decimal strings, using 1000-based units and a zero-padded
     * three-digit fraction: 1234567 becomes 1.234 MB, 12005 becomes 12.005 KB and 45 becomes 0.045
     * KB. Lower digits are truncated, not rounded, and a non-numeric entry throws
     * NumberFormatException from Integer.valueOf.
     */
    String[] ReformNumer(String[] sizes)
    {
        String[] strRet = new String[sizes.length];
        int i = 0;
        for(String numStr : sizes)
        {
            Integer num = Integer.valueOf(numStr);
            if(num >= 1000000)
            {
                // Only whole kilobytes are kept: 1234567 % 1000000 = 234567, and dividing by 1000
                // gives 234, so the last three digits are dropped.
                Integer megaValue = num / 1000000;
                Integer kiloValue = (num % 1000000) / 1000;
                String strFraction = "";
                // Pads to three digits so that 5 thousand-units print as .005 and not .5.
                if(kiloValue < 10)
                    strFraction = "00" + kiloValue.toString();
                else if(kiloValue < 100)
                    strFraction = "0" + kiloValue.toString();
                else
                    strFraction = kiloValue.toString();
                strRet[i] = megaValue.toString() + "." + strFraction + " MB";
                i++;
            }
            else if(num < 1000)
            {
                // Below 1000 the remainder equals the value itself, so the whole count becomes the
                // fraction of 0 KB.
                Integer remainingValue = (num % 1000);
                String strFraction = "";
                if(remainingValue < 10)
                    strFraction = "00" + remainingValue.toString();
                else if(remainingValue < 100)
                    strFraction = "0" + remainingValue.toString();
                else
                    strFraction = remainingValue.toString();
                strRet[i] = "0." + strFraction + " KB";
                i++;
            }
            else
            {
                Integer kiloValue = num / 1000;
                Integer remainingValue = num % 1000;
                String strFraction = "";
                if(remainingValue < 10)
                    strFraction = "00" + remainingValue.toString();
                else if(remainingValue < 100)
                    strFraction = "0" + remainingValue.toString();
                else
                    strFraction = remainingValue.toString();
                strRet[i] = kiloValue.toString() + "." + strFraction + " KB";
                i++;
            }
        }
        return strRet;
    }

    /**
     * Receives service messages on the main thread; msg.what selects the action, and codes not
     * listed here are ignored.
     */
    class IncomingHandler extends Handler
    {
        Long tsLastTime = System.currentTimeMillis() / 1000;
        int counter = 0;
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // thisContext is assigned in onCreate, so a message that arrives before that is
            // dropped.
            if (thisContext == null)
                return;

            Bundle bundle = null;
            switch (msg.what)
            {
                case 0:
                {
                    // The service reports that its thread has ended, so this side unbinds and
                    // stops the service.
                    informOfServiceThreadSuicide();
                    break;
                }

                case 3:
                {
                    bundle = msg.getData();
                    break;
                }

                case 13:                       // used as restarting the app
                {
                    Log.d("jim", "will restart");
                    getFragmentManager().popBackStack();
                    break;
                }

                case 205:
                {
                    bundle = msg.getData();
                    // Stores the BtState extra; WaitForBtReady and the query task poll for the
                    // value 3. A missing extra would unbox null and throw.
                    mBTState = (Integer) bundle.get("BtState");
                    Log.d("", String.format("BT State = %d", mBTState));
                    break;
                }

                case 14:      // 透過藍牙取得資料(取得Esp32的回應)
                {
                    bundle = msg.getData();

                    byte[] data = bundle.getByteArray("data");
                    // Wraps the raw bytes as a command object and appends it to responseListBt,
                    // the list the sending tasks pass to Common's response helpers.
                    Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(data, data.length);
                    responseListBt.add(command);

                    System.out.println("Got data from BT UpgradeEsp32FwActivity");
                    break;
                }
            }
        }
    }

    /**
     * Stores the saved image's length in fwFileSize; the only caller is DownloadFwTask, after a
     * successful save.
     */
    void FindFwFileSize()
    {
        fwFileSize = AlUtility.GetFileLength(this, AlUtility.SpecFolder.PolarisGNSS, "esp32_alpha2.bin");
    }

    // Given a string representation of a URL, sets up a connection and gets an input stream.
    private InputStream downloadUrl(String urlString) throws IOException
    {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Allows 15 s to connect and 10 s per read; going over either limit surfaces as an
        // IOException (SocketTimeoutException).
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // The caller owns the returned stream; DownloadFwTask closes it after saving.
        return conn.getInputStream();
    }

    // Given a string representation of a URL, sets up a connection and gets an input stream.
    private InputStream downloadUrlSecure(String urlString) throws IOException
    {
        URL url = new URL(urlString);
        // The cast throws ClassCastException when the URL is not https.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }

    private void copyInputStreamToOutputStream(InputStream in, PrintStream out) throws IOException
    {
        // Copies in 1 KB chunks until read returns -1; neither stream is closed here.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    void save(InputStream stream) throws IOException
    {
        // Hands the stream to AlUtility under esp32_alpha2.bin, the same name that FindFwFileSize
        // measures and the web server sends.
        AlUtility.SaveFileStream(this, AlUtility.SpecFolder.PolarisGNSS, "esp32_alpha2.bin", stream);
    }

    void showAlertSelectWifi(String title, String message)
    {
        // The work is posted to the UI thread, so callers on any thread can use this; a dialog is
        // built only when none is showing, so repeated taps do not stack dialogs.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(alertDialog == null || !alertDialog.isShowing())
                {
                    View view = LayoutInflater.from(thisContext).inflate(R.layout.alert_select_wifi, null);
                    alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setView(view)
                            .setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Opens the system Wi-Fi settings with request code 1;
                                    // onActivityResult ignores the request and result codes, so
                                    // simply coming back moves the flow on.
                                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from settings starts the final query stage, and hiding Next keeps the button
        // from opening settings again while that stage runs.
        new QueryIfEsp32RebootFromUpgradeTask().execute();
        btnNextStep.setVisibility(View.GONE);
    }

    /**
     * Turns Wi-Fi on and switches back to the network saved as original_ssid: every other
     * configured network is disabled, the match is enabled with disableOthers true, and then
     * reconnect is called. Returns false when Wi-Fi cannot be enabled or location permission is
     * missing; otherwise returns whether enabling the match succeeded, which is false if nothing
     * matched.
     */
    boolean ConnectBackToOriginalNeworkFunc() throws InterruptedException
    {
        boolean bResult = wifiManager.setWifiEnabled(true);
        if(bResult)
        {
            bResult = false;
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return false;
            List<WifiConfiguration> lstNetwork = wifiManager.getConfiguredNetworks();
            Iterator<WifiConfiguration> iterator = lstNetwork.iterator();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String SSID_ORIGINAL = preferences.getString("original_ssid", "");
            preferences.getString("original_ip", "");
            wifiManager.disconnect();

            while(iterator.hasNext())
            {
                WifiConfiguration config = iterator.next();
                // contains() together with equal length means the strings are equal; an empty
                // stored value matches only an empty configured SSID.
                if(config.SSID.contains(SSID_ORIGINAL) && SSID_ORIGINAL.length() == config.SSID.length())
                    bResult = wifiManager.enableNetwork(config.networkId, true);
                else
                    wifiManager.disableNetwork(config.networkId);
            }
            wifiManager.reconnect();

            // Read right after reconnect, which completes asynchronously, so the result may still
            // show the previous network; it is only logged.
            WifiInfo info = wifiManager.getConnectionInfo();
            String sConnectedWifi = info.getSSID();
            System.out.println("~~~~~~~~~~~Connected SSID = " + sConnectedWifi);
            return bResult;
        }
        return false;
    }

    public String getLocalIpAddress()
    {
        try
        {
            // Returns the first address, in enumeration order, that is neither loopback nor
            // link-local; it may be IPv6. Returns null when there is none or enumeration fails.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }

    public String getWifiApIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                // Only interfaces whose name contains the static SSID are checked; the first
                // non-loopback address in 4-byte (IPv4) form is returned, otherwise null.
                if(intf.getName().contains(SSID))
                {
                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                    {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress())
                        {
                            if(inetAddress.getAddress().length == 4)
                            {
                                Log.d("", inetAddress.getHostAddress());
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            Log.e("", ex.toString());
        }
        return null;
    }

    /**
     * Blocks the calling thread and polls once a second, with no timeout, until IncomingHandler
     * stores state 3. That store happens on the main thread, so a call from the main thread would
     * never return; an interruption is logged and polling continues.
     */
    void WaitForBtReady()
    {
        while(mBTState != 3)
        {
            try
            {
                Thread.sleep(1000);
                System.out.println("WaitForBtReady");
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends command code 0 with five zero parameter bytes over Bluetooth and returns whether
     * Common judges the reply to be an acknowledgement; responseListBt is cleared first so older
     * replies cannot be matched.
     */
    public boolean SetMuxToNullCommand()
    {
        System.out.println("=====SetMuxToNullCommand");
        Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(0, (byte)1, 5, new byte[]{0, 0, 0, 0, 0});
        responseListBt.clear();
        Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
        return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
    }

    /**
     * Queues command COMMAND_BASE + 4 (32772) on commandList for Service.run to write to the
     * socket instead of sending it over Bluetooth. It reads no reply, always returns true after
     * about 2.5 s, and onPostExecute then dismisses the busy dialog.
     */
    public class SwitchToBtTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            System.out.println("=========Start SwitchToBtTask");
            responseList.clear();
            byte[] params = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(UpgradeEsp32FwActivity.COMMAND_BASE + 4, (byte)1, 0, params);
            commandList.add(command);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            IsSendCommandSwitchToBtTaskFinished = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess)
        {
            System.out.println("Finish SwitchToBtTask");
            stopBusyDialog();
        }
    }

    /**
     * Started by DownloadFwTask after a successful download. Waits for Bluetooth state 3, sends
     * command 18 and returns whether the reply is an acknowledgement. On success it unbinds the
     * service and chains to InitWifiTask; otherwise it shows wifi_unsuccess and the flow stops
     * there.
     */
    public class SwitchToWifiForEsp32UpgradeTask extends AsyncTask<Void, Void, Boolean>
    {
        public Activity activity;
        public SwitchToWifiForEsp32UpgradeTask(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            System.out.println("===  SwitchToWifiForEsp32UpgradeTask");
            // startBusyDialog posts its work to the UI thread, so calling it from this background
            // thread works.
            startBusyDialog();
            WaitForBtReady();
            byte[] params = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(18, (byte)1, 0, params);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess)
        {
            stopBusyDialog();
            if(bSuccess)
            {
                // The Bluetooth service is released before the Wi-Fi stage;
                // QueryIfEsp32RebootFromUpgradeTask binds it again later.
                doUnbindService();
                new InitWifiTask(activity).execute();
            }
            else
                Toast.makeText(UpgradeEsp32FwActivity.this, getResources().getString(R.string.wifi_unsuccess), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Waits for state 3, sends command 13 without waiting for a reply, then sets mBTState to 0 so
     * any later WaitForBtReady blocks until the service reports 3 again. Queued from onCreate and
     * from onBackPressed.
     */
    public class RebootEsp32Task extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            System.out.println("=========Start RebootEsp32Task");
            WaitForBtReady();

            byte[] params = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(13, (byte)1, 0, params);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            mBTState = 0;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess)
        {
        }
    }

    public class QueryIfEsp32RebootFromUpgradeTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background work, so the status text changes at
            // once.
            textFwDone.setText(getResources().getString(R.string.upgrading_bt));
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            System.out.println("===  QueryIfEsp32RebootFromUpgradeTask");
            // Resetting to 0 before rebinding makes the loop below wait for a new state report
            // instead of passing on an old 3.
            mBTState = 0;
            doUnbindService();
            // Binding again makes onServiceConnected send messages 1, 3 and 7 once the connection
            // is made.
            doBindService();
            Integer nCount;
            // The bar cycles through 0..99, one step per second, only to show activity: after 100
            // s it wraps back to 0. The loop has no timeout.
            for(nCount = 0;mBTState != 3;)
            {
                // Copied into a final local because the Runnable can run after nCount has changed.
                final Integer finalProgress = nCount;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressbarDownloadBurn.setProgress(finalProgress);
                    }
                });
                try
                {
                    Thread.sleep(1000);
                    System.out.println("WaitForBtReady");
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                nCount++;
                if(nCount == 100)
                    nCount = 0;
            }

            byte[] params = new byte[0];
            // Command 21 is sent with (byte)2 as its second argument; the answer is the reply byte
            // at index 9, read unsigned.
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(21, (byte)2, 0, params);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            byte[] responseData = Common.GetEsp32Response(command, responseListBt);
            // no answer in time counts as not done
            int result = (responseData != null && responseData.length > 9) ? responseData[9] & 0xff : 0;

            // Zero, which includes no reply, shows fw_not_done; any nonzero value fills the bar
            // and shows fw_done. Both branches show the same toast.
            if(result == 0)
            {
                runOnUiThread(new Runnable()
                {
                            @Override
                            public void run()
                            {
                                textFwDone.setGravity(Gravity.CENTER_HORIZONTAL);
                                textFwDone.setText(getResources().getString(R.string.fw_not_done));
                                Toast.makeText(UpgradeEsp32FwActivity.this, getResources().getString(R.string.esp32_update_finished), Toast.LENGTH_LONG).show();
                            }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressbarDownloadBurn.setProgress(100);
                        textFwDone.setGravity(Gravity.CENTER_HORIZONTAL);
                        textFwDone.setText(getResources().getString(R.string.fw_done));
                        Toast.makeText(UpgradeEsp32FwActivity.this, getResources().getString(R.string.esp32_update_finished), Toast.LENGTH_LONG).show();
                    }
                });
            }
            try
            {
                // The 4 s pause keeps the message on screen before TurnOffEsp32WifiTask runs and
                // finishes the activity.
                Thread.sleep(4000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            new TurnOffEsp32WifiTask().execute();
        }
    }

    void informOfServiceThreadSuicide()
    {
        // Handles message 0: unbinding first also sends message 2 while still connected, then the
        // service is stopped.
        doUnbindService();
        stopService(new Intent(getBaseContext(), SendCommandService.class));
    }

    @Override
    public void onBackPressed()
    {
        // The reboot command is queued on the background executor before the activity starts
        // finishing, so it runs after this method returns.
        new RebootEsp32Task().execute();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Cleanup order: dismiss the busy dialog, flush bytes still in DataToSave (appending),
        // release the service, return Wi-Fi to the original network, close the socket server with
        // its client sockets and thread pool, then stop the HTTP server.
        stopBusyDialog();
        SaveDataChunk(true);
        doUnbindService();
        try
        {
            // Runs on the main thread; it returns false early when location permission is missing.
            ConnectBackToOriginalNeworkFunc();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        try
        {
            if(server != null)
            {
                server.close();
                for(int i = 0 ;i < mSocketList.size();i++)
                    mSocketList.get(i).close();
                mExecutorService.shutdownNow();  // 关闭线程池
                Log.v("Socket-status", "?\ufffd\ufffd??\ufffd\u5df2?\ufffd\ufffd?");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if(webServer != null)
            AsyncServer.getDefault().post(webServer::stop);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // When bound and connected, sends message 10 with inMessenger as replyTo; a
        // RemoteException is ignored.
        if(mIsBound)
        {
            if(outMessenger != null)
            {
                try
                {
                    Message msg = Message.obtain(null, 10, 0, 0);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                }
                catch (RemoteException e)
                {
                }
            }
        }
    }

    //region ServiceConnection
    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Runs on the main thread once binding completes: keeps the service's Messenger and sends
        // message 1 with inMessenger as replyTo, then messages 3 and 7. A RemoteException silently
        // ends the sequence.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            outMessenger = new Messenger(service);
            try
            {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);
                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);
                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            }
            catch (RemoteException e)
            {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called only when the service connection is lost; unbindService does not call it, so
            // outMessenger can remain set after doUnbindService.
            outMessenger = null;
        }
    };

    /**
     * bindService returns at once and connects later, so on a first bind outMessenger is still
     * null and the messages go out from onServiceConnected. When an earlier connection's Messenger
     * is still set, messages 3 and 7 are also sent right away. mIsBound becomes true whatever
     * bindService returns.
     */
    void doBindService() //綁定服務
    {
        bindService(new Intent(this ,SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
        System.out.println("Bind SendCommandService");
        mIsBound = true;
        if(outMessenger != null)
        {
            try
            {
	            Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg); //把Message傳給Service端，因在Service端的Handler中有接收Client端的Message對象

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                System.out.println(e.toString());
            }
        }
    }

    void doUnbindService()
    {
        // mIsBound stops a second unbind, which unbindService would reject with
        // IllegalArgumentException; message 2 is sent before unbinding, while the Messenger can
        // still be used.
        if (mIsBound)
        {
            if(outMessenger != null)
            {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            unbindService(mConnection);
            System.out.println("01  UNBind SendCommandService");
            mIsBound = false;
        }
    }
    //endregion

    public class DownloadFwTask extends AsyncTask<Void, Void, Boolean>
    {
        public Activity activity;
        InputStream stream = null;
        public DownloadFwTask(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            textFwDone.setText(getResources().getString(R.string.downloading_fw));
        }

        /**
         * Chooses the image URL from the stored ssid (an S200 prefix selects the S200 resource),
         * opens it, and saves the stream as esp32_alpha2.bin, closing it in finally. Returns false
         * on connection or save errors; toasts go through runOnUiThread because this code runs on
         * a background thread.
         */
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            System.out.println("=========Start DownloadFwTask");
            startBusyDialog();
            // API 28 and later fetch the https resource through url.openConnection; older versions
            // use downloadUrl with the plain resource and its timeouts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                URL url = null;
                try
                {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    String SSID = preferences.getString("ssid", "");
                    if(SSID.startsWith("S200"))
                        url = new URL(getResources().getString(R.string.esp32_fw_url_https_s200));
                    else
                        url = new URL(getResources().getString(R.string.esp32_fw_url_https));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                URLConnection urlConnection = null;
                try
                {
                    urlConnection = url.openConnection();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    stream = urlConnection.getInputStream();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(UpgradeEsp32FwActivity.this, getResources().getString(R.string.download_fw_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    // This path returns at once, while the older path below waits 3 s first so its
                    // message can be read before onPostExecute calls finish().
                    return false;
                }
            }
            else
            {
                try
                {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    String SSID = preferences.getString("ssid", "");
                    if(SSID.startsWith("S200"))
                        stream = downloadUrl(getResources().getString(R.string.esp32_fw_url_s200));
                    else
                        stream = downloadUrl(getResources().getString(R.string.esp32_fw_url));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            textFwDone.setText(getResources().getString(R.string.download_fw_error));
                            Toast.makeText(UpgradeEsp32FwActivity.this, getResources().getString(R.string.download_fw_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    return false;
                }
            }

            try
            {
                save(stream);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess)
        {
            stopBusyDialog();
            if(bSuccess)
            {
                textFwDone.setText(getResources().getString(R.string.download_fw_success));
                // The size is read after the save, so it describes the newly written image.
                FindFwFileSize();
                new SwitchToWifiForEsp32UpgradeTask(activity).execute();
            }
            else
                finish();
        }
    }

    /**
     * Does no background work beyond logging; its onPostExecute starts the web server and then
     * shows Next, so the server is started before the user can open Wi-Fi settings.
     */
    public class InitWifiTask extends AsyncTask<Void, Void, Integer>
    {
        public Activity activity;
        public InitWifiTask(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            System.out.println("=========Start InitWifiTask");
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            new StartWebServerTask(activity).execute();
            btnNextStep.setVisibility(View.VISIBLE);
        }
    }

    public class StartWebServerTask extends AsyncTask<Void, Void, Boolean>
    {
        public Activity activity;
        public StartWebServerTask(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Registers a GET handler for /esp32_alpha2.bin that sends the downloaded file and an
         * error callback that logs, then listens on PORT. The server is stored in webServer before
         * listen so that onDestroy can stop it.
         */
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            System.out.println("===  StartWebServerTask");
            AsyncHttpServer server = new AsyncHttpServer();
            webServer = server;
            new ArrayList<>();
            server.get("/esp32_alpha2.bin", new HttpServerRequestCallback()
            {
                @Override
                public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                {
                    // The file is looked up on each request, not once at startup.
                    response.sendFile(AlUtility.GetSpecFile(activity, AlUtility.SpecFolder.PolarisGNSS, "esp32_alpha2.bin"));
                }
            });
            server.setErrorCallback(new CompletedCallback()
            {
                @Override
                public void onCompleted(Exception ex)
                {
                    System.out.println("Transfer Complete!!!!!!!");
                }

            });

            // listen on port 5000
            server.listen(PORT);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess)
        {
        }
    }

    /**
     * HTTP port for StartWebServerTask; the image is served at path /esp32_alpha2.bin.
     */
    private static final int PORT = 5000;

    /**
     * Worker for one socket: while running, it takes the head of commandList and writes it, then
     * either collects a reply of at least 12 bytes into responseList or, when bytes 4 and 5 of the
     * command are 0x80 and 0x02, receives fileSizeToWrite bytes into fileNameToWrite. An
     * IOException ends the loop.
     */
    class Service implements Runnable
    {
        private InputStream in = null;
        private OutputStream out = null;
        private Socket socket;
        private volatile boolean running = true;
        /**
         * A stream that cannot be obtained stays null; the failure is only logged.
         */
        public Service(Socket socket)
        {
            this.socket = socket;
            try
            {
                in = this.socket.getInputStream();
            }
            catch (IOException e)
            {
                System.out.println("Can't get socket input stream. ");
            }

            try
            {
                out = this.socket.getOutputStream();
            }
            catch (IOException e)
            {

                System.out.println("Can't get socket output stream. ");
            }
        }

        @Override
        public void run()
        {
            // input holds a whole reply of up to 4096 bytes; buffer takes each read of up to 1024
            // bytes.
            byte input[] = new byte[WIFI_PACKAGE_SIZE];
            byte buffer[] = new byte[TEMP_CHUNK_SIZE / 8];

            while (running)
            {
                try
                {
                    if(!commandList.isEmpty())
                    {
                        Esp32Command.Esp32CommandData command = null;
                        // Checked again and wrapped in try because commandList is a plain
                        // ArrayList that other threads also append to.
                        if(!commandList.isEmpty())
                        {
                            try
                            {
                                command = commandList.get(0);
                                commandList.remove(0);
                            }catch(Exception e){e.printStackTrace();}
                        }
                        if(command != null)
                            sendmsg(command.parameters);

                        if(command != null && (command.parameters[4] != (byte) 0x80 || command.parameters[5] != 0x02))
                        {
                            int countSum = 0;
                            // Reads until at least 12 bytes have arrived, polling available()
                            // every 50 ms. For example, reads of 8 and then 6 bytes give countSum
                            // 14, the second read is copied to input[8..13], and the reply is
                            // built from all 14 bytes.
                            while (countSum < 12)
                            {
                                while (in.available() == 0)
                                    Thread.sleep(50);
                                int count = in.read(buffer);
                                countSum += count;
                                System.arraycopy(buffer, 0, input, countSum - count, count);
                            }
                            Esp32Command.Esp32CommandData reply = new Esp32Command.Esp32CommandData(input, countSum);
                            responseList.add(reply);
                        }
                        else
                        {
                            int bytesWritten = 0;
                            System.out.println("Start reading file");
                            // Reset so that the first 8 KB flush of this transfer is written with
                            // bAppend false.
                            bHasNeverSaveDataChunk = true;
                            // Each read returns up to 4096 bytes, which pass through the 8 KB
                            // staging buffer.
                            while (bytesWritten < fileSizeToWrite)
                            {
                                System.out.println("bytesWritten = " + bytesWritten + ", fileSizeToWrite = " + fileSizeToWrite);
                                int nBuffer = in.read(input);
                                bytesWritten = bytesWritten + nBuffer;
                                SaveDataToFileAppend(input, nBuffer);
                            }

                            // Writes the bytes still in the buffer: a file under 8192 bytes was
                            // never flushed in the loop, so its single write uses bAppend false,
                            // while larger files append this tail.
                            if(fileSizeToWrite < TEMP_CHUNK_SIZE)
                                SaveDataChunk(false);
                            else
                                SaveDataChunk(true);
                            stopBusyDialog();
                            System.out.println("Finish reading file");
                            bDownloading = false;
                        }
                    }
                }
                catch (IOException e)
                {
                    System.out.println("close");
                    running = false;
                    e.printStackTrace();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Writes the whole array, then logs it as space-separated hex, so {0x01, 0xAB} prints 01
         * AB. A write failure is logged and not rethrown, so run still goes on to read a reply.
         */
        public void sendmsg(byte[] msg)
        {
            try
            {
                out.write(msg, 0, msg.length);
                System.out.println("OK: send out Wifi data ");
                StringBuilder sbCommand = new StringBuilder();
                for(int i = 0; i < msg.length; i++)
                {
                    sbCommand.append(String.format("%02X ", msg[i]));
                }
                System.out.println(sbCommand.toString());
            }
            catch (IOException e)
            {
                e.printStackTrace();
                System.out.println("ERROR: send out Wifi data ");
            }
        }

        /**
         * Times an empty loop of ten million iterations and prints the elapsed milliseconds.
         */
        class TimeTest1 {
            public void main(String[] args) {
                long start = System.currentTimeMillis();
                for (int i = 0; i <10000000; i++);
                long end = System.currentTimeMillis() - start;
                System.out.println(end);
            }
        }
    }

    /**
     * Appends nReadSize bytes to DataToSave and writes out each full 8192-byte chunk. Example:
     * with 7000 bytes already staged and 4096 new ones, 7000 + 4096 = 11096 is not below 8192, so
     * 1192 bytes fill the buffer, the chunk is written and the index returns to 0, and the
     * remaining 2904 bytes are staged on the next pass. Filling exactly 8192 also writes, leaving
     * zero bytes for the next pass.
     */
    private void SaveDataToFileAppend(byte[] buffer, int nReadSize)
    {
        int index = 0;
        int totalSize = nReadSize;

        while(true)
        {
            if(DataToSaveIndex + totalSize < TEMP_CHUNK_SIZE)    // 若buffer未滿，將資料append到buffer, 離開function
            {
                System.arraycopy(buffer, index, DataToSave, DataToSaveIndex, totalSize);
                DataToSaveIndex = DataToSaveIndex + totalSize;
                break;
            }

            // 若buffer已滿, 將buffer存到檔案，將index移到buffer頭
            int overFlowSize = TEMP_CHUNK_SIZE - DataToSaveIndex;
            System.arraycopy(buffer, index, DataToSave, DataToSaveIndex, overFlowSize);
            DataToSaveIndex = DataToSaveIndex + overFlowSize;
            index += overFlowSize;
            totalSize -= overFlowSize;

            // Only the first write after bHasNeverSaveDataChunk is reset passes bAppend false;
            // later writes append.
            if(bHasNeverSaveDataChunk)
            {
                SaveDataChunk(false);
                bHasNeverSaveDataChunk = false;
            }
            else
                SaveDataChunk(true);
            Log.d("RAWData", "Write complete");
        }
    }

    /**
     * Starts true and is set true again at the start of each file transfer in Service.run.
     */
    boolean bHasNeverSaveDataChunk = true;
    /**
     * Writes DataToSave[0, DataToSaveIndex) to fileNameToWrite and empties the buffer; with
     * nothing pending it does nothing, so the call in onDestroy adds no write after a completed
     * transfer.
     */
    private void SaveDataChunk(boolean bAppend)
    {
        if(DataToSaveIndex > 0)
        {
            AlUtility.SaveFileChunk(this, AlUtility.SpecFolder.PolarisGNSS, fileNameToWrite, bAppend, DataToSave, DataToSaveIndex);
            DataToSaveIndex = 0;
        }
    }

    /**
     * Can be called from background threads because the work is posted to the UI thread; an
     * existing dialog is reused instead of a second one being created.
     */
    private void startBusyDialog()
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (progressBusy == null)
                        progressBusy = CustomProgressDialog.createDialog(UpgradeEsp32FwActivity.this);
                    if(progressBusy != null)
                        progressBusy.show();
                }
            });
        }
        catch(Exception e)
        {
            System.out.println("startBusyDialog error");
            e.printStackTrace();
        }
    }

    private void stopBusyDialog()
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (progressBusy != null)
                    {
                        progressBusy.dismiss();
                        // Dropping the reference makes the next startBusyDialog build a new
                        // dialog.
                        progressBusy = null;
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopConnectingProgressBar()
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Clears isConnectingWithWifi on the UI thread even when no dialog exists.
                    isConnectingWithWifi = false;
                    if (progressConnecting != null)
                    {
                        progressConnecting.dismiss();
                        progressConnecting = null;
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public class DoBindServiceTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean bUtil = preferences.getBoolean("utilfragment_stopped", false);
            System.out.println("====utilfragment_stopped = " + bUtil);
            while(!bUtil)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                System.out.println("waiting for utilfragment stops");
                bUtil = preferences.getBoolean("utilfragment_stopped", false);
            }
            doBindService();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
        }
    }

    public class TurnOffEsp32WifiTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Last stage: waits for state 3, sends command 19 and checks for an acknowledgement, but
         * onPostExecute finishes the activity in either case, which leads to the cleanup in
         * onDestroy.
         */
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            System.out.println("=========Start StartEsp32OtaTask");
            WaitForBtReady();
            byte[] params = new byte[0];
            Esp32Command.Esp32CommandData command = new Esp32Command.Esp32CommandData(19, (byte)1, 0, params);
            responseListBt.clear();
            Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
            return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess)
        {
            finish();
        }
    }
}
