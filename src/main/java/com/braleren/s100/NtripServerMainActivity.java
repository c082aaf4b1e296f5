/*
 * Bridges a receiver on a Bluetooth serial link to an NTRIP caster. Bytes read from the receiver
 * are forwarded over TCP after a SOURCE login, and the same bytes are scanned for frames that
 * carry the base station position. Stored preferences supply the caster host, port, mountpoint,
 * password and device address. MyHandler's message codes then drive the flow: the RFCOMM connect
 * (6), the read loop (7) that logs in once and posts every chunk (10), and the retries after a
 * failure (8, 11). On the UI thread each chunk goes to sendToTCP and Parsing, whose single-thread
 * executors keep chunks in arrival order. Parsing runs each byte through a state machine that
 * finds NMEA frames, RTCM frames and binary frames that begin A0 A1, and hands finished frames to
 * RtcmParser or StqBinaryParser by type. RtcmParser stores the decoded position in static fields
 * scaled by 100, and the handler redraws it after each chunk.
 */
package com.braleren.s100;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * Its fields are shared by the UI thread, the Bluetooth connect and read threads, the sender
 * executor and the parser executor; lifecycle callbacks and the handler decide which of these is
 * running.
 */
public class NtripServerMainActivity extends Activity {
    private BluetoothAdapter btAdapt = null;
    /**
     * The well-known Serial Port Profile UUID, passed to the RFCOMM socket so the receiver is
     * reached as a plain byte stream.
     */
    public static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothSocket btSocket = null;
    /**
     * The read loop keeps running only while this stream is non-null, so freeBt nulling it is what
     * ends that loop.
     */
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    /**
     * Goes true once the read loop has run initNtrip. freeNtrip and closeAndExit clear it, and the
     * next loop pass then logs in to the caster again.
     */
    private Boolean bConnect = false;
    /**
     * Bluetooth device address from the "bluetooth_mac" preference; an empty value makes the
     * connect attempt fail and go to the retry path.
     */
    private String strAddress = null;
    private boolean bInitialized = false;
    private boolean bReceiverRegistered = false;

    private Button btnBackStop;

    /**
     * Written by RtcmParser.SetStqLatLonAlt and SetLatitude/SetLongitude, and read by the handler.
     * RtcmParser stores values times 100, and the display divides by 100 again.
     */
    public static double latitude, longitude, altitude;
    private ProgressBar progressBarUpload;
    private TextView textviewUploadProgress;
    /**
     * Progress value shown on the bar; derived from totalBytesSent and wrapping every 10000 bytes.
     */
    private int progressBarUploadProgress = 0;
    /**
     * Running count of forwarded bytes; it grows only while the caster login was accepted.
     */
    private int totalBytesSent = 0;
    private String serverIp, port, passwordServer, mountpoint;
    private CustomProgressDialog progressBusy = null;
    /**
     * Counts reconnect attempts after connect or read failures. Nothing here resets it, so once
     * four retries are used every later failure shows the restart alert.
     */
    private int failCounter = 0;
    /**
     * Created with the activity on the main thread, so handleMessage and all the UI work it does
     * run there.
     */
    public final MyHandler mHandler = new MyHandler(this);
    private TextView textLoginInfoCorrectOrNot, textConnectOrNot, textBaseLatitude, textBaseLongitude, textBaseAltitude;
    private AlertDialog alertDialog;
    private Context thisContext;
    /**
     * True between onStart and onStop; showAlertRestartBT shows a dialog only while it is set.
     */
    private boolean active;

    //____________PARSING__________________________
    private static int parsingBufferIndex = 0, stqMessageSize = 0, stqMessageReceivedSize = 0, rtcmMessageSize = 0, rtcmReceivedMessageSize = 0, rtcmType;
    /**
     * Collects the bytes of the frame being parsed, header first; PrasingMessage reads frames from
     * here by fixed offsets.
     */
    private static byte[] parsingBuffer = new byte[4096];
    private static int messageLength;
    /**
     * Kind of the last completed frame. The state machine sets only StqBinary, NmeaMessage and
     * RtcmMessage; PrasingMessage picks a parser from it.
     */
    public enum MessageType {
        Unknown(0),
        ReadError(1),
        StqBinary(2),
        NmeaMessage(3),
        RtcmMessage(4),
        UbloxMessage(5),
        TextMessage(6);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Set when a frame completes and read right after by PrasingMessage; it keeps its old value
     * until the next frame finishes.
     */
    private static MessageType messageType = MessageType.Unknown;
    /**
     * One state per expected byte position in a frame. usingParsingTable dispatches on getValue(),
     * so a new state needs a matching case there.
     */
    private enum ParsingState {
        NoComing        (0),
        StqHeaderA0     (1),
        StqHeaderA1     (2),
        StqHeaderS1     (3),
        StqHeaderS2     (4),
        StqEol0D        (5),
        NmeaHeaderDoller(6),
        NmeaBody        (7),
        NmeaEol0D       (8),
        RtcmHeaderD3    (9),
        RtcmHeaderS1    (10),
        RtcmHeaderS2    (11),
        RtcmBodyType1   (12),
        RtcmBody        (13),
        UbloxHeaderB5   (14),
        UbloxHeader62   (15),
        UbloxClass      (16),
        UbloxId         (17),
        UbloxSize1      (18),
        UbloxSize2      (19),
        UbloxBody       (20),
        UbloxChecksumA  (21),
        UbloxChecksumB  (22),
        UnknownMessage0D(23),
        UnknownMessage0A(24),
        HostLogHeaderS  (25),
        HostLogHeaderT  (26),
        ParsingDone     (27);

        private final int value;

        ParsingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * bCasterConnected gates forwarding and parsing in the handler; bAccPassCorrect additionally
     * gates the upload counter. Both are written on the UI thread from initNtrip's posted
     * runnables.
     */
    private boolean bCasterConnected = false, bAccPassCorrect = false;
    /**
     * Caster TCP socket. Opened by initNtrip or by sendToTCP, whichever runs first, and closed and
     * nulled by freeNtrip.
     */
    private Socket socket = null;
    private PrintWriter printWriter = null;
    /**
     * Holds a fresh copy of each chunk made by the handler; sendToTCP and Parsing take the array
     * that is current when they are called.
     */
    private byte[] bBuf;
    private int iBufSize;
    // At most one thread each, so chunks are sent and parsed in the order they came; an idle one
    // ends after a second.
    private final ExecutorService tcpSender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final ExecutorService chunkParser = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Output stream of socket, reused across writes. freeNtrip nulls it, so the next write fetches
     * the stream of the new socket.
     */
    private OutputStream tpcOutputStream = null;




    /**
     * Handler holding the activity weakly, so queued or delayed messages do not keep a finished
     * activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<NtripServerMainActivity> mActivity;

        public MyHandler(NtripServerMainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final NtripServerMainActivity activity = mActivity.get();
            // The activity has been collected; the message is dropped.
            if (activity == null) {
                return;
            }
            // Codes: 10 carries a data chunk, 5 shows a toast, 6 connects Bluetooth, 7 starts the
            // read loop, 8 and 11 report connect or read failure; 2 and 3 only log.
            switch (msg.what) {
                case 2:
                    Log.d("", "MESSAGE_READ");
                    break;
                case 3:
                    Log.d("", "MESSAGE_WRITE");
                    break;
                case 10:
                    Log.d("", "MESSAGE_RECV");

                    if (!activity.bInitialized) {
                        activity.bInitialized = true;
                    }

                    // arg1 holds the chunk length and obj the byte array posted by the read loop;
                    // the copy gives this chunk its own array.
                    activity.iBufSize = msg.arg1;
                    activity.bBuf = new byte[activity.iBufSize];
                    System.arraycopy(msg.obj, 0, activity.bBuf, 0, activity.iBufSize);
                    // bCasterConnected is also set after a "Bad Password" or "ERROR" reply, so
                    // data is still forwarded and parsed then; only the byte counter below
                    // requires bAccPassCorrect.
                    if (activity.bCasterConnected)//if is connected, send data to NTRIP
                    {
                       // Both calls only queue work on their executors and return, so the UI
                       // thread never blocks on the network or the parser.
                       activity.sendToTCP();
                       activity.Parsing(activity.bBuf);
                    }




                    //write data uploded
                    if (activity.bCasterConnected && activity.bAccPassCorrect) {
                        activity.totalBytesSent += activity.iBufSize;
                        String bytesInReForm = Common.ReformNumer(String.valueOf(activity.totalBytesSent));
                        activity.textviewUploadProgress.setText(bytesInReForm);

                        // For example, 12345 bytes sent gives 12345 / 100 = 123, and 123 % 100 =
                        // 23, so the bar wraps back to 0 every 10000 bytes.
                        activity.progressBarUploadProgress = activity.totalBytesSent / 100 % 100;
                        activity.progressBarUpload.setProgress(activity.progressBarUploadProgress);
                    }

                    //Update the displayed base position.
                    activity.textBaseLatitude.setText(String.format(Locale.getDefault(), "%3.9f", latitude/100.0));
                    activity.textBaseLongitude.setText(String.format(Locale.getDefault(), "%4.9f", longitude/100.0));
                    activity.textBaseAltitude.setText(String.format(Locale.getDefault(), "%4.3f", altitude/100.0));

                    break;
                case 5:
                    Log.d("", "MESSAGE_TOAST");
                    // Expects the text under the "toast" key of the message data bundle.
                    Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Log.d("", "MESSAGE_CONNECT");
                    // Connecting blocks, so it runs on its own thread; the result comes back to
                    // this handler as message 7 or 8.
                    new Thread(()->{
                        try {
                            UUID uuid = UUID.fromString(NtripServerMainActivity.SPP_UUID);
                            // A reconnect after a failed read closes the socket that read used.
                            if (activity.btSocket != null) activity.btSocket.close();
                            // Builds an insecure RFCOMM socket to the stored address. An invalid
                            // or empty address throws here and takes the failure branch.
                            activity.btSocket = activity.btAdapt.getRemoteDevice(activity.strAddress).createInsecureRfcommSocketToServiceRecord(uuid);
                            activity.btSocket.connect();
                            activity.mmInStream = activity.btSocket.getInputStream();
                            activity.mmOutStream = activity.btSocket.getOutputStream();

                        } catch (Exception e) {
                            // Clears every Bluetooth field so the read loop, which checks
                            // mmInStream, cannot start on a half-open link.
                            activity.bConnect = false;
                            activity.mmInStream = null;
                            activity.mmOutStream = null;
                            activity.btSocket = null;
                            e.printStackTrace();
                            sendEmptyMessage(8);
                            return;
                        }

                        // Reached only when connect and both stream lookups succeeded.
                        sendEmptyMessage(7);
                    }).start();
                    break;
                case 7:
                    Log.d("", "MESSAGE_CONNECT_SUCCEED");
                    // Each successful connect starts one read thread. It lives until mmInStream is
                    // nulled or a read throws.
                    new Thread(()->{
                        byte[] _buff = new byte[1024];
                        int len;

                        while (activity.mmInStream != null) {
                            try {

                                // The caster login runs here, on the read thread, because it does
                                // network I/O and can wait up to the 10 s connect timeout. After
                                // freeNtrip clears bConnect, the next pass logs in again.
                                if (!activity.bConnect) {
                                    activity.initNtrip();
                                    activity.bConnect = true;
                                }

                                // Blocks until the receiver sends data; the 1024-byte buffer is
                                // reused, so each chunk is copied before it is posted.
                                len = activity.mmInStream.read(_buff);
                                if (len < 1) {
                                    // empty data
                                    Thread.sleep(100);
                                    continue;
                                }

                                // While a failed TCP write has set stopTcpTransmission, chunks are
                                // read and dropped until initNtrip clears the flag.
                                if (!activity.stopTcpTransmission) {
                                    byte[] data = new byte[len];
                                    System.arraycopy(_buff, 0, data, 0, len);

                                    // arg1 carries the length; the handler copies exactly that
                                    // many bytes.
                                    obtainMessage(10, len, -1, data).sendToTarget();
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {
                                Log.e("BlueToothTool", "Recv thread:" + e.getMessage());
                                sendEmptyMessage(11);
                                break;
                            }//end try
                        }
                        Log.e("BlueToothTool", "Exit while");
                    }).start();//end thread
                    break;
                case 8:
                // Both connect failures (8) and lost links (11) share one retry path.
                case 11:
                    Log.d("jim", "MESSAGE_EXCEPTION_RECV & MESSAGE_CONNECT_LOST");
                    // Retries happen while the counter is 0, 1, 2 and 3, so the fifth failure
                    // shows the restart alert instead.
                    if (activity.failCounter < 4) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                        activity.registerReceiver(activity.connectDevices, filter);
                        // Tries the connect again after 300 ms through message 6.
                        sendEmptyMessageDelayed(6, 300);
                        activity.failCounter++;
                        break;
                    }
                    activity.showAlertRestartBT();
                    break;
            }


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_server_main);

        System.out.println("onCreate NtripServerMainActivity");
        thisContext = this;
        // The busy dialog stays up until initNtrip has an answer from the caster or fails.
        runOnUiThread(this::startBusyDialog);
        // Settings must be loaded before the delayed connect, which reads strAddress and, through
        // initNtrip, the caster fields.
        readData();

        btAdapt = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, or with Bluetooth not on, the activity closes at once without
        // setting a result.
        if (btAdapt == null) {
            finish();
            return;
        } else if (btAdapt.getState() != BluetoothAdapter.STATE_ON) {
            finish();
            return;
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // bReceiverRegistered tells onDestroy that this receiver needs unregistering.
            this.registerReceiver(this.connectDevices, filter);
            bReceiverRegistered = true;
            // The first connect attempt starts one second after creation.
            mHandler.sendEmptyMessageDelayed(6, 1000);
        }

        btnBackStop = findViewById(R.id.btnBackStop);


        // The back/stop button returns result code 1042 with a "result" extra and closes the
        // activity.
        btnBackStop.setOnClickListener(v -> {
            Intent mIntent = new Intent();
            mIntent.putExtra("result", "My name is Sam Sample");
            setResult(1042, mIntent);
            finish();
        });




        progressBarUpload = findViewById(R.id.probar_upload);
        progressBarUpload.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));
        textviewUploadProgress = findViewById(R.id.textviewUploadProgress);
        textLoginInfoCorrectOrNot = findViewById(R.id.textLoginInfoCorrectOrNot);
        textConnectOrNot = findViewById(R.id.textConnectOrNot);
        textBaseLatitude = findViewById(R.id.textBaseLatitude);
        textBaseLongitude = findViewById(R.id.textBaseLongitude);
        textBaseAltitude = findViewById(R.id.textBaseAltitude2);

        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Every value defaults to an empty string when unset. An empty port makes Integer.parseInt
     * throw in initNtrip, which shows the network/port error.
     */
    public void readData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        serverIp = preferences.getString("ntripcasterip_server", "");
        port = preferences.getString("ntripcasterport_server", "");
        mountpoint = preferences.getString("ntripstream_server", "");
        passwordServer = preferences.getString("ntrippassword_server", "");
        strAddress = preferences.getString("bluetooth_mac", "");

        System.out.println("");
    }

    /**
     * Set by a failed TCP write and cleared at the end of a successful initNtrip pass; while set,
     * the read loop drops chunks.
     */
    private Boolean stopTcpTransmission = false;

    /**
     * Runs on the Bluetooth read thread. It opens the caster socket if needed, sends the SOURCE
     * request and reads one reply line. The UI and the flags are updated through runOnUiThread, so
     * the flags change only after the UI thread runs those posts.
     */
    void initNtrip() throws InterruptedException {
        try {
            // An existing socket, for example one sendToTCP opened first, is reused and the login
            // is sent on it.
            if (socket == null) {
                socket         = SocketFactory.getDefault().createSocket();
                SocketAddress socketAddress = new InetSocketAddress(serverIp, Integer.parseInt(port));
                // Waits at most 10000 ms for the TCP connect before throwing.
                socket.connect(socketAddress,10000);
            }

            // SOURCE request with the password and mountpoint, then a Source-Agent header and the
            // blank line that ends the request headers.
            String s = "SOURCE " + passwordServer + " " + mountpoint + "\r\n" + "Source-Agent: NTRIP " +
                    "NtripServerCMD/1.0\r\n\r\n";
            tpcOutputStream = socket.getOutputStream();

            //Create a buffered writer
            printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(tpcOutputStream)), true);
            printWriter.println(s);
            printWriter.flush();
            //Create a buffered reader
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the first line of the reply is checked; "Bad Password" is tested before
            // "ERROR".
            String ntripHeaderFromNtripCaster = bufferedReader.readLine();
            if (ntripHeaderFromNtripCaster != null && ntripHeaderFromNtripCaster.contains("Bad Password")) {
                runOnUiThread(() -> {
                    // bCasterConnected is set even on a rejected password, so chunks still go to
                    // sendToTCP; bAccPassCorrect is left as it was.
                    bCasterConnected = true;
                    btnBackStop.setText(getResources().getString(R.string.back));
                    textLoginInfoCorrectOrNot.setText(getResources().getString(R.string.bad_password));
                });
            } else if (ntripHeaderFromNtripCaster != null && ntripHeaderFromNtripCaster.contains("ERROR")) {
                runOnUiThread(() -> {
                    textLoginInfoCorrectOrNot.setText("Error");
                    bCasterConnected = true;
                    bAccPassCorrect = false;
                    btnBackStop.setText(getResources().getString(R.string.back));
                });
            } else {
                // Waits one second before the success update runs.
                Thread.sleep(1000);
                runOnUiThread(() -> {
                    textConnectOrNot.setText("Connected");
                    textLoginInfoCorrectOrNot.setText("Correct");
                    bAccPassCorrect = true;
                    bCasterConnected = true;
                });
            }
            // Dismissed on every path that reaches here, whatever the reply was.
            runOnUiThread(this::stopBusyDialog);

            // Lets the read loop forward chunks again after a write failure had paused it.
            stopTcpTransmission = false;

        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            // Connect, write and read failures leave the login incomplete; the busy dialog is
            // closed and a network/port error is shown.
            runOnUiThread(() -> {
                stopBusyDialog();
                textConnectOrNot.setText(getResources().getString(R.string.wrong_port_network));
                btnBackStop.setText(getResources().getString(R.string.back));
            });
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures, such as a non-numeric port, get the same error display.
            runOnUiThread(() -> {
                stopBusyDialog();
                textConnectOrNot.setText(getResources().getString(R.string.wrong_port_network));
                btnBackStop.setText(getResources().getString(R.string.back));
            });
            Log.e("jim", e.toString());
        }
    }
    /**
     * Closes the caster connection. Clearing bConnect makes the read loop log in again on its next
     * pass.
     */
    private void freeNtrip()
    {
        try {
            if (bufferedReader != null) {
                bufferedReader.close();
            }

            if (printWriter != null) {
                printWriter.close();
            }

            if (tpcOutputStream != null) {
                tpcOutputStream.close();
            }

            if (socket != null) {
                socket.close();
            }
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("jim", e.toString());
        }finally {
            // Nulling in finally means the next initNtrip or sendToTCP opens a new socket even
            // when a close threw.
            bufferedReader = null;
            printWriter = null;
            socket = null;
            tpcOutputStream = null;
            bConnect = false;
        }
    }
    /**
     * Closes the Bluetooth link; called from onDestroy after freeNtrip.
     */
    private void freeBt()
    {
        try {
            if (mmInStream != null) {
                mmInStream.close();
            }

            if (mmOutStream != null) {
                mmOutStream.close();
            }

            if (btSocket != null) {
                btSocket.close();
            }
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("jim", e.toString());
        }finally {
            // A null mmInStream stops the read loop's while condition.
            mmInStream = null;
            mmOutStream = null;
            // Clearing this stops the handler from forwarding or parsing chunks.
            bCasterConnected = false;
            btSocket = null;
        }
    }


    /**
     * Writes the current bBuf on the sender thread. If socket is null it is opened directly, without
     * the SOURCE login that initNtrip sends. A failed write frees the NTRIP side and pauses
     * forwarding.
     */
    void sendToTCP() {
        // Captures the array now, because the handler assigns a new bBuf for the next chunk before
        // this task may run.
        final byte[] buf = bBuf;
        //queue the chunk for the thread that transfers data to TCP
        tcpSender.execute(()->{
            try {
                // A socket opened here has had no SOURCE request sent on it.
                if (socket == null)
                    socket = new Socket(serverIp, Integer.parseInt(port));

                if (tpcOutputStream == null) {
                    tpcOutputStream = socket.getOutputStream();
                }
                // Writes the whole chunk, then flushes it straight to the socket.
                tpcOutputStream.write(buf);
                tpcOutputStream.flush();
                Log.d("", "Sent " + buf.length + " bytes");

            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                // A failed write pauses forwarding and tears down the caster side. With bConnect
                // cleared, the read loop's next pass calls initNtrip, which reconnects and
                // resumes.
                stopTcpTransmission = true;
                e.printStackTrace();
                freeNtrip();
            } catch (Exception e) {
                Log.e("jim", e.toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only unregisters when onCreate got as far as registering the receiver.
        if (bReceiverRegistered)
            this.unregisterReceiver(connectDevices);
        Log.e("BlueToothTool", "Free detail");
        // The caster side is freed first, then the Bluetooth side.
        freeNtrip();
        freeBt();
        super.onDestroy();

    }

    /**
     * Listens for ACL connect and disconnect broadcasts and only logs them.
     */
    private final BroadcastReceiver connectDevices = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BlueToothTool", "Receiver:" + intent.getAction());
        }
    };

    /**
     * Called from the back key. It closes the Bluetooth streams and socket when a login has run,
     * then finishes the activity.
     */
    public void closeAndExit() {

        if (bConnect) {
            bConnect = false;
            try {
                Thread.sleep(100);
                if (mmInStream != null) mmInStream.close();
                if (mmOutStream != null) mmOutStream.close();
                if (btSocket != null) btSocket.close();
            } catch (Exception e) {
                Log.e("BlueToothTool", "Close error...");
                e.printStackTrace();
            }
        }


        finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key goes through closeAndExit instead of the default finish, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeAndExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Start-byte detector. '$' (0x24) begins NMEA, 0xd3 begins RTCM, 0xa0 begins the binary frame,
     * and 0xb5 and CR have their own states. Any other byte stays in NoComing.
     */
    private static ParsingState NoComingM(final byte ch) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        switch (ch) {
            case 0x24:
                return ParsingState.NmeaHeaderDoller;

                case (byte)0xb5:
                    return ParsingState.UbloxHeaderB5;

                case 0x0d:
                return ParsingState.UnknownMessage0D;
                case (byte)0xa0:
                    return ParsingState.StqHeaderA0;
                case (byte)0xd3:
                    return ParsingState.RtcmHeaderD3;
                default:
                    return ParsingState.NoComing;
            }
        }

    /**
     * Second header byte must be 0xa1; any other byte is checked as a possible new frame start.
     */
    private ParsingState StqHeaderA0M(final byte ch) {

        if ((ch == (byte)0xa1) || ch == (byte)161)
            return ParsingState.StqHeaderA1;
        else
            return NoComingM(ch);
    }

    /**
     * First length byte (high). Values above 8 are rejected, which caps the binary payload length
     * at 8 << 8 | 0xff = 2303.
     */
    private ParsingState StqHeaderA1M(final byte ch) {
        if (ch > 8)
            return NoComingM(ch);

        stqMessageSize = ch << 8;
        return ParsingState.StqHeaderS1;
    }

    /**
     * Second length byte (low). A total length of zero is rejected.
     */
    private ParsingState StqHeaderS1M(final byte ch) {
        if (ch == 0x00 && stqMessageSize == 0)
            return NoComingM(ch);

        stqMessageSize |= ch & 0xff;
        messageLength = 4;

        stqMessageReceivedSize = 0;

        return ParsingState.StqHeaderS2;
    }

    /**
     * Counts stqMessageSize + 1 bytes: the payload plus one checksum byte. The next byte must be
     * CR. For length 3, the counter goes 0 to 4 over four bytes, then CR with 4 == 3 + 1 moves to
     * StqEol0D.
     */
    private ParsingState StqHeaderS2M(final byte ch) {
        messageLength++;

        if (stqMessageReceivedSize <= stqMessageSize) {
            ++stqMessageReceivedSize;
        } else if (ch == 0x0d || ch == '\r') {
            if ( stqMessageReceivedSize == stqMessageSize + 1)
                return ParsingState.StqEol0D;
            else
                return NoComingM(ch);
        } else
            return NoComingM(ch);

        return ParsingState.StqHeaderS2;
    }

    private ParsingState handleStqEol0D(final byte ch) {
        // The LF after CR completes a binary frame; the whole frame is A0 A1, two length bytes,
        // the payload, the checksum and CR LF.
        if (ch == 0x0A || ch == '\n') {
            messageType = MessageType.StqBinary;
            return ParsingState.ParsingDone;
        }
        else
            return NoComingM(ch);
    }

    /**
     * After '$' the next byte must be an upper-case letter A to Z.
     */
    private static ParsingState NmeaHeaderDollerM(final byte ch) {

        boolean isUpper = ch >= 'A';
        boolean isLess  = ch <= 'Z';
        if (isUpper & isLess) {
            messageLength = 2;
            return ParsingState.NmeaBody;
        }
        else
            return NoComingM(ch);
    }

    /**
     * NMEA body. CR ends it, and any control byte, DEL or byte above 0x7f aborts it. Since bytes
     * are signed, values above 0x7f are negative and caught by ch < 0x20. Bodies reaching 128
     * bytes also abort.
     */
    private static ParsingState NmeaBodyM(final byte ch) {
        if (ch == 0x0d || ch == '\r') {
            ++messageLength;
            return ParsingState.NmeaEol0D;
        }

        if ( (ch < 0x20) || (ch >= 0x7f) || (messageLength >= 128) )
            return NoComingM(ch);

        ++messageLength;
        return ParsingState.NmeaBody;
    }

    private static ParsingState NmeaEol0DM(final byte ch) {
        // LF after CR completes an NMEA sentence; PrasingMessage takes no action for this type.
        if (ch == 0x0A || ch == '\n') {
            messageType = MessageType.NmeaMessage;
            return ParsingState.ParsingDone;
        }
        else
            return NoComingM(ch);
    }

    /**
     * First length byte after 0xd3. Its top six bits must be zero, leaving two high bits of the
     * 10-bit length.
     */
    private static ParsingState RtcmHeaderD3M(final byte ch) {
        if ((ch & 0xfc) == 0) {
            rtcmMessageSize = ch << 8;
            return ParsingState.RtcmHeaderS1;
        }
        else
            return NoComingM(ch);
    }

    /**
     * Completes the 10-bit length. Lengths of 7 or less are rejected as too short to be an RTCM
     * frame.
     */
    private static ParsingState RtcmHeaderS1M(final byte ch) {
        rtcmMessageSize |= ch & 0xff;

        if ((rtcmMessageSize <= 7) )
            return NoComingM(ch);

        rtcmReceivedMessageSize = 0;
        messageLength = 3;

        return ParsingState.RtcmHeaderS2;
    }

    /**
     * First payload byte; it is counted as payload and also holds the high 8 bits of the message
     * number.
     */
    private static ParsingState RtcmHeaderS2M(final byte ch) {
        rtcmType = (ch << 4);
        ++messageLength;
        ++rtcmReceivedMessageSize;

        return ParsingState.RtcmBodyType1;
    }

    private static ParsingState RtcmBodyType1M(final byte ch) {
        rtcmType |= (ch >> 4);
        ++messageLength;
        ++rtcmReceivedMessageSize;

        return ParsingState.RtcmBody;
    }

    /**
     * Counts payload plus the three CRC bytes. For a 19-byte payload, the two bytes before this
     * state plus 20 here reach 22 = 19 + 3, so the frame is 3 + 19 + 3 = 25 bytes.
     */
    private static ParsingState RtcmBodyM(final byte ch) {
        ++messageLength;
        ++rtcmReceivedMessageSize;

        if ((rtcmMessageSize + 3) == rtcmReceivedMessageSize) {
            messageType = MessageType.RtcmMessage;
            return ParsingState.ParsingDone;
        }

        return ParsingState.RtcmBody;
    }

    /**
     * Maps ch exactly as NoComingM does, so after 0xb5 the next byte is only tested as a new frame
     * start.
     */
    private static ParsingState UbloxHeaderB5M(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxHeader62M(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxClassM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxIdM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxSize1M(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxSize2M(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxBodyM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxChecksumAM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UbloxChecksumBM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    /**
     * Same mapping as NoComingM; a run of CR bytes keeps the state at UnknownMessage0D.
     */
    private static ParsingState UnknownMessage0DM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState UnknownMessage0AM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState HostLogHeaderSM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    private static ParsingState HostLogHeaderTM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    /**
     * Same mapping as NoComingM, so a frame that starts right after the last byte of another one
     * is still caught.
     */
    private static ParsingState ParsingDoneM(final byte ch) {
        switch (ch) {
            case (byte)0xb5:
                return ParsingState.UbloxHeaderB5;
            case 0x24:
                return ParsingState.NmeaHeaderDoller;
            case 0x0d:
                return ParsingState.UnknownMessage0D;
            case (byte)0xa0:
                return ParsingState.StqHeaderA0;
            case (byte)0xd3:
                return ParsingState.RtcmHeaderD3;
            default:
                return ParsingState.NoComing;
        }
    }

    /**
     * One step of the state machine: the current state's handler maps the byte to the next state.
     * The handlers also update the static frame counters.
     */
    ParsingState usingParsingTable(final ParsingState parsingState, final byte ch) {

        switch (parsingState.getValue()) {
            case 0:  return NoComingM(ch);
            case 1:  return StqHeaderA0M(ch);
            case 2:  return StqHeaderA1M(ch);
            case 3:  return StqHeaderS1M(ch);
            case 4:  return StqHeaderS2M(ch);
            case 5:  return handleStqEol0D(ch);
            case 6:  return NmeaHeaderDollerM(ch);
            case 7:  return NmeaBodyM(ch);
            case 8:  return NmeaEol0DM(ch);
            case 9:  return RtcmHeaderD3M(ch);
            case 10: return RtcmHeaderS1M(ch);
            case 11: return RtcmHeaderS2M(ch);
            case 12: return RtcmBodyType1M(ch);
            case 13: return RtcmBodyM(ch);
            case 14: return UbloxHeaderB5M(ch);
            case 15: return UbloxHeader62M(ch);
            case 16: return UbloxClassM(ch);
            case 17: return UbloxIdM(ch);
            case 18: return UbloxSize1M(ch);
            case 19: return UbloxSize2M(ch);
            case 20: return UbloxBodyM(ch);
            case 21: return UbloxChecksumAM(ch);
            case 22: return UbloxChecksumBM(ch);
            case 23: return UnknownMessage0DM(ch);
            case 24: return UnknownMessage0AM(ch);
            case 25: return HostLogHeaderSM(ch);
            case 26: return HostLogHeaderTM(ch);
            case 27: return ParsingDoneM(ch);
            default: return ParsingState.HostLogHeaderT;
        }
    }

    /**
     * Touched only by the parser task, which runs on one thread at a time; it carries over between
     * chunks.
     */
    private ParsingState parsingState = ParsingState.NoComing;

    /**
     * The dialog is created once and reused until stopBusyDialog clears it.
     */
    private void startBusyDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBusy == null) {
                        progressBusy = CustomProgressDialog.createDialog(thisContext);
                    }
                    if (progressBusy != null) {
                        progressBusy.show();
                    }
                }
            });
        } catch (Exception e) {
            System.out.println("startBusyDialog error");
            e.printStackTrace();
        }
    }

    /**
     * Nulling after dismiss makes the next startBusyDialog build a new dialog.
     */
    private void stopBusyDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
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
     * One instance of each parser serves every frame.
     */
    private StqBinaryParser stqBinParser = new StqBinaryParser();
    private RtcmParser rtcmParser = new RtcmParser();
    /**
     * Decodes RTCM frames. Only message 1005 is parsed; its X, Y and Z are converted to latitude,
     * longitude and altitude.
     */
    public static class RtcmParser {
        ECEF ecef;

        /**
         * WGS84 semi-major axis in metres and first eccentricity.
         */
        private final double semiMajorAxis 		= 6378137.0;
        private final double eccentricity 		= 8.1819190842622e-2;
        private final double semiMajorAxisSquared =  Math.pow(semiMajorAxis, 2);
        private final double eccentricitySquared  = Math.pow(eccentricity, 2);

        public RtcmParser() {
        }

        public enum RtcmType {
            RTCM_Unknown(0),
            RTCM_1005(1),
            RTCM_1077(2),
            RTCM_1087(3),
            RTCM_1107(4),
            RTCM_1117(5),
            RTCM_1127(6);

            private final int value;

            RtcmType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public void Process(byte[] parsingBuffer, int msgSize, RtcmType rtcmType)
        {
            // The message number read from the frame replaces whatever type the caller passed in.
            rtcmType = GetMessageType(parsingBuffer, msgSize);

            switch(rtcmType) {
                case RTCM_1005:
                    ParsingRtcm1005(parsingBuffer, msgSize);
                    break;

                default:
                    break;
            }
        }

        /**
         * Message number is the first 12 payload bits: byte 3 (after 0xd3 and two length bytes)
         * shifted left 4, plus the top nibble of byte 4. For 1005, bytes 0x3E and 0xD_ give 992 +
         * 13 = 1005.
         */
        private RtcmType GetMessageType(byte[] parsingBuffer, int msgSize)
        {
            int type = ((parsingBuffer[3] << 4) + ((parsingBuffer[4] & 0xff) >> 4));

            switch(type) {
                case 1005:
                    return RtcmType.RTCM_1005;

                case 1077:
                    return RtcmType.RTCM_1077;

                case 1087:
                    return RtcmType.RTCM_1087;

                case 1107:
                    return RtcmType.RTCM_1107;

                case 1117:
                    return RtcmType.RTCM_1117;

                case 1127:
                    return RtcmType.RTCM_1127;
            }

            return RtcmType.RTCM_Unknown;
        }

        /**
         * Each of X, Y and Z is a 38-bit field at payload bit offsets 34, 74 and 114. Each offset
         * is 2 mod 8, which is the alignment GetBitData38 relies on. The 40-bit step is the field
         * plus the 2 bits that follow it.
         */
        private void ParsingRtcm1005(byte[] parsingBuffer, int msgSize)
        {
            int offset = 34;
            // (34 + 80) / 8 + 7 = 21 is the last index read, for Z at byte offset 14 plus 7. A
            // standard 1005 frame of 25 bytes therefore passes, and shorter frames are ignored.
            int lastByte = (offset + 80) / 8 + 7;
            if (lastByte >= msgSize || lastByte >= parsingBuffer.length) {
                return;
            }
            double x = GetBitData38(parsingBuffer, offset);
            offset += 40;
            double y = GetBitData38(parsingBuffer, offset);
            offset += 40;
            double z = GetBitData38(parsingBuffer, offset);

            SetStqLatLonAlt(x, y, z);
        }
        private double[] ecef2lla(double[] ecef) {
            double x			= ecef[0];
            double y 			= ecef[1];
            double z			= ecef[2];

            double b			= Math.sqrt( semiMajorAxisSquared * (1-eccentricitySquared) );
            double bSquared		= Math.pow(b, 2);
            double eda 			= Math.sqrt( (semiMajorAxisSquared-bSquared) / bSquared );

            double p 			= Math.sqrt( Math.pow(x,  2) + Math.pow(y, 2) );
            double theta		= Math.atan2(semiMajorAxis*z, b*p);

            double longitude 	= Math.atan2(y, x);
            double latitude 	= Math.atan2(	(z + Math.pow(eda, 2)*b*Math.pow( Math.sin(theta), 3)) ,
                    (p - eccentricitySquared*semiMajorAxis*Math.pow( Math.cos(theta), 3))
            );
            double N 			= semiMajorAxis /
                    Math.sqrt(1-eccentricitySquared*Math.pow( Math.sin(latitude),2));
            double altitude 	= p/Math.cos(latitude) - N; // m
            longitude			= ( longitude ) % (2*Math.PI);

            double[] lla = { latitude, longitude, altitude };

            return lla;
        }
        /**
         * Stores X, Y and Z as metres in a new ECEF, then reads latitude, longitude and altitude
         * back from its asLLA() result.
         */
        public double[] ecef2lla(Double[] X) {
            double[] lla = new double[3];
            ecef         = new ECEF();
            ecef(X);
            lla[0]  = ecef.asLLA().getLat();
            lla[1]  = ecef.asLLA().getLon();
            lla[2]  = ecef.asLLA().getAltitude().getValue();
            return lla;
        }

        public String ecef(Double[] X) {
            ecef.setXPosition(new DistanceMetric(X[0].doubleValue(), DistanceMetric.Unit.METERS));
            ecef.setYPosition(new DistanceMetric(X[1].doubleValue(), DistanceMetric.Unit.METERS));
            ecef.setZPosition(new DistanceMetric(X[2].doubleValue(), DistanceMetric.Unit.METERS));
            return ecef.toString();
        }

        /**
         * Converts the coordinates and writes them to the activity's static fields times 100; the
         * handler divides by 100 when it shows them.
         */
        public void SetStqLatLonAlt(double valueX, double valueY, double valueZ) {
            double []blh = ecef2lla(new Double[]{valueX, valueY, valueZ});
            NtripServerMainActivity.latitude = blh[0] * 100.;
            NtripServerMainActivity.longitude = blh[1] * 100.;
            NtripServerMainActivity.altitude = blh[2] * 100.;
        }

        /**
         * Reads a signed 38-bit field that starts 2 bits into payload byte offset / 8. The first
         * byte's low 6 bits plus the next four bytes give 38 bits. The result is count / 10000, so
         * one count is 0.0001.
         */
        double GetBitData38(byte[] parsingBuffer, int offset)
        {
            byte []buffer = new byte[5];
            long data;

            for(int i = 0; i < 5; i++) buffer[i] = 0;
            // The +3 on each index below skips the 0xd3 byte and the two length bytes ahead of the
            // payload.
            int byteOffset = offset / 8;	// byte offset

            buffer[0] = parsingBuffer[byteOffset+3];
            // Bit 0x20 is the field's sign bit. If it is set, the top two bits are filled with
            // ones to sign-extend to 40 bits; if not, they are cleared, since they belong to the
            // previous field.
            if((buffer[0] & 0x20) != 0)  // 음수 처리
                buffer[0] = (byte) (buffer[0] & 0xff | 0xc0);
            else
                buffer[0] = (byte) (buffer[0] & 0x3f);

            buffer[1] = parsingBuffer[byteOffset+4];
            buffer[2] = parsingBuffer[byteOffset+5];
            buffer[3] = parsingBuffer[byteOffset+6];
            buffer[4] = parsingBuffer[byteOffset+7];

            // For a negative value, each byte XOR 0xff gives the magnitude minus one, and -(m + 1)
            // restores the two's complement value. All five bytes 0xFF give m = 0, so data = -1
            // and the result is -0.0001.
            if (buffer[0] < 0) {
                data = (long) ( ((buffer[0]&0xff^0xff)*Math.pow(2, 32)) + ((buffer[1]&0xff^0xff)*Math.pow(2, 24)) + ((buffer[2]&0xff^0xff)*Math.pow(2, 16)) + ((buffer[3]&0xff^0xff)*Math.pow(2, 8)) + ((buffer[4]&0xff^0xff)));
                data = -(data + 1);
            } else {
                // Positive example: bytes 00 00 00 27 10 give 0x2710 = 10000, so the result is
                // 1.0.
                data = (long) ( ((buffer[0]&0xff)*Math.pow(2, 32)) + ((buffer[1]&0xff)*Math.pow(2, 24)) + ((buffer[2]&0xff)*Math.pow(2, 16)) + ((buffer[3]&0xff)*Math.pow(2, 8)) + ((buffer[4]&0xff)));
            }

            return (data/10000.);
        }
    }

    /**
     * Decodes binary frames that start A0 A1 and acts on message id 0xDF.
     */
    public static class StqBinaryParser {

        public void Process(byte[] parsingBuffer, int msgSize, StqBinaryType stqMessageType, String fileName) {
            stqMessageType = GetMessageType(parsingBuffer, msgSize);

            switch (stqMessageType) {
                case STQ_DF:
                    ParsingStqDF(parsingBuffer, msgSize);
                    break;

                default:
                    break;
            }
        }

        public enum StqBinaryType {
            STQ_Unknown(0),
            STQ_DC(1),
            STQ_DD(2),
            STQ_DE(3),
            STQ_DF(4),
            STQ_E0(5),
            STQ_E1(6),
            STQ_E2(7),
            STQ_E3(8),
            STQ_E4(9),
            STQ_E5(10),
            STQ_A8(11);

            private final int value;

            StqBinaryType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        private StqBinaryType GetMessageType(byte[] parsingBuffer, int msgSize)
        {
            // Byte 4 is the first payload byte, after A0 A1 and the two length bytes; it holds the
            // message id.
            switch(parsingBuffer[4])
            {
                case (byte)0xa8:
                    return StqBinaryType.STQ_A8;

                case (byte)0xdc:
                    return StqBinaryType.STQ_DC;

                case (byte)0xdd:
                    return StqBinaryType.STQ_DD;

                case (byte)0xde:
                    return StqBinaryType.STQ_DE;

                case (byte)0xdf:
                    return StqBinaryType.STQ_DF;

                case (byte)0xe0:
                    return StqBinaryType.STQ_E0;

                case (byte)0xe1:
                    return StqBinaryType.STQ_E1;

                case (byte)0xe2:
                    return StqBinaryType.STQ_E2;

                case (byte)0xe3:
                    return StqBinaryType.STQ_E3;

                case (byte)0xe4:
                    return StqBinaryType.STQ_E4;

                case (byte)0xe5:
                    return StqBinaryType.STQ_E5;
            }

            return StqBinaryType.STQ_Unknown;
        }


        public static int byteArrayToInt(byte[] b, int offset) {
            return   (b[offset] & 0xff) << 8
                    | (b[offset+1] & 0xff);
        }

        /**
         * Reads two bytes after the id, skips 10 more, then reads X, Y and Z as 8-byte doubles at
         * indices 17, 25 and 33.
         */
        private void ParsingStqDF(byte[] parsingBuffer, int msgSize)
        {
            int offset = 5;
            int	stqVersion 	= parsingBuffer[offset++] & 0xff;
            int ValidLocationEcef 	= parsingBuffer[offset++] & 0xff;
            offset += 10;

            byte[] temp = new byte[8];

            double x, y, z;

            for(int i=0; i<8; i++) temp[i] = parsingBuffer[offset++];
            // ByteBuffer reads big-endian by default, so the first byte is the most significant.
            x = ByteBuffer.wrap(temp).getDouble();

            for(int i=0; i<8; i++) temp[i] = parsingBuffer[offset++];
            y = ByteBuffer.wrap(temp).getDouble();

            for(int i=0; i<8; i++) temp[i] = parsingBuffer[offset++];
            z = ByteBuffer.wrap(temp).getDouble();

            System.out.println(""+x + "  " + y + "  " + z);

            SetStqLatLonAlt(x, y, z);
        }

        public void SetStqLatLonAlt(double valueX, double valueY, double valueZ) {
            // s is the distance from the Z axis; values within 0.01 of the axis take the polar
            // branch.
            double s = Math.pow((valueX * valueX) + (valueY * valueY) , 0.5);

            double heightWGS84 = 0;

            double WGS84MajorAxis = 6378137.0;
            double WGS84MinorAxis = 6356752.314245179;
            double WGS84eccentricitySquared = 0.0066943799901413165;
            double WGS84secondEccentricity = 0.0067394967565869;


            double tolerance = 0.01f;
            if (s <= tolerance) {
                if (Math.abs(valueZ) <= tolerance) {
                    heightWGS84 = Math.abs(WGS84MajorAxis - valueZ);
                }
            } else {
                double adjustedZ = valueZ;
                // Bowring-style parametric angle, used to get latitude in one step without
                // iteration.
                double theta = Math.atan2(WGS84MajorAxis * adjustedZ, WGS84MinorAxis * s);

                double sinTheta = Math.sin(theta);
                double cosTheta = Math.cos(theta);

                double adjustedTop = WGS84MinorAxis * WGS84secondEccentricity * (sinTheta * sinTheta * sinTheta);
                double adjustedBottom = WGS84MajorAxis * WGS84eccentricitySquared * (cosTheta * cosTheta * cosTheta);
                double latitude = Math.atan2((adjustedZ + adjustedTop), (s - adjustedBottom));
                double sinLatitude = Math.sin(latitude);
                double cosLatitude = Math.cos(latitude);

                double longitude = Math.atan2(valueY, valueX);

                double N = WGS84MajorAxis / Math.sqrt(1.0 - WGS84eccentricitySquared * sinLatitude * sinLatitude);
            }
        }
    }

    /**
     * Chunks are parsed one after another on the parser thread. parsingState, the static buffer and the
     * counters carry over between chunks, so a frame may span several reads. Buf_in is copied
     * before use.
     */
    void Parsing(final byte []Buf_in){ // Buf_in is valid data

        chunkParser.execute(new Runnable() {
            @Override
            public void run() {
                // The task parses its own copy of the chunk it was given.
                final byte[] tmp = Buf_in;
                byte[] Buf_in2 = new byte[tmp.length];
                System.arraycopy(tmp, 0, Buf_in2, 0, tmp.length);

                for (int i = 0; i < Buf_in2.length; ++i) {

                    // The state carries over from the previous chunk, so the first byte here may
                    // continue an unfinished frame.
                    parsingState = usingParsingTable(parsingState, Buf_in2[i]);

                    switch (parsingState) {
                        case ParsingDone: {
                            // Needs room for the last byte and a 0 after it. A frame that filled
                            // the buffer is not handed on, but the index is still reset.
                            if (parsingBufferIndex >= 0 && parsingBufferIndex < parsingBuffer.length - 1) {
                                parsingBuffer[parsingBufferIndex++] = Buf_in2[i];
                                parsingBuffer[parsingBufferIndex] = 0x00;

                                // After the increment, the index equals the full frame length
                                // including header and trailer, for example 25 for a standard 1005
                                // frame.
                                PrasingMessage(parsingBuffer, parsingBufferIndex);
                            }
                            parsingBufferIndex = 0;
                        }
                        break;

                        case NoComing: {
                            // No frame in progress, or one just aborted; bytes gathered so far are
                            // discarded.
                            parsingBufferIndex = 0;
                        }
                        break;


                        default: {
                            // A byte that starts a frame drops what was gathered before it.
                            if (parsingState == ParsingState.NmeaHeaderDoller || parsingState == ParsingState.StqHeaderA0 || parsingState == ParsingState.RtcmHeaderD3)
                                parsingBufferIndex = 0;
                            // Once the 4096-byte buffer is full, further bytes are dropped while
                            // the state machine keeps counting.
                            if (parsingBufferIndex >= 0 && parsingBufferIndex < (parsingBuffer.length)) {
                                parsingBuffer[parsingBufferIndex++] = Buf_in2[i];
                            }
                        }
                        break;
                    }

                }
            }
        });

    }

    /**
     * Writes the static field as given; the handler's display divides whatever is stored by 100.
     */
    void SetLatitude(double latitude_) {
        latitude = latitude_;
    }
    void SetLongitude(double longitude_) {
        longitude = longitude_;
    }


    /**
     * Picks a parser from messageType; NMEA and other types are ignored. bytesRead is the frame
     * length.
     */
    private void PrasingMessage(byte[] parsingBuffer, int bytesRead)
    {
        StqBinaryParser.StqBinaryType stqMessageType = StqBinaryParser.StqBinaryType.STQ_Unknown;
        RtcmParser.RtcmType           rtcmType = RtcmParser.RtcmType.RTCM_Unknown;

        switch(messageType) {
            case RtcmMessage: {
                rtcmParser.Process(parsingBuffer, bytesRead, rtcmType);
                break;
            }

            case StqBinary: {
                stqBinParser.Process(parsingBuffer, bytesRead, stqMessageType, null);
                break;
            }

            default: {
                break;
            }
        }
    }
    /**
     * Shown at most once at a time and only while the activity is started; which message is used
     * depends on the stored "ssid" prefix.
     */
    void showAlertRestartBT() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        if (active) {
                            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("ssid", "").startsWith("S200")) {
                                alertDialog = new AlertDialog.Builder(thisContext)
                                        .setIcon(R.drawable.bulb)
                                        .setTitle(R.string.action_required)
                                        .setMessage(R.string.restart_device_s200)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                            } else {
                                alertDialog = new AlertDialog.Builder(thisContext)
                                        .setIcon(R.drawable.bulb)
                                        .setTitle(R.string.action_required)
                                        .setMessage(R.string.restart_device)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read by showAlertRestartBT, so no dialog is built for an activity that is not visible.
        active = true;
    }

    @Override
    protected void onStop() {
        active = false;
        super.onStop();
    }

    /**
     * Reader over the caster socket's input; it is used for the one login reply line and closed by
     * freeNtrip.
     */
    private BufferedReader bufferedReader = null;
}
