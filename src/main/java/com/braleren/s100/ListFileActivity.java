/*
 * Lists the files in the correction-data folder, drops names that begin with a dot, and sorts the
 * rest into three lists by the prefixes Base, Rover and NMEA. Files that match none of these
 * prefixes are never shown. Each list becomes its own CustomAdapter1, and one ListView shows
 * whichever adapter the last pressed button selected. The folder path shown above the list gets "
 * (inaccessible)" added when the listing call reports failure.
 */
package com.braleren.s100;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListFileActivity extends AppCompatActivity {

    /**
     * The one ListView whose adapter the three buttons swap.
     */
    private ListView lv;
    private String path;

    Button btnShowBaseLogs;
    Button btnShowRoverLogs;
    Button btnShowNmeaLogs;
    CustomAdapter1 customAdapter;
    TextView txtCorsPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list_files);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        AlUtility.AlQryFileList fileList = new AlUtility.AlQryFileList();

        // The path label below uses fileList.path whether or not this succeeds, but fileList.list
        // may then be null, which the loop guards against.
        boolean isListed = AlUtility.GetDirFileList(ListFileActivity.this, AlUtility.SpecFolder.CorrectionData, fileList);

        String[] list = fileList.list;

        List<String> visibleFiles = new ArrayList<>();

        // Skip hidden files
        if (list != null) {
            for (String s : list) {
                // Filters out names such as ".nomedia".
                if (!s.startsWith("."))
                    visibleFiles.add(s);
            }
        }

        List<String> baseList = new ArrayList<>();
        List<String> roverList = new ArrayList<>();
        List<String> nmeaList = new ArrayList<>();
        // The prefixes are case-sensitive and start with different letters, so each name lands in
        // at most one list, and "base_1" lands in none.
        for (String str : visibleFiles) {
            if (str.startsWith("Base")) {
                baseList.add(str);
            } else if (str.startsWith("Rover")) {
                roverList.add(str);
            } else if (str.startsWith("NMEA")) {
                nmeaList.add(str);
            }
        }

        // Natural String order is character by character, so "Base_10" sorts before "Base_9".
        Collections.sort(baseList);
        Collections.sort(roverList);
        Collections.sort(nmeaList);

        // The adapters are built once from these snapshots, so the lists do not change until the
        // activity is created again.
        CustomAdapter1 customAdapterBase = new CustomAdapter1(ListFileActivity.this, baseList.toArray(new String[baseList.size()]));
        CustomAdapter1 customAdapterRover = new CustomAdapter1(ListFileActivity.this, roverList.toArray(new String[roverList.size()]));
        CustomAdapter1 customAdapterNmea = new CustomAdapter1(ListFileActivity.this, nmeaList.toArray(new String[nmeaList.size()]));

        lv = findViewById(R.id.lv);
        btnShowBaseLogs = findViewById(R.id.btnShowBaseLogs);
        btnShowRoverLogs = findViewById(R.id.btnShowRoverLogs);
        btnShowNmeaLogs = findViewById(R.id.btnShowNmeaLogs);
        txtCorsPath = findViewById(R.id.txtCorsPath);
        setTitle(R.string.browse_downloaded);
        if (isListed) {
            txtCorsPath.setText(fileList.path);
        } else {
            txtCorsPath.setText(fileList.path + " (inaccessible)");
        }

        // The selected button gets colorGreenLight1 and the other two get colorGreenLight, so
        // exactly one appears active.
        btnShowBaseLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv.setAdapter(customAdapterBase);
                btnShowBaseLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight1));
                btnShowRoverLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
                btnShowNmeaLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            }
        });

        btnShowRoverLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv.setAdapter(customAdapterRover);
                btnShowBaseLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
                btnShowRoverLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight1));
                btnShowNmeaLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            }
        });

        btnShowNmeaLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv.setAdapter(customAdapterNmea);
                btnShowBaseLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
                btnShowRoverLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
                btnShowNmeaLogs.setBackgroundColor(getResources().getColor(R.color.colorGreenLight1));
            }
        });

        // This runs after all three listeners are set, so the screen opens showing the Base list
        // with its button highlighted.
        btnShowBaseLogs.performClick();
    }
}
