/*
 * Runs a two-stage survey of a base position through a bound NTRIP client service and saves an
 * averaged coordinate to the default shared preferences. onCreate starts and binds the service,
 * and the service then posts Messages to IncomingHandler, which updates the fix and position
 * views. In stage 0 the handler waits until two back-to-back non-zero latitude/longitude readings
 * agree, writes that position to the preferences and restarts the service. In stage 1 each Fixed
 * reading, and each Float reading when the filter switch is off, joins a queue of at most four
 * candidates shown on screen. The save button averages the queue into base_lat, base_lon and
 * base_alt and finishes; cancel finishes without writing any of them.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class VrsGetCoorActivity extends Activity{

    static boolean bCasterConnected;
    private SharedPreferences settings;
    private Boolean SaveNMEAToFile =false;

    TextView textConnectionStatus;
    TextView textFix, textInfo2, textInfo3, textInfo1, textInfo4, textInfo5, textInfo6;
    TextView textLog, textFreeSpace;

    private Boolean KeepScreenOn = false;
    DecimalFormat df = new DecimalFormat();
    /**
     * Set by doBindService whatever bindService returns and cleared only in doUnbindService, so it
     * records that a bind was requested, not that the service is connected.
     */
    boolean mIsBound;
    /**
     * Sent as replyTo on register, unregister and refresh requests so the service can reply; its
     * handler holds this activity only through a WeakReference.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Null until onServiceConnected wraps the binder and reset to null only by
     * onServiceDisconnected; every send checks it first, so requests made before connection are
     * simply skipped.
     */
    private Messenger outMessenger = null;
    ToggleButton tbLog;
    int mBTState;
    /**
     * Shared by showAlert and showAlertWithOkToFinish, so at most one of their dialogs is on
     * screen and a second request is dropped while one is showing.
     */
    AlertDialog alertDialog = null;
    SwitchCompat switchFilter;
    Button btnSaveBaseCoor;
    Button btnCancelSaveBaseCoor;
    ArrayList<Integer> chartConstellations = new ArrayList<>();
    Button imageError;
    /**
     * Starts true and is reloaded from the show_only_fixed_rtk preference in onCreate; when true,
     * stage 1 ignores Float readings.
     */
    Boolean bShowOnlyFixedRtk = true;
    ToggleButton toggleIncludeFloatRtk;
    TextView tvLat0;
    TextView tvLat1;
    TextView tvLat2;
    TextView tvLat3;
    TextView tvLon0;
    TextView tvLon1;
    TextView tvLon2;
    TextView tvLon3;
    TextView tvAlt0;
    TextView tvAlt1;
    TextView tvAlt2;
    TextView tvAlt3;
    TextView tvTime0;
    TextView tvTime1;
    TextView tvTime2;
    TextView tvTime3;
    /**
     * Held so the Runnables in the alert methods can build a dialog on this activity rather than
     * the application context.
     */
    Context thisContext;
    /**
     * Only ever STAGE_0_GET_GPS_COOR or STAGE_1_CONNECT_VRS; onCreate resets it to 0 and only the
     * position handler moves it to 1, never back.
     */
    int stage = 0;
    final int STAGE_0_GET_GPS_COOR = 0;
    final int STAGE_1_CONNECT_VRS= 1;

    /**
     * The previous stage 0 reading; a value of 0 means no reading yet, so the first parsed
     * position can never end stage 0.
     */
    Float latGps = 0f;
    Float lonGps = 0f;

    /**
     * One stage 1 candidate: latitude, longitude and altitude as parsed from the service strings,
     * and the local wall-clock time of arrival as HH:mm:ss.
     */
    class Coordinate   {
        Double Latitude;
        Double Longitude;
        Double Altitude;
        String Time;
        Coordinate(Double latitude, Double longitude, Double altitude, String time)  {
            this.Latitude = latitude;
            this.Longitude = longitude;
            this.Altitude = altitude;
            this.Time = time;
        }
    }

    /**
     * FIFO with the oldest reading at the head; the handler keeps it at MAX_NUM_CANDIDATE entries
     * by polling the head before each add once it is full.
     */
    Queue<Coordinate> candidates = new LinkedList<>();
    final int MAX_NUM_CANDIDATE = 4;

    /**
     * Copies the queue to a list, removes the entry at index (0 is the oldest) and replaces
     * candidates with a new LinkedList; an index outside 0..size-1 throws
     * IndexOutOfBoundsException from ArrayList.remove.
     */
    void RemoveCandidate(int index) {
        List<Coordinate> tempList = new ArrayList<>(candidates);
        tempList.remove(index);
        candidates = new LinkedList<>(tempList);

    }

    /**
     * Maps queue order onto the four display rows, oldest in row 0; an empty queue blanks every
     * latitude, longitude and time row, while a non-empty one only writes rows 0..size-1.
     */
    void UpdateCandidatesDisplay() {
        if(candidates.size() == 0) {
            tvLat0.setText(""); tvLat1.setText(""); tvLat2.setText(""); tvLat3.setText("");
            tvLon0.setText(""); tvLon1.setText(""); tvLon2.setText(""); tvLon3.setText("");
            tvTime0.setText(""); tvTime1.setText(""); tvTime2.setText(""); tvTime3.setText("");
        } else {
            System.out.println("Candidate size = " + candidates.size());

            List<Coordinate> tempList = new ArrayList<>(candidates);
            String strLatitude;
            String strLongitude;
            Coordinate coor;
            // The checks cascade from the top row down, so each row below the size is filled: with
            // three candidates rows 2, 1 and 0 are written and row 3 is left as it was.
            if(tempList.size()==4) {
                coor = tempList.get(3);
                // Formats with seven decimal places, the same precision SetBaseCoor uses for the
                // saved values.
                strLatitude = String.format("%3.7f", coor.Latitude);
                strLongitude = String.format("%3.7f", coor.Longitude);
                tvLat3.setText(strLatitude); tvLon3.setText(strLongitude); tvTime3.setText(coor.Time);
            }
            if(tempList.size()>= 3) {
                coor = tempList.get(2);
                strLatitude = String.format("%3.7f", coor.Latitude);
                strLongitude = String.format("%3.7f", coor.Longitude);
                tvLat2.setText(strLatitude); tvLon2.setText(strLongitude); tvTime2.setText(coor.Time);
            }
            if(tempList.size()>=2) {
                coor = tempList.get(1);
                strLatitude = String.format("%3.7f", coor.Latitude);
                strLongitude = String.format("%3.7f", coor.Longitude);
                tvLat1.setText(strLatitude); tvLon1.setText(strLongitude); tvTime1.setText(coor.Time);
            }
            if(tempList.size()>=1) {
                coor = tempList.get(0);
                strLatitude = String.format("%3.7f", coor.Latitude);
                strLongitude = String.format("%3.7f", coor.Longitude);
                tvLat0.setText(strLatitude); tvLon0.setText(strLongitude); tvTime0.setText(coor.Time);
            }
        }

    }

    /**
     * Averages every queued candidate and stores the result; with an empty queue it returns before
     * touching the preferences, so no base coordinate is written.
     */
    void SetBaseCoor() {
        int size = candidates.size();
        if(size == 0)
            return;
        Double sumLat = 0.0;
        Double sumLon = 0.0;
        Double sumAlt = 0.0;
        // size is read before the loop because each poll shrinks the queue; the loop leaves
        // candidates empty.
        for (int i=0; i<size; i++) {
            Coordinate coor = candidates.poll();
            sumLat += coor.Latitude;
            sumLon += coor.Longitude;
            sumAlt += coor.Altitude;
        }
        // Arithmetic mean of each axis: latitudes 10.0000000 and 10.0000002 give 10.0000001.
        Double avgLat = sumLat / size;
        Double avgLon = sumLon / size;
        Double avgAlt = sumAlt / size;
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // is_base_based_on_survey is set false alongside the three averaged strings; apply writes
        // asynchronously, which is enough here because the caller finishes right after.
        settings.edit()
                .putBoolean("is_base_based_on_survey", false)
                .putString("base_lat", String.format("%3.7f",avgLat))
                .putString("base_lon", String.format("%3.7f",avgLon))
                .putString("base_alt", String.format("%3.7f",avgAlt))
                .apply();
    }

    /**
     * Unregisters and unbinds first, then stops and starts the service, then binds again; the
     * fresh registration reaches the new instance from onServiceConnected once its binder arrives.
     */
    void RestartService() {
        doUnbindService();
        stopService(new Intent(this, NtripClientVrsService.class));
        startService(new Intent(this, NtripClientVrsService.class));
        doBindService();

    }

    /**
     * Returns the GPS ids in the current list order, matching the index order
     * MyCustomXAxisValueFormatter reads.
     */
    public ArrayList<String> getXLabels() {
        ArrayList<String> xLables = new ArrayList<>();
        for (IdAndSnr ids : idAndSnrsGps) {
            xLables.add(ids.id);
        }
        return xLables;
    }
    /**
     * Returns a new list ordered by id as text, not as number: ids "9", "10" and "2" come out as
     * "10", "2", "9".
     */
    private ArrayList<IdAndSnr> SortList(ArrayList<IdAndSnr> inputIdAndSnrsGps)
    {
        ArrayList<IdAndSnr> newList = new ArrayList<>();

        ArrayList<String> list = new ArrayList<String>();

        for (IdAndSnr ids : inputIdAndSnrsGps) {
            list.add(ids.id);
        }

        Collections.sort(list);

        // For each sorted id the inner loop takes the first entry with that id, so when two
        // entries share an id the first is added twice and the second is lost.
        for(String num : list)
        {
            for (IdAndSnr ids : inputIdAndSnrsGps) {
                if(num.equals(ids.id)){
                    newList.add(ids);
                    break;
                }
            }
        }
        return newList;
    }


    public class IdAndSnr  {
        String id;
        Integer snr;
        IdAndSnr(String idNew, Integer snrNew) {
            id = idNew;
            snr = snrNew;
        }
    }

    ArrayList<IdAndSnr> idAndSnrsGps = new ArrayList<>();
    ArrayList<IdAndSnr> idAndSnrsBd = new ArrayList<>();
    ArrayList<IdAndSnr> idAndSnrsGlo = new ArrayList<>();
    ArrayList<IdAndSnr> idAndSnrsGal = new ArrayList<>();

    /**
     * The number is stored as its decimal string, which is why SortList orders these ids
     * textually.
     */
    private void AddChartDataGps(Integer number, Integer snr) {
        idAndSnrsGps.add(new IdAndSnr(String.valueOf(number), snr));
    }

    private void AddChartDataBd(Integer number, Integer snr) {
        idAndSnrsBd.add(new IdAndSnr(String.valueOf(number), snr));
    }

    private void AddChartDataGlo(Integer number, Integer snr) {
        idAndSnrsGlo.add(new IdAndSnr(String.valueOf(number), snr));
    }

    /**
     * Returns the id at the bar's index in idAndSnrsGps, so the list must hold at least as many
     * entries as the chart has x values or get throws IndexOutOfBoundsException.
     */
    public class MyCustomXAxisValueFormatter implements XAxisValueFormatter  {
        @Override
        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            return  idAndSnrsGps.get(index).id;
        }
    }
    MyCustomXAxisValueFormatter myCustomXAxisValueFormatter;

    /**
     * Run on message 0 from the service; unbinds before stopping so the unregister message still
     * goes out.
     */
    void informOfServiceThreadSuicide() {
        doUnbindService();
        stopService(new Intent(this, NtripClientVrsService.class));
        LogMessage("Service Stopped");
    }

    @Override

    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrs_get_coor);
        setTitle(R.string.ntrip_client);


        // textInfo2 and textInfo3 are looked up before restoreMe and before any bind, because
        // restoreMe and doUnbindService write into them.
        textFix = (TextView)findViewById(R.id.textFix);
        textFix.setText("");

        textInfo2 = (TextView)findViewById(R.id.textInfo2);
        textInfo2.setText("");

        textInfo3 = (TextView)findViewById(R.id.textInfo3);
        textInfo3.setText("");

        restoreMe(savedInstanceState);

        LogMessage("Starting Service");
        // Every new activity instance starts the survey over from stage 0.
        stage = 0;
        // Started as well as bound so the service can keep running across the unbind done in
        // RestartService; the handler cannot run until onCreate returns, so the views found below
        // are set before any reading arrives.
        startService(new Intent(this, NtripClientVrsService.class));  //Ntrip Client Service
        doBindService();

        textConnectionStatus = (TextView)findViewById(R.id.textConnectionStatus);

        AlUtility.MakeDirectory(this, AlUtility.SpecFolder.NtripClient);

        tvLat0 = (TextView) findViewById(R.id.tvLat0);
        tvLat1 = (TextView) findViewById(R.id.tvLat1);
        tvLat2 = (TextView) findViewById(R.id.tvLat2);
        tvLat3 = (TextView) findViewById(R.id.tvLat3);

        tvLon0 = (TextView) findViewById(R.id.tvLon0);
        tvLon1 = (TextView) findViewById(R.id.tvLon1);
        tvLon2 = (TextView) findViewById(R.id.tvLon2);
        tvLon3 = (TextView) findViewById(R.id.tvLon3);

        tvTime0 = (TextView) findViewById(R.id.tvTime0);
        tvTime1 = (TextView) findViewById(R.id.tvTime1);
        tvTime2 = (TextView) findViewById(R.id.tvTime2);
        tvTime3 = (TextView) findViewById(R.id.tvTime3);

        btnCancelSaveBaseCoor = (Button) findViewById(R.id.btnCancelSaveBaseCoor);
        // Cancel writes only need_to_stop_log; finish then leads to onDestroy, which unbinds and
        // stops the service.
        btnCancelSaveBaseCoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                settings.edit()
                        .putBoolean("need_to_stop_log", true)
                        .apply();
                finish();
            }
        });
        btnSaveBaseCoor = (Button) findViewById(R.id.btnSaveBaseCoor);
        // need_to_stop_log is set and the activity finishes even when SetBaseCoor wrote nothing
        // because the queue was empty.
        btnSaveBaseCoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetBaseCoor();
                settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                settings.edit()
                        .putBoolean("need_to_stop_log", true)
                        .apply();
                finish();
            }
        });

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        bShowOnlyFixedRtk = settings.getBoolean("show_only_fixed_rtk", true);
        switchFilter = (SwitchCompat) findViewById(R.id.switchFilter);
        switchFilter.setChecked(bShowOnlyFixedRtk);

        // Toggling empties the queue so candidates collected under the old filter never sit next
        // to ones collected under the new one.
        switchFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                bShowOnlyFixedRtk = isChecked;
                settings.edit()
                        .putBoolean("show_only_fixed_rtk", isChecked)
                        .apply();
                candidates.clear();
                UpdateCandidatesDisplay();
            }
        });

        thisContext = this;

        // Added on every creation whatever the keepscreenon preference holds; onResume may add it
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // active is static, so it is shared by every instance; the alert methods use it to avoid
        // showing dialogs while no instance is started.
        active = true; // on every onStart
    }

    @Override protected void onStop() {
        super.onStop();
        System.out.println("===========STOP ");
        active = false; // on every onStop
    }


    @Override
    protected void onDestroy()
    {
        // The keep-screen flag is cleared only when keepscreenon was true at the last onResume.
        super.onDestroy();
        if (KeepScreenOn)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unbind comes before stopService so the service receives the unregister message while the
        // binding still exists.
        doUnbindService();

        stopService(new Intent(this, NtripClientVrsService.class));
        LogMessage("Service Stopped");
    }



    @Override
    public void onResume()
    {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SaveNMEAToFile = prefs.getBoolean("savenmeadata_rover", false);
        KeepScreenOn = prefs.getBoolean("keepscreenon",false);

        // Request 10 goes out only after a connection has set outMessenger; the reply arrives
        // through inMessenger.
        if (mIsBound) {
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 10, 0, 0);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                }
                catch (RemoteException e) {
                    // Here, the service has crashed even before we were able to connect
                }
            }
        }


        if (KeepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        Log.d("jim","10");
        // Only the two position texts survive recreation; restoreMe puts them back in onCreate.
        savedInstanceState.putString("textinfo2",textInfo2.getText().toString());
        savedInstanceState.putString("textinfo3",textInfo3.getText().toString());
    }

    private void restoreMe(Bundle state) {
        if (state!=null) {
            textInfo2.setText(state.getString("textinfo2"));
            textInfo3.setText(state.getString("textinfo3"));
        }
    }

    /**
     * Binds only when the service reports itself running, so it never starts the service.
     */
    private void CheckIfServiceIsRunning()
    {
        if (NtripClientVrsService.isRunning()) {
            doBindService();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Removes the menu item with id 1 each time the menu is prepared; returning true lets the
        // menu show.
        super.onCreateOptionsMenu(menu);
        menu.removeItem(1);
        if (SaveNMEAToFile) {
        }
        return true;

    }

    /**
     * Sends the trimmed text as the note entry of a message 9 bundle; the toast appears even when
     * outMessenger is null and nothing was sent.
     */
    private void AskUserAboutNote() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String text = input.getText().toString().trim();
                Bundle data = new Bundle();
                data.putString("note", text);
                if (outMessenger != null) {
                    Message msg = Message.obtain(null, 9);
                    msg.replyTo = inMessenger;
                    msg.setData(data);
                    try {
                        outMessenger.send(msg);
                    } catch (RemoteException e) {
                    }
                }
                Toast.makeText(getApplicationContext(), "Note Sent to Service", Toast.LENGTH_SHORT).show();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert.show();
    }



    /**
     * On a first bind outMessenger is still null, so the
     * registration messages go out from onServiceConnected instead. They are sent here only when
     * an earlier messenger is still held. mIsBound is set whatever bindService returns.
     */
    void doBindService() {
        bindService(new Intent(this, NtripClientVrsService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        if (outMessenger != null) {
            try {
                // Only message 3 carries replyTo; message 7 is sent without it.
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);

            }
            catch (RemoteException e) {
                // Here, the service has crashed even before we were able to connect
            }
        }
    }


    /**
     * The mIsBound guard keeps unbindService from being called on a connection that is not bound,
     * which Android rejects with IllegalArgumentException; outMessenger is left set.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                }
                catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }

        // The position texts are blanked on every call, bound or not.
        textInfo2.setText("");
        textInfo3.setText("");
    }



    static boolean active;
    /**
     * Posts to the UI thread because the caller may not be on it; when no instance is started or a
     * dialog is already open, the request is dropped, not queued.
     */
    void showAlert(final String title, final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {

                    if(alertDialog == null || !alertDialog.isShowing())
                    {
                        alertDialog = new AlertDialog.Builder( thisContext)
                                .setIcon(R.drawable.bulb)
                                .setTitle(title)
                                .setMessage( message )
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }



    /**
     * Same gating as showAlert, but its OK button finishes the activity.
     */
    void showAlertWithOkToFinish(final String title, final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    if(alertDialog == null || !alertDialog.isShowing())
                    {
                        alertDialog = new AlertDialog.Builder( thisContext)
                                .setIcon(R.drawable.bulb)
                                .setTitle(title)
                                .setMessage( message )
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        });

    }


    public void sendNotification(int id)
    {
    }

    class IncomingHandler extends Handler {
        /**
         * Times in whole seconds; tsLastTime starts at 0, so the first server-gone message always
         * passes the 60 second check.
         */
        Long tsNow, tsLastTime;
        private final WeakReference<VrsGetCoorActivity> mTarget;  //To prevent hard leaks by referencing controlling activity

        IncomingHandler(VrsGetCoorActivity target)
        {
            mTarget = new WeakReference<>(target);
            tsNow = tsLastTime = Long.valueOf(0);
        }


        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Returns when the activity has been collected, so late service messages do nothing.
            final VrsGetCoorActivity target = mTarget.get();
            if (target == null)
                return;


            Bundle bundle;
            String info2;
            String info3;
            String info4;
            switch (msg.what) {
                case 0:     // service is stopping
                    target.informOfServiceThreadSuicide();
                    break;

                case 4:     // bytes transferred
                    Log.i("Activity", "Total bytes: " + msg.arg1);
                    break;

                // Reads the BtState entry from the bundle into mBTState and logs it.
                case 205:   // bluetooth state
                    bundle = msg.getData();
                    mBTState = (int) bundle.get("BtState");
                    if (mBTState == 2) {
                        long connectedTime = System.currentTimeMillis() / 1000L;
                    }
                    Log.d("", String.format("BT State = %d", mBTState));


                    break;

                case 13:
                    target.RestartService();
                    break;

                // info2, info3 and info4 carry latitude, longitude and altitude as strings, and
                // fix carries the fix status; a status beginning with Fixed turns the three views
                // red.
                case 3:     // position and fix status
                    bundle = msg.getData();
                    info2 = bundle.getString("info2");
                    info3 = bundle.getString("info3");
                    info4 = bundle.getString("info4");
                    String strFix = bundle.getString("fix");
                    if(strFix!=null && strFix.startsWith("Fixed")) {
                        textFix.setTextColor(getResources().getColor(R.color.red));
                        textInfo2.setTextColor(getResources().getColor(R.color.red));
                        textInfo3.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        textFix.setTextColor(getResources().getColor(R.color.colorText));
                        textInfo2.setTextColor(getResources().getColor(R.color.colorText));
                        textInfo3.setTextColor(getResources().getColor(R.color.colorText));
                    }
                    target.textFix.setText(strFix);
                    target.textInfo2.setText(info2);
                    target.textInfo3.setText(info3);
                    // Two readings agree when the summed absolute latitude and longitude gaps are
                    // below 0.2: 10.00/20.00 followed by 10.05/20.10 gives 0.15 and ends stage 0.
                    if(stage == STAGE_0_GET_GPS_COOR) {
                        // A null or unparsable coordinate throws from Float.parseFloat and is
                        // swallowed, leaving latGps and lonGps at the last good reading.
                        try {
                            Float thisLat = Float.parseFloat(info2);
                            Float thisLon = Float.parseFloat(info3);
                            Float diff = StrictMath.abs(thisLat - latGps) + StrictMath.abs(thisLon - lonGps);
                            if(diff < 0.2 && latGps != 0 && lonGps != 0) {
                                stage = STAGE_1_CONNECT_VRS;
                                System.out.println("GPS Coor fixed!!");
                                // commit writes synchronously, so the two coordinates are stored
                                // before RestartService starts a new service instance.
                                settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                settings.edit()
                                        .putString("ntriplatitude_vrs", info2)
                                        .putString("ntriplongitude_vrs", info3)
                                        .commit();
                                RestartService();
                            } else {
                                System.out.println("GPS Coor NOT fixed!!");
                            }
                            // Updated after every parsed reading, including the one that ended
                            // stage 0.
                            latGps = thisLat;
                            lonGps = thisLon;
                        } catch (Exception e) {

                        }
                    } else if(stage == STAGE_1_CONNECT_VRS) {
                        // Stage 1 needs a latitude, a longitude, an altitude and a fix string, the
                        // three numbers readable. Otherwise the reading is dropped.
                        if(info2 == null || info3 == null || info4 == null || strFix == null)
                            break;
                        Double lat, lon, alt;
                        try {
                            lat = Double.parseDouble(info2);
                            lon = Double.parseDouble(info3);
                            alt = Double.parseDouble(info4);
                        } catch (NumberFormatException e) {
                            break;
                        }
                        // A full queue A, B, C, D receiving E becomes B, C, D, E, with E shown in
                        // row 3; statuses other than Fixed and Float are ignored.
                        if(strFix.startsWith("Fixed")) {
                            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
                            Coordinate coordinate = new Coordinate(lat, lon , alt, time);
                            if(candidates.size() == MAX_NUM_CANDIDATE)
                                candidates.poll();
                            candidates.add(coordinate);
                            UpdateCandidatesDisplay();
                        } else if (strFix.startsWith("Float")) {
                            if(bShowOnlyFixedRtk == false) {
                                String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
                                Coordinate coordinate = new Coordinate(lat, lon , alt, time);
                                if(candidates.size() == MAX_NUM_CANDIDATE)
                                    candidates.poll();
                                candidates.add(coordinate);
                                UpdateCandidatesDisplay();
                            }
                        }
                    }
                    break;

                case 17:
                    AlUtility.showNoMockAlertAndExit(target.getBaseContext(), target, true);
                    break;

                case 16:    // server gone; alert at most once a minute
                    tsNow = System.currentTimeMillis() / 1000;
                    long diff = tsNow - tsLastTime;
                    System.out.println("time diff = " + diff);
                    // If showAlert drops the dialog because no instance is active, tsLastTime is
                    // still updated, so the next minute of these messages is suppressed as well.
                    if ((tsNow - tsLastTime) > 60) {
                        target.showAlert(target.getResources().getString(R.string.action_required),
                                target.getResources().getString(R.string.server_gone));
                        tsLastTime = tsNow;
                    }
                    break;

                case 5:
                    int port = msg.arg1;
                    break;


            }
        }
    }

    private void LogMessage(String msg)
    {

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Sends register (1) with replyTo first so the service knows where to reply, then
            // requests 3 and 7.
            outMessenger = new Messenger(service);

            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);

            }
            catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        // Clearing outMessenger here makes later sends skip until onServiceConnected runs again.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
            outMessenger = null;
        }
    };
}
