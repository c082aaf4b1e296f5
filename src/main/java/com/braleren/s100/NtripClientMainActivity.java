/*
 * Runs the rover screen of an NTRIP client. It starts and binds NtripClientService, trades
 * Messenger messages with it, and turns each status Bundle that IncomingHandler receives into
 * position text, fix and tilt indicators, satellite SNR bar charts and two osmdroid maps. In
 * survey mode, GetAPointTask waits for a Fixed status that holds, then appends one CSV line per
 * point to "S100_<group>.txt" in the POI folder. In stakeout mode, .csv files are read from the
 * Stakeout folder and the user is guided toward a selected point with a distance, an arrow and a
 * stored bearing/distance offset. Background AsyncTasks share fixString, argM, bIsRtkFixed and
 * strIsAlive with the UI thread, and setting strIsAlive to "no" ends their waits. Destroying the
 * screen unbinds and stops the service.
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
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.StorageUtils;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * The click, longClick, click3, click4, longClick4, setLocation4, onDeleteFile and onForwardFile
 * overrides come from these Callback interfaces. The list adapters built in
 * UpdateListOfSurveyFiles, UpdateListOfGroupStakeout and UpdateListOfGroupStakeoutContent receive
 * this activity as their callback, so taps on list rows land in those methods.
 */
public class NtripClientMainActivity extends Activity implements CustomAdapter2.Callback, CustomAdapter3.Callback, CustomAdapter4.Callback, CustomAdapter5.Callback {

    /**
     * Static, so it outlives any one instance. It is set to true whenever the service reports a
     * byte count (messages 4 and 18), and nothing here sets it back to false.
     */
    static boolean bCasterConnected;
    /**
     * True between onStart and onStop. showAlert, showNoButtonAlert, showAlertWithOkToFinish and
     * showAlertDeletingFile drop their dialog while it is false, so no dialog is built for a
     * stopped screen.
     */
    static boolean active = false;
    String clickedFileName;
    /**
     * Latest position parsed in UpdateStatusInfo. It stays null until the first status Bundle that
     * has a "fix" key. GetAPointTask, DrawAllPointsOfSelectedStakeoutFile and the guidance drawing
     * read it.
     */
    Double latitude;
    Double longitude;
    Double altitude;
    Double altitudeMsl;
    /**
     * Holds the argM value from before the most recent status update; it is only replaced while
     * argM is non-null.
     */
    String argMOld;
    /**
     * Survey group names (file names with the "S100_" prefix and the last four characters
     * removed), in reverse string order. click() indexes this list by the row's view id.
     */
    List<String> files;
    ImageView imageScheme;
    EditText editGroupName;
    Button btnService;
    Button btnApplyAsBase;
    TextView textDebugInfo;
    TextView textFix;
    TextView textRtkAge;
    TextView textBaselineLength;
    TextView textInfo1;
    TextView textInfo2;
    TextView textInfo2_1;
    TextView textInfo3;
    TextView textInfo3_1;
    TextView textInfoAlt;
    TextView textInfo4;
    TextView textInfo5;
    TextView textInfo6;
    TextView textInfo12;
    TextView textInfo13;
    TextView textInfo14;
    TextView textImu0;
    TextView textImu1;
    TextView textImu2;
    TextView textTileCompensation;
    TextView textRtkStatus;
    ImageView imageRtkStatus;
    Button btnGetPoint;
    Button btnDrawAllStakeoutPoints;
    TextView textTiltCompensation0;
    TextView textTiltCompensation1;
    private Boolean SaveNMEAToFile = false;
    private Boolean KeepScreenOn = false;

    /**
     * Sent as replyTo on requests, so the service's replies arrive in IncomingHandler on the
     * looper of the thread that built the activity, the main thread.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Null until onServiceConnected runs, so every direct sender tests it before building a
     * message.
     */
    private Messenger outMessenger = null;
    LinearLayout rrDataReceived;
    TextView tvRoverFileName;
    TextView tvCorsFileName;
    /**
     * Default SharedPreferences, holding the group name, the stakeout switch, the debug recording
     * flags and file names, and the stored offset.
     */
    private SharedPreferences settings;
    /**
     * The one dialog slot shared by the show* methods. Each of them builds a new dialog only when
     * this is null or not showing, so an alert requested while another is open is dropped.
     */
    AlertDialog alertDialog = null;
    /**
     * Activity context used when dialogs are built inside runnables posted from background tasks.
     */
    Context thisContext;

    ImageView imageTiltCompensation;
    ImageView imagePoleStable;
    /**
     * chartGps always shows GPS. chart1, chart2 and chart3 go to the other constellations in the
     * order those first ask to be drawn.
     */
    private BarChart chartGps, chart1, chart2, chart3;
    LinearLayout layoutImu;

    /**
     * Values stored in chartConstellations. A constellation's index in that list (0, 1 or 2)
     * selects chart1, chart2 or chart3.
     */
    private final int CHART_CONSTELLATION_BD = 1;
    private final int CHART_CONSTELLATION_GLONASS = 2;
    private final int CHART_CONSTELLATION_GALIRIO = 3;
    /**
     * Grows the first time each constellation asks to be drawn, and nothing here removes entries.
     * Example: a GLONASS draw followed by a BeiDou draw gives [2, 1], so GLONASS uses chart1 and
     * BeiDou uses chart2.
     */
    ArrayList<Integer> chartConstellations = new ArrayList<>();
    /**
     * optMode comes from preference "ntripoperationmode". Its values 0, 1 and 2 choose which views
     * and debug-recording flags onCreate sets up.
     */
    int optMode = 0;
    /**
     * Only used when optMode is 2. Step 0 runs the fix count in UpdateStatusInfo, which stores
     * step 1 after ten usable statuses. Step 2 calls EnterDebugMode in onCreate.
     */
    int debugModeStep = 0;
    /**
     * When true, GetAPointTask appends the UTM y, x, zone and band to each saved point line.
     */
    boolean exportUtm = false;

    LinearLayout linearSate;
    LinearLayout linearPositionInfo;
    LinearLayout linearLayoutSurvey;
    LinearLayout linearLayoutStakeout;
    LinearLayout linearLayoutStakeoutDetails;
    ProgressBar progressBarRoverData;
    ProgressBar progressBarDownload;
    TextView textviewRoverDataProgress;
    TextView textviewDownloadProgress;
    /**
     * Set by InitChart1, InitChart2 and InitChart3, so each of those charts is configured and made
     * visible only on its first draw.
     */
    boolean bChart1Initialized;
    boolean bChart2Initialized;
    boolean bChart3Initialized;

    int progressBarRoverDataProgress = 0;
    int progressBarDownloadProgress = 0;
    /**
     * Built lazily by startBusyDialog and set back to null by stopBusyDialog, so each busy phase
     * gets a fresh dialog.
     */
    private CustomProgressDialog progressBusy = null;
    MapView map;
    IMapController mapController;
    /**
     * Last "fix" string from the service. GetAPointTask polls its "Fixed" prefix from a background
     * thread.
     */
    String fixString = "";
    /**
     * One GeoPoint, created on the first position and moved in place afterwards. GetAPointTask
     * checks it for null before placing a marker, and setLocation4 measures from it.
     */
    GeoPoint currentPoint = null;
    Marker currentMarker;
    IMapController mapController1;
    TextView textStatusMap1, textStatusMap;
    /**
     * Seconds left during which status updates neither re-add the current marker nor recenter the
     * map. CountDownKeepMapNotLiveTask sets it and counts it down.
     */
    int keepMapNoLiveCounter = 0;
    /**
     * Parallel lists filled from the selected stakeout CSV. Entry i of names, latitudes and
     * longitudes describes the same point, and clickedPointIndex indexes all three.
     */
    List<String> names = new ArrayList<>();
    List<String> latitudes = new ArrayList<>();
    List<String> longitudes = new ArrayList<>();
    /**
     * strHeading and strSpeed hold copies of info4 and info6 with commas turned into dots. The
     * guidance drawing parses the heading and checks the speed prefix to orient the direction
     * arrow.
     */
    String strHeading = "0";
    String strSpeed = "0";

    /**
     * Latest "argM" value. A leading "O" is shown as tilt compensation valid and "X" as invalid,
     * and both calibration tasks poll this field.
     */
    String argM = null;
    /**
     * True only while the latest status starts with "Fixed RTK".
     * CheckIfCalibrationIsDoneRealThingTask reads it from its background thread.
     */
    Boolean bIsRtkFixed = false;
    /**
     * While this starts with "yes", GetAPointTask keeps waiting and calibration polling keeps
     * re-queuing itself. The back key, the service button and the end of debug step 0 set it to
     * "no".
     */
    String strIsAlive = "yes";
    /**
     * -1 means no stakeout point is selected. Any other value makes UpdateStatusInfo redraw the
     * guidance to that point on every status.
     */
    Integer clickedPointIndex = -1;
    /**
     * First visible row of the point list, saved on point clicks and restored after the adapter is
     * rebuilt. -1 means nothing is restored.
     */
    Integer scrollbarPosition = -1;
    Boolean wasLongClicked = false;

    /**
     * Toggled by a long click on a survey file row and passed to the list adapters when they are
     * rebuilt.
     */
    boolean bShowDeleteForward = false;
    ImageView imageMovingDirect;
    Marker currentMarker1;
    TextView textStakeoutFile;
    TextView textDistance;
    /**
     * Mirrors preference "is_stakeout" and the switch. Outside optMode 2 it decides whether the
     * survey panel or the stakeout panel is visible.
     */
    boolean bStakeout;
    SwitchCompat switchSurveyStakeout;

    Button btnUploadCsv;
    Button btnProjectList;
    Button btnManualSetLocation;
    Button btnResetOffset;
    ListView lvPoints;
    /**
     * Set from the "BtState" value of message 205. It is only stored and logged here.
     */
    int mBTState;
    MyCustomXAxisValueFormatter myCustomXAxisValueFormatter;

    /**
     * Counts status messages whose fix status is GPS, DGPS, Fixed RTK or Float RTK during optMode
     * 2, step 0. Reaching 10 ends that step.
     */
    private int fixedCount = 0;
    /**
     * Last status Bundle that had a "fix" key. btnApplyAsBase copies its latitude, longitude and
     * infoAlt strings into the base preferences.
     */
    private Bundle savedStatus = new Bundle();
    /**
     * Per-constellation (id, SNR) samples gathered between a service "clear" message and a "draw"
     * message for that constellation.
     */
    ArrayList<IdAndSnr> idAndSnrsGps = new ArrayList<>();
    ArrayList<IdAndSnr> idAndSnrsBd = new ArrayList<>();
    ArrayList<IdAndSnr> idAndSnrsGlo = new ArrayList<>();
    ArrayList<IdAndSnr> idAndSnrsGal = new ArrayList<>();

    /**
     * True from doBindService until doUnbindService; it keeps doUnbindService from unbinding
     * twice.
     */
    boolean mIsBound;
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called by the system once the bind requested in doBindService completes, on the main
        // thread.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            outMessenger = new Messenger(service);
            try {
                // Message 1 carries inMessenger as replyTo so the service can answer.
                // doBindService can only send 3 and 7 when a messenger already exists, so a fresh
                // connection sends them here right after registering.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            } catch (RemoteException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this only when the service's process is lost, not after
            // unbindService.
            outMessenger = null;
        }
    };

    /**
     * Spinner index, saved as the string preference "ntrip_gis_height_type". 0 stores altitude
     * (infoAlt) in survey points, and any other value stores altitudeMsl (infoMslAlt).
     */
    private int gis_height_type = 0;
    /**
     * Spinner index, saved as "ntrip_gis_height_unit". 1 passes the stored height through
     * AlUtility.MeterToFeet, and other values keep it as received.
     */
    private int gis_height_unit = 0;

    /**
     * Count of bytes waiting in the DataNMEAToSave buffer, from 0 up to MAX_FILE_LENGTH.
     */
    private int DataNMEAToSaveIndex = 0;
    /**
     * Capacity of the pending-write buffer. SavePointToFileAppend writes the buffer out whenever
     * new data would reach this size.
     */
    final int MAX_FILE_LENGTH = 1000;
    private byte[] DataNMEAToSave = new byte[1000];
    /**
     * Emptied by RebootEsp32Task just before it sends its command.
     */
    public ArrayList<Esp32Command.Esp32CommandData> responseList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // osmdroid needs its user agent, storage paths and loaded preferences before
        // setContentView inflates the MapView widgets, so these calls come first.
        Configuration.getInstance().setUserAgentValue("com.braleren.s100");
        Configuration.getInstance().setOsmdroidBasePath(StorageUtils.getStorage());
        Configuration.getInstance().setOsmdroidTileCache(StorageUtils.getStorage());

        Context ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        setContentView(R.layout.main);
        setTitle(R.string.ntrip_client);

        imageScheme = (ImageView) findViewById(R.id.imageScheme);
        imageScheme.setBackground(getResources().getDrawable(R.drawable.rover_ntrip_client_img));

        editGroupName = (EditText) findViewById(R.id.editGroupName);
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The group name defaults to "Shape1". It becomes part of the survey file name
        // "S100_<group>.txt" that points are written to.
        editGroupName.setText(settings.getString("group_name", "Shape1"));
        btnService = (Button) findViewById(R.id.btnDisconnectFromServer);
        btnApplyAsBase = (Button) findViewById(R.id.btnApplyAsBase);
        textDebugInfo = (TextView) findViewById(R.id.textDebugInfo1);
        textDebugInfo.setText("");
        textFix = (TextView) findViewById(R.id.textFix);
        textFix.setText("");
        textRtkAge = (TextView) findViewById(R.id.textRtkAge);
        textRtkAge.setText("");
        textBaselineLength = (TextView) findViewById(R.id.textBaselineLength);
        textBaselineLength.setText("");

        textInfo1 = (TextView) findViewById(R.id.textInfo1);
        textInfo1.setText("");
        textInfo2 = (TextView) findViewById(R.id.textInfo2);
        textInfo2.setText("");
        textInfo2_1 = (TextView) findViewById(R.id.textInfo2_1);
        textInfo2_1.setText("");
        textInfo3 = (TextView) findViewById(R.id.textInfo3);
        textInfo3.setText("");
        textInfo3_1 = (TextView) findViewById(R.id.textInfo3_1);
        textInfo3_1.setText("");
        textInfoAlt = (TextView) findViewById(R.id.textInfoAlt);
        textInfoAlt.setText("");
        textInfo4 = (TextView) findViewById(R.id.textInfo4);
        textInfo4.setText("");
        textInfo5 = (TextView) findViewById(R.id.textInfo5);
        textInfo5.setText("");
        textInfo6 = (TextView) findViewById(R.id.textInfo6);
        textInfo6.setText("");
        textInfo12 = (TextView) findViewById(R.id.textInfo12);
        textInfo12.setText("");
        textInfo13 = (TextView) findViewById(R.id.textInfo13);
        textInfo13.setText("");
        textInfo14 = (TextView) findViewById(R.id.textInfo14);
        textInfo14.setText("");

        textImu0 = (TextView) findViewById(R.id.textImu0);
        textImu0.setText("");
        textImu1 = (TextView) findViewById(R.id.textImu1);
        textImu1.setText("");
        textImu2 = (TextView) findViewById(R.id.textImu2);
        textImu2.setText("");

        btnService.setOnClickListener(ListenerBtnService);
        // Enabled only while the fix status is exactly "Fixed RTK" (see UpdateStatusInfo). It
        // stores the last status strings as the user-specified base coordinates and sets
        // is_base_based_on_survey to false. commit() writes synchronously before the toast
        // appears.
        btnApplyAsBase.setOnClickListener(v -> {
            AlUtility.GetAppSharedPreferences().edit()
                    .putBoolean("is_base_based_on_survey", false)
                    .putString("base_lat", savedStatus.getString("latitude"))
                    .putString("base_lon", savedStatus.getString("longitude"))
                    .putString("base_alt", savedStatus.getString("infoAlt"))
                    .commit();
            Toast.makeText(this, "This coordinate has been set to User Specified Coordinates in Base", Toast.LENGTH_LONG).show();
        });

        // Runs after the text views are found and before CheckIfServiceIsRunning, which may
        // replace the restored button label.
        restoreMe(savedInstanceState);

        CheckIfServiceIsRunning();

        // Runs the button handler at once with whatever label restoreMe and
        // CheckIfServiceIsRunning left. With "Connect" it starts and binds the service, so opening
        // the screen connects without a tap.
        btnService.callOnClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // These preferences are stored as strings and parsed here. A non-numeric mode throws
        // NumberFormatException. Boolean.parseBoolean yields true only for "true", ignoring case.
        optMode = Integer.parseInt(prefs.getString("ntripoperationmode", "0"));
        debugModeStep = prefs.getInt("debug_mode_step", 0);
        exportUtm = Boolean.parseBoolean(prefs.getString("ntripexportutm", "false"));

        rrDataReceived = (LinearLayout) findViewById(R.id.rrDataReceived);
        tvRoverFileName = (TextView) findViewById(R.id.textViewRoverFileName);
        tvCorsFileName = (TextView) findViewById(R.id.textViewCorsFileName);
        linearSate = (LinearLayout) findViewById(R.id.linearSate);
        linearPositionInfo = (LinearLayout) findViewById(R.id.linearPositionInfo);
        linearLayoutSurvey = (LinearLayout) findViewById(R.id.linearLayoutSurvey);
        linearLayoutStakeout = (LinearLayout) findViewById(R.id.linearLayoutStakeout);
        linearLayoutStakeoutDetails = (LinearLayout) findViewById(R.id.linearLayoutStakeoutDetails);
        switchSurveyStakeout = (SwitchCompat) findViewById(R.id.switchSurveyStakeout);
        progressBarRoverData = (ProgressBar) findViewById(R.id.probar_rover_data);
        progressBarRoverData.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));

        progressBarDownload = (ProgressBar) findViewById(R.id.probar_download);
        progressBarDownload.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));

        textviewRoverDataProgress = (TextView) findViewById(R.id.textviewRoverDataProgress);
        textviewDownloadProgress = (TextView) findViewById(R.id.textviewDownloadProgress);

        AlUtility.MakeDirectory(this, AlUtility.SpecFolder.PolarisGNSS);
        AlUtility.MakeDirectory(this, AlUtility.SpecFolder.NtripClient);

        thisContext = this;

        // The screen is kept on from the start. onResume then sets or clears the flag according to
        // preference "keepscreenon".
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Mode 0 hides the recording views and turns off both debug recordings.
        if (optMode == 0) {
            rrDataReceived.setVisibility(View.GONE);
            tvRoverFileName.setVisibility(View.GONE);
            tvCorsFileName.setVisibility(View.GONE);
            settings.edit()
                    .putBoolean("is_debug_bt", false)
                    .putBoolean("is_debug_wifi", false)
                    .apply();
        } else if (optMode == 1) {
            // Mode 1 records rover data only. A dated file name with prefix "NMEA-" and suffix
            // ".nmea" is stored as "debug_bt_file", and its full PolarisGNSS path is shown.
            String fileName = AlUtility.GetDateTimeFileName("NMEA-", ".nmea");
            tvRoverFileName.setText(AlUtility.GetFullFilePath(this, AlUtility.SpecFolder.PolarisGNSS, fileName));
            tvCorsFileName.setVisibility(View.GONE);
            settings.edit()
                    .putBoolean("is_debug_bt", true)
                    .putBoolean("is_debug_wifi", false)
                    .putString("debug_bt_file", fileName)
                    .apply();
        } else if (optMode == 2 && debugModeStep == 0) {
            // Mode 2, step 0 hides the recording, survey and stakeout views. UpdateStatusInfo then
            // counts usable statuses to finish this step.
            rrDataReceived.setVisibility(View.GONE);
            tvRoverFileName.setVisibility(View.GONE);
            tvCorsFileName.setVisibility(View.GONE);
            switchSurveyStakeout.setVisibility(View.GONE);
            linearLayoutStakeout.setVisibility(View.GONE);
            linearLayoutSurvey.setVisibility(View.GONE);
            linearLayoutStakeoutDetails.setVisibility(View.GONE);
            settings.edit()
                    .putBoolean("is_debug_bt", false)
                    .putBoolean("is_debug_wifi", false)
                    .apply();
        } else if (optMode == 2 && debugModeStep == 2) {
            // Mode 2, step 2 turns on both recordings. Other combinations, such as mode 2 step 1,
            // leave the views as the layout defines them.
            EnterDebugMode();
        }

        chartGps = (BarChart) findViewById(R.id.chart0);
        chart1 = (BarChart) findViewById(R.id.chart1);
        chart2 = (BarChart) findViewById(R.id.chart2);
        chart3 = (BarChart) findViewById(R.id.chart3);
        bChart1Initialized = false;
        bChart2Initialized = false;
        bChart3Initialized = false;
        // Only the GPS chart is configured now. The other three are set up on their first draw
        // request.
        InitChartGps();

        btnGetPoint = (Button) findViewById(R.id.btnGetPoint);
        // Saves the group name at click time. The point itself is written later in
        // GetAPointTask.onPostExecute, which reads editGroupName again.
        btnGetPoint.setOnClickListener(view -> {
            new GetAPointTask().execute();
            settings.edit().putString("group_name", editGroupName.getText().toString()).apply();
        });

        btnDrawAllStakeoutPoints = (Button) findViewById(R.id.btnDrawAllStakeoutPoints);
        btnDrawAllStakeoutPoints.setOnClickListener(view -> {
            // Clearing the selection stops the per-status guidance redraw, so the overview of all
            // points stays on map1.
            clickedPointIndex = -1;
            DrawAllPointsOfSelectedStakeoutFile();
        });

        map = (MapView) findViewById(R.id.map);
        // Both maps use MAPNIK tiles, single-touch control and zoom level 21.
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(false);

        // This marker is reused: UpdateStatusInfo removes it from map and re-adds it at the new
        // position on each status.
        currentMarker = new Marker(map);
        currentMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        currentMarker.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
        currentMarker.setDraggable(false);

        mapController = map.getController();
        mapController.setZoom(21.0);

        map1 = (MapView) findViewById(R.id.map1);
        map1.setTileSource(TileSourceFactory.MAPNIK);
        map1.setBuiltInZoomControls(true);
        map1.setMultiTouchControls(false);

        currentMarker1 = new Marker(map1);
        currentMarker1.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        currentMarker1.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
        currentMarker1.setDraggable(false);

        mapController1 = map1.getController();
        mapController1.setZoom(21.0);

        textStakeoutFile = (TextView) findViewById(R.id.textStakeoutFile);
        textDistance = (TextView) findViewById(R.id.textDistance);
        imageMovingDirect = (ImageView) findViewById(R.id.imageMovingDirect);

        bStakeout = settings.getBoolean("is_stakeout", false);
        switchSurveyStakeout.setChecked(bStakeout);
        switchSurveyStakeout.setOnCheckedChangeListener((buttonView, isChecked) -> {
            bStakeout = isChecked;
            settings.edit().putBoolean("is_stakeout", bStakeout).apply();
            // In optMode 2 both panels were already hidden, so the switch only stores the choice.
            if (optMode != 2) {
                if (bStakeout) {
                    linearLayoutSurvey.setVisibility(View.GONE);
                    linearLayoutStakeout.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutSurvey.setVisibility(View.VISIBLE);
                    linearLayoutStakeout.setVisibility(View.GONE);
                }
            }
        });

        if (optMode != 2) {
            if (bStakeout) {
                linearLayoutSurvey.setVisibility(View.GONE);
                linearLayoutStakeout.setVisibility(View.VISIBLE);
            } else {
                linearLayoutSurvey.setVisibility(View.VISIBLE);
                linearLayoutStakeout.setVisibility(View.GONE);
            }
        }

        textStatusMap1 = (TextView) findViewById(R.id.textStatusMap1);
        textStatusMap = (TextView) findViewById(R.id.textStatusMap);
        lvPoints = (ListView) findViewById(R.id.lvPoints);

        btnUploadCsv = (Button) findViewById(R.id.btnUploadCsv);
        btnUploadCsv.setOnClickListener(l -> {
            showAlertUploadCsv(getResources().getString(R.string.upload_csv),
                    getResources().getString(R.string.upload_csv_description));
        });

        btnProjectList = (Button) findViewById(R.id.btnProjectList);
        btnProjectList.setOnClickListener(l -> {
            showAlert(getResources().getString(R.string.project_list),
                    getResources().getString(R.string.project_list_description));
        });

        btnManualSetLocation = (Button) findViewById(R.id.btnManualSetLocation);
        btnManualSetLocation.setOnClickListener(l -> {
            // This button only shows a help dialog. The offset itself is set through setLocation4
            // on a selected point.
            showAlertResetOffset(getResources().getString(R.string.reset_offset1));
        });

        btnResetOffset = (Button) findViewById(R.id.btnResetOffset);
        btnResetOffset.setOnClickListener(l -> {
            // Zero offsets make destinationPoint return the raw position. The redraw then shows
            // the unshifted current location among all the points.
            putDoubleOffsetBearing(0);
            putDoubleOffsetDistance(0);
            btnDrawAllStakeoutPoints.performClick();
        });

        imageTiltCompensation = (ImageView) findViewById(R.id.imageTiltCompensation);
        imagePoleStable = (ImageView) findViewById(R.id.imagePoleStable);
        textTileCompensation = (TextView) findViewById(R.id.textTileCompensation);

        layoutImu = (LinearLayout) findViewById(R.id.layoutImu);
        // The IMU row is shown only when the saved "ssid" starts with "S200". onResume uses the
        // same test to start calibration polling.
        if (settings.getString("ssid", "").startsWith("S200")) {
            layoutImu.setVisibility(View.VISIBLE);
        } else {
            layoutImu.setVisibility(View.GONE);
        }

        textRtkStatus = (TextView) findViewById(R.id.textRtkStatus);
        imageRtkStatus = (ImageView) findViewById(R.id.imageRtkStatus);

        textTiltCompensation0 = (TextView) findViewById(R.id.textTiltCompensation0);
        textTiltCompensation1 = (TextView) findViewById(R.id.textTiltCompensation1);

        gis_height_type = Integer.parseInt(prefs.getString("ntrip_gis_height_type", "0"));
        gis_height_unit = Integer.parseInt(prefs.getString("ntrip_gis_height_unit", "0"));

        Spinner spinnerHeightMeasurement = (Spinner) findViewById(R.id.spinnerHeightMeasurement);
        ArrayAdapter<CharSequence> adapterHeightMeasurement = ArrayAdapter.createFromResource(this, R.array.spinner_height_measurement_array, android.R.layout.simple_spinner_item);
        adapterHeightMeasurement.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHeightMeasurement.setAdapter(adapterHeightMeasurement);
        spinnerHeightMeasurement.setSelection(gis_height_type, false);
        spinnerHeightMeasurement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index is saved as a string because onCreate reads it back with
                // Integer.parseInt.
                gis_height_type = i;
                prefs.edit().putString("ntrip_gis_height_type", String.valueOf(gis_height_type)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Spinner spinnerHeightUnit = (Spinner) findViewById(R.id.spinnerHeightUnit);
        ArrayAdapter<CharSequence> adapterHeightUnit = ArrayAdapter.createFromResource(this, R.array.spinner_height_unit_array, android.R.layout.simple_spinner_item);
        adapterHeightUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHeightUnit.setAdapter(adapterHeightUnit);
        spinnerHeightUnit.setSelection(gis_height_unit, false);
        spinnerHeightUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                gis_height_unit = i;
                prefs.edit().putString("ntrip_gis_height_unit", String.valueOf(gis_height_unit)).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Hides every panel except the recording views. It names two dated .bin files, one with prefix
     * "CorsRover-" and one with prefix "CorsBase-", shows their PolarisGNSS paths, and stores them
     * as debug_bt_file and debug_wifi_file with both debug flags on.
     */
    private void EnterDebugMode() {
        linearSate.setVisibility(View.GONE);
        linearPositionInfo.setVisibility(View.GONE);
        switchSurveyStakeout.setVisibility(View.GONE);
        linearLayoutStakeout.setVisibility(View.GONE);
        linearLayoutSurvey.setVisibility(View.GONE);
        linearLayoutStakeoutDetails.setVisibility(View.GONE);

        String roverFile = AlUtility.GetDateTimeFileName("CorsRover-", ".bin");
        String baseFile = AlUtility.GetDateTimeFileName("CorsBase-", ".bin");

        tvRoverFileName.setText(AlUtility.GetFullFilePath(this, AlUtility.SpecFolder.PolarisGNSS, roverFile));
        tvCorsFileName.setText(AlUtility.GetFullFilePath(this, AlUtility.SpecFolder.PolarisGNSS, baseFile));
        settings.edit()
                .putBoolean("is_debug_bt", true)
                .putBoolean("is_debug_wifi", true)
                .putString("debug_bt_file", roverFile)
                .putString("debug_wifi_file", baseFile)
                .apply();}


    private View.OnClickListener ListenerBtnService = new View.OnClickListener() {
        // The "Connect" label starts NtripClientService, using startForegroundService on Android O
        // and later, and binds to it. Any other label runs RebootEsp32Task, which ends the
        // activity, and sets strIsAlive to "no" so waiting tasks stop.
        public void onClick(View v) {
            if (btnService.getText() == "Connect") {
                LogMessage("Starting Service");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(NtripClientMainActivity.this, NtripClientService.class));
                } else {
                    startService(new Intent(NtripClientMainActivity.this, NtripClientService.class));
                }
                doBindService();
            } else {
                System.out.println("========Finish");
                new RebootEsp32Task().execute();
                strIsAlive = "no";
            }
        }
    };

    /**
     * Takes the duration in milliseconds: 500 is used after a saved point and 90 near a stakeout
     * target.
     */
    public void setVibrate(int time) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }

    @Override
    public void onDeleteFile(View v) {
        // The row's tag holds the file name. Deletion happens only after the user confirms in the
        // dialog.
        String fileName = (String) v.getTag();
        showAlertDeletingFile("Delete File", "Is it okay to delete log file\n" + fileName + " ?", fileName);
    }

    @Override
    public void onForwardFile(View v) {
        // The tag is the full file name in the POI folder. The message text drops its first 5 and
        // last 4 characters, so "S100_Shape1.txt" is shared as project "Shape1".
        String fileName = (String) v.getTag();
        File file = AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, fileName);

        // The authority string has to match a FileProvider configured for the app, otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.braleren.s100.fileprovider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "S100 point collection");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "The attachment contains S100-collected points for project \""
                + fileName.substring(5, fileName.length() - 4) + "\" .");

        startActivity(Intent.createChooser(shareIntent, "Share to"));
    }

    /**
     * Returns false for a missing file. Otherwise it tries three deletions and returns true on the
     * first success: File.delete, delete on the canonical path, and Context.deleteFile with the
     * bare name, which looks in the app's private files directory. An IOException from
     * getCanonicalFile is printed and also gives false.
     */
    public boolean DeleteFile(String fileName) {
        File file = AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, fileName);
        if (!file.exists()) return false;
        try {
            if (file.delete()) {
                return true;
            }
            if (file.getCanonicalFile().delete()) {
                return true;
            }
            return getApplicationContext().deleteFile(file.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * id is a decimal satellite number kept as a string. SortList pads it to two digits and the
     * chart updates may blank it, both in place on the shared object.
     */
    public static class IdAndSnr {
        String id;
        Integer snr;
        IdAndSnr(String id_, Integer snr_) {
            this.id = id_;
            this.snr = snr_;
        }
    }

    /**
     * Dispatches service messages on msg.what. A cleared WeakReference drops the message before
     * any case runs.
     */
    class IncomingHandler extends Handler {
        private final WeakReference<NtripClientMainActivity> mTarget;

        IncomingHandler(NtripClientMainActivity target) {
            mTarget = new WeakReference<NtripClientMainActivity>(target);
        }

        /**
         * Seconds of the last "server gone" alert. Starting at 0 makes the first message 16 raise
         * the alert immediately.
         */
        Long tsLastTime = 0L;
        Long tsNow = 0L;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NtripClientMainActivity target = mTarget.get();
            if (target == null) {
                return;
            }
            switch (msg.what) {
                case 4: {
                    // The number of bytes received is in msg.arg1
                    int numBytes = msg.arg1;
                    // One bar step per 100 bytes, wrapping every 10000 bytes. For example, 123456
                    // bytes gives 1234 % 100 = 34.
                    progressBarDownloadProgress = numBytes / 100 % 100;
                    progressBarDownload.setProgress(progressBarDownloadProgress);
                    textviewDownloadProgress.setText(Common.ReformNumer(String.valueOf(numBytes)));
                    bCasterConnected = true;
                    break;
                }
                case 18: {
                    // The number of bytes received is in msg.arg1
                    int numBytes = msg.arg1;
                    // Same mapping as message 4, applied to the rover-data counter and its own
                    // bar.
                    progressBarRoverDataProgress = numBytes / 100 % 100;
                    progressBarRoverData.setProgress(progressBarRoverDataProgress);
                    textviewRoverDataProgress.setText(Common.ReformNumer(String.valueOf(numBytes)));
                    bCasterConnected = true;
                    break;
                }
                case 5:
                    break;
                case 0:
                    // Message 0 unbinds from and stops the service through
                    // informOfServiceThreadSuicide.
                    target.informOfServiceThreadSuicide();
                    break;
                case 3:
                    // Message 3 carries a status Bundle, either satellite data or a position
                    // report; UpdateStatusInfo tells them apart.
                    target.UpdateStatusInfo(msg.getData());
                    break;
                case 17:
                    AlUtility.showNoMockAlertAndExit(target.getBaseContext(), target, true);
                    break;
                case 13:
                    Log.d("restart", "will restart");
                    // Unbinding and stopping the service sets the button's label to "Connect", so
                    // the click 500 ms later starts and binds it again.
                    target.doUnbindService();
                    target.stopService(new Intent(target, NtripClientService.class));
                    new Handler().postDelayed(() -> btnService.callOnClick(), 500);
                    break;
                case 205: {
                    Bundle data = msg.getData();
                    // The value is unboxed from an Integer, so a Bundle without "BtState" would
                    // throw here.
                    mBTState = (Integer) data.get("BtState");
                    Log.d("", String.format("BT State = %d", mBTState));
                    break;
                }
                case 16:
                    tsNow = System.currentTimeMillis() / 1000;
                    long tsDiff = tsNow - tsLastTime;
                    System.out.println("time diff = " + tsDiff);
                    // At most one alert per 60 seconds; messages in between only print the time
                    // difference.
                    if (tsNow - tsLastTime > 60) {
                        showAlert(getResources().getString(R.string.action_required),
                                getResources().getString(R.string.server_gone));
                        tsLastTime = tsNow;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One poll of the calibration state. It returns 3 when not RTK fixed, 2 when fixed but argM
     * has not arrived, 0 when argM does not start with "O", and 1 when it does. Every result
     * except 1 comes after a 1 s sleep. onPostExecute queues a new poll for 0, 2 and 3, so polling
     * continues until 1 arrives or strIsAlive stops starting with "yes".
     */
    public class CheckIfCalibrationIsDoneRealThingTask extends AsyncTask<Void, Void, Integer> {
        public CheckIfCalibrationIsDoneRealThingTask() {
        }

        protected Integer doInBackground(Void... param) {
            System.out.println("=====Start CheckIfCalibrationIsDoneRealThingTask");
            if (!bIsRtkFixed) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 3");
                return 3;
            } else {
                if (argM != null) {
                    if (argM.startsWith("O")) {
                        System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 1");
                        return 1;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 0");
                        return 0;
                    }
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 2");
                    return 2;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Once strIsAlive is "no", no further poll is queued, which ends the chain when the
            // screen is leaving.
            if (strIsAlive != null) {
                if (strIsAlive.startsWith("yes")) {
                    if (result == 0) {
                        // The calibration dialog is built only while alertDialog has never been
                        // set. Further 0 results just keep polling.
                        if (alertDialog == null) {
                            showAlertClibration(getResources().getString(R.string.do_calibration),
                                    getResources().getString(R.string.calib_details));
                        }
                        new CheckIfCalibrationIsDoneRealThingTask().execute();
                    } else if (result == 2) {
                        new CheckIfCalibrationIsDoneRealThingTask().execute();
                    } else if (result == 3) {
                        new CheckIfCalibrationIsDoneRealThingTask().execute();
                    } else if (result == 1) {
                        // Result 1 closes the calibration dialog, hides the tilt hints and
                        // announces success. No new poll is queued, so the chain ends here.
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        textTiltCompensation0.setVisibility(View.GONE);
                        textTiltCompensation1.setVisibility(View.GONE);
                        showAlert(getResources().getString(R.string.calibration_done),
                                getResources().getString(R.string.calibration_success));
                        Toast.makeText(NtripClientMainActivity.this, getResources().getString(R.string.calibration_success), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Collects one survey point. It first waits in 1 s steps for fixString to start with "Fixed",
     * then checks seven times, 500 ms apart (about 3.5 s), that it still does. It returns true
     * only when all seven checks pass. Losing the fix earlier, or leaving the first wait because
     * strIsAlive became "no", gives false.
     */
    public class GetAPointTask extends AsyncTask<Void, Void, Boolean> {
        public GetAPointTask() {
        }

        protected Boolean doInBackground(Void... param) {
            // startBusyDialog posts to the UI thread, so it can be called from doInBackground.
            // onPostExecute closes the dialog again.
            startBusyDialog();
            System.out.println("=====Start GetAPointTask");
            runOnUiThread(() -> Toast.makeText(NtripClientMainActivity.this, "Waiting for Fixed RTK", Toast.LENGTH_SHORT).show());
            // There is no timeout here: the task waits as long as the status never starts with
            // "Fixed", or until back or the service button sets strIsAlive to "no".
            while (!fixString.startsWith("Fixed") && strIsAlive.startsWith("yes")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(() -> Toast.makeText(NtripClientMainActivity.this, "Fixed RTK. Wait for a While", Toast.LENGTH_SHORT).show());
            int counter = 0;
            // Example: if the fix drops after the third check, counter stops at 3 and the task
            // reports failure.
            while (fixString.startsWith("Fixed") && counter < 7) {
                System.out.println(String.format("Counter = %d", counter));
                counter++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (counter == 7) {
                System.out.println("Collected A point");
                runOnUiThread(() -> Toast.makeText(NtripClientMainActivity.this, "Collected a Fixed RTK survey point.", Toast.LENGTH_LONG).show());
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            stopBusyDialog();
            if (success) {
                // Without a known position, no marker or file line is produced.
                if (currentPoint == null) return;
                Marker startMarker = new Marker(map);
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                startMarker.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
                startMarker.setDraggable(false);
                startMarker.setPosition(currentPoint);
                map.getOverlays().add(startMarker);

                AlUtility.MctInfo mctInfo = AlUtility.TMCT_convert_WGS84_to_utm(latitude, longitude);
                // Example: y 2669123.456, x 351234.5, zone 5, band 'Q' gives
                // ",2669123.46,351234.50,05Q"; the zone is zero-padded to two digits.
                String strUtm = String.format(Locale.US, ",%.2f,%.2f,%02d%c", mctInfo.y, mctInfo.x, mctInfo.zone, mctInfo.utmBand);

                double height = 0;
                // altitude is null until the first position arrives, in which case a height of 0
                // is saved.
                if (altitude == null) {
                    height = 0;
                } else {
                    Double heightSelected = gis_height_type == 0 ? altitude : altitudeMsl;
                    height = gis_height_unit == 1 ? AlUtility.MeterToFeet(heightSelected) : heightSelected;
                }

                String groupName = editGroupName.getText().toString();
                // An empty group name becomes "null", which matches the file name SavePointChunk
                // builds.
                groupName = groupName.isEmpty() ? "null" : groupName;
                // Example: group "Shape1", 24.123456789, 121.123456789 and height 12.3456 give
                // "Shape1, 24.123456789,121.123456789,12.346". %13.9f pads to 13 characters, so a
                // two-digit latitude gets a leading space, which Double.valueOf in
                // GetPointsFromFile ignores when reading it back.
                String msg = String.format(Locale.US, "%s,%13.9f,%13.9f,%5.3f", groupName, latitude, longitude, height);
                if (exportUtm) msg += strUtm;
                msg += "\n";
                // Buffers the line and then writes it out at once, so the point is in the file
                // before the list refreshes its point count.
                SavePointToFileAppend(msg.getBytes());
                SavePointChunk();

                setVibrate(500);
                UpdateListOfSurveyFiles();

            } else {
                Toast.makeText(NtripClientMainActivity.this, getResources().getString(R.string.get_a_point_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Waits up to ten 1 s tries for argM to arrive, then 7 s more. It reports true only if argM
     * came within those ten tries and starts with "O". A false result shows a toast, sets
     * RESULT_OK and finishes the activity.
     */
    public class CheckIfCalibrationIsDoneJustPeekTask extends AsyncTask<Void, Void, Boolean> {
        public CheckIfCalibrationIsDoneJustPeekTask() {
        }

        protected Boolean doInBackground(Void... param) {
            System.out.println("=====Start CheckIfCalibrationIsDoneJustPeekTask");
            int counter = 0;
            while (argM == null) {
                if (counter >= 10) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                counter++;
            }
            try {
                Thread.sleep(7000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ((counter < 10) && argM.startsWith("O")) {
                System.out.println("=====CheckIfCalibrationIsDoneJustPeekTask: 1");
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                System.out.println("=====Not calibrated!!!!!");
                Toast.makeText(NtripClientMainActivity.this, getResources().getString(R.string.re_enter_rover), Toast.LENGTH_LONG).show();
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    public void sendNotification(int index) {

    }

    /**
     * Maps a bar index to the id of the GPS sample at that position in idAndSnrsGps.
     */
    public class MyCustomXAxisValueFormatter implements XAxisValueFormatter
    {
        @Override
        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            return idAndSnrsGps.get(index).id;
        }
    }
    /**
     * Fixes the axes so redraws do not rescale: SNR runs from 0 to 52 on the left axis, and x runs
     * from -6 to 110, which holds bars at x = 0, 6, …, 108 (19 bars) as UpdateChartGps places
     * them. Drag, y scaling, the legend, the right axis and x labels are turned off; the ids go to
     * BarChartCustomRenderer instead.
     */
    void InitChartGps() {
        chartGps.setDragEnabled(false);
        chartGps.setDrawValueAboveBar(false);
        chartGps.setScaleYEnabled(false);
        chartGps.getLegend().setEnabled(false);
        chartGps.getAxisRight().setEnabled(false);
        chartGps.getAxisLeft().setTextSize(14);
        chartGps.getAxisLeft().setAxisMaximum(52);
        chartGps.getAxisLeft().setAxisMinimum(0);
        chartGps.getAxisLeft().setDrawLimitLinesBehindData(false);
        XAxis xAxis = chartGps.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(14);
        xAxis.setAxisMinimum(-6f);
        xAxis.setAxisMaximum(110f);
        xAxis.setDrawLabels(false);
        xAxis.setLabelRotationAngle(45);
        chartGps.getDescription().setText("GPS");
        chartGps.getDescription().setTextSize(20);
    }
    /**
     * Same layout as InitChartGps, but the chart is made visible and titled from slot 0 of
     * chartConstellations. It is called only after that slot exists.
     */
    void InitChart1() {
        chart1.setVisibility(View.VISIBLE);
        chart1.setDragEnabled(false);
        chart1.setDrawValueAboveBar(false);
        chart1.setScaleYEnabled(false);
        chart1.getLegend().setEnabled(false);
        chart1.getAxisRight().setEnabled(false);
        chart1.getAxisLeft().setTextSize(14);
        chart1.getAxisLeft().setAxisMaximum(52);
        chart1.getAxisLeft().setAxisMinimum(0);
        chart1.getAxisLeft().setDrawLimitLinesBehindData(false);
        XAxis xAxis = chart1.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(14);
        xAxis.setAxisMinimum(-6f);
        xAxis.setAxisMaximum(110f);
        xAxis.setDrawLabels(false);
        xAxis.setLabelRotationAngle(45);
        switch (chartConstellations.get(0)) {
            case CHART_CONSTELLATION_BD:
                chart1.getDescription().setText("BeiDou");
                break;
            case CHART_CONSTELLATION_GLONASS:
                chart1.getDescription().setText("GLONASS");
                break;
            case CHART_CONSTELLATION_GALIRIO:
                chart1.getDescription().setText("Galileo");
                break;
        };
        chart1.getDescription().setTextSize(20);
        bChart1Initialized = true;
    }
    /**
     * Same as InitChart1 for slot 1 of chartConstellations.
     */
    void InitChart2() {
        chart2.setVisibility(View.VISIBLE);
        chart2.setDragEnabled(false);
        chart2.setDrawValueAboveBar(false);
        chart2.setScaleYEnabled(false);
        chart2.getLegend().setEnabled(false);
        chart2.getAxisRight().setEnabled(false);
        chart2.getAxisLeft().setTextSize(14);
        chart2.getAxisLeft().setAxisMaximum(52);
        chart2.getAxisLeft().setAxisMinimum(0);
        chart2.getAxisLeft().setDrawLimitLinesBehindData(false);
        XAxis xAxis = chart2.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(14);
        xAxis.setAxisMinimum(-6f);
        xAxis.setAxisMaximum(110f);
        xAxis.setDrawLabels(false);
        xAxis.setLabelRotationAngle(45);
        switch (chartConstellations.get(1)) {
            case CHART_CONSTELLATION_BD:
                chart2.getDescription().setText("BeiDou");
                break;
            case CHART_CONSTELLATION_GLONASS:
                chart2.getDescription().setText("GLONASS");
                break;
            case CHART_CONSTELLATION_GALIRIO:
                chart2.getDescription().setText("Galileo");
                break;
        };
        chart2.getDescription().setTextSize(20);
        bChart2Initialized = true;
    }
    /**
     * Same as InitChart1 for slot 2 of chartConstellations.
     */
    void InitChart3() {
        chart3.setVisibility(View.VISIBLE);
        chart3.setDragEnabled(false);
        chart3.setDrawValueAboveBar(false);
        chart3.setScaleYEnabled(false);
        chart3.getLegend().setEnabled(false);
        chart3.getAxisRight().setEnabled(false);
        chart3.getAxisLeft().setTextSize(14);
        chart3.getAxisLeft().setAxisMaximum(52);
        chart3.getAxisLeft().setAxisMinimum(0);
        chart3.getAxisLeft().setDrawLimitLinesBehindData(false);
        XAxis xAxis = chart3.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(14);
        xAxis.setAxisMinimum(-6f);
        xAxis.setAxisMaximum(110f);
        xAxis.setDrawLabels(false);
        xAxis.setLabelRotationAngle(45);
        switch (chartConstellations.get(2)) {
            case CHART_CONSTELLATION_BD:
                chart3.getDescription().setText("BeiDou");
                break;
            case CHART_CONSTELLATION_GLONASS:
                chart3.getDescription().setText("GLONASS");
                break;
            case CHART_CONSTELLATION_GALIRIO:
                chart3.getDescription().setText("Galileo");
                break;
        };
        chart3.getDescription().setTextSize(20);
        bChart3Initialized = true;
    }

    /**
     * Sorts the GPS samples and places bar i at x = 6·i with width 5. When an id equals the
     * previous bar's id, its label is blanked and the light color is used, so a satellite's second
     * reading appears as an adjacent, unlabeled, lighter bar. Example: sorted ids 03, 03, 12 give
     * labels "03", "", "12" and colors dark, light, dark.
     */
    void UpdateChartGps() {
        chartGps.invalidate();
        ArrayList<BarEntry> barEntryList = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        idAndSnrsGps = SortList(idAndSnrsGps);
        int[] colors = new int[idAndSnrsGps.size()];
        int index = 0;
        for (IdAndSnr idAndSnr : idAndSnrsGps) {
            barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
            if (index > 0 && idAndSnr.id.equals(idAndSnrsGps.get(index - 1).id)) {
                idAndSnr.id = "";
                colors[index] = getResources().getColor(R.color.colorGpsBarLight);
            } else {
                colors[index] = getResources().getColor(R.color.colorGpsBar);
            }
            names.add(idAndSnr.id);
            index++;
        }
        BarDataSet barDataSet = new BarDataSet(barEntryList, "GPS");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(colors);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5);
        chartGps.setRenderer(new BarChartCustomRenderer(chartGps, chartGps.getAnimator(), chartGps.getViewPortHandler(), names, this));
        chartGps.setData(data);
    }
    /**
     * Draws whichever constellation holds slot 0 of chartConstellations, in that constellation's
     * dark and light colors, with the same bar pairing as UpdateChartGps.
     */
    void UpdateChart1() {
        chart1.invalidate();
        ArrayList<BarEntry> barEntryList = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        int[] colors = null;
        if (chartConstellations.get(0) == CHART_CONSTELLATION_BD) {
            idAndSnrsBd = SortList(idAndSnrsBd);
            colors = new int[idAndSnrsBd.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsBd) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsBd.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorBdBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorBdBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        } else if (chartConstellations.get(0) == CHART_CONSTELLATION_GLONASS) {
            idAndSnrsGlo = SortList(idAndSnrsGlo);
            colors = new int[idAndSnrsGlo.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsGlo) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsGlo.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorGlBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorGlBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        } else if (chartConstellations.get(0) == CHART_CONSTELLATION_GALIRIO) {
            idAndSnrsGal = SortList(idAndSnrsGal);
            colors = new int[idAndSnrsGal.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsGal) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsGal.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorGaBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorGaBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        }
        chart1.setRenderer(new BarChartCustomRenderer(chart1, chart1.getAnimator(), chart1.getViewPortHandler(), names, this));
        BarDataSet barDataSet = new BarDataSet(barEntryList, "");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(colors);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5);
        chart1.setData(data);
    }
    /**
     * Same as UpdateChart1 for slot 1 of chartConstellations.
     */
    void UpdateChart2() {
        chart2.invalidate();
        ArrayList<BarEntry> barEntryList = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        int[] colors = null;
        if (chartConstellations.get(1) == CHART_CONSTELLATION_BD) {
            idAndSnrsBd = SortList(idAndSnrsBd);
            colors = new int[idAndSnrsBd.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsBd) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsBd.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorBdBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorBdBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        } else if (chartConstellations.get(1) == CHART_CONSTELLATION_GLONASS) {
            idAndSnrsGlo = SortList(idAndSnrsGlo);
            colors = new int[idAndSnrsGlo.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsGlo) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsGlo.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorGlBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorGlBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        } else if (chartConstellations.get(1) == CHART_CONSTELLATION_GALIRIO) {
            idAndSnrsGal = SortList(idAndSnrsGal);
            colors = new int[idAndSnrsGal.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsGal) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsGal.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorGaBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorGaBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        }
        BarDataSet barDataSet = new BarDataSet(barEntryList, "");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(colors);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5);
        chart2.setRenderer(new BarChartCustomRenderer(chart2, chart2.getAnimator(), chart2.getViewPortHandler(), names, this));
        chart2.setData(data);
    }
    /**
     * Same as UpdateChart1 for slot 2 of chartConstellations.
     */
    void UpdateChart3() {
        chart3.invalidate();
        ArrayList<BarEntry> barEntryList = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        int[] colors = null;
        if (chartConstellations.get(2) == CHART_CONSTELLATION_BD) {
            idAndSnrsBd = SortList(idAndSnrsBd);
            colors = new int[idAndSnrsBd.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsBd) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsBd.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorBdBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorBdBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        } else if (chartConstellations.get(2) == CHART_CONSTELLATION_GLONASS) {
            idAndSnrsGlo = SortList(idAndSnrsGlo);
            colors = new int[idAndSnrsGlo.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsGlo) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsGlo.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorGlBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorGlBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        } else if (chartConstellations.get(2) == CHART_CONSTELLATION_GALIRIO) {
            idAndSnrsGal = SortList(idAndSnrsGal);
            colors = new int[idAndSnrsGal.size()];
            int index = 0;
            for (IdAndSnr idAndSnr : idAndSnrsGal) {
                barEntryList.add(new BarEntry(index * 6, idAndSnr.snr, null));
                if (index > 0 && idAndSnr.id.equals(idAndSnrsGal.get(index - 1).id)) {
                    idAndSnr.id = "";
                    colors[index] = getResources().getColor(R.color.colorGaBarLight);
                } else {
                    colors[index] = getResources().getColor(R.color.colorGaBar);
                }
                names.add(idAndSnr.id);
                index++;
            }
        }
        BarDataSet barDataSet = new BarDataSet(barEntryList, "");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(colors);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5);
        chart3.setRenderer(new BarChartCustomRenderer(chart3, chart3.getAnimator(), chart3.getViewPortHandler(), names, this));
        chart3.setData(data);
    }

    /**
     * Returns a new list ordered by id. The copy shares the IdAndSnr objects, so padding ids below
     * 10 to two digits (for example "7" to "07") changes the caller's samples too, and string
     * order then matches number order for ids 1 to 99. Example: [05/30, 12/41, 05/38] gives sorted
     * ids 05, 05, 12 and yields 05/30, 05/38, 12/41.
     */
    private ArrayList<IdAndSnr> SortList(ArrayList<IdAndSnr> idAndSnrs) {
        ArrayList<IdAndSnr> idAndSnrsNone = new ArrayList<>(idAndSnrs);
        ArrayList<IdAndSnr> idAndSnrsOut = new ArrayList<>();
        ArrayList<String> idsOut = new ArrayList<>();
        for (IdAndSnr idAndSnr: idAndSnrsNone) {
            if (!idAndSnr.id.isEmpty()) {
                // An id blanked by an earlier chart pass stays empty and sorts before all numbered
                // ids.
                int id = Integer.valueOf(idAndSnr.id);
                if (id < 10) idAndSnr.id = "0" + idAndSnr.id;
            }
            idsOut.add(idAndSnr.id);
        }
        Collections.sort(idsOut);
        String id_prev = "";
        for (String id: idsOut) {
            for (IdAndSnr idAndSnr: idAndSnrsNone) {
                if (id.equals(idAndSnr.id)) {
                    // On the first occurrence of an id, its first sample is taken. When the same
                    // id repeats, the scan runs from the end so the later sample is taken.
                    if (id_prev.equals(id)) {
                        for (int i = idAndSnrsNone.size() - 1; i >= 0; i--) {
                            IdAndSnr idAndSnrEnd = idAndSnrsNone.get(i);
                            if (id.equals(idAndSnrEnd.id)) {
                                idAndSnrsOut.add(idAndSnrEnd);
                                break;
                            }
                        }
                        break;
                    } else {
                        idAndSnrsOut.add(idAndSnr);
                        break;
                    }
                }
            }
            id_prev = id;
        }
        return idAndSnrsOut;
    }

    /**
     * Ids arrive as ints and are kept as decimal strings for SortList's padding and for the bar
     * labels.
     */
    private void AddChartDataGps(Integer id, Integer snr) {
        idAndSnrsGps.add(new IdAndSnr(String.valueOf(id), snr));
    }
    private void AddChartDataBd(Integer id, Integer snr) {
        idAndSnrsBd.add(new IdAndSnr(String.valueOf(id), snr));
    }
    private void AddChartDataGlo(Integer id, Integer snr) {
        idAndSnrsGlo.add(new IdAndSnr(String.valueOf(id), snr));
    }
    private void AddChartDataGal(Integer id, Integer snr) {
        idAndSnrsGal.add(new IdAndSnr(String.valueOf(id), snr));
    }

    void informOfServiceThreadSuicide() {
        // Unbinding first lets message 2 reach the service before stopService ends it.
        doUnbindService();
        stopService(new Intent(this, NtripClientService.class));
        LogMessage("Service Stopped");
    }

    /**
     * Handles both kinds of status Bundle. Without a "fix" key it is satellite data: only the
     * first constellation in the order GPS, BeiDou, GLONASS, Galileo that has a clear flag, a draw
     * flag or a non-zero id or SNR is handled. With "fix" it refreshes the position views, the
     * maps, the tilt and pole indicators, the debug fix count and the RTK status.
     */
    public void UpdateStatusInfo(Bundle data) {
        String value = data.getString("fix");
        if (value == null) {
            String bClearIdAndSnrGps = data.getString("clear_id_snr_gps");
            String bDrawBarChartGps = data.getString("draw_bar_chart_gps");
            int idGps = data.getInt("id_gps");
            int snrGps = data.getInt("snr_gps");
            String bClearIdAndSnrBd = data.getString("clear_id_snr_bd");
            String bDrawBarChartBd = data.getString("draw_bar_chart_bd");
            int idBd = data.getInt("id_bd");
            int snrBd = data.getInt("snr_bd");
            String bClearIdAndSnrGlo = data.getString("clear_id_snr_glo");
            String bDrawBarChartGlo = data.getString("draw_bar_chart_glo");
            int idGlo = data.getInt("id_glo");
            int snrGlo = data.getInt("snr_glo");
            String bClearIdAndSnrGal = data.getString("clear_id_snr_gali");
            String bDrawBarChartGal = data.getString("draw_bar_chart_gali");
            int idGal = data.getInt("id_gali");
            int snrGal = data.getInt("snr_gali");
            // Within a constellation, "clear" = "yes" empties its samples, otherwise "draw" =
            // "yes" redraws, otherwise a sample with a non-zero id is added. An absent int key
            // reads as 0.
            if (bClearIdAndSnrGps != null || bDrawBarChartGps != null || idGps != 0 || snrGps != 0) {
                bClearIdAndSnrGps = data.getString("clear_id_snr_gps");
                bDrawBarChartGps = data.getString("draw_bar_chart_gps");
                if (bClearIdAndSnrGps != null && bClearIdAndSnrGps.equals("yes")) {
                    idAndSnrsGps.clear();
                } else if (bDrawBarChartGps != null && bDrawBarChartGps.equals("yes")) {
                    UpdateChartGps();
                } else {
                    idGps = data.getInt("id_gps");
                    snrGps = data.getInt("snr_gps");
                    if (idGps != 0) AddChartDataGps(idGps, snrGps);
                }
            } else if (bClearIdAndSnrBd != null || bDrawBarChartBd != null || idBd != 0 || snrBd != 0) {
                bClearIdAndSnrBd = data.getString("clear_id_snr_bd");
                bDrawBarChartBd = data.getString("draw_bar_chart_bd");
                if (bClearIdAndSnrBd != null && bClearIdAndSnrBd.equals("yes")) {
                    idAndSnrsBd.clear();
                } else if (bDrawBarChartBd != null && bDrawBarChartBd.equals("yes")) {
                    // On its first draw BeiDou takes the next chart slot. Its index in
                    // chartConstellations then picks chart1, chart2 or chart3, and that chart is
                    // configured once.
                    if (!chartConstellations.contains(CHART_CONSTELLATION_BD)) chartConstellations.add(CHART_CONSTELLATION_BD);
                    if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 0) {
                        if (!bChart1Initialized) InitChart1();
                        UpdateChart1();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 1) {
                        if (!bChart2Initialized) InitChart2();
                        UpdateChart2();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 2) {
                        if (!bChart3Initialized) InitChart3();
                        UpdateChart3();
                    }
                } else {
                    idBd = data.getInt("id_bd");
                    snrBd = data.getInt("snr_bd");
                    if (idBd != 0) AddChartDataBd(idBd, snrBd);
                }
            } else if (bClearIdAndSnrGlo != null || bDrawBarChartGlo != null || idGlo != 0 || snrGlo != 0) {
                bClearIdAndSnrGlo = data.getString("clear_id_snr_glo");
                bDrawBarChartGlo = data.getString("draw_bar_chart_glo");
                if (bClearIdAndSnrGlo != null && bClearIdAndSnrGlo.equals("yes")) {
                    idAndSnrsGlo.clear();
                } else if (bDrawBarChartGlo != null && bDrawBarChartGlo.equals("yes")) {
                    // Same slot assignment as BeiDou, for GLONASS.
                    if (!chartConstellations.contains(CHART_CONSTELLATION_GLONASS)) chartConstellations.add(CHART_CONSTELLATION_GLONASS);
                    if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 0) {
                        if (!bChart1Initialized) InitChart1();
                        UpdateChart1();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 1) {
                        if (!bChart2Initialized) InitChart2();
                        UpdateChart2();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 2) {
                        if (!bChart3Initialized) InitChart3();
                        UpdateChart3();
                    }
                } else {
                    idGlo = data.getInt("id_glo");
                    snrGlo = data.getInt("snr_glo");
                    if (idGlo != 0) AddChartDataGlo(idGlo, snrGlo);
                }
            } else if (bClearIdAndSnrGal != null || bDrawBarChartGal != null || idGal != 0 || snrGal != 0) {
                bClearIdAndSnrGal = data.getString("clear_id_snr_gali");
                bDrawBarChartGal = data.getString("draw_bar_chart_gali");
                if (bClearIdAndSnrGal != null && bClearIdAndSnrGal.equals("yes")) {
                    idAndSnrsGal.clear();
                } else if (bDrawBarChartGal != null && bDrawBarChartGal.equals("yes")) {
                    // Same slot assignment as BeiDou, for Galileo.
                    if (!chartConstellations.contains(CHART_CONSTELLATION_GALIRIO)) chartConstellations.add(CHART_CONSTELLATION_GALIRIO);
                    if (chartConstellations.indexOf(CHART_CONSTELLATION_GALIRIO) == 0) {
                        if (!bChart1Initialized) InitChart1();
                        UpdateChart1();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GALIRIO) == 1) {
                        if (!bChart2Initialized) InitChart2();
                        UpdateChart2();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GALIRIO) == 2) {
                        if (!bChart3Initialized) InitChart3();
                        UpdateChart3();
                    }
                } else {
                    idGal = data.getInt("id_gali");
                    snrGal = data.getInt("snr_gali");
                    if (idGal != 0) AddChartDataGal(idGal, snrGal);
                }
            }
        } else {
            // Apply-as-base is allowed only for an exact "Fixed RTK" status. savedStatus keeps
            // this Bundle for that button.
            btnApplyAsBase.setEnabled(value.equals("Fixed RTK"));
            savedStatus = data;
            String ntrip_caster_error = data.getString("info1");
            // A caster message containing "Bad username" raises a dialog whose OK button finishes
            // the activity.
            if (ntrip_caster_error.contains("Bad username")) showAlertWithOkToFinish(getResources().getString(R.string.invalid_login),
                    getResources().getString(R.string.correct_login));

            String debug_info = data.getString("debug_info");
            if (debug_info != null) textDebugInfo.setText(debug_info);

            // The previous non-null argM is kept in argMOld. A Bundle without "argM" then sets
            // argM to null.
            if (argM != null) {
                argMOld = argM;
            }
            argM = data.getString("argM");
            if (argM != null) {
                // Only the first character counts: "O" shows valid tilt compensation in green and
                // "X" invalid in red. Any other value leaves the indicator unchanged.
                if (argM.startsWith("O")) {
                    textTileCompensation.setText(getResources().getString(R.string.tilt_compensation_valid));
                    imageTiltCompensation.setBackground(getResources().getDrawable(R.drawable.green));
                } else if (argM.startsWith("X")) {
                    textTileCompensation.setText(getResources().getString(R.string.tilt_compensation_invalid));
                    imageTiltCompensation.setBackground(getResources().getDrawable(R.drawable.red));
                }
            }

            String argNString = data.getString("argN");
            if (argNString != null) {
                // argN "0" toggles the red pole dot between visible and gone on each status, so it
                // blinks at the status rate. "1", "2" and "3" show a steady red, orange or green
                // dot.
                if (argNString.startsWith("0")) {
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.red));
                    if (imagePoleStable.getVisibility() == View.VISIBLE) {
                        imagePoleStable.setVisibility(View.GONE);
                    } else {
                        imagePoleStable.setVisibility(View.VISIBLE);
                    }
                } else if (argNString.startsWith("1")) {
                    imagePoleStable.setVisibility(View.VISIBLE);
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.red));
                } else if (argNString.startsWith("2")) {
                    imagePoleStable.setVisibility(View.VISIBLE);
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.orange));
                } else if (argNString.startsWith("3")) {
                    imagePoleStable.setVisibility(View.VISIBLE);
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.green));
                }
            }

            textImu0.setText(data.getString("argImu0"));
            textImu1.setText(data.getString("argImu1"));
            textImu2.setText(data.getString("argImu2"));

            textFix.setText(data.getString("fix"));
            textRtkAge.setText(data.getString("rtk_age"));
            textBaselineLength.setText(data.getString("baseline_length"));

            textInfo1.setText(data.getString("info1"));
            String strLatitudeTail = "";
            String strLongitudeTail = "";
            // Split the coordinates after the fifth decimal place for display
            String strLatitude = data.getString("latitude");
            // Example: "24.1234567" has its dot at index 2, so the head is substring(0, 8) =
            // "24.12345" and the tail is "67". A value with fewer than five decimals is shown
            // whole with an empty tail.
            if (strLatitude != null && strLatitude.contains(".")) {
                int index = strLatitude.indexOf(".");
                if ((index + 6) <= strLatitude.length()) {
                    strLatitude = data.getString("latitude").substring(0, index + 6);
                    strLatitudeTail = data.getString("latitude").substring(index + 6);
                }
            }
            textInfo2.setText(strLatitude);
            textInfo2_1.setText(strLatitudeTail);

            String strLongitude = data.getString("longitude");
            if (strLongitude != null && strLongitude.contains(".")) {
                int index = strLongitude.indexOf(".");
                if ((index + 6) <= strLongitude.length()) {
                    strLongitude = data.getString("longitude").substring(0, index + 6);
                    strLongitudeTail = data.getString("longitude").substring(index + 6);
                }
            }
            textInfo3.setText(strLongitude);
            textInfo3_1.setText(strLongitudeTail);

            textInfoAlt.setText(data.getString("infoAlt"));

            textInfo4.setText(data.getString("info4"));
            textInfo5.setText(data.getString("info5"));
            textInfo6.setText(data.getString("info6"));
            textInfo12.setText(data.getString("base_latitude"));
            textInfo13.setText(data.getString("base_longitude"));
            textInfo14.setText(data.getString("base_altitude"));

            // Commas become dots so a heading or speed written with a decimal comma still parses
            // with Float.valueOf in the guidance drawing.
            strHeading = data.getString("info4").replace(",", ".");
            strSpeed = data.getString("info6").replace(",", ".");

            fixString = data.getString("fix");
            textStatusMap1.setText("Status: " + fixString);
            textStatusMap.setText("Status: " + fixString);

            // Any exception in this block is logged and the rest of the block is skipped. Fields
            // already assigned keep their new values.
            try {
                latitude = AlUtility.GetDoubleFromStringLocalize(data.getString("latitude"));
                longitude = AlUtility.GetDoubleFromStringLocalize(data.getString("longitude"));
                altitude = AlUtility.GetDoubleFromStringLocalize(data.getString("infoAlt"));
                altitudeMsl = AlUtility.GetDoubleFromStringLocalize(data.getString("infoMslAlt"));
                if (latitude != 0 && longitude != 0 && altitude != 0) Log.d("S100", "LLA:" + latitude.toString() + ", " + longitude.toString() + ", " + altitude.toString());
                // After the first position, one GeoPoint is reused and moved in place.
                if (currentPoint != null) {
                    currentPoint.setCoords(latitude, longitude);
                } else {
                    currentPoint = new GeoPoint(latitude, longitude);
                }
                // The marker is always removed, but it is re-added and the map recentered at zoom
                // 21 only when no countdown is running. This lets a list click show its points for
                // a few seconds.
                map.getOverlays().remove(currentMarker);
                if (keepMapNoLiveCounter == 0) {
                    currentMarker.setPosition(currentPoint);
                    map.getOverlays().add(currentMarker);
                    mapController.setCenter(currentPoint);
                    mapController.setZoom(21.0);
                }
                // With a stakeout point selected, map1 is redrawn on every status from a two-point
                // list: the target first, the current position second.
                if (clickedPointIndex >= 0) {
                    List<Point> points = new ArrayList<>();
                    points.add(new Point(latitudes.get(clickedPointIndex), longitudes.get(clickedPointIndex), "0"));
                    points.add(new Point(latitude.toString(), longitude.toString(), "0"));
                    DrawSelectedPointAndCurrentLocationOnMap1(points);
                }
            } catch (Exception e) {
                Log.d("S100", e.getMessage());
            }
        String fixStatus = data.getString("fix");
        // In debug step 0, statuses with a usable fix are counted. The tenth stores the displayed
        // head strings (at most five decimals) as debug_lat and debug_lon, sets debug_mode_step to
        // 1 and ends the screen through RebootEsp32Task.
        if (optMode == 2 && debugModeStep == 0 && fixedCount < 10 &&
                (fixStatus.startsWith("GPS") || fixStatus.startsWith("DGPS") ||
                        fixStatus.startsWith("Fixed RTK") || fixStatus.startsWith("Float RTK"))) {
            if (++fixedCount == 10) {
                SharedPreferences.Editor editor = AlUtility.GetAppSharedPreferences().edit();
                editor.putString("debug_lat", strLatitude).putString("debug_lon", strLongitude).putInt("debug_mode_step", 1);
                editor.apply();
                new RebootEsp32Task().execute();
                strIsAlive = "no";
            }
        }
        // There are two chains. The first sets the text and image for Invalid, GPS and DGPS. The
        // second handles Fixed RTK and Float RTK and otherwise clears bIsRtkFixed, so bIsRtkFixed
        // is true only for "Fixed RTK". Any other status leaves the RTK text and image as they
        // were.
        if (fixStatus.startsWith("Invalid")) {
            sendNotification(0);
            bIsRtkFixed = false;
            textRtkStatus.setText(getResources().getString(R.string.rtk_status_invalid));
            imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.red));
        } else if (fixStatus.startsWith("GPS")) {
            sendNotification(1);
            bIsRtkFixed = false;
            textRtkStatus.setText(getResources().getString(R.string.rtk_status_gps));
            imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.red));
        } else if (fixStatus.startsWith("DGPS")) {
            sendNotification(2);
            bIsRtkFixed = false;
            textRtkStatus.setText(getResources().getString(R.string.rtk_status_dgps));
            imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.red));
        }
        if (fixStatus.startsWith("Fixed RTK")) {
            sendNotification(4);
            bIsRtkFixed = true;
            textRtkStatus.setText(getResources().getString(R.string.rtk_status_fixed));
            imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.green));
        } else if (fixStatus.startsWith("Float RTK")) {
            sendNotification(5);
            bIsRtkFixed = false;
            textRtkStatus.setText(getResources().getString(R.string.rtk_status_float));
            imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.orange));
        } else {
            bIsRtkFixed = false;
            sendNotification(0);
        }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SaveNMEAToFile = prefs.getBoolean("savenmeadata_rover", false);
        KeepScreenOn = prefs.getBoolean("keepscreenon", false);

        if (mIsBound) {
            if (outMessenger != null) {
                try {
                    // A bound and connected service also gets message 10 with the reply messenger.
                    Message msg = Message.obtain(null, 10, 0, 0);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {

                }
            }
        }
        if (KeepScreenOn) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Context ctx = this;
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(ctx);
        Configuration.getInstance().save(ctx, prefs1);
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        UpdateListOfSurveyFiles();
        // UpdateListOfGroupStakeout selects the newest CSV name again, so a stakeout file picked
        // earlier is replaced on every resume.
        UpdateListOfGroupStakeout();

        if (settings.getString("ssid", "").startsWith("S200")) {
            boolean checkAfterReturn = settings.getBoolean("is_peeking_rover", true);
            // Check if calibration was done.
            new CheckIfCalibrationIsDoneRealThingTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("textfix", textFix.getText().toString());
        outState.putString("textinfo1", textInfo1.getText().toString());
        outState.putString("latitude", textInfo2.getText().toString());
        outState.putString("longitude", textInfo3.getText().toString());
        outState.putString("textinfoAlt", textInfoAlt.getText().toString());
        outState.putString("textinfo4", textInfo4.getText().toString());
        outState.putString("textinfo5", textInfo5.getText().toString());
        outState.putString("textinfo6", textInfo6.getText().toString());
        outState.putString("base_latitude", textInfo12.getText().toString());
        outState.putString("base_longitude", textInfo13.getText().toString());
        outState.putString("base_altitude", textInfo14.getText().toString());
        outState.putString("connectbuttontext", btnService.getText().toString());
    }

    /**
     * The state is null on a fresh start. Otherwise it restores the strings saved in
     * onSaveInstanceState, including the service button label.
     */
    private void restoreMe(Bundle state) {
        if (state != null) {
            textFix.setText(state.getString("textfix"));
            textInfo1.setText(state.getString("textinfo1"));
            textInfo2.setText(state.getString("latitude"));
            textInfo3.setText(state.getString("longitude"));
            textInfoAlt.setText(state.getString("textinfoAlt"));
            textInfo4.setText(state.getString("textinfo4"));
            textInfo5.setText(state.getString("textinfo5"));
            textInfo6.setText(state.getString("textinfo6"));

            textInfo12.setText(state.getString("base_latitude"));
            textInfo13.setText(state.getString("base_longitude"));
            textInfo14.setText(state.getString("base_altitude"));

            btnService.setText(state.getString("connectbuttontext"));
        }
    }

    private void CheckIfServiceIsRunning() {
        if (NtripClientService.isRunning()) {
            doBindService();
        } else {
            btnService.setText("Connect");
        }
    }

    /**
     * bindService only requests the connection; the binder arrives later in onServiceConnected. So
     * outMessenger is non-null here only when an earlier connection set it, and the label switches
     * to the disconnect text before any connection exists.
     */
    void doBindService() {
        bindService(new Intent(this, NtripClientService.class), mConnection, Context.BIND_AUTO_CREATE);
        btnService.setText(getResources().getString(R.string.disconnect_server));
        mIsBound = true;
        if (outMessenger != null) {
            try {
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);

            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
    }

    /**
     * Copies bytes into the 1000-byte buffer and writes it out through SavePointChunk each time it
     * fills. The parameter shadows the field, so this.DataNMEAToSave is the buffer. Example: with
     * 990 bytes pending and a 30-byte line, 1020 is not below 1000, so 10 bytes fill the buffer,
     * it is written, and the other 20 go to its start. The test is strict, so data that would fill
     * the buffer exactly is also written at once.
     */
    private void SavePointToFileAppend(byte[] DataNMEAToSave) {
        int rest = DataNMEAToSave.length;
        int i = 0;
        while (true) {
            if ((DataNMEAToSaveIndex + (rest - i)) < MAX_FILE_LENGTH) {
                System.arraycopy(DataNMEAToSave, i, this.DataNMEAToSave, DataNMEAToSaveIndex, rest - i);
                DataNMEAToSaveIndex += rest - i;
                return;
            } else {
                int chunk = MAX_FILE_LENGTH - DataNMEAToSaveIndex;
                System.arraycopy(DataNMEAToSave, i, this.DataNMEAToSave, DataNMEAToSaveIndex, chunk);
                DataNMEAToSaveIndex += chunk;
                i += chunk;
                SavePointChunk();
            }
        }
    }

    /**
     * Writes the pending bytes to "S100_<group>.txt" in the POI folder, using the group name as
     * typed at write time (empty becomes "null"), then empties the buffer. It does nothing when no
     * bytes are pending.
     */
    private void SavePointChunk() {
        if (DataNMEAToSaveIndex > 0) {
            String groupName = editGroupName.getText().toString();
            String fileName = "S100_" + (groupName.isEmpty() ? "null" : groupName) + ".txt";
            AlUtility.SaveFileChunk(this, AlUtility.SpecFolder.POI, fileName, true, DataNMEAToSave, DataNMEAToSaveIndex);
            DataNMEAToSaveIndex = 0;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Removes the menu item with id 1 each time the menu is prepared.
        menu.removeItem(1);
        SaveNMEAToFile.booleanValue();
        return true;
    }

    /**
     * Sends the trimmed input as Bundle key "note" in message 9, but only when a service messenger
     * exists.
     */
    private void AskUserAboutNote() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Bundle bundle = new Bundle();
                bundle.putString("note", input.getText().toString().trim());
                if (outMessenger != null) {
                    try {
                        Message msg = Message.obtain(null, 9);
                        msg.replyTo = inMessenger;
                        msg.setData(bundle);
                        outMessenger.send(msg);
                    } catch (RemoteException e) {

                    }
                }
                Toast.makeText(getApplicationContext(), "Note Sent to Service", Toast.LENGTH_SHORT).show();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public boolean SetMuxToNullCommand() {
        System.out.println("===== SetMuxToNullCommand");
        int length = 5;
        byte[] BufferForData = new byte[5];
        // Command 0 is sent with a 5-byte zero-filled payload.
        Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(0, (byte) 0x01, length, BufferForData);
        Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);
        // Returns true without waiting for any reply.
        return true;
    }

    /**
     * Sends command 13 with an empty payload through Common.SendCommandToBt, keeps the busy dialog
     * up for 3 s, then finishes the activity. execute() queues AsyncTasks on one serial thread, so
     * this task starts only after a running GetAPointTask ends, which is why callers also set
     * strIsAlive to "no".
     */
    public class RebootEsp32Task extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... param) {
            startBusyDialog();
            System.out.println("=========Start RebootEsp32Task");

            byte[] BufferForData = new byte[0];
            Esp32Command.Esp32CommandData commandData = new Esp32Command.Esp32CommandData(13, (byte) 0x01, 0, BufferForData);
            responseList.clear();
            Common.SendCommandToBt(commandData.parameters, outMessenger, inMessenger);

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();
            finish();
        }
    }

    /**
     * Posts to the UI thread, so background tasks can call it. A failure to show the dialog is
     * only logged.
     */
    private void startBusyDialog() {
        try {
            runOnUiThread(() -> {
                if (progressBusy == null) {
                    progressBusy = CustomProgressDialog.createDialog(thisContext);
                }
                if (progressBusy != null) {
                    try {
                        progressBusy.show();
                    } catch (Exception e) {
                        Log.d("S100", e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            System.out.println("startBusyDialog error");
            e.printStackTrace();
        }
    }

    /**
     * Setting the field back to null makes the next startBusyDialog build a new dialog.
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
     * When bound, sends message 2 with the reply messenger and unbinds. In every case it resets
     * the position texts to the disconnected state and labels the button "Connect", which the
     * button handler treats as a request to start.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
        textFix.setText(getResources().getString(R.string.device_disconnected));
        textInfo1.setText("");
        textInfo2.setText("");
        textInfo3.setText("");
        textInfoAlt.setText("");
        textInfo4.setText("");
        textInfo5.setText("");
        textInfo6.setText("");
        textInfo12.setText("");
        textInfo13.setText("");
        textInfo14.setText("");
        btnService.setText("Connect");
        btnService.setVisibility(View.VISIBLE);
    }

    /**
     * Sets keepMapNoLiveCounter to the given number of seconds and lowers it once per second on a
     * background thread while UpdateStatusInfo reads it on the UI thread. For example, execute(5)
     * pauses live recentering for about five seconds. Because execute() queues tasks on one serial
     * thread, the countdown starts only after any task ahead of it ends.
     */
    public class CountDownKeepMapNotLiveTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... iSec) {
            keepMapNoLiveCounter = iSec[0];
            while (keepMapNoLiveCounter > 0) {
                System.out.println("Counter = " + keepMapNoLiveCounter);
                keepMapNoLiveCounter--;
                try {
                    Thread.sleep(1000);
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

    /**
     * A stakeout file row was tapped: remember its name, clear the point selection and reload the
     * point list.
     */
    @Override
    public void click3(View v) {
        clickedFileName = (String) v.getTag();
        clickedPointIndex = -1;
        UpdateListOfGroupStakeoutContent();
    }

    /**
     * A point row was tapped. Its view id is the point index and its tag the long-click flag. The
     * list is rebuilt at the current scroll position, and guidance to this point starts with the
     * next status.
     */
    @Override
    public void click4(View v) {
        clickedPointIndex = v.getId();
        wasLongClicked = (Boolean) v.getTag();
        scrollbarPosition = lvPoints.getFirstVisiblePosition();
        UpdateListOfGroupStakeoutContent();
    }

    /**
     * Same handling as click4; the Boolean tag on the view tells the adapter which kind of click
     * it was.
     */
    @Override
    public void longClick4(View v) {
        clickedPointIndex = v.getId();
        wasLongClicked = (Boolean) v.getTag();
        scrollbarPosition = lvPoints.getFirstVisiblePosition();
        UpdateListOfGroupStakeoutContent();
    }

    /**
     * Stores the bearing and distance from the current position to the selected point as the
     * offset. Later drawings move the current position by destinationPoint(distance, bearing), so
     * it lands on the selected point. For example, a point 3.2 m away at 45° stores 3.2 and 45.
     * This needs a known position and a selected point.
     */
    @Override
    public void setLocation4(View v) {
        GeoPoint geoPointTakeout = new GeoPoint(AlUtility.GetDoubleFromStringLocalize(latitudes.get(clickedPointIndex))
                , AlUtility.GetDoubleFromStringLocalize(longitudes.get(clickedPointIndex)));
        double offsetBearing = currentPoint.bearingTo(geoPointTakeout);
        double offsetDistance = currentPoint.distanceToAsDouble(geoPointTakeout);
        putDoubleOffsetBearing(offsetBearing);
        putDoubleOffsetDistance(offsetDistance);
        System.out.println("-----------------------------");
        System.out.println("offset distance = " + offsetDistance + ", offset bearing = " + offsetBearing);
    }

    /**
     * SharedPreferences has no double type, so the raw IEEE bits are stored as a long and decoded
     * with longBitsToDouble. The default 0L decodes to 0.0, which means no offset.
     */
    void putDoubleOffsetDistance(double value) {
        settings.edit().putLong("offset_distance", Double.doubleToRawLongBits(value)).apply();
    }

    void putDoubleOffsetBearing(double value) {
        settings.edit().putLong("offset_bearing", Double.doubleToRawLongBits(value)).apply();
    }

    double getDoubleOffsetDistance() {
        settings.getLong("offset_distance", 0);
        return Double.longBitsToDouble(settings.getLong("offset_distance", 0));
    }

    double getDoubleOffsetBearing() {
        return Double.longBitsToDouble(settings.getLong("offset_bearing", 0));
    }

    /**
     * Flips whether delete and forward controls are requested from the survey list adapter, then
     * rebuilds the list.
     */
    @Override
    public void longClick(View v) {
        System.out.println("===========Long click");
        bShowDeleteForward = !bShowDeleteForward;
        UpdateListOfSurveyFiles();
    }

    /**
     * The row's view id is its index into files. Setting the group name makes new points go to the
     * same file, and that file's points are drawn on map with live recentering paused for 5 s.
     */
    @Override
    public void click(View v) {
        int index = 0;
        try {
            index = v.getId();
        } catch (Exception e) {
            Log.d("S100", e.getMessage());
        }
        editGroupName.setText(files.get(index));
        try {
            List<Point> points = new ArrayList<>(GetPointsFromFile(files.get(index)));
            new CountDownKeepMapNotLiveTask().execute(5);
            DrawPointsOnMap(points);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("===========Click");
    }

    /**
     * Draws every point of clickedFileName plus the current position (the last element) on map1. A
     * null list means some latitude lay outside ±90; the alert for it finishes the screen when OK
     * is pressed. latitude and longitude must already be set by a status.
     */
    void DrawAllPointsOfSelectedStakeoutFile() {
        try {
            List<Point> points = GetPointsFromStakeoutFile(clickedFileName);
            if (points == null) {
                showAlertWithOkToFinish(getResources().getString(R.string.wrong_latitude),
                        getResources().getString(R.string.wrong_latitude_description));
                return;
            }
            List<Point> pointsToDraw = new ArrayList<>(points);
            new CountDownKeepMapNotLiveTask().execute(5);
            pointsToDraw.add(new Point(latitude.toString(), longitude.toString(), "0"));
            DrawPointsAndCurrentLocationOnMap1(pointsToDraw);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    MapView map1;

    /**
     * Parsed with Double.valueOf, which throws NumberFormatException on non-numbers. The stakeout
     * readers skip such rows before building a Point.
     */
    class Point{
        Double latitude;
        Double longitude;
        Double altitude;
        Point(String latitude_, String longitude_, String altitude_) {
            latitude = Double.valueOf(latitude_);
            longitude = Double.valueOf(longitude_);
            altitude = Double.valueOf(altitude_);
        }
    }

    /**
     * Replaces all overlays of map with one marker per point, which also removes the current
     * marker until a status re-adds it. It then zooms to the points' bounding box, widened by
     * 0.00001° (about 1.1 m of latitude) on each side so a single point still gives a box with
     * area.
     */
    void DrawPointsOnMap(List<Point> points) {
        Double latitudeAvg = 0.0;
        Double longitudeAvg = 0.0;
        List<Marker> startMarkers = new ArrayList<>();
        map.getOverlays().clear();
        Double minLongitude = 0.0, minLatitude = 0.0, maxLongitude = 0.0, maxLatitude = 0.0;
        int index = 0;
        for (Point point: points) {
            GeoPoint geoPointTakeout = new GeoPoint(point.latitude, point.longitude);
            Marker startMarker = new Marker(map);
            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            startMarker.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
            startMarker.setDraggable(false);
            startMarker.setPosition(geoPointTakeout);
            startMarkers.add(startMarker);
            latitudeAvg += point.latitude;
            longitudeAvg += point.longitude;
            if (index == 0) {
                maxLatitude = point.latitude;
                minLatitude = point.latitude;
                maxLongitude = point.longitude;
                minLongitude = point.longitude;
            } else {
                if (point.latitude > maxLatitude) maxLatitude = point.latitude;
                if (point.latitude < minLatitude) minLatitude = point.latitude;
                if (point.longitude > maxLongitude) maxLongitude = point.longitude;
                if (point.longitude < minLongitude) minLongitude = point.longitude;
            }
            index++;
        }
        latitudeAvg = latitudeAvg / startMarkers.size();
        longitudeAvg = longitudeAvg / startMarkers.size();
        GeoPoint geoPointTakeoutLast = new GeoPoint(latitudeAvg, longitudeAvg);
        final double epsilon = 0.00001;
        maxLatitude += epsilon;
        maxLongitude += epsilon;
        minLatitude -= epsilon;
        minLongitude -= epsilon;
        map.getOverlays().addAll(startMarkers);
        BoundingBox bb = new BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude);
        map.zoomToBoundingBox(bb, true);
    }
    /**
     * The last element is the current position. It is drawn, shifted by the stored offset, with
     * the current-marker icon and counted in the bounds at its shifted place. Other markers take
     * titles from names by the same index, so the points must keep the order in which the stakeout
     * file was read.
     */
    void DrawPointsAndCurrentLocationOnMap1(List<Point> points) {
        List<Marker> startMarkers = new ArrayList<>();
        map1.getOverlays().clear();
        double offsetDistance = getDoubleOffsetDistance();
        double offsetBearing = getDoubleOffsetBearing();
        Double minLongitude = 0.0, minLatitude = 0.0, maxLongitude = 0.0, maxLatitude = 0.0;
        int index = 0;
        for (Point point: points) {
            GeoPoint geoPointTakeout = new GeoPoint(point.latitude, point.longitude);
            if (index != points.size() - 1) {
                geoPointTakeout = new GeoPoint(point.latitude, point.longitude);
                Marker startMarker = new Marker(map1);
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                startMarker.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
                startMarker.setDraggable(false);
                startMarker.setPosition(geoPointTakeout);
                startMarker.setTitle(names.get(index));
                startMarkers.add(startMarker);
            } else {
                // The last point is the current location, shifted by the stored offset
                geoPointTakeout = new GeoPoint(point.latitude, point.longitude).destinationPoint(offsetDistance, offsetBearing);
                Marker startMarker = new Marker(map1);
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                startMarker.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
                startMarker.setDraggable(false);
                startMarker.setPosition(geoPointTakeout);
                startMarker.setTitle("Current");
                startMarkers.add(startMarker);
            }

            if (index == 0) {
                maxLatitude = point.latitude;
                minLatitude = point.latitude;
                maxLongitude = point.longitude;
                minLongitude = point.longitude;
            } else if (index == points.size() - 1) {
                // The bounds use the shifted position so the marker as drawn stays inside the
                // zoomed area.
                geoPointTakeout = new GeoPoint(point.latitude, point.longitude).destinationPoint(offsetDistance, offsetBearing);
                double latitudeTmp = geoPointTakeout.getLatitude();
                double longitudeTmp = geoPointTakeout.getLongitude();
                if (latitudeTmp > maxLatitude) maxLatitude = latitudeTmp;
                if (latitudeTmp < minLatitude) minLatitude = latitudeTmp;
                if (longitudeTmp > maxLongitude) maxLongitude = longitudeTmp;
                if (longitudeTmp < minLongitude) minLongitude = longitudeTmp;
            } else {
                if (point.latitude > maxLatitude) maxLatitude = point.latitude;
                if (point.latitude < minLatitude) minLatitude = point.latitude;
                if (point.longitude > maxLongitude) maxLongitude = point.longitude;
                if (point.longitude < minLongitude) minLongitude = point.longitude;
            }
            index++;
        }
        // Padding of 0.00003° is about 3.3 m of latitude. The distance text and the arrow are
        // reset because no single target is selected.
        final double epsilon = 0.00003;
        maxLatitude += epsilon;
        maxLongitude += epsilon;
        minLatitude -= epsilon;
        minLongitude -= epsilon;
        map1.getOverlays().addAll(startMarkers);
        BoundingBox bb = new BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude);
        map1.zoomToBoundingBox(bb, false);
        map1.zoomToBoundingBox(bb, false);

        textDistance.setText("");
        imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_no));
    }
    /**
     * True when the last guidance distance was under 1.6 m. It only changes the wording of the
     * distance label.
     */
    boolean bInZoomInMode;
    /**
     * Expects exactly two points, target first and current position second, as UpdateStatusInfo
     * builds them. The current position is shifted by the stored offset, then
     * android.location.Location gives the distance in meters and the bearing from it to the
     * target.
     */
    void DrawSelectedPointAndCurrentLocationOnMap1(List<Point> points) {
        GeoPoint geoPointTarget = new GeoPoint(0, 0);
        GeoPoint geoPointCurrent = new GeoPoint(0, 0);
        map1.getOverlays().clear();
        double offsetDistance = getDoubleOffsetDistance();
        double offsetBearing = getDoubleOffsetBearing();
        Double minLongitude = 0.0, minLatitude = 0.0, maxLongitude = 0.0, maxLatitude = 0.0;
        int index = 0;
        for (Point point: points) {
            if (index != points.size() - 1) {
                geoPointTarget = new GeoPoint(point.latitude, point.longitude);
            } else {
                geoPointCurrent = new GeoPoint(point.latitude, point.longitude).destinationPoint(offsetDistance, offsetBearing);
            }

            if (index == 0) {
                maxLatitude = point.latitude;
                minLatitude = point.latitude;
                maxLongitude = point.longitude;
                minLongitude = point.longitude;
            } else if (index == points.size() - 1) {
                geoPointCurrent = new GeoPoint(point.latitude, point.longitude).destinationPoint(offsetDistance, offsetBearing);
                double latitudeTmp = geoPointCurrent.getLatitude();
                double longitudeTmp = geoPointCurrent.getLongitude();
                if (latitudeTmp > maxLatitude) maxLatitude = latitudeTmp;
                if (latitudeTmp < minLatitude) minLatitude = latitudeTmp;
                if (longitudeTmp > maxLongitude) maxLongitude = longitudeTmp;
                if (longitudeTmp < minLongitude) minLongitude = longitudeTmp;
            } else {
                if (point.latitude > maxLatitude) maxLatitude = point.latitude;
                if (point.latitude < minLatitude) minLatitude = point.latitude;
                if (point.longitude > maxLongitude) maxLongitude = point.longitude;
                if (point.longitude < minLongitude) minLongitude = point.longitude;
            }
            index++;
        }
        // points.get(1) is the current position, shifted the same way as geoPointCurrent.
        GeoPoint geoPointSource = new GeoPoint(points.get(1).latitude, points.get(1).longitude).destinationPoint(offsetDistance, offsetBearing);
        Location locationSource = new Location("");
        locationSource.setLatitude(geoPointSource.getLatitude());
        locationSource.setLongitude(geoPointSource.getLongitude());
        Location locationTarget = new Location("");
        locationTarget.setLatitude(geoPointTarget.getLatitude());
        locationTarget.setLongitude(geoPointTarget.getLongitude());
        float distance = locationSource.distanceTo(locationTarget);
        // bearingTo returns −180 to 180 degrees east of true north; the value is normalised to
        // 0–360 below.
        float bearing = locationSource.bearingTo(locationTarget);

        float fHeading = Float.valueOf(strHeading);
        // When the speed text starts with "0.0 ", the heading is taken as 0, so the arrow shows
        // the absolute bearing instead of a direction relative to travel.
        if (strSpeed.startsWith("0.0 ")) fHeading = 0f;
        if (fHeading < 0) fHeading = fHeading + 360f;
        if (bearing < 0) bearing += 360f;
        // angle is the target's bearing relative to the heading, in the range 0–360. Example:
        // bearing 100° and heading 30° give 70°; a bearing of −10° first becomes 350°.
        float angle = bearing - fHeading;
        if (angle < 0) angle += 360f;
        System.out.println("Bearing to stakeout = " + bearing);
        System.out.println("Distance = " + distance);

        // Padding of 0.0001° is about 11 m of latitude, which keeps the target cross and heading
        // fan inside the view.
        final double epsilon = 0.00001 * 10;
        maxLatitude += epsilon;
        maxLongitude += epsilon;
        minLatitude -= epsilon;
        minLongitude -= epsilon;
        if (distance < 1.6) {
            bInZoomInMode = true;
        } else {
            bInZoomInMode = false;
        }
        BoundingBox bb = new BoundingBox(maxLatitude, maxLongitude, minLatitude, minLongitude);
        map1.zoomToBoundingBox(bb, true);

        // Size reference for the target cross and the heading fan
        double boxDistance = new GeoPoint(maxLatitude, minLongitude)
                .distanceToAsDouble(new GeoPoint(maxLatitude, maxLongitude));

        Polygon polygon1 = new Polygon(map1);
        Polygon polygon2 = new Polygon(map1);
        ArrayList<GeoPoint> cross1 = new ArrayList<>();
        ArrayList<GeoPoint> cross2 = new ArrayList<>();
        // Each cross arm reaches boxDistance/25 from the target, for example 2 m arms in a 50 m
        // wide box.
        double smallCrossDistance = boxDistance / 25;
        cross1.add(geoPointTarget.destinationPoint(smallCrossDistance, 0));
        cross1.add(geoPointTarget.destinationPoint(smallCrossDistance, 180));
        polygon1.setPoints(cross1);
        polygon1.getOutlinePaint().setColor(getResources().getColor(R.color.red));
        map1.getOverlays().add(polygon1);
        cross2.add(geoPointTarget.destinationPoint(smallCrossDistance, 90));
        cross2.add(geoPointTarget.destinationPoint(smallCrossDistance, 270));
        polygon2.setPoints(cross2);
        polygon2.getOutlinePaint().setColor(getResources().getColor(R.color.red));
        map1.getOverlays().add(polygon2);

        Polygon polygon3 = new Polygon(map1);
        ArrayList<GeoPoint> dotLine0 = new ArrayList<>();
        Polygon polygon4 = new Polygon(map1);
        ArrayList<GeoPoint> movingLine = new ArrayList<>();

        dotLine0.add(geoPointCurrent);
        // Builds a wedge from the current position and 20 rim points at boxDistance/15, at
        // bearings 340°, 342°, …, 358°, 0°, …, 18°; negative steps are shifted by 360.
        for (float i = -20; i < 20; i = i + 2) {
            float bearingi = i;
            if (i < 0) bearingi = i + 360;
            dotLine0.add(geoPointCurrent.destinationPoint(boxDistance / 15, bearingi));
        }
        polygon3.setPoints(dotLine0);
        polygon3.getOutlinePaint().setColor(getResources().getColor(R.color.colorBlue));
        map1.getOverlays().add(polygon3);
        // Straight line from the shifted current position to the target.
        movingLine.add(geoPointCurrent);
        movingLine.add(geoPointTarget);
        polygon4.setPoints(movingLine);
        map1.getOverlays().add(polygon4);

        if (bInZoomInMode) {
            textDistance.setText("Distance: " + String.format("%.3f", distance) + " m (Zoomed In) ");
        } else {
            textDistance.setText("Distance: " + String.format("%.3f", distance) + " m");
        }

        // Above 0.5 m the arrow follows the angle rounded to the nearest 45°. For example, 70/45 =
        // 1.56 rounds to 2 (moving_90), and 350/45 = 7.78 rounds to 8, which wraps to moving_0.
        // Closer than that, moving_no is shown.
        if (distance > 0.5) {
            int smallerAngle = Math.round(angle / 45f);
            switch (smallerAngle) {
                case 0:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_0));
                    break;
                case 1:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_45));
                    break;
                case 2:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_90));
                    break;
                case 3:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_135));
                    break;
                case 4:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_180));
                    break;
                case 5:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_225));
                    break;
                case 6:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_270));
                    break;
                case 7:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_315));
                    break;
                case 8:
                    imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_0));
                    break;
            }
        } else {
            imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_no));
        }

        // Under 0.2 m, each status vibrates for 90 ms and turns the distance text red.
        if (distance < 0.2) {
            setVibrate(90);
            textDistance.setTextColor(Color.RED);
        } else {
            textDistance.setTextColor(Color.BLACK);
        }

        getResources().getDisplayMetrics();
        // A scale bar is added after the other overlays, aligned to the bottom and offset 20 by
        // 160 pixels.
        ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(map1);
        myScaleBarOverlay.setCentred(false);
        myScaleBarOverlay.setAlignBottom(true);
        myScaleBarOverlay.setScaleBarOffset(20, 160);
        map1.getOverlays().add(myScaleBarOverlay);
        map1.setMultiTouchControls(false);
    }

    /**
     * Lists the POI folder, skips names starting with a dot, and keeps names longer than 8
     * characters that start with "S100_". It strips that prefix and the last four characters, so
     * "S100_Shape1.txt" becomes "Shape1". Names are sorted in reverse string order and paired with
     * their line counts, one line per saved point.
     */
    void UpdateListOfSurveyFiles() {
        AlUtility.AlQryFileList qryFileList = new AlUtility.AlQryFileList();
        AlUtility.GetDirFileList(this, AlUtility.SpecFolder.POI, qryFileList);
        List<String> files = new ArrayList<>();
        if (qryFileList.list != null) {
            for (String file: qryFileList.list) {
                if (!file.startsWith(".")) {
                    files.add(file);
                }
            }
        }
        this.files = new ArrayList<>();
        for (String file: files) {
            if (file.length() > 8 && file.startsWith("S100_")) this.files.add(file.substring(5, file.length() - 4));
        }
        Collections.sort(this.files, Collections.reverseOrder());
        List<String> pointCounts = new ArrayList<>();
        for (String file: this.files) {
            try {
                // FindLinesOfFile returns 0 for an unreadable file, so each name still gets a
                // count.
                pointCounts.add(FindLinesOfFile(file) + " points");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        CustomAdapter5 customAdapter5 = new CustomAdapter5(this, this.files.toArray(new String[this.files.size()]),
                pointCounts.toArray(new String[this.files.size()]), this, bShowDeleteForward);
        ListView listview = findViewById(R.id.lvGroup);
        listview.setAdapter(customAdapter5);
    }

    /**
     * Shows the alert_upload_csv layout with the given title and an OK button that only closes it,
     * unless another alert is already showing.
     */
    void showAlertUploadCsv(final String title, final String message) {
        runOnUiThread(() -> {
            if (alertDialog == null || !alertDialog.isShowing())
            {
                View v = LayoutInflater.from(thisContext).inflate(R.layout.alert_upload_csv, null);
                alertDialog = new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setView(v)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        })
                        .show();
            }
        });
    }

    void showAlertResetOffset(final String title) {
        runOnUiThread(() -> {
            if (alertDialog == null || !alertDialog.isShowing())
            {
                View v = LayoutInflater.from(thisContext).inflate(R.layout.alert_reset_offset, null);
                TextView textView = (TextView) v.findViewById(R.id.demo);
                // The span covers characters 0 to 10, all of "Demo Video", and links them to the
                // demo_link5 resource. LinkMovementMethod makes the span respond to taps.
                SpannableString s = new SpannableString("Demo Video");
                s.setSpan(new URLSpan(getResources().getString(R.string.demo_link5)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(s);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                alertDialog = new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setView(v)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        })
                        .show();
            }
        });
    }

    /**
     * Closes any busy dialog, then shows an OK-only alert. It does not use alertDialog or check
     * active.
     */
    void ShowAlertNoAskingBtState(final String title, final String message) {
        stopBusyDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                stopBusyDialog();
                new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        })
                        .show();
            }
        });
    }

    /**
     * Lists .csv files in the Stakeout folder, sorted by reverse string order, with line counts
     * that include header lines. When any exist, the first is selected and its points loaded; with
     * none, the detail panel is hidden.
     */
    void UpdateListOfGroupStakeout() {
        AlUtility.AlQryFileList qryFileList = new AlUtility.AlQryFileList();
        AlUtility.GetDirFileList(this, AlUtility.SpecFolder.Stakeout, qryFileList);
        List<String> files = new ArrayList<>();
        if (qryFileList.list != null) {
            for (String file: qryFileList.list) {
                if (!file.startsWith(".")) {
                    files.add(file);
                }
            }
        }
        // A list of its own: this.files is the survey list, which click() indexes.
        List<String> csvFiles = new ArrayList<>();
        for (String file: files) {
            if (file.endsWith(".csv")) csvFiles.add(file);
        }
        Collections.sort(csvFiles, Collections.reverseOrder());
        List<String> pointCounts = new ArrayList<>();
        for (String file: csvFiles) {
            try {
                pointCounts.add(FindLinesOfFileStakeout(file) + " points");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        CustomAdapter3 customAdapter3 = new CustomAdapter3(this, csvFiles.toArray(new String[csvFiles.size()]),
                pointCounts.toArray(new String[csvFiles.size()]), this, bShowDeleteForward);
        ListView listview = findViewById(R.id.lvStakeoutFiles);
        listview.setAdapter(customAdapter3);

        if (csvFiles.size() > 0) {
            clickedFileName = csvFiles.get(0);
            UpdateListOfGroupStakeoutContent();
        }

        if (csvFiles.size() == 0) {
            linearLayoutStakeoutDetails.setVisibility(View.GONE);
        } else {
            linearLayoutStakeoutDetails.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reloads names, longitudes and latitudes from clickedFileName, whose columns are name,
     * longitude, latitude. A line containing a semicolon is read as using decimal commas, so
     * "P1;121,5;24,3" becomes "P1,121.5,24.3".
     */
    void UpdateListOfGroupStakeoutContent() {
        try (BufferedReader br = new BufferedReader(new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.Stakeout, clickedFileName)))) {
            String line;
            this.names.clear(); this.longitudes.clear(); this.latitudes.clear();
            while((line = br.readLine())!=null){
                if (line.contains(";")) {
                    line = line.replace(",", ".").replace(";", ",");
                }
                String[] tokens = line.split(",");
                // Rows with fewer than three fields, or whose coordinates are not numbers (a
                // text header), are skipped. GetPointsFromStakeoutFile skips the same rows, so its
                // points stay index-aligned with names.
                if (tokens.length < 3) continue;
                try { Double.valueOf(tokens[1]); Double.valueOf(tokens[2]); } catch (NumberFormatException e) { continue; }
                this.names.add(tokens[0]); this.longitudes.add(tokens[1]); this.latitudes.add(tokens[2]);
            }
            System.out.println("");
        } catch (IOException e) {
            System.out.println(e.toString());
        }

        // Passes clickedPointIndex and wasLongClicked to the adapter so the rebuilt rows know the
        // current selection and click kind.
        CustomAdapter4 customAdapter4 = new CustomAdapter4(this, this.names.toArray(new String[this.names.size()]),
                this.latitudes.toArray(new String[this.latitudes.size()]), this.longitudes.toArray(new String[this.longitudes.size()]),
                this, bShowDeleteForward, clickedPointIndex, wasLongClicked);
        ListView listview = findViewById(R.id.lvPoints);
        listview.setAdapter(customAdapter4);
        if (scrollbarPosition >= 0) listview.setSelection(scrollbarPosition);
    }

    /**
     * Counts the lines of "S100_<name>.txt". A missing or unreadable file counts as 0, because the
     * catch inside handles every IOException from opening, reading and closing.
     */
    Integer FindLinesOfFile(String fileName) throws IOException {
        int lines = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, "S100_" + fileName + ".txt")))) {
            String line;
            while((line = br.readLine())!=null){
                lines++;
            }
        } catch (IOException e) {
            System.out.println(e.toString());
            return 0;
        }
        return lines;
    }

    /**
     * Same count for a file in the Stakeout folder, header lines included.
     */
    Integer FindLinesOfFileStakeout(String fileName) throws IOException {
        int lines = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.Stakeout, fileName)))) {
            String line;
            while((line = br.readLine())!=null){
                lines++;
            }
        } catch (IOException e) {
            System.out.println(e.toString());
            return 0;
        }
        return lines;
    }

    /**
     * Reads a survey file written by GetAPointTask. Fields 1, 2 and 3 are latitude, longitude and
     * height; field 0 is the group name and any later fields are the optional UTM part.
     */
    List<Point> GetPointsFromFile(String fileName) throws IOException {
        List<Point> points = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, "S100_" + fileName + ".txt")))) {
            String line;
            while((line = br.readLine())!=null){
                String[] tokens = line.split(",");
                points.add(new Point(tokens[1], tokens[2], tokens[3]));
            }
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        return points;
    }
    /**
     * Uses the same parsing and row skipping as UpdateListOfGroupStakeoutContent. It returns null
     * as soon as a latitude (third column) lies outside −90 to 90, for example in a file whose
     * coordinate columns are swapped. Point takes latitude first, so the two columns are passed in
     * reverse order.
     */
    List<Point> GetPointsFromStakeoutFile(String fileName) throws IOException {
        List<Point> points = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.Stakeout, fileName)))) {
            String line;
            while((line = br.readLine())!=null){
                if (line.contains(";")) {
                    line = line.replace(",", ".").replace(";", ",");
                }
                String[] tokens = line.split(",");
                if (tokens.length < 3) continue;
                try { Double.valueOf(tokens[1]); Double.valueOf(tokens[2]); } catch (NumberFormatException e) { continue; }
                if (Double.valueOf(tokens[2]) > 90.0 || Double.valueOf(tokens[2]) < -90.0) return null;
                points.add(new Point(tokens[2], tokens[1], "0"));
            }
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        return points;
    }

    /**
     * Inflates alert_calibration with the message text, and Cancel only closes it. The dialog is
     * kept in alertDialog so a calibration result of 1 can cancel it.
     */
    void showAlertClibration(final String title, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (alertDialog == null || !alertDialog.isShowing())
                {
                    View v = LayoutInflater.from(thisContext).inflate(R.layout.alert_calibration, null);
                    TextView textDetails = (TextView) v.findViewById(R.id.textDetails);
                    textDetails.setText(message);
                    alertDialog = new AlertDialog.Builder(thisContext)
                            .setIcon(R.drawable.bulb)
                            .setTitle(title)
                            .setView(v)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Shows an alert without buttons. It closes only when the user cancels it, or when it is
     * replaced in alertDialog.
     */
    void showNoButtonAlert(final String title, final String message)
    {
        runOnUiThread(() -> {
            if (NtripClientMainActivity.active) {
                if (alertDialog == null || !alertDialog.isShowing())
                {
                    alertDialog = new AlertDialog.Builder(thisContext)
                            .setIcon(R.drawable.bulb)
                            .setTitle(title)
                            .setMessage(message)
                            .show();
                }
            }
        });
    }

    void showAlert(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if (NtripClientMainActivity.active) {
                    if (alertDialog == null || !alertDialog.isShowing())
                    {
                        alertDialog = new AlertDialog.Builder(thisContext)
                                .setIcon(R.drawable.bulb)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    /**
     * OK finishes the activity. It is used for a rejected login and for a stakeout file with an
     * out-of-range latitude.
     */
    void showAlertWithOkToFinish(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if (NtripClientMainActivity.active) {
                    if (alertDialog == null || !alertDialog.isShowing())
                    {
                        alertDialog = new AlertDialog.Builder(thisContext)
                                .setIcon(R.drawable.bulb)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                    finish();
                                })
                                .show();
                    }
                }
            }
        });
    }

    /**
     * On OK, deletes the file and, on success, shows a toast and refreshes the survey list. A
     * failed delete leaves the list unchanged without a message.
     */
    void showAlertDeletingFile(final String title, final String message, final String fileName)
    {
        runOnUiThread(() -> {
            if (NtripClientMainActivity.active) {
                if (alertDialog == null || !alertDialog.isShowing())
                {
                    alertDialog = new AlertDialog.Builder(thisContext)
                            .setIcon(R.drawable.bulb)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                if (DeleteFile(fileName)) {
                                    Toast.makeText(this, "Log File Deleted", Toast.LENGTH_LONG).show();
                                    UpdateListOfSurveyFiles();
                                }
                            })
                            .setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
                            })
                            .show();
                }
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("===========STOP ");
        active = false;
    }

    @Override
    public void onBackPressed() {
        System.out.println("========Finish");
        new RebootEsp32Task().execute();
        strIsAlive = "no";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (KeepScreenOn) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        doUnbindService();
        this.stopService(new Intent(this, NtripClientService.class));
        LogMessage("Service Stopped");
    }

    private void LogMessage(String msg) {
    }
}
