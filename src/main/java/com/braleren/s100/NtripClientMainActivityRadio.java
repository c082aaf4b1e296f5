/*
 * Drives an Android activity that binds to NtripClientServiceRadio and exchanges Messenger
 * messages with it. Each status Bundle reaches UpdateStatusInfo through IncomingHandler on the
 * main thread. There it becomes text, RTK and tilt indicators, satellite SNR bar charts and
 * osmdroid markers, and it also refreshes the shared latitude, longitude, altitude, fixString and
 * argM fields that the AsyncTasks poll. In survey mode GetAPointTask waits for a steady fixed
 * solution and appends one line to an S100_<group>.txt file in the POI folder. In stakeout mode,
 * CSV points from the Stakeout folder are listed, and a chosen point is drawn against the live
 * position shifted by a stored offset. Back or the service button sends command 13 to the device,
 * stops the polling tasks and finishes; onDestroy unbinds and stops the service.
 */
package com.braleren.s100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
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
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.StorageUtils;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Implements the adapter callback interfaces, so taps on rows of the survey-file, stakeout-file
 * and stakeout-point lists land in the click, delete, forward and setLocation methods below.
 */
public class NtripClientMainActivityRadio extends Activity implements CustomAdapter2.Callback, CustomAdapter3.Callback, CustomAdapter4.Callback, CustomAdapter5.Callback {
	Button btnService, btnGetPoint, btnDrawAllStakeoutPoints, btnProjectList, btnManualSetLocation, btnApplyAsBase, btnUploadCsv, btnResetOffset;
    TextView textDebugInfo, textFix, textBaselineLength, textInfo1, textInfo2, textInfo3, textInfoAlt, textInfo4, textInfo5, textInfo6, textInfo12, textInfo13, textInfo14, textInfo2_1, textInfo3_1;
	TextView textRtkStatus, textStakeoutFile, textStatusMap, textStatusMap1, textTileCompensation, textDistance, textRtkAge, textImu0, textImu1, textImu2;
	TextView textTiltCompensation0, textTiltCompensation1;
    TextView tvRoverFileName;
    EditText editGroupName;
    ImageView imageScheme;
    ImageView imageTiltCompensation, imagePoleStable, imageRtkStatus, imageMovingDirect;
    /**
     * Reply channel handed to the service as msg.replyTo. IncomingHandler holds the activity only
     * through a WeakReference, so a message that arrives after the activity has been collected is
     * dropped.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler(this));
    MapView map, map1;
    LinearLayout linearLayoutSurvey, linearLayoutStakeout, llDataReceived, linearLayoutStakeoutDetails, layoutImu;
    private SharedPreferences settings;
    Context thisContext;
    boolean bStakeout, bChart1Initialized, bChart2Initialized, bChart3Initialized;
    private Boolean SaveNMEAToFile = false, KeepScreenOn = false;
    private Messenger outMessenger = null;
    AlertDialog alertDialog = null;
    /**
     * Codes stored in chartConstellations. BeiDou, GLONASS and Galileo share chart1 to chart3,
     * while GPS always has chartGps.
     */
    private final int CHART_CONSTELLATION_BD = 1, CHART_CONSTELLATION_GLONASS = 2, CHART_CONSTELLATION_GALIRIO = 3;
    /**
     * Order in which non-GPS constellations first asked to draw; index 0, 1 and 2 select chart1,
     * chart2 and chart3. Example: if GLONASS draws first and BeiDou second, GLONASS keeps chart1
     * and BeiDou chart2 for the activity's lifetime.
     */
    ArrayList<Integer> chartConstellations = new ArrayList<>();
    /**
     * active is set in onStart and cleared in onStop, and the alert helpers skip dialogs while it
     * is false. bCasterConnected is set by progress messages 18 and 4.
     */
    static boolean active, bCasterConnected;
    int optMode = 0;
    boolean exportUtm = false;
    boolean enableLogNmea = false;
    /**
     * Bar positions derived from running totals in IncomingHandler; see messages 18 and 4.
     */
    int progressBarRoverDataProgress = 0, progressBarDownloadProgress = 0;
    ProgressBar progressBarRoverData, progressBarDownload;
    TextView textviewRoverDataProgress, textviewDownloadProgress;
    private CustomProgressDialog progressBusy = null;
    /**
     * Last fix text from a status Bundle. GetAPointTask polls its prefix from a background thread.
     */
    String fixString = "";
    GeoPoint currentPoint = null;
    /**
     * Seconds left during which UpdateStatusInfo leaves the survey map alone instead of
     * re-centering it on the live marker; CountDownKeepMapNotLiveTask counts it down.
     */
    int keepMapNoLiveCounter = 0;
    IMapController mapController, mapController1;
    /**
     * Parallel lists filled by UpdateListOfGroupStakeoutContent from the chosen stakeout file.
     * Entry i of each list belongs to the same point, and clickedPointIndex indexes all three.
     */
    List<String> names = new ArrayList<String>(), latitudes = new ArrayList<String>(), longitudes = new ArrayList<String>();

    /**
     * One bar of an SNR chart. The id is kept as text so SortList can zero-pad it and the chart
     * update can blank it for a repeated id; snr is the bar height.
     */
    public static class IdAndSnr {
        String id;
        Integer snr;

        IdAndSnr(String id, Integer snr) {
            this.id = id;
            this.snr = snr;
        }
    }

    /**
     * argM holds the tilt-compensation flag from the last status that carried one, and argMOld
     * keeps the one before it. strHeading and strSpeed hold dot-decimal text that the stakeout
     * drawing parses.
     */
    String strHeading = "0", strSpeed = "0", argM = null, argMOld;
    ListView lvPoints;
    List<String> files;
    Boolean bIsRtkFixed = false;
    SwitchCompat switchSurveyStakeout;
	/**
	 * strIsAlive turns to "no" on Back or the service button; GetAPointTask and the calibration
	 * polling check it in order to stop. clickedFileName is the stakeout CSV whose points are
	 * listed.
	 */
	String strIsAlive = "yes", clickedFileName;
	Marker currentMarker, currentMarker1;
    Double latitude, longitude, altitude, altitudeMsl;
    /**
     * -1 means no stakeout point is chosen. While clickedPointIndex is 0 or more, every position
     * status redraws the guidance to that point. scrollbarPosition restores the point list's
     * scroll after a rebuild.
     */
    Integer clickedPointIndex = -1, scrollbarPosition = -1;
    Boolean wasLongClicked = false;

    @Override
    public void click(View view) {
        // The code treats the row's view id as its position and uses it to index files, in the
        // order UpdateListOfSurveyFiles built.
        int position = 0;
        try {
            position = view.getId();
        } catch (Exception e) {
            Log.d("S100", e.getMessage());
        }
        // Choosing a project puts its name in the group field, so the next collected point is
        // appended to that project's file.
        editGroupName.setText(files.get(position));
        try {
            List<Point> points = new ArrayList<>(GetPointsFromFile(files.get(position)));
            // Starts the countdown that keeps UpdateStatusInfo from re-centering the survey map
            // for about 5 s, so the drawn project stays in view.
            new CountDownKeepMapNotLiveTask().execute(5);
            // DrawPointsOnMap clears every overlay, including the live marker; UpdateStatusInfo
            // adds the marker back once the countdown reaches 0.
            DrawPointsOnMap(points);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("===========Click");
    }

    boolean bShowDeleteForward = false;

    @Override
    public void longClick(View view) {
        System.out.println("===========Long click");
        // A long press toggles the delete and forward buttons on every survey row. The list is
        // rebuilt so the new adapter picks up the flag.
        bShowDeleteForward = !bShowDeleteForward;
        UpdateListOfSurveyFiles();
    }

    @Override
    public void onDeleteFile(View view) {
        // The row's tag carries the full file name as listed in the POI folder, prefix and
        // extension included.
        String strFileNameToDelete = (String) view.getTag();
        showAlertDeletingFile("Delete File", "Is it okay to delete log file\n" + strFileNameToDelete + " ?", strFileNameToDelete);
    }

    @Override
    public void onForwardFile(View view) {
        String strFileNameToForward = (String) view.getTag();

        File txtfile = AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, strFileNameToForward);
        // The file is shared as a FileProvider content URI; the authority string has to match the
        // provider declared for the app.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.braleren.s100.fileprovider", txtfile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "S100 point collection");
        // substring(5, length - 4) drops the 5-character "S100_" prefix and the 4-character ".txt"
        // extension, so "S100_Shape1.txt" gives "Shape1". The tag must therefore be a full survey
        // file name.
        intent.putExtra(Intent.EXTRA_TEXT, "The attachment contains S100-collected points for project \"" + strFileNameToForward.substring(5, strFileNameToForward.length() - 4) + "\" .");
        startActivity(Intent.createChooser(intent, "Share to"));
    }

    /**
     * Tries three ways to remove a survey file from the POI folder and returns true on the first
     * that succeeds. A missing file, or an IOException while resolving the canonical path, gives
     * false.
     */
    public boolean DeleteFile(String strFileName) {
        File deleteItem = AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, strFileName);
        if (!deleteItem.exists()) return false;
        try {
            if (deleteItem.delete()) {
                return true;
            }
            // The second try goes through the canonical path, which resolves any symbolic links or
            // relative parts in the first File.
            if (deleteItem.getCanonicalFile().delete()) {
                return true;
            }
            // The last try passes the bare name to Context.deleteFile, which only reaches a file
            // of that name in the app's private files directory.
            if (getApplicationContext().deleteFile(deleteItem.getName())) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The last status Bundle that had a fix. The Apply As Base button copies its latitude,
     * longitude and altitude strings.
     */
    private Bundle savedStatus = new Bundle();
    /**
     * One list per constellation. Status messages fill each list one satellite at a time, and
     * SortList reorders it each time its chart is drawn.
     */
    ArrayList<IdAndSnr> idAndSnrsGps = new ArrayList<>(), idAndSnrsBd = new ArrayList<>(), idAndSnrsGlo = new ArrayList<>(), idAndSnrsGal = new ArrayList<>();

    public void UpdateStatusInfo(Bundle status) {
        // Bundle.getString gives null and getInt gives 0 for a missing key. A Bundle without "fix"
        // is a single chart command, and the tests below use those defaults to tell which
        // constellation it concerns.
        if (status.getString("fix") == null) {
            String clear_id_snr_gps = status.getString("clear_id_snr_gps");
            String draw_bar_chart_gps = status.getString("draw_bar_chart_gps");
            int id_gps = status.getInt("id_gps");
            int snr_gps = status.getInt("snr_gps");

            String clear_id_snr_bd = status.getString("clear_id_snr_bd");
            String draw_bar_chart_bd = status.getString("draw_bar_chart_bd");
            int id_bd = status.getInt("id_bd");
            int snr_bd = status.getInt("snr_bd");

            String clear_id_snr_glo = status.getString("clear_id_snr_glo");
            String draw_bar_chart_glo = status.getString("draw_bar_chart_glo");
            int id_glo = status.getInt("id_glo");
            int snr_glo = status.getInt("snr_glo");

            String clear_id_snr_gali = status.getString("clear_id_snr_gali");
            String draw_bar_chart_gali = status.getString("draw_bar_chart_gali");
            int id_gali = status.getInt("id_gali");
            int snr_gali = status.getInt("snr_gali");

            // Constellations are tried in the order GPS, BeiDou, GLONASS, and a chart message with
            // none of their keys falls to the Galileo branch. Within a branch, "clear" empties the
            // list, "draw" renders it, and otherwise a non-zero id adds one satellite.
            if (!(clear_id_snr_gps == null && draw_bar_chart_gps == null && id_gps == 0 && snr_gps == 0)) {
                clear_id_snr_gps = status.getString("clear_id_snr_gps");
                draw_bar_chart_gps = status.getString("draw_bar_chart_gps");
                if (clear_id_snr_gps != null && clear_id_snr_gps.equals("yes")) {
                    idAndSnrsGps.clear();
                } else if (draw_bar_chart_gps != null && draw_bar_chart_gps.equals("yes")) {
                    UpdateChartGps();
                } else {

                    id_gps = status.getInt("id_gps");
                    snr_gps = status.getInt("snr_gps");
                    if (id_gps != 0) {
                        // An id of 0 is skipped, because 0 is also what a missing key reads as.
                        AddChartDataGps(id_gps, snr_gps);
                    }
                }
            } else if (!(clear_id_snr_bd == null && draw_bar_chart_bd == null && id_bd == 0 && snr_bd == 0)) {
                clear_id_snr_bd = status.getString("clear_id_snr_bd");
                draw_bar_chart_bd = status.getString("draw_bar_chart_bd");
                if (clear_id_snr_bd != null && clear_id_snr_bd.equals("yes")) {
                    idAndSnrsBd.clear();
                } else if (draw_bar_chart_bd != null && draw_bar_chart_bd.equals("yes")) {
                    // The first draw request from a constellation claims the next free slot. That
                    // slot's chart is set up once and is redrawn on every later request; the
                    // GLONASS and Galileo branches follow the same steps.
                    if (!chartConstellations.contains(CHART_CONSTELLATION_BD)) {
                        chartConstellations.add(CHART_CONSTELLATION_BD);
                    }
                    if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 0) {
                        if (!bChart1Initialized) {
                            InitChart1();
                        }
                        UpdateChart1();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 1) {
                        if (!bChart2Initialized) {
                            InitChart2();
                        }
                        UpdateChart2();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 2) {
                        if (!bChart3Initialized) {
                            InitChart3();
                        }
                        UpdateChart3();
                    }
                } else {

                    id_bd = status.getInt("id_bd");
                    snr_bd = status.getInt("snr_bd");
                    if (id_bd != 0) {
                        AddChartDataBd(id_bd, snr_bd);
                    }
                }
            } else if (!(clear_id_snr_glo == null && draw_bar_chart_glo == null && id_glo == 0 && snr_glo == 0)) {
                clear_id_snr_glo = status.getString("clear_id_snr_glo");
                draw_bar_chart_glo = status.getString("draw_bar_chart_glo");
                if (clear_id_snr_glo != null && clear_id_snr_glo.equals("yes")) {
                    idAndSnrsGlo.clear();
                } else if (draw_bar_chart_glo != null && draw_bar_chart_glo.equals("yes")) {
                    if (!chartConstellations.contains(CHART_CONSTELLATION_GLONASS)) {
                        chartConstellations.add(CHART_CONSTELLATION_GLONASS);
                    }
                    if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 0) {
                        if (!bChart1Initialized) {
                            InitChart1();
                        }
                        UpdateChart1();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 1) {
                        if (!bChart2Initialized) {
                            InitChart2();
                        }
                        UpdateChart2();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 2) {
                        if (!bChart3Initialized) {
                            InitChart3();
                        }
                        UpdateChart3();
                    }
                } else {

                    id_glo = status.getInt("id_glo");
                    snr_glo = status.getInt("snr_glo");
                    if (id_glo != 0) {
                        AddChartDataGlo(id_glo, snr_glo);
                    }
                }
            } else {
                clear_id_snr_gali = status.getString("clear_id_snr_gali");
                draw_bar_chart_gali = status.getString("draw_bar_chart_gali");
                if (clear_id_snr_gali != null && clear_id_snr_gali.equals("yes")) {
                    idAndSnrsGal.clear();
                } else if (draw_bar_chart_gali != null && draw_bar_chart_gali.equals("yes")) {
                    if (!chartConstellations.contains(CHART_CONSTELLATION_GALIRIO)) {
                        chartConstellations.add(CHART_CONSTELLATION_GALIRIO);
                    }
                    if (chartConstellations.indexOf(CHART_CONSTELLATION_GALIRIO) == 0) {
                        if (!bChart1Initialized) {
                            InitChart1();
                        }
                        UpdateChart1();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GALIRIO) == 1) {
                        if (!bChart2Initialized) {
                            InitChart2();
                        }
                        UpdateChart2();
                    } else if (chartConstellations.indexOf(CHART_CONSTELLATION_GALIRIO) == 2) {
                        if (!bChart3Initialized) {
                            InitChart3();
                        }
                        UpdateChart3();
                    }
                } else {

                    id_gali = status.getInt("id_gali");
                    snr_gali = status.getInt("snr_gali");
                    if (id_gali != 0) {
                        AddChartDataGal(id_gali, snr_gali);
                    }
                }
            }
        } else {
            // Apply As Base is enabled only for the exact text "Fixed RTK", while the RTK label
            // below accepts any text that starts with it.
            btnApplyAsBase.setEnabled(status.getString("fix").equals("Fixed RTK"));
            // The whole Bundle is kept, so an Apply As Base click copies the coordinates of the
            // latest status instead of the shortened text in the views.
            savedStatus = status;

            // A login failure reported in info1 opens a dialog whose OK button finishes the
            // activity.
            if (status.getString("info1").contains("Bad username")) {
                showAlertWithOkToFinish(getResources().getString(R.string.invalid_login), getResources().getString(R.string.correct_login));
            }

            if (status.getString("debug_info") != null) {
                textDebugInfo.setText(status.getString("debug_info"));
            }

            // keep the previous value
            if (argM != null) {
                argMOld = argM;
            }
            argM = status.getString("argM");
            if (argM != null) {
                // Only the first character counts: "O" marks tilt compensation as valid and "X" as
                // invalid. Any other value leaves the label and icon as they were.
                if (argM.startsWith("O")) {
                    textTileCompensation.setText(getResources().getString(R.string.tilt_compensation_valid));
                    imageTiltCompensation.setBackground(getResources().getDrawable(R.drawable.green));
                } else if (argM.startsWith("X")) {
                    textTileCompensation.setText(getResources().getString(R.string.tilt_compensation_invalid));
                    imageTiltCompensation.setBackground(getResources().getDrawable(R.drawable.red));
                }
            }

            String argN = status.getString("argN");

            if (argN != null) {
                // A value of "0" flips the red pole icon between shown and hidden on each status,
                // so it blinks at the status rate. Values "1" to "3" show it steadily in red,
                // orange or green.
                if (argN.startsWith("0")) {
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.red));
                    if (imagePoleStable.getVisibility() == View.VISIBLE) {
                        imagePoleStable.setVisibility(View.GONE);
                    } else {
                        imagePoleStable.setVisibility(View.VISIBLE);
                    }
                } else if (argN.startsWith("1")) {
                    imagePoleStable.setVisibility(View.VISIBLE);
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.red));
                } else if (argN.startsWith("2")) {
                    imagePoleStable.setVisibility(View.VISIBLE);
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.orange));
                } else if (argN.startsWith("3")) {
                    imagePoleStable.setVisibility(View.VISIBLE);
                    imagePoleStable.setBackground(getResources().getDrawable(R.drawable.green));
                }
            }

            textImu0.setText(status.getString("argImu0"));
            textImu1.setText(status.getString("argImu1"));
            textImu2.setText(status.getString("argImu2"));

            textFix.setText(status.getString("fix"));
            textRtkAge.setText(status.getString("rtk_age"));
            textBaselineLength.setText(status.getString("baseline_length"));
            textInfo1.setText(status.getString("info1"));
            String info2 = status.getString("latitude");
            String info2_1 = "";
            // Coordinates are split after the fifth decimal so the last digits appear in their own
            // view. Example: "25.0123456789" has its dot at 2 and a length of 13, which is at
            // least 8, so textInfo2 gets "25.01234" and textInfo2_1 gets "56789". A shorter text
            // is shown whole.
            if (info2 != null && info2.contains(".")) {
                int dotPos = info2.indexOf(".");
                if (info2.length() >= dotPos + 6) {
                    info2 = status.getString("latitude").substring(0, dotPos + 6);
                    info2_1 = status.getString("latitude").substring(dotPos + 6);
                }
            }
            textInfo2.setText(info2);
            textInfo2_1.setText(info2_1);
            String info3 = status.getString("longitude");
            String info3_1 = "";
            if (info3 != null && info3.contains(".")) {
                int dotPos = info3.indexOf(".");
                if (info3.length() >= dotPos + 6) {
                    info3 = status.getString("longitude").substring(0, dotPos + 6);
                    info3_1 = status.getString("longitude").substring(dotPos + 6);
                }
            }
            textInfo3.setText(info3);
            textInfo3_1.setText(info3_1);
            textInfoAlt.setText(status.getString("infoAlt"));
            textInfo4.setText(status.getString("info4"));
            textInfo5.setText(status.getString("info5"));
            textInfo6.setText(status.getString("info6"));
            textInfo12.setText(status.getString("base_latitude"));
            textInfo13.setText(status.getString("base_longitude"));
            textInfo14.setText(status.getString("base_altitude"));
            // Decimal commas become dots so that Float.valueOf can read the heading, and the speed
            // prefix test matches, in DrawSelectedPointAndCurrentLocationOnMap1.
            strHeading = status.getString("info4").replace(",", ".");
            strSpeed = status.getString("info6").replace(",", ".");

            fixString = status.getString("fix");

            textStatusMap1.setText("Status: " + fixString);
            textStatusMap.setText("Status: " + fixString);

            try {
                // Any exception in this block is caught below. That skips the rest of the map
                // update for this status but keeps the text already set.
                latitude = AlUtility.GetDoubleFromStringLocalize(status.getString("latitude"));
                longitude = AlUtility.GetDoubleFromStringLocalize(status.getString("longitude"));

                altitude = AlUtility.GetDoubleFromStringLocalize(status.getString("infoAlt"));
                altitudeMsl = AlUtility.GetDoubleFromStringLocalize(status.getString("infoMslAlt"));
                if (latitude != 0.0 && longitude != 0.0 && altitude != 0.0) {
                    Log.d("S100", "LLA:" + latitude.toString() + ", " + longitude.toString() + ", " + altitude.toString());
                }
                // Once created, the GeoPoint is reused, so the live marker and setLocation4 work
                // with the same object.
                if (currentPoint != null) {
                    currentPoint.setCoords(latitude, longitude);
                } else {
                    currentPoint = new GeoPoint(latitude, longitude);
                }

                // The live marker is removed every time and added back only when the countdown is
                // 0. After a project is drawn, the map keeps showing it until the countdown ends.
                map.getOverlays().remove(currentMarker);
                if (keepMapNoLiveCounter == 0) {
                    currentMarker.setPosition(currentPoint);
                    map.getOverlays().add(currentMarker);
                    mapController.setCenter(currentPoint);
                    mapController.setZoom(21d);
                }

                // With a stakeout point chosen, every position status redraws the guidance.
                // DrawSelectedPointAndCurrentLocationOnMap1 expects exactly this order: the target
                // first and the live position last.
                if (clickedPointIndex >= 0) {
                    List<Point> points = new ArrayList<>();
                    points.add(new Point(latitudes.get(clickedPointIndex), longitudes.get(clickedPointIndex), "0"));
                    points.add(new Point(latitude.toString(), longitude.toString(), "0"));
                    DrawSelectedPointAndCurrentLocationOnMap1(points);
                }

            } catch (Exception e) {
                Log.d("S100", e.getMessage());
            }

            // Two chains run one after the other: the first covers Invalid, GPS and DGPS, the
            // second Fixed and Float RTK. For the first three, the second chain's else also runs
            // and sends notification 0 again, while the label and red icon set here stay.
            String rtkFixStatus = status.getString("fix");
            if (rtkFixStatus.startsWith("Invalid")) {
                sendNotification(0);
                bIsRtkFixed = false;
                textRtkStatus.setText(getResources().getString(R.string.rtk_status_invalid));
                imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.red));
            } else if (rtkFixStatus.startsWith("GPS")) {
                sendNotification(1);
                bIsRtkFixed = false;
                textRtkStatus.setText(getResources().getString(R.string.rtk_status_gps));
                imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.red));
            } else if (rtkFixStatus.startsWith("DGPS")) {
                sendNotification(2);
                bIsRtkFixed = false;
                textRtkStatus.setText(getResources().getString(R.string.rtk_status_dgps));
                imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.red));
            }

            // bIsRtkFixed is true only in this branch, and the calibration polling waits on it.
            if (rtkFixStatus.startsWith("Fixed RTK")) {
                sendNotification(4);
                bIsRtkFixed = true;
                textRtkStatus.setText(getResources().getString(R.string.rtk_status_fixed));
                imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.green));
            } else if (rtkFixStatus.startsWith("Float RTK")) {
                sendNotification(5);
                bIsRtkFixed = false;
                textRtkStatus.setText(getResources().getString(R.string.rtk_status_float));
                imageRtkStatus.setBackground(getResources().getDrawable(R.drawable.orange));
            } else {
                sendNotification(0);
                bIsRtkFixed = false;
            }
        }
    }

    /**
     * chartGps always shows GPS. chart1 to chart3 show whichever constellation holds their slot in
     * chartConstellations.
     */
    private BarChart chartGps, chart1, chart2, chart3;

    /**
     * Maps an x-axis index to the GPS satellite id at that position; the index must be below
     * idAndSnrsGps.size().
     */
    public class MyCustomXAxisValueFormatter implements XAxisValueFormatter {
        @Override
        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            return idAndSnrsGps.get(index).id;
        }
    }

    MyCustomXAxisValueFormatter myCustomXAxisValueFormatter;

    /**
     * Fixed axes keep the bars from rescaling between updates. SNR runs from 0 to 52 on the left
     * axis, and x runs from -6 to 110, which holds bars at 0, 6, ..., 108, that is 19 satellites;
     * a 20th bar would sit at 114, past the maximum. Built-in x labels are off because the labels
     * go to BarChartCustomRenderer.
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
        XAxis xl = chartGps.getXAxis();
        xl.setDrawGridLines(false);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextSize(14);
        xl.setAxisMinimum(-6);
        xl.setAxisMaximum(110);
        xl.setDrawLabels(false);
        xl.setLabelRotationAngle(45f);

        chartGps.getDescription().setText("GPS");
        chartGps.getDescription().setTextSize(20);
    }

    /**
     * Same setup as InitChartGps, but the chart is also made visible and titled after the
     * constellation in slot 0. It can run only once that slot is filled, because of
     * chartConstellations.get(0), and it sets bChart1Initialized so it runs once.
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
        XAxis xl = chart1.getXAxis();
        xl.setDrawGridLines(false);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextSize(14);
        xl.setAxisMinimum(-6);
        xl.setAxisMaximum(110);
        xl.setDrawLabels(false);
        xl.setLabelRotationAngle(45f);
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
        }
        chart1.getDescription().setTextSize(20);
        bChart1Initialized = true;
    }

    /**
     * Slot 1 counterpart of InitChart1; chartConstellations must hold at least two entries.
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
        XAxis xl = chart2.getXAxis();
        xl.setDrawGridLines(false);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextSize(14);
        xl.setAxisMinimum(-6);
        xl.setAxisMaximum(110);
        xl.setDrawLabels(false);
        xl.setLabelRotationAngle(45f);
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
        }
        chart2.getDescription().setTextSize(20);
        bChart2Initialized = true;
    }

    /**
     * Slot 2 counterpart of InitChart1; chartConstellations must hold three entries.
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
        XAxis xl = chart3.getXAxis();
        xl.setDrawGridLines(false);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextSize(14);
        xl.setAxisMinimum(-6);
        xl.setAxisMaximum(110);
        xl.setDrawLabels(false);
        xl.setLabelRotationAngle(45f);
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
        }
        chart3.getDescription().setTextSize(20);
        bChart3Initialized = true;
    }

    /**
     * Rebuilds the GPS bars from idAndSnrsGps. The list is sorted by id, and bar k sits at x = 6k
     * with a width of 5, leaving a gap of 1, with the SNR as its height. Example: three satellites
     * give bars at 0, 6 and 12.
     */
    void UpdateChartGps() {
        chartGps.invalidate();
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        idAndSnrsGps = SortList(idAndSnrsGps);

        int[] gpsBarColors = new int[idAndSnrsGps.size()];
        int k = 0;
        for (IdAndSnr item : idAndSnrsGps) {
            yVals.add(new BarEntry(k * 6, item.snr));

            // A bar whose id equals the previous bar's id gets an empty label and the lighter
            // colour, so repeated ids read as one group. The blank is written into the stored
            // item, so later sorts see an empty id.
            if (k > 0 && item.id.equals(idAndSnrsGps.get(k - 1).id)) {
                item.id = "";
                gpsBarColors[k] = getResources().getColor(R.color.colorGpsBarLight);
            } else {
                gpsBarColors[k] = getResources().getColor(R.color.colorGpsBar);
            }
            labels.add(item.id);
            k++;
        }

        BarDataSet barDataSet = new BarDataSet(yVals, "GPS");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(gpsBarColors);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5f);

        // A new renderer is built on each update because it receives this update's label list.
        chartGps.setRenderer(new BarChartCustomRenderer(chartGps, chartGps.getAnimator(), chartGps.getViewPortHandler(), labels, this));
        chartGps.setData(data);
    }

    /**
     * Draws the constellation that holds slot 0 with the same layout as UpdateChartGps, choosing
     * the list and colour pair from the slot's code.
     */
    void UpdateChart1() {
        chart1.invalidate();
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        int[] barColors;
        if (chartConstellations.get(0) == CHART_CONSTELLATION_BD) {
            idAndSnrsBd = SortList(idAndSnrsBd);

            barColors = new int[idAndSnrsBd.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsBd) {
                yVals.add(new BarEntry(k * 6, item.snr));


                if (k > 0 && item.id.equals(idAndSnrsBd.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorBdBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorBdBar);
                }
                labels.add(item.id);
                k++;
            }
        } else if (chartConstellations.get(0) == CHART_CONSTELLATION_GLONASS){
            idAndSnrsGlo = SortList(idAndSnrsGlo);
            barColors = new int[idAndSnrsGlo.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsGlo) {
                yVals.add(new BarEntry(k * 6, item.snr));


                if (k > 0 && item.id.equals(idAndSnrsGlo.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorGlBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorGlBar);
                }
                labels.add(item.id);
                k++;
            }
        } else if (chartConstellations.get(0) == CHART_CONSTELLATION_GALIRIO){
            idAndSnrsGal = SortList(idAndSnrsGal);
            barColors = new int[idAndSnrsGal.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsGal) {
                yVals.add(new BarEntry(k * 6, item.snr));


                if (k > 0 && item.id.equals(idAndSnrsGal.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorGaBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorGaBar);
                }
                labels.add(item.id);
                k++;
            }
        } else {
            barColors = null;
        }

        chart1.setRenderer(new BarChartCustomRenderer(chart1, chart1.getAnimator(), chart1.getViewPortHandler(), labels, this));

        BarDataSet barDataSet = new BarDataSet(yVals, "");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(barColors);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5f);

        chart1.setData(data);
    }

    /**
     * Slot 1 counterpart of UpdateChart1.
     */
    void UpdateChart2() {
        chart2.invalidate();
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        int[] barColors = null;
        if (chartConstellations.get(1) == CHART_CONSTELLATION_BD) {

            idAndSnrsBd = SortList(idAndSnrsBd);

            barColors = new int[idAndSnrsBd.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsBd) {
                yVals.add(new BarEntry(k * 6, item.snr));

                if (k > 0 && item.id.equals(idAndSnrsBd.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorBdBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorBdBar);
                }
                labels.add(item.id);
                k++;
            }
        } else if (chartConstellations.get(1) == CHART_CONSTELLATION_GLONASS){
            idAndSnrsGlo = SortList(idAndSnrsGlo);
            barColors = new int[idAndSnrsGlo.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsGlo) {
                yVals.add(new BarEntry(k * 6, item.snr));

                if (k > 0 && item.id.equals(idAndSnrsGlo.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorGlBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorGlBar);
                }
                labels.add(item.id);
                k++;
            }
        } else if (chartConstellations.get(1) == CHART_CONSTELLATION_GALIRIO){
            idAndSnrsGal = SortList(idAndSnrsGal);
            barColors = new int[idAndSnrsGal.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsGal) {
                yVals.add(new BarEntry(k * 6, item.snr));

                if (k > 0 && item.id.equals(idAndSnrsGal.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorGaBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorGaBar);
                }
                labels.add(item.id);
                k++;
            }
        }

        BarDataSet barDataSet = new BarDataSet(yVals, "");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(barColors);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5f);

        chart2.setRenderer(new BarChartCustomRenderer(chart2, chart2.getAnimator(), chart2.getViewPortHandler(), labels, this));
        chart2.setData(data);
    }

    /**
     * Slot 2 counterpart of UpdateChart1.
     */
    void UpdateChart3() {
        chart3.invalidate();
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        int[] barColors = null;
        if (chartConstellations.get(2) == CHART_CONSTELLATION_BD) {
            idAndSnrsBd = SortList(idAndSnrsBd);

            barColors = new int[idAndSnrsBd.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsBd) {
                yVals.add(new BarEntry(k * 6, item.snr));

                if (k > 0 && item.id.equals(idAndSnrsBd.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorBdBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorBdBar);
                }
                labels.add(item.id);
                k++;
            }
        } else if (chartConstellations.get(2) == CHART_CONSTELLATION_GLONASS){
            idAndSnrsGlo = SortList(idAndSnrsGlo);
            barColors = new int[idAndSnrsGlo.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsGlo) {
                yVals.add(new BarEntry(k * 6, item.snr));

                if (k > 0 && item.id.equals(idAndSnrsGlo.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorGlBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorGlBar);
                }
                labels.add(item.id);
                k++;
            }
        } else if (chartConstellations.get(2) == CHART_CONSTELLATION_GALIRIO){
            idAndSnrsGal = SortList(idAndSnrsGal);
            barColors = new int[idAndSnrsGal.size()];
            int k = 0;
            for (IdAndSnr item : idAndSnrsGal) {
                yVals.add(new BarEntry(k * 6, item.snr));

                if (k > 0 && item.id.equals(idAndSnrsGal.get(k - 1).id)) {
                    item.id = "";
                    barColors[k] = getResources().getColor(R.color.colorGaBarLight);
                } else {
                    barColors[k] = getResources().getColor(R.color.colorGaBar);
                }
                labels.add(item.id);
                k++;
            }
        }

        BarDataSet barDataSet = new BarDataSet(yVals, "");
        barDataSet.setDrawIcons(false);
        barDataSet.setColors(barColors);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5f);

        chart3.setRenderer(new BarChartCustomRenderer(chart3, chart3.getAnimator(), chart3.getViewPortHandler(), labels, this));
        chart3.setData(data);
    }


    /**
     * Returns the items ordered by their id text. Ids below 10 first get a leading zero, written
     * into the items themselves, so the text sort follows numeric order: "5", "12", "3" become
     * "05", "12", "03" and sort to "03", "05", "12".
     */
    private ArrayList<IdAndSnr> SortList(ArrayList<IdAndSnr> list) {
        ArrayList<IdAndSnr> unsorted = new ArrayList<>(list); //Set to work with;
        ArrayList<IdAndSnr> newOrder = new ArrayList<>(); //Set to return.

        ArrayList<String> ids = new ArrayList<>();
        for (IdAndSnr item : unsorted) {
            // The emptiness test skips ids blanked by an earlier chart draw, which then sort ahead
            // of all others.
            if (!item.id.isEmpty() && Integer.valueOf(item.id) < 10) {
                item.id = "0" + item.id;
            }
            ids.add(item.id);
        }
        Collections.sort(ids);


        String prevId = "";
        // The first occurrence of an id in the sorted list takes the earliest item with that id;
        // an occurrence that repeats the previous id takes the latest matching item instead.
        // Example: items A(07) then B(07) give A for the first "07" and B for the second.
        for(String id: ids) {
            for (IdAndSnr item : unsorted) {
                if (id.equals(item.id)) {
                    // satellites with the same id
                    if (prevId.equals(id)) {
                        // the first one was already added, so take the last match in the original order
                        for (int k = unsorted.size() - 1; k >= 0; k--) {
                            if (id.equals(unsorted.get(k).id)) {
                                newOrder.add(unsorted.get(k));
                                break;
                            }
                        }
                    } else {
                        newOrder.add(item);
                    }
                    break;
                }
            }
            prevId = id;
        }

        return newOrder;
    }

    /**
     * Each of these adders appends one satellite, turning the id into text so SortList can pad it.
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

    public void sendNotification(int status) {
    }

    private void LogMessage(String msg) {
    }

    /**
     * Runs when the service reports that its thread ended (message 0). It unbinds, which sends
     * message 2 and resets the status views, and then stops the service.
     */
    void informOfServiceThreadSuicide() {
        doUnbindService();
        // Shut down the server
        stopService(new Intent(this, NtripClientServiceRadio.class));
        LogMessage("Service Stopped");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid reads this configuration when a MapView is created, so the user agent, storage
        // paths and preferences are set before setContentView inflates the maps.
        IConfigurationProvider osmConf = Configuration.getInstance();
        osmConf.setUserAgentValue("com.braleren.s100");
        osmConf.setOsmdroidBasePath(StorageUtils.getStorage());
        osmConf.setOsmdroidTileCache(StorageUtils.getStorage());
        Context context = getApplicationContext();
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));

        setContentView(R.layout.main);
        setTitle(R.string.ntrip_client);

        imageScheme = (ImageView) findViewById(R.id.imageScheme);
        imageScheme.setBackground(getResources().getDrawable(R.drawable.rover_usb_radio_img));

        editGroupName = (EditText) findViewById(R.id.editGroupName);
        // Both settings here and settingsP below open the default shared preferences.
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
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

        // Stores the last status position, as strings, as the base's user-specified coordinates,
        // with is_base_based_on_survey set to false. commit() finishes writing before the toast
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

        // Check whether we're being restored from a previous state and then
        // restore the widget data accordingly.
        restoreMe(savedInstanceState);

        SharedPreferences settingsP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Preferences hold these values as strings, so each one is parsed. exportUtm decides
        // whether GetAPointTask adds UTM columns.
        optMode = Integer.parseInt(settingsP.getString("ntripoperationmode", "0"));
        exportUtm = Boolean.parseBoolean(settingsP.getString("ntripexportutm", "false"));
        enableLogNmea = Boolean.parseBoolean(settingsP.getString("radio_rover_settings_enableLogNmea", "false"));

        // Messages are handled on the main thread, so none is processed before onCreate returns,
        // and every view found below is ready for the first status.
        doBindService();

        tvRoverFileName = (TextView) findViewById(R.id.textViewRoverFileName);
        progressBarRoverData = (ProgressBar) findViewById(R.id.probar_rover_data);
        progressBarRoverData.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));
        progressBarDownload = (ProgressBar) findViewById(R.id.probar_download);
        progressBarDownload.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));
        textviewRoverDataProgress = (TextView) findViewById(R.id.textviewRoverDataProgress);
        textviewDownloadProgress = (TextView) findViewById(R.id.textviewDownloadProgress);

        AlUtility.MakeDirectory(this, AlUtility.SpecFolder.PolarisGNSS);
        AlUtility.MakeDirectory(this, AlUtility.SpecFolder.NtripClient);

        thisContext = this;

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When NMEA logging is on, a time-stamped file name is generated and saved to preferences
        // with the debug flags, and its full path in the folder created above is shown.
        if (enableLogNmea) {
            String nmeaBtFile = AlUtility.GetDateTimeFileName("NMEA-", ".nmea");
            tvRoverFileName.setText(AlUtility.GetFullFilePath(this, AlUtility.SpecFolder.PolarisGNSS, nmeaBtFile));
            settings.edit()
                    .putBoolean("is_debug_bt", true)
                    .putBoolean("is_debug_wifi", false)
                    .putString("debug_bt_file", nmeaBtFile)
                    .apply();
        }

        chartGps = (BarChart) findViewById(R.id.chart0);
        chart1 = (BarChart) findViewById(R.id.chart1);
        chart2 = (BarChart) findViewById(R.id.chart2);
        chart3 = (BarChart) findViewById(R.id.chart3);
        bChart1Initialized = false;
        bChart2Initialized = false;
        bChart3Initialized = false;
        // Only the GPS chart is set up here; chart1 to chart3 are set up when their constellation
        // first asks to draw.
        InitChartGps();

        btnGetPoint = (Button) findViewById(R.id.btnGetPoint);
        btnGetPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task waits on a background thread for a fixed solution. The group name is
                // saved right away, so it is kept even if the point fails.
                new GetAPointTask().execute();
                settings.edit().putString("group_name", editGroupName.getText().toString()).apply();
            }
        });

        btnDrawAllStakeoutPoints = (Button) findViewById(R.id.btnDrawAllStakeoutPoints);
        btnDrawAllStakeoutPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedPointIndex = -1; // reset it by force
                // With the point cleared, UpdateStatusInfo stops redrawing single-point guidance,
                // which would otherwise replace this full drawing at the next status.
                DrawAllPointsOfSelectedStakeoutFile();
            }
        });


        // map shows the survey view and map1 the stakeout view. Each has its own live marker and
        // controller.
        map = (MapView) findViewById(R.id.map);
        // Tile provider is Mapnik
        map.setTileSource(TileSourceFactory.MAPNIK);
        // Show zoom buttons
        map.setBuiltInZoomControls(true);
        // Disable MultiTouchControls
        map.setMultiTouchControls(false);

        // current location marker
        currentMarker = new Marker(map);
        // The bottom-centre anchor puts the tip of the icon on the position.
        currentMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // mutate() gives this marker its own drawable state, so changes to it do not reach other
        // users of the same resource.
        currentMarker.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
        currentMarker.setDraggable(false);

        mapController = map.getController();
        mapController.setZoom(21d);

        map1 = (MapView) findViewById(R.id.map1);
        // Tile provider is Mapnik
        map1.setTileSource(TileSourceFactory.MAPNIK);
        // Show zoom buttons
        map1.setBuiltInZoomControls(true);
        // Disable MultiTouchControls
        map1.setMultiTouchControls(false);

        // current location marker
        currentMarker1 = new Marker(map1);
        currentMarker1.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        currentMarker1.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
        currentMarker1.setDraggable(false);

        mapController1 = map1.getController();
        mapController1.setZoom(21d);

        textStakeoutFile = (TextView) findViewById(R.id.textStakeoutFile);
        textDistance = (TextView) findViewById(R.id.textDistance);
        imageMovingDirect = (ImageView) findViewById(R.id.imageMovingDirect);
        linearLayoutSurvey = (LinearLayout) findViewById(R.id.linearLayoutSurvey);
        linearLayoutStakeout = (LinearLayout) findViewById(R.id.linearLayoutStakeout);
        // Survey or stakeout mode is restored from preferences, and the switch writes every change
        // back.
        bStakeout = settings.getBoolean("is_stakeout", false);

        switchSurveyStakeout = (SwitchCompat) findViewById(R.id.switchSurveyStakeout);
        switchSurveyStakeout.setChecked(bStakeout);
        switchSurveyStakeout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bStakeout = isChecked;
                settings.edit().putBoolean("is_stakeout", bStakeout).apply();

                if (bStakeout) {
                    linearLayoutSurvey.setVisibility(View.GONE);
                    linearLayoutStakeout.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutSurvey.setVisibility(View.VISIBLE);
                    linearLayoutStakeout.setVisibility(View.GONE);
                }
            }
        });

        // Applies the same layout choice as the switch listener, once, for the starting state.
        if (bStakeout) {
            linearLayoutSurvey.setVisibility(View.GONE);
            linearLayoutStakeout.setVisibility(View.VISIBLE);
        } else {
            linearLayoutSurvey.setVisibility(View.VISIBLE);
            linearLayoutStakeout.setVisibility(View.GONE);
        }

        textStatusMap1 = (TextView) findViewById(R.id.textStatusMap1);
        textStatusMap = (TextView) findViewById(R.id.textStatusMap);

        lvPoints = (ListView) findViewById(R.id.lvPoints);

        btnUploadCsv = (Button) findViewById(R.id.btnUploadCsv);
        btnUploadCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertUploadCsv(getResources().getString(R.string.upload_csv), getResources().getString(R.string.upload_csv_description));
            }
        });

        btnProjectList = (Button) findViewById(R.id.btnProjectList);
        btnProjectList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(getResources().getString(R.string.project_list), getResources().getString(R.string.project_list_description));
            }
        });

        btnManualSetLocation = (Button) findViewById(R.id.btnManualSetLocation);
        btnManualSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertResetOffset(getResources().getString(R.string.reset_offset1));
            }
        });

        llDataReceived = (LinearLayout) findViewById(R.id.llDataReceived);
        llDataReceived.setVisibility(View.GONE);
        linearLayoutStakeoutDetails = (LinearLayout) findViewById(R.id.linearLayoutStakeoutDetails);

        btnResetOffset = (Button) findViewById(R.id.btnResetOffset);
        // Zeroing both offsets puts the live position back where the receiver reports it, and the
        // redraw shows the change at once.
        btnResetOffset.setOnClickListener(view -> {
            putDoubleOffsetBearing(0);
            putDoubleOffsetDistance(0);
            btnDrawAllStakeoutPoints.performClick();
        });
        imageTiltCompensation = (ImageView) findViewById(R.id.imageTiltCompensation);
        imagePoleStable = (ImageView) findViewById(R.id.imagePoleStable);
        textTileCompensation = (TextView) findViewById(R.id.textTileCompensation);
        layoutImu = (LinearLayout) findViewById(R.id.layoutImu);
        // The IMU panel appears only when the stored SSID starts with "S200". onResume uses the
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

        // With gis_height_type 0, GetAPointTask records the status altitude; any other value
        // records the MSL altitude. With gis_height_unit 1, it converts meters to feet.
        gis_height_type = Integer.parseInt(settingsP.getString("ntrip_gis_height_type", "0"));
        gis_height_unit = Integer.parseInt(settingsP.getString("ntrip_gis_height_unit", "0"));

        Spinner spinnerHeightMeasurement = (Spinner) findViewById(R.id.spinnerHeightMeasurement);
        ArrayAdapter<CharSequence> adapterHeightMeasurement;

        // Create an ArrayAdapter using the string array and a default spinner layout
        adapterHeightMeasurement = ArrayAdapter.createFromResource(this, R.array.spinner_height_measurement_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapterHeightMeasurement.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerHeightMeasurement.setAdapter(adapterHeightMeasurement);
        spinnerHeightMeasurement.setSelection(gis_height_type, false); // default item
        // Each selection stores the position as a string, matching the Integer.parseInt read
        // above.
        spinnerHeightMeasurement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                gis_height_type = position;
                settingsP.edit().putString("ntrip_gis_height_type", String.valueOf(gis_height_type)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        Spinner spinnerHeightUnit = (Spinner) findViewById(R.id.spinnerHeightUnit);
        ArrayAdapter<CharSequence> adapterHeightUnit;

        // Create an ArrayAdapter using the string array and a default spinner layout
        adapterHeightUnit = ArrayAdapter.createFromResource(this, R.array.spinner_height_unit_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapterHeightUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerHeightUnit.setAdapter(adapterHeightUnit);
        spinnerHeightUnit.setSelection(gis_height_unit, false); // default item
        spinnerHeightUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                gis_height_unit = position;
                // This spinner saves with commit(), which writes synchronously, while the
                // height-type spinner uses apply().
                settingsP.edit().putString("ntrip_gis_height_unit", String.valueOf(gis_height_unit)).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

    }

    private int gis_height_type = 0;
    private int gis_height_unit = 0;

    /**
     * SharedPreferences has no double type, so offsets are stored as the raw 64 bits of the double
     * in a long and read back exactly. An unset key reads as long 0, which is 0.0.
     */
    void putDoubleOffsetDistance(double offsetDistance) {
        settings.edit().putLong("offset_distance", Double.doubleToRawLongBits(offsetDistance)).apply();
    }

    void putDoubleOffsetBearing(double offsetBearing) {
        settings.edit().putLong("offset_bearing", Double.doubleToRawLongBits(offsetBearing)).apply();
    }

    double getDoubleOffsetDistance() {
        Long longOffsetDistance = settings.getLong("offset_distance", 0);
        return Double.longBitsToDouble(settings.getLong("offset_distance", 0));
    }

    double getDoubleOffsetBearing() {
        return Double.longBitsToDouble(settings.getLong("offset_bearing", 0));
    }

    /**
     * ms is the vibration length in milliseconds; the app needs the vibrate permission.
     */
    public void setVibrate(int ms) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(ms);
    }

    /**
     * Replaces everything on the survey map with one marker per point and zooms to their bounds,
     * padded by 0.00001 degree, about 1.1 m of latitude. The live marker is removed as well until
     * UpdateStatusInfo adds it again. An empty list leaves all bounds at 0, so the box is centred
     * on 0,0.
     */
    void DrawPointsOnMap(List<Point> results) {

        Double sumLat = 0d, sumLon = 0d;
        List<Marker> markers = new ArrayList<Marker>();

        map.getOverlays().clear();
        int i = 0;

        Double maxLat = 0d, minLat = 0d, maxLon = 0d, minLon = 0d;
        for (Point result : results) {
            GeoPoint gp = new GeoPoint(result.latitude, result.longitude);
            Marker m = new Marker(map);
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            m.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
            m.setDraggable(false);
            m.setPosition(gp);
            markers.add(m);

            sumLat += result.latitude;
            sumLon += result.longitude;

            // The first point sets all four bounds, and later points can only widen them.
            if (i == 0) {
                maxLat = result.latitude;
                minLat = result.latitude;
                maxLon = result.longitude;
                minLon = result.longitude;
            } else {
                if (result.latitude > maxLat) {
                    maxLat = result.latitude;
                }
                if (result.latitude < minLat) {
                    minLat = result.latitude;
                }
                if (result.longitude > maxLon) {
                    maxLon = result.longitude;
                }
                if (result.longitude < minLon) {
                    minLon = result.longitude;
                }
            }
            i++;
        }

        Double avgLat = sumLat / markers.size();
        Double avgLon = sumLon / markers.size();
        GeoPoint gpCenter = new GeoPoint(avgLat, avgLon);

        Double northBound = maxLat + 0.00001;
        Double eastBound = maxLon + 0.00001;
        Double southBound = minLat - 0.00001;
        Double westBound = minLon - 0.00001;

        map.getOverlays().addAll(markers);
        BoundingBox boundingBox = new BoundingBox(northBound, eastBound, southBound, westBound);
        map.zoomToBoundingBox(boundingBox, true);
    }

    /**
     * Draws every stakeout point, titled from names, and treats the last list entry as the live
     * position. That entry is shifted by the stored offset distance and bearing and drawn with the
     * current-location icon. The bounds include the shifted position and are padded by 0.00003
     * degree, about 3.3 m of latitude.
     */
    void DrawPointsAndCurrentLocationOnMap1(List<Point> results) {

        List<Marker> markers = new ArrayList<Marker>();

        map1.getOverlays().clear();
        int i = 0;

        Double maxLat = 0d, minLat = 0d, maxLon = 0d, minLon = 0d;

        double offsetDistance = getDoubleOffsetDistance();
        double offsetBearing = getDoubleOffsetBearing();

        for (Point result : results) {
            if (i != results.size() - 1) {
                GeoPoint gp = new GeoPoint(result.latitude, result.longitude);
                Marker m = new Marker(map1);
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                m.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
                m.setDraggable(false);
                m.setPosition(gp);
                // names.get(i) requires names to follow the same line order as results, which
                // GetPointsFromStakeoutFile keeps.
                m.setTitle(names.get(i));
                markers.add(m);
            } else {
                GeoPoint gp = new GeoPoint(result.latitude, result.longitude);
                // destinationPoint moves the point offsetDistance meters along offsetBearing
                // degrees; when both are 0 it stays in place.
                gp = gp.destinationPoint(offsetDistance, offsetBearing);
                Marker currentPos = new Marker(map1);
                currentPos.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                currentPos.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
                currentPos.setDraggable(false);
                currentPos.setPosition(gp);
                currentPos.setTitle("Current");
                markers.add(currentPos);
            }

            // The first entry sets the bounds unshifted, even when it is the only entry and
            // therefore the live position.
            if (i == 0) {
                maxLat = result.latitude;
                minLat = result.latitude;
                maxLon = result.longitude;
                minLon = result.longitude;
            } else {
                if (i == results.size() - 1) {
                    GeoPoint gp = new GeoPoint(result.latitude, result.longitude);
                    gp = gp.destinationPoint(offsetDistance, offsetBearing);
                    double longitude = gp.getLongitude();
                    double latitude = gp.getLatitude();
                    if (latitude > maxLat) {
                        maxLat = latitude;
                    }
                    if (latitude < minLat) {
                        minLat = latitude;
                    }
                    if (longitude > maxLon) {
                        maxLon = longitude;
                    }
                    if (longitude < minLon) {
                        minLon = longitude;
                    }
                } else {
                    if (result.latitude > maxLat) {
                        maxLat = result.latitude;
                    }
                    if (result.latitude < minLat) {
                        minLat = result.latitude;
                    }
                    if (result.longitude > maxLon) {
                        maxLon = result.longitude;
                    }
                    if (result.longitude < minLon) {
                        minLon = result.longitude;
                    }
                }
            }
            i++;
        }

        Double northBound = maxLat + 0.00003;
        Double eastBound = maxLon + 0.00003;
        Double southBound = minLat - 0.00003;
        Double westBound = minLon - 0.00003;

        map1.getOverlays().addAll(markers);

        BoundingBox boundingBox = new BoundingBox(northBound, eastBound, southBound, westBound);
        map1.zoomToBoundingBox(boundingBox, false);
        map1.zoomToBoundingBox(boundingBox, false);
        // A full drawing has no single target, so the distance text and direction arrow are reset.
        textDistance.setText("");
        imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_no));
    }


    /**
     * Reads the chosen stakeout file, appends the live position as the last point and draws them
     * all. A latitude outside -90..90 stops with a dialog whose OK finishes the activity. The
     * latitude and longitude fields must already hold a parsed position.
     */
    void DrawAllPointsOfSelectedStakeoutFile() {
        try {
            List<Point> results = GetPointsFromStakeoutFile(clickedFileName);
            if (results == null) {   // a latitude is out of range
                showAlertWithOkToFinish(getResources().getString(R.string.wrong_latitude), getResources().getString(R.string.wrong_latitude_description));
                return;
            }

            List<Point> pointsToDraw = new ArrayList<>(results);

            // The countdown pauses re-centering on the survey map for about 5 s. map1 is not
            // redrawn by status updates while clickedPointIndex is -1.
            new CountDownKeepMapNotLiveTask().execute(5);

            pointsToDraw.add(new Point(latitude.toString(), longitude.toString(), "0"));
            DrawPointsAndCurrentLocationOnMap1(pointsToDraw);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws guidance from the live position to one stakeout point. results holds the target first
     * and the live position second, and the live position is shifted by the stored offset. The
     * method computes distance and bearing, turns the bearing by the heading to pick an arrow, and
     * zooms with 0.0001 degree of padding, about 11 m of latitude. It then draws a cross at the
     * target, a wedge at the live position and a line between them.
     */
    void DrawSelectedPointAndCurrentLocationOnMap1(List<Point> results) {

        GeoPoint gpTarget = new GeoPoint(0, 0);
        GeoPoint gpSource = new GeoPoint(0, 0);

        map1.getOverlays().clear();
        int i = 0;

        Double maxLat = 0d, minLat = 0d, maxLon = 0d, minLon = 0d;

        double offsetDistance = getDoubleOffsetDistance();
        double offsetBearing = getDoubleOffsetBearing();

        for (Point result : results) {
            if (i != results.size() - 1) {
                gpTarget = new GeoPoint(result.latitude, result.longitude);
            } else {
                GeoPoint gp = new GeoPoint(result.latitude, result.longitude);
                gp = gp.destinationPoint(offsetDistance, offsetBearing);
                gpSource = gp;
            }

            if (i == 0) {
                maxLat = result.latitude;
                minLat = result.latitude;
                maxLon = result.longitude;
                minLon = result.longitude;
            } else {
                if (i == results.size() - 1) {
                    GeoPoint gp = new GeoPoint(result.latitude, result.longitude);
                    gp = gp.destinationPoint(offsetDistance, offsetBearing);
                    double longitude = gp.getLongitude();
                    double latitude = gp.getLatitude();
                    if (latitude > maxLat) {
                        maxLat = latitude;
                    }
                    if (latitude < minLat) {
                        minLat = latitude;
                    }
                    if (longitude > maxLon) {
                        maxLon = longitude;
                    }
                    if (longitude < minLon) {
                        minLon = longitude;
                    }
                } else {
                    if (result.latitude > maxLat) {
                        maxLat = result.latitude;
                    }
                    if (result.latitude < minLat) {
                        minLat = result.latitude;
                    }
                    if (result.longitude > maxLon) {
                        maxLon = result.longitude;
                    }
                    if (result.longitude < minLon) {
                        minLon = result.longitude;
                    }
                }
            }
            i++;
        }


        // results.get(1) is the live position, shifted the same way as gpSource. Location gives
        // the distance in meters and the initial bearing in degrees from -180 to 180.
        GeoPoint usedPoint = new GeoPoint(results.get(1).latitude, results.get(1).longitude).destinationPoint(offsetDistance, offsetBearing);
        Location source = new Location("");
        source.setLatitude(usedPoint.getLatitude());
        source.setLongitude(usedPoint.getLongitude());

        Location target = new Location("");
        target.setLatitude(gpTarget.getLatitude());
        target.setLongitude(gpTarget.getLongitude());


        float distance = source.distanceTo(target);
        float bearing = source.bearingTo(target);

        // When the speed text starts with "0.0 ", the heading is taken as 0, so the arrow is read
        // relative to north.
        Float heading = Float.valueOf(strHeading);
        if (strSpeed.startsWith("0.0 ")) {
            heading = 0f;
        }


        // Both angles are moved into 0..360, and their difference is brought into 0..360 too,
        // giving the clockwise turn from the heading to the target. Example: a bearing of 30 and a
        // heading of 350 give -320, then 40.
        if (heading < 0) {
            heading += 360;
        }
        if (bearing < 0) {
            bearing += 360;
        }
        float directionToMove = bearing - heading;

        if (directionToMove < 0) {
            directionToMove += 360;
        }

        System.out.println("Bearing to stakeout = " + bearing);
        System.out.println("Distance = " + distance);


        Double northBound = maxLat + 0.00010;
        Double eastBound = maxLon + 0.00010;
        Double southBound = minLat - 0.00010;
        Double westBound = minLon - 0.00010;

        // Below 1.6 m only the label changes, gaining "(Zoomed In)"; the bounds are computed the
        // same way in both cases.
        if (distance < 1.6){
            bInZoomInMode = true;
        } else {
            bInZoomInMode = false;
        }

        BoundingBox boundingBox = new BoundingBox(northBound, eastBound, southBound, westBound);
        map1.zoomToBoundingBox(boundingBox, true);

        // mapSize is the east-west width of the box in meters along its north edge. The marks
        // below scale with it, so they keep the same size on screen at any zoom.
        double mapSize = new GeoPoint(northBound, westBound).distanceToAsDouble(new GeoPoint(northBound, eastBound));

        Polygon circle = new Polygon(map1);
        Polygon circle1 = new Polygon(map1);
        List<GeoPoint> circlePoints = new ArrayList<GeoPoint>(), circlePoints1 = new ArrayList<GeoPoint>();

        // The target cross is two lines, north-south and east-west, each reaching mapSize / 25 to
        // either side. Example: a box 100 m wide gives 4 m arms.
        double xLen = mapSize / 25;
        circlePoints.add(gpTarget.destinationPoint(xLen, 0));
        circlePoints.add(gpTarget.destinationPoint(xLen, 180));

        circle.setPoints(circlePoints);
        circle.getOutlinePaint().setColor(getResources().getColor(R.color.red));
        map1.getOverlays().add(circle);

        circlePoints1.add(gpTarget.destinationPoint(xLen, 90));
        circlePoints1.add(gpTarget.destinationPoint(xLen, 270));

        circle1.setPoints(circlePoints1);
        circle1.getOutlinePaint().setColor(getResources().getColor(R.color.red));
        map1.getOverlays().add(circle1);

        Polygon triangle = new Polygon(map1);
        List<GeoPoint> trianglePoints = new ArrayList<GeoPoint>();
        trianglePoints.add(gpSource);
        // The wedge runs from the live position out to mapSize / 15, along bearings 340 through
        // 358 and 0 through 18 in 2-degree steps, 20 rim points in all. It always points north and
        // does not follow the heading.
        for (float degree = -20; degree < 20; degree += 2f) {
            float finalDegree = degree < 0 ? degree + 360 : degree;
            trianglePoints.add(gpSource.destinationPoint(mapSize / 15, finalDegree));
        }

        triangle.setPoints(trianglePoints);
        triangle.getOutlinePaint().setColor(getResources().getColor(R.color.colorBlue));
        map1.getOverlays().add(triangle);

        Polygon line = new Polygon(map1);
        List<GeoPoint> linePoints = new ArrayList<GeoPoint>();
        linePoints.add(gpSource);
        linePoints.add(gpTarget);
        line.setPoints(linePoints);
        map1.getOverlays().add(line);

        if (bInZoomInMode) {
            textDistance.setText("Distance: " + String.format("%.3f", distance) + " m (Zoomed In) ");
        } else {
            textDistance.setText("Distance: " + String.format("%.3f", distance) + " m");
        }

        // The arrow shows only beyond 0.5 m. Math.round(directionToMove / 45) picks one of eight
        // 45-degree sectors, and 8 covers 337.5 up to 360, sharing the straight-ahead arrow with
        // 0. Example: 40 / 45 = 0.89 rounds to 1, the 45-degree arrow.
        if (distance > 0.5) {
            switch (Math.round(directionToMove / 45)) {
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

        // Within 0.2 m the phone vibrates for 90 ms on every status, and the distance text turns
        // red.
        if (distance < 0.2) {
            setVibrate(90);
            textDistance.setTextColor(Color.RED);
        } else {
            textDistance.setTextColor(Color.BLACK);
        }

        // Scale bar
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A new scale bar is added on each call; the overlay clear at the start leaves only one.
        ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(map1);
        mScaleBarOverlay.setCentred(false);
        mScaleBarOverlay.setAlignBottom(true);
        mScaleBarOverlay.setScaleBarOffset(20, 160);
        map1.getOverlays().add(mScaleBarOverlay);

        map1.setMultiTouchControls(false);
    }

    /**
     * Builds the survey project list from the S100_ files in the POI folder, in reverse name
     * order, with a point count for each project.
     */
    void UpdateListOfSurveyFiles() {
        // Create ListView controller
        AlUtility.AlQryFileList qryResults = new AlUtility.AlQryFileList();
        AlUtility.GetDirFileList(this, AlUtility.SpecFolder.POI, qryResults);
        List<String> visibleFiles = new ArrayList<String>();
        if (qryResults.list != null) {
            // skip hidden files
            for (String item : qryResults.list) if (!item.startsWith(".")) visibleFiles.add(item);
        }

        // keep the S100_ survey files, without prefix and extension
        files = new ArrayList<String>();
        for (String file : visibleFiles) {
            // Only S100_ names longer than 8 characters are kept, so substring(5, length - 4)
            // stays valid. It drops the prefix and the last four characters, whatever the
            // extension is, so "S100_Shape1.txt" becomes "Shape1".
            if (file.length() <= 8 || !file.startsWith("S100_")) continue;
            file = file.substring(5, file.length() - 4);
            files.add(file);
        }
        Collections.sort(files, Collections.reverseOrder());

        List<String> lineCount = new ArrayList<String>();
        for (String file : files) {
            try {
                // FindLinesOfFile reports a read failure as 0, so lineCount keeps one entry per
                // file and the adapter arrays line up.
                lineCount.add(FindLinesOfFile(file) + " points");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // click() takes a row's position from its view id and indexes files, so files must keep
        // this order until the list is rebuilt.
        CustomAdapter5 adapter = new CustomAdapter5(this, files.toArray(new String[files.size()]), lineCount.toArray(new String[files.size()]), this, bShowDeleteForward);
        ListView lv = (ListView) findViewById(R.id.lvGroup);
        lv.setAdapter(adapter);

    }

    /**
     * Shows the CSV upload help from the alert_upload_csv layout unless a dialog is already
     * showing; OK only closes it.
     */
    void showAlertUploadCsv(String title, String message) {
        runOnUiThread(() -> {
            if (alertDialog != null && alertDialog.isShowing()) {
                return;
            }

            final View textEntryView = LayoutInflater.from(thisContext).inflate(R.layout.alert_upload_csv, null);

            alertDialog = new AlertDialog.Builder(thisContext)
                    .setIcon(R.drawable.bulb)
                    .setTitle(title)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                    })
                    .show();
        });
    }

    void showAlertResetOffset(String title) {
        runOnUiThread(() -> {
            if (alertDialog == null || !alertDialog.isShowing()) {
                final View textEntryView = LayoutInflater.from(thisContext).inflate(R.layout.alert_reset_offset, null);
                final TextView tvDemo = (TextView) textEntryView.findViewById(R.id.demo);

                // The link span covers characters 0 to 10, exactly "Demo Video", and
                // LinkMovementMethod makes a tap open the URL from demo_link5.
                SpannableString spanString = new SpannableString("Demo Video");
                spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link5)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvDemo.setText(spanString);
                tvDemo.setMovementMethod(LinkMovementMethod.getInstance());

                alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setView(textEntryView)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        }).show();
            }
        });
    }

    /**
     * Does not touch the shared alertDialog, so it can show while another dialog is open. The busy
     * dialog is dismissed right away and again on the UI thread before this dialog is built.
     */
    void ShowAlertNoAskingBtState(String title, String message) {
        stopBusyDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopBusyDialog();
                new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        }).show();
            }
        });
    }

    /**
     * Builds the stakeout file list from the .csv files in the Stakeout folder, in reverse name
     * order, then selects the first file and loads its points. The details panel is hidden when
     * there are no files.
     */
    void UpdateListOfGroupStakeout() {
        // Create ListView controller
        AlUtility.AlQryFileList qryResults = new AlUtility.AlQryFileList();
        AlUtility.GetDirFileList(this, AlUtility.SpecFolder.Stakeout, qryResults);
        List<String> visibleFiles = new ArrayList<String>();
        if (qryResults.list != null) {
            // skip hidden files
            for (String item : qryResults.list) if (!item.startsWith(".")) visibleFiles.add(item);
        }

        // keep only the .csv files; files (the survey list, which click() indexes) stays as it is
        List<String> files = new ArrayList<String>();
        for (String file : visibleFiles) {
            if (!file.endsWith(".csv")) continue;


            files.add(file);
        }
        Collections.sort(files, Collections.reverseOrder());

        List<String> lineCount = new ArrayList<String>();
        for (String file : files) {
            try {
                lineCount.add(FindLinesOfFileStakeout(file) + " points");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        CustomAdapter3 adapter = new CustomAdapter3(this, files.toArray(new String[files.size()]), lineCount.toArray(new String[files.size()]), this, bShowDeleteForward);
        ListView lv = (ListView) findViewById(R.id.lvStakeoutFiles);
        lv.setAdapter(adapter);

        if (files.size() > 0) {
            // Every rebuild, including the one in each onResume, selects the first file again and
            // reloads its points.
            clickedFileName = files.get(0);
            UpdateListOfGroupStakeoutContent();
        }

        if (files.size() == 0) {
            linearLayoutStakeoutDetails.setVisibility(View.GONE);
        } else {
            linearLayoutStakeoutDetails.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void click3(View view) {
        // Choosing another file clears the chosen point, so status updates stop drawing guidance
        // to an index from the old file.
        clickedFileName = (String) view.getTag();
        clickedPointIndex = -1;
        UpdateListOfGroupStakeoutContent();

    }

    @Override
    public void click4(View view) {
        // The point row's position comes through the view id, and its tag tells whether the press
        // was long. The first visible row is kept so the rebuilt list scrolls back to it.
        clickedPointIndex = view.getId();

        wasLongClicked = (Boolean) view.getTag();
        scrollbarPosition = lvPoints.getFirstVisiblePosition();

        UpdateListOfGroupStakeoutContent();

    }

    @Override
    public void longClick4(View view) {
        clickedPointIndex = view.getId();
        wasLongClicked = (Boolean) view.getTag();
        scrollbarPosition = lvPoints.getFirstVisiblePosition();

        UpdateListOfGroupStakeoutContent();

    }

    /**
     * Stores the distance and bearing from the live position to the chosen stakeout point. Later
     * drawings shift the live position by this offset, which places it on that point. Needs a live
     * position in the currentPoint field and a valid clickedPointIndex.
     */
    @Override
    public void setLocation4(View view) {
        GeoPoint geoPointTakeout = new GeoPoint(AlUtility.GetDoubleFromStringLocalize(latitudes.get(clickedPointIndex)), AlUtility.GetDoubleFromStringLocalize(longitudes.get(clickedPointIndex)));
        // bearingTo gives degrees and distanceToAsDouble gives meters. The drawing methods pass
        // this same pair to destinationPoint, which moves the live position by that amount.
        double bearing = currentPoint.bearingTo(geoPointTakeout);
        double distance = currentPoint.distanceToAsDouble(geoPointTakeout);

        putDoubleOffsetBearing(bearing);
        putDoubleOffsetDistance(distance);
        System.out.println("-----------------------------");
        System.out.println("offset distance = " + distance + ", offset bearing = " + bearing);
    }

    /**
     * Reloads names, longitudes and latitudes from clickedFileName and rebuilds the point list
     * adapter with the current selection and long-press state. If the file cannot be opened, the
     * lists keep their previous contents, because the clear comes after the open.
     */
    void UpdateListOfGroupStakeoutContent() {
        textStakeoutFile.setText(clickedFileName);
        try (BufferedReader aBufferedReader = new BufferedReader(
                    new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.Stakeout, clickedFileName)))) {
            String aLine = null;

            names.clear();
            longitudes.clear();
            latitudes.clear();
            while ((aLine = aBufferedReader.readLine()) != null) {
                //decode the line and processing
                if (aLine.contains(";")) {
                    // Semicolon lines use decimal commas, so commas become dots first and then
                    // semicolons become separators. Example: "P1;121,5;25,03" becomes
                    // "P1,121.5,25.03".
                    aLine = aLine.replace(",", ".").replace(";", ",");
                }
                String[] lineStringArray = aLine.split(",");

                // Columns are name, longitude and latitude. Shorter lines, and lines whose
                // coordinates are not numbers (a text header), are skipped, so the three lists
                // stay index-aligned for clickedPointIndex.
                if (lineStringArray.length >= 3) {
                    try { Double.valueOf(lineStringArray[1]); Double.valueOf(lineStringArray[2]); } catch (NumberFormatException e) { continue; }
                    names.add(lineStringArray[0]);
                    longitudes.add(lineStringArray[1]);
                    latitudes.add(lineStringArray[2]);
                }
            }
            System.out.println("");
        } catch (IOException aE) {
            System.out.println(aE.toString());
        }


        // clickedPointIndex and wasLongClicked are passed so the rebuilt rows carry the current
        // selection.
        CustomAdapter4 adapter = new CustomAdapter4(this, names.toArray(new String[names.size()]), latitudes.toArray(new String[latitudes.size()]), longitudes.toArray(new String[longitudes.size()]), this, bShowDeleteForward, clickedPointIndex, wasLongClicked);
        lvPoints.setAdapter(adapter);


        if (scrollbarPosition >= 0) {
            lvPoints.setSelection(scrollbarPosition);
        }
    }


    void showAlertClibration(String title, String message) {
        runOnUiThread(() -> {
            //no way to have two dialogue at the same time
            if (alertDialog == null || !alertDialog.isShowing()) {

                final View textEntryView = LayoutInflater.from(thisContext).inflate(R.layout.alert_calibration, null);
                final TextView tvDetails = (TextView) textEntryView.findViewById(R.id.textDetails);
                tvDetails.setText(message);

                alertDialog = new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setView(textEntryView)
                        .setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
                        }).show();
            }
        });
    }


    /**
     * Counts every line of the project's file; GetAPointTask writes one line per point. Every
     * IOException is caught here, so callers get 0 rather than an exception.
     */
    Integer FindLinesOfFile(String csvFileName) throws IOException {
        try (BufferedReader aBufferedReader = new BufferedReader(
                    new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, "S100_" + csvFileName + ".txt")))) {
            String aLine = null;
            int numberOfLines = 0;

            while ((aLine = aBufferedReader.readLine()) != null) {
                numberOfLines++;
            }
            return numberOfLines;
        } catch (IOException aE) {
            System.out.println(aE.toString());
        }
        return 0;
    }

    /**
     * Counts raw lines, so a header line or any line the point parsers skip still counts; "3
     * points" can mean two points plus a header.
     */
    Integer FindLinesOfFileStakeout(String csvFileName) throws IOException {
        try (BufferedReader aBufferedReader = new BufferedReader(
                    new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.Stakeout, csvFileName)))) {
            String aLine = null;
            int numberOfLines = 0;

            while ((aLine = aBufferedReader.readLine()) != null) {
                numberOfLines++;
            }
            return numberOfLines;
        } catch (IOException aE) {
            System.out.println(aE.toString());
        }
        return 0;
    }

    /**
     * Takes the survey's name, without "S100_" and ".txt". Each line needs at least four fields, as
     * GetAPointTask writes them; a shorter line throws ArrayIndexOutOfBoundsException. A missing file
     * gives an empty list.
     */
    List<Point> GetPointsFromFile(String csvFileName) throws IOException {

        List<Point> results = new ArrayList<Point>();

        try (BufferedReader aBufferedReader = new BufferedReader(
                    new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.POI, "S100_" + csvFileName + ".txt")))) {
            String aLine = null;
            while ((aLine = aBufferedReader.readLine()) != null) {
                //decode the line and processing
                String[] lineStringArray = aLine.split(",");
                // Column 0 is the group name, and columns 1 to 3 are latitude, longitude and
                // altitude; UTM columns, when present, are ignored. The space-padded %13.9f
                // numbers still parse because Double.valueOf trims whitespace.
                results.add(new Point(lineStringArray[1], lineStringArray[2], lineStringArray[3]));
            }
        } catch (IOException aE) {
            System.out.println(aE.toString());
        }
        return results;
    }


    /**
     * Returns the stakeout file's points in file order, or null as soon as a latitude falls
     * outside -90..90. A read failure partway stops early and returns what was read so far.
     */
    List<Point> GetPointsFromStakeoutFile(String csvFileName) throws IOException {

        List<Point> results = new ArrayList<Point>();

        try (BufferedReader aBufferedReader = new BufferedReader(
                    new FileReader(AlUtility.GetSpecFile(this, AlUtility.SpecFolder.Stakeout, csvFileName)))) {
            String aLine = null;
            while ((aLine = aBufferedReader.readLine()) != null) {
                //decode the line and processing
                if (aLine.contains(";")) {
                    aLine = aLine.replace(",", ".").replace(";", ",");
                }
                String[] lineStringArray = aLine.split(",");
                // Uses the same line rules as UpdateListOfGroupStakeoutContent, so the points line
                // up with names.
                if (lineStringArray.length >= 3) {
                    try { Double.valueOf(lineStringArray[1]); Double.valueOf(lineStringArray[2]); } catch (NumberFormatException e) { continue; }

                    // column 2 is the latitude, column 1 the longitude
                    if (Double.valueOf(lineStringArray[2]) > 90 || Double.valueOf(lineStringArray[2]) < -90) {
                        // One bad latitude rejects the whole file, and
                        // DrawAllPointsOfSelectedStakeoutFile turns the null into a dialog.
                        return null;
                    }
                    // Point takes latitude first, so column 2 is passed first; the altitude is
                    // fixed at 0.
                    results.add(new Point(lineStringArray[2], lineStringArray[1], "0"));
                }
            }
        } catch (IOException aE) {
            System.out.println(aE.toString());
        }
        return results;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The alert helpers read active and show nothing while the activity is not visible.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("===========STOP ");
        active = false;
    }

    /**
     * Back does not finish at once: the task sends command 13 to the device, waits 3 s and then
     * finishes. Setting strIsAlive to "no" ends the fix wait in GetAPointTask and the calibration
     * polling.
     */
    @Override
    public void onBackPressed() {
        System.out.println("========Finish");
        new RebootEsp32Task().execute();
        strIsAlive = "no";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onResume has already cleared the flag when KeepScreenOn is off, so only the on case
        // remains to clear.
        if (KeepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Unbind when the application gets closed
        doUnbindService();

        // Shut down the server
        stopService(new Intent(this, NtripClientServiceRadio.class));

        LogMessage("Service Stopped");
    }

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences settingsRes = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SaveNMEAToFile = settingsRes.getBoolean("savenmeadata_rover", false);
        KeepScreenOn = settingsRes.getBoolean("keepscreenon", false);

        // On each resume, a bound activity with a live connection sends message 10, carrying its
        // reply Messenger, to the service.
        if (mIsBound) {
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 10, 0, 0);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has
                    // crashed.
                }
            }
        }

        // Overrides the flag that onCreate set unconditionally, following the keepscreenon
        // preference.
        if (KeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // osmdroid settings are saved and then reloaded from the same default preferences.
        Configuration.getInstance().save(this, prefs);
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));

        // Both lists are rebuilt on every resume, so files added or removed in the meantime show
        // up; the stakeout rebuild also reselects its first file.
        UpdateListOfSurveyFiles();
        UpdateListOfGroupStakeout();

        if (settings.getString("ssid", "").startsWith("S200")) {
            Boolean is_peeking_rover = settings.getBoolean("is_peeking_rover", true);
            // Starts the calibration polling, which starts itself again about once per second
            // until the tilt flag reads valid or strIsAlive turns "no".
            new CheckIfCalibrationIsDoneRealThingTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle save) {
        // Saves the shown text, not the parsed values. The "latitude" and "longitude" keys hold
        // only the part up to the fifth decimal shown in textInfo2 and textInfo3.
        super.onSaveInstanceState(save);
        save.putString("textfix", textFix.getText().toString());
        save.putString("textinfo1", textInfo1.getText().toString());
        save.putString("latitude", textInfo2.getText().toString());
        save.putString("longitude", textInfo3.getText().toString());
        save.putString("textinfoAlt", textInfoAlt.getText().toString());
        save.putString("textinfo4", textInfo4.getText().toString());
        save.putString("textinfo5", textInfo5.getText().toString());
        save.putString("textinfo6", textInfo6.getText().toString());
        save.putString("base_latitude", textInfo12.getText().toString());
        save.putString("base_longitude", textInfo13.getText().toString());
        save.putString("base_altitude", textInfo14.getText().toString());
        save.putString("connectbuttontext", btnService.getText().toString());
    }

    /**
     * Restore UI State from SavedInstanceState Bundle.
     */
    private void restoreMe(Bundle state) {
        // Must run after onCreate has found the views. A null state, as on a first launch, changes
        // nothing.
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

    /**
     * Binds only if NtripClientService reports that it is running; otherwise the button shows
     * "Connect".
     */
    private void CheckIfServiceIsRunning() {
        // If the service is running when the activity starts, we want to
        // automatically bind to it.
        if (NtripClientService.isRunning()) {
            doBindService();
        } else {
            btnService.setText("Connect");
        }
    }

    /**
     * Size of the staging buffer through which survey lines are written to disk in chunks.
     */
    final int MAX_FILE_LENGTH = 1000;
    private int DataNMEAToSaveIndex = 0;
    private byte[] DataNMEAToSave = new byte[MAX_FILE_LENGTH];

    /**
     * Copies buf into the staging buffer and writes a chunk each time the buffer fills to exactly
     * MAX_FILE_LENGTH bytes; the remainder waits for SavePointChunk. Example: with 900 bytes
     * buffered and 250 incoming, 100 bytes fill the buffer, a 1000-byte chunk is written, and the
     * last 150 bytes stay buffered.
     */
    private void SavePointToFileAppend(byte[] buf) {
        final int totalIncomingLength = buf.length;
        int incomingBufferIndex = 0;
        while (true) {
            // Because the test uses a strict <, input that would fill the buffer exactly takes the
            // else branch and is flushed; the next pass then copies 0 bytes and breaks.
            if (DataNMEAToSaveIndex + totalIncomingLength - incomingBufferIndex < MAX_FILE_LENGTH) {
                System.arraycopy(buf, incomingBufferIndex,
                        DataNMEAToSave, DataNMEAToSaveIndex,
                        totalIncomingLength - incomingBufferIndex);
                DataNMEAToSaveIndex += totalIncomingLength - incomingBufferIndex;
                break;
            } else {
                // fill the array
                System.arraycopy(buf, incomingBufferIndex,
                        DataNMEAToSave, DataNMEAToSaveIndex,
                        MAX_FILE_LENGTH - DataNMEAToSaveIndex);
                incomingBufferIndex += MAX_FILE_LENGTH - DataNMEAToSaveIndex;
                DataNMEAToSaveIndex += MAX_FILE_LENGTH - DataNMEAToSaveIndex;
            }

            // save the file chunk
            SavePointChunk();
        }
    }

    /**
     * Appends the buffered bytes to S100_<group>.txt in the POI folder and empties the buffer. An
     * empty group name becomes "null", the same name GetAPointTask writes into the line.
     */
    private void SavePointChunk() {
        if (DataNMEAToSaveIndex > 0) {
            String strGroupName = editGroupName.getText().toString();
            if (strGroupName.isEmpty()) strGroupName = "null";
            String fileName = "S100_" + strGroupName + ".txt";
            AlUtility.SaveFileChunk(this, AlUtility.SpecFolder.POI, fileName, true, DataNMEAToSave, DataNMEAToSaveIndex);
            DataNMEAToSaveIndex = 0;
        }
    }

    /**
     * True when the last guidance drawing was closer than 1.6 m; only the distance label reads it.
     */
    boolean bInZoomInMode = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Calls the superclass onCreateOptionsMenu, then removes any item with id 1; returning
        // true keeps the menu shown.
        super.onCreateOptionsMenu(menu);
        menu.removeItem(1);

        SaveNMEAToFile.booleanValue();
        return true;
    }

    /**
     * Asks for a free-text note and sends it, trimmed, in a Bundle as message 9. The toast appears
     * whether or not a message could be sent.
     */
    private void AskUserAboutNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Save", (dialog, which) -> {
            Bundle bundle = new Bundle();
            bundle.putString("note", input.getText().toString().trim());

            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 9);
                    msg.replyTo = inMessenger;
                    msg.setData(bundle);
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has
                    // crashed.
                }
            }
            Toast.makeText(getApplicationContext(), "Note Sent to Service", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.cancel();
        });

        builder.show();
    }

    // sends command 0 with five zero bytes to the device
    public boolean SetMuxToNullCommand() {
        System.out.println("===== SetMuxToNullCommand");

        byte buffer[] = {0, 0, 0, 0, 0};

        // Common.SendCommandToBt receives the command's parameters and both messengers; this
        // method returns true without looking at the outcome.
        Common.SendCommandToBt(new Esp32Command.Esp32CommandData(0, (byte) 1, 5, buffer).parameters, outMessenger, inMessenger);

        return true;
    }

    /**
     * Last state value from message 205, read from the Bundle key "BtState".
     */
    int mBTState;

    /**
     * Runs on the main thread's looper because it is created in a field initializer of the
     * activity, and every UI update from the service passes through it.
     */
    class IncomingHandler extends Handler {
        private final WeakReference<NtripClientMainActivityRadio> mTarget;

        IncomingHandler(NtripClientMainActivityRadio target) {
            mTarget = new WeakReference<NtripClientMainActivityRadio>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final NtripClientMainActivityRadio target = mTarget.get();

            // The activity may already have been collected, in which case the message is dropped.
            if (target == null) {
                return;
            }

            switch (msg.what) {

                case 3: // status update
                    target.UpdateStatusInfo(msg.getData());
                    break;
                case 0: // service thread ended
                    target.informOfServiceThreadSuicide();
                    break;

                case 205: // bluetooth state
                    Bundle data = msg.getData();

                    mBTState = (Integer) data.get("BtState");
                    Log.d("", String.format("BT State = %d", mBTState));
                    break;
                case 13: // restart request
                    Log.d("dev", "will restart");

                    // Posts an empty runnable after 500 ms, so for now this message only logs.
                    new Handler().postDelayed(() -> {
                    }, 500);
                    break;
                case 18: { // rover data progress
                    final int totalSize = msg.arg1;
                    // The total is reduced to hundreds, modulo 100, so the bar wraps around
                    // instead of filling up. Example: 123456 gives 1234, then 34.
                    progressBarRoverDataProgress = (totalSize / 100) % 100;
                    progressBarRoverData.setProgress(progressBarRoverDataProgress);
                    textviewRoverDataProgress.setText(Common.ReformNumer(String.valueOf(totalSize)));
                    bCasterConnected = true;
                }
                break;
                case 4: { // download progress
                    final int totalSize = msg.arg1;
                    progressBarDownloadProgress = (totalSize / 100) % 100;
                    progressBarDownload.setProgress(progressBarDownloadProgress);
                    textviewDownloadProgress.setText(Common.ReformNumer(String.valueOf(totalSize)));
                    bCasterConnected = true;
                }
                break;
                case 17: { // mock location not available
                    AlUtility.showNoMockAlertAndExit(target.getBaseContext(), target, true);
                }
                break;
                case 16: { // tunnel alive status
                    // Because tsLastTime starts at 0 and moves only when the alert shows, the
                    // first message raises the alert, and later ones raise it again at most once
                    // every 60 s.
                    tsNow = System.currentTimeMillis() / 1000;
                    long diff = tsNow - tsLastTime;
                    System.out.println("time diff = " + diff);
                    if (tsNow - tsLastTime > 60) {
                        showAlert(getResources().getString(R.string.action_required), getResources().getString(R.string.server_gone));
                        tsLastTime = tsNow;
                    }
                }
                break;
                default:
                    break;
            }
        }

        /**
         * Seconds since the epoch, kept per handler instance.
         */
        Long tsLastTime = 0l, tsNow = 0l;
    }

    /**
     * Holds the survey map still: it sets keepMapNoLiveCounter to the given number of seconds and
     * counts it down once per second on a background thread. Example: execute(5) keeps
     * UpdateStatusInfo from re-centering for about 5 s.
     */
    public class CountDownKeepMapNotLiveTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            keepMapNoLiveCounter = params[0];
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
     * Parses coordinates with Double.valueOf, which needs dot decimals and throws
     * NumberFormatException otherwise; the constructor takes latitude before longitude.
     */
    class Point {
        Double altitude, longitude, latitude;

        Point(String strLatitude, String strLongitude, String strAltitude) {
            this.latitude = Double.valueOf(strLatitude);
            this.longitude = Double.valueOf(strLongitude);
            this.altitude = Double.valueOf(strAltitude);
        }
    }

    //get a point task
    public class GetAPointTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Waits with no time limit until the status starts with "Fixed", or until Back or the
         * service button sets strIsAlive to "no". It then needs the status
         * to stay Fixed for 7 checks 500 ms apart, about 3.5 s; losing it in that window returns
         * false. This runs on AsyncTask's shared serial executor, so tasks started later with
         * execute(), such as the map countdown or calibration polling, queue behind it while it
         * waits.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // startBusyDialog posts its work to the UI thread, which lets this background thread
            // call it.
            startBusyDialog();
            System.out.println("=====Start GetAPointTask");
            runOnUiThread(() -> Toast.makeText(NtripClientMainActivityRadio.this, "Waiting for Fixed RTK", Toast.LENGTH_SHORT).show());
            while (!fixString.startsWith("Fixed") && strIsAlive.startsWith("yes")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            runOnUiThread(() -> Toast.makeText(NtripClientMainActivityRadio.this, "Fixed RTK. Wait for a While", Toast.LENGTH_SHORT).show());

            int counter = 0;
            while (fixString.startsWith("Fixed") && counter < 7) {
                System.out.println(String.format("Counter = %d", counter));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                counter++;
            }

            if (counter == 7) {
                System.out.println("Collected A point");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(NtripClientMainActivityRadio.this, "Collected a Fixed RTK survey point.", Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            }
            return false;
        }

        /**
         * Runs on the UI thread. On success it marks the live position on the survey map and
         * appends one line "group,lat,lon,alt" to the project file, adding ",y,x,zoneBand" when
         * exportUtm is set. It then flushes, vibrates for 500 ms and refreshes the project list.
         * It relies on currentPoint, latitude and longitude from a parsed status.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            stopBusyDialog();
            if (result) {
                if (currentPoint == null) return;
                Marker logged = new Marker(map);
                logged.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                logged.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
                logged.setDraggable(false);
                logged.setPosition(currentPoint);
                map.getOverlays().add(logged);

                AlUtility.MctInfo mctinfo = AlUtility.TMCT_convert_WGS84_to_utm(latitude, longitude);

                // Locale.US keeps dots in every number so GetPointsFromFile can read them back;
                // %02d pads the zone, so 5 becomes "05".
                String utmInfo = String.format(Locale.US, ",%.2f,%.2f,%02d%c", mctinfo.y, mctinfo.x, mctinfo.zone, mctinfo.utmBand);

                String groupName = editGroupName.getText().toString();
                double altitudeValue;
                if (altitude == null) {
                    altitudeValue = 0;
                } else {
                    // Type 0 picks the status altitude, and any other type the MSL altitude.
                    Double altitudeSelected = gis_height_type == 0 ? altitude : altitudeMsl;
                    // convert meter to feet if checked
                    altitudeValue = gis_height_unit == 1 ? AlUtility.MeterToFeet(altitudeSelected) : altitudeSelected;
                }

                // %13.9f right-aligns a value in 13 characters, so "25.012345678", which is 12
                // characters, gets one leading space. An empty group name is written as "null".
                String groupPointInfo = String.format(Locale.US, "%s,%13.9f,%13.9f,%5.3f", (groupName.isEmpty() ? "null" : groupName), latitude, longitude, altitudeValue);

                // write a line to the file
                groupPointInfo += exportUtm ? utmInfo : "";
                groupPointInfo += "\n";
                // SavePointToFileAppend writes only full 1000-byte chunks, and SavePointChunk
                // writes the rest, so each point reaches the file at once.
                SavePointToFileAppend(groupPointInfo.getBytes());
                SavePointChunk();

                setVibrate(500);

                UpdateListOfSurveyFiles();
            } else {
                Toast.makeText(NtripClientMainActivityRadio.this, getResources().getString(R.string.get_a_point_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends command 13 with no parameters to the device, shows the busy dialog for 3 s, then
     * finishes the activity on the UI thread.
     */
    public class RebootEsp32Task extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            startBusyDialog();

            System.out.println("=========Start RebootEsp32Task");
            Common.SendCommandToBt(new Esp32Command.Esp32CommandData(13, (byte) 1, 0, new byte[0]).parameters, outMessenger, inMessenger);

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
     * Checks once per run whether tilt compensation reports valid: 3 while the fix is not RTK
     * fixed, 2 while no flag has arrived, 0 while the flag does not start with "O", and 1 once it
     * does. Every result except 1 sleeps 1 s first, and onPostExecute starts a new run for 0, 2
     * and 3, so the check repeats about once a second.
     */
    public class CheckIfCalibrationIsDoneRealThingTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            System.out.println("=====Start CheckIfCalibrationIsDoneRealThingTask");

            if (bIsRtkFixed == false) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 3");

                return 3; //not good
            }

            if (argM != null) {
                if (argM.startsWith("O")) {
                    System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 1");
                    return 1; //yes it is
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 0");
                    return 0; //not yet
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("=====CheckIfCalibrationIsDoneRealThingTask: 2");

                return 2; //not sure
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Polling stops once strIsAlive is "no", as after Back or the service button.
            if (strIsAlive != null && strIsAlive.startsWith("yes")) {
                if (result == 0) {
                    // The calibration dialog shows only while alertDialog has never been assigned;
                    // otherwise the run just keeps polling.
                    if (alertDialog == null)
                        showAlertClibration(getResources().getString(R.string.do_calibration), getResources().getString(R.string.calib_details));
                    new CheckIfCalibrationIsDoneRealThingTask().execute();
                } else if (result == 2) {
                    new CheckIfCalibrationIsDoneRealThingTask().execute();
                } else if (result == 3) {
                    new CheckIfCalibrationIsDoneRealThingTask().execute();
                } else if (result == 1) {
                    // On success the calibration dialog, if any, is cancelled and the hints are
                    // hidden. showAlert can still skip its dialog when another one is showing.
                    if (alertDialog != null) alertDialog.cancel();
                    textTiltCompensation0.setVisibility(View.GONE);
                    textTiltCompensation1.setVisibility(View.GONE);
                    showAlert(getResources().getString(R.string.calibration_done), getResources().getString(R.string.calibration_success));
                    Toast.makeText(NtripClientMainActivityRadio.this, getResources().getString(R.string.calibration_success), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Waits up to 10 s, in 1 s checks, for a tilt flag, then waits 7 s more. It reports true only
     * if the flag came within those checks and starts with "O" at the end. A false result shows a
     * toast, sets RESULT_OK and finishes.
     */
    public class CheckIfCalibrationIsDoneJustPeekTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            System.out.println("=====Start CheckIfCalibrationIsDoneJustPeekTask");

            int count = 0;
            // count reaches 10 only when all ten checks found no flag; the test below then returns
            // false without reading argM.
            while (argM == null && count < 10) {
                count++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(7000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (count < 10 && argM.startsWith("O")) {
                System.out.println("=====CheckIfCalibrationIsDoneJustPeekTask: 1");
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == false) {
                System.out.println("=====Not calibrated!!!!!");
                Toast.makeText(NtripClientMainActivityRadio.this, getResources().getString(R.string.re_enter_rover), Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK,getIntent());
                finish();           //go back when not calibrated
            }
        }
    }

    /**
     * mIsBound is set as soon as the bind is requested, before onServiceConnected; outMessenger
     * stays null until then.
     */
    void doBindService() {
        bindService(new Intent(this, NtripClientServiceRadio.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * On connect it wraps the binder in outMessenger and sends message 1 carrying inMessenger,
     * which message 2 in doUnbindService undoes, followed by messages 3 and 7.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            outMessenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);
                outMessenger.send(Message.obtain(null, 3, 0, 0));

                outMessenger.send(Message.obtain(null, 7, 0, 0));
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do
                // anything with it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected process crashed.
            outMessenger = null;
        }
    };

    /**
     * When connected, sends message 2 with the reply Messenger, then unbinds. In every case, bound
     * or not, it resets the status views and shows the Connect button.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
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
     * Posts to the UI thread, so any thread may call it. It shows nothing while the activity is
     * stopped or another dialog is showing, and it replaces alertDialog with the new dialog.
     */
    void showAlert(String title, String message) {

        runOnUiThread(() -> {
            if (active == false) return;

            if (alertDialog == null || alertDialog.isShowing() == false) {
                alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        }).show();
            }
        });

    }


    /**
     * OK finishes the activity; otherwise it behaves like showAlert.
     */
    void showAlertWithOkToFinish(String title, String message) {
        runOnUiThread(() -> {
            if (active == false) return;
            if (alertDialog == null || alertDialog.isShowing() == false) {
                alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                            finish();
                        }).show();
            }
        });
    }

    /**
     * OK deletes the file and, on success, shows a toast and rebuilds the project list. A failed
     * delete closes the dialog without a message.
     */
    void showAlertDeletingFile(String title, String message, String strFileNameToDelete) {
        runOnUiThread(() -> {
            if (active) {
                if (alertDialog == null || alertDialog.isShowing() == false) {
                    alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setMessage(message)
                            .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                if (DeleteFile(strFileNameToDelete)) {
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

    /**
     * Has no buttons, so it closes only through the dialog's default cancel actions, such as Back.
     */
    void showNoButtonAlert(String title, String message) {

        runOnUiThread(() -> {
            if (active == false) return;
            if (alertDialog == null || alertDialog.isShowing() == false) {
                alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setMessage(message).show();
            }
        });
    }

    /**
     * Callable from any thread. The dialog is created once and reused until stopBusyDialog
     * dismisses it and clears the reference.
     */
    private void startBusyDialog() {
        try {
            runOnUiThread(() -> {
                if (progressBusy == null) {
                    //Create a busy progress dialog and display it on the foreground
                    progressBusy = CustomProgressDialog.createDialog(thisContext);
                }
                if (progressBusy != null) {
                    try {
                        //Finally, display my system busy progress dialog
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
     * Clearing progressBusy makes the next startBusyDialog create a new dialog.
     */
    private void stopBusyDialog() {
        try {
            runOnUiThread(() -> {
                if (progressBusy != null) {
                    //Exit the dialog box of the system busy progress
                    progressBusy.dismiss();
                    progressBusy = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** If true, we are bound to the service. */
    boolean mIsBound;

    /**
     * Same as Back: command 13 goes to the device, the task waits 3 s and finishes, and the
     * polling tasks are told to stop.
     */
    private View.OnClickListener ListenerBtnService = view -> {

        System.out.println("========Finish");
        new RebootEsp32Task().execute();
        strIsAlive = "no";
    };

    public NtripClientMainActivityRadio() {
    }

}
