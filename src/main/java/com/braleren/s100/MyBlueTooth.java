/*
 * Offers a picker of Bluetooth devices whose "name|address" text starts with S200, S100_ or ESP.
 * Bonded devices are listed first, and a broadcast receiver adds devices found during discovery
 * while also switching the scan button between scanning and idle text. Tapping an entry stops
 * discovery, saves its name, address and first 13 characters to default SharedPreferences, and
 * opens CheckCompatibilityActivity with request code 0. The result either stores a "device" string
 * that later refreshes append to the list, or, with code 1042, ends the task and the process.
 * lstDevices backs adtDevices, so every change to it is followed by notifyDataSetChanged.
 */
package com.braleren.s100;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MyBlueTooth extends AppCompatActivity {

    /**
     * Entries are "name|address" strings, and this list is the live backing data of adtDevices.
     */
    List<String> lstDevices = new ArrayList<>();
    ArrayAdapter<String> adtDevices;
    BluetoothAdapter btAdapt;
    Button btnScan;
    ListView lvBTDevices;
    /**
     * Set from the "device" extra of a RESULT_OK result and appended by each addPairedDevice call.
     */
    String deviceNameAddr;
    TextView textVersion, textPolarisLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.devices);

        // requireNonNull throws at once if the theme gives this activity no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.device_list));
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new ClickEvent());
        lvBTDevices = findViewById(R.id.lvDevices);

        adtDevices = new ArrayAdapter<>(this, R.layout.my_simple_list_item, lstDevices);
        lvBTDevices.setAdapter(adtDevices);
        lvBTDevices.setOnItemClickListener(new ItemClickEvent());

        btAdapt = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before any discovery starts, so the started, found and
        // finished events all reach it.
        this.registerReceiver(searchDevices, filter);
        // If btAdapt is null, the exception this raises is caught and logged inside
        // addPairedDevice, so startup continues to the checks below.
        addPairedDevice();

        textVersion = findViewById(R.id.textVersion);
        String version = getResources().getString(R.string.version_prefix) + getVersionName(this);
        textVersion.setText(version);

        // Both early returns skip the underline and click handler of the link text further down.
        if (btAdapt == null) {
            Toast.makeText(this, getResources().getString(R.string.no_bt), Toast.LENGTH_SHORT).show();
            return;
        }
        if (btAdapt.getState() != BluetoothAdapter.STATE_ON) {
            Toast.makeText(this, getResources().getString(R.string.turn_on_bt), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            AlUtility.getPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            if (!btAdapt.isDiscovering()) {
                // addPairedDevice appends without checking for duplicates, so the list is cleared
                // first. Discovery is only started when none is already running.
                lstDevices.clear();
                addPairedDevice();
                btAdapt.startDiscovery();
            }
        } catch (Exception e) {
            Log.d("S100", e.toString());
        }

        textPolarisLink = findViewById(R.id.textPolarisLink);
        textPolarisLink.setPaintFlags(textPolarisLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textPolarisLink.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
            startActivity(browserIntent);
        });
    }

    private final BroadcastReceiver searchDevices = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String str = device.getName() + "|" + device.getAddress();
                    // Found devices are added once and only with a matching prefix, for example
                    // "S100_7|AA:BB:CC:DD:EE:FF" is kept while "S100|..." is dropped because the
                    // underscore is required.
                    if (!lstDevices.contains(str) && (str.startsWith("S200") || str.startsWith("S100_") || str.startsWith("ESP"))) {
                        lstDevices.add(str);
                    }

                    // Replace an entry that was listed before its name was known
                    if (lstDevices.contains("null|" + device.getAddress())) {
                        // An entry "null|00:11:22:33:44:55" is overwritten in place by
                        // "S100_X|00:11:22:33:44:55" once the name arrives, even if the new text
                        // matches no prefix.
                        lstDevices.set(lstDevices.indexOf("null|" + device.getAddress()), str);
                    }

                    adtDevices.notifyDataSetChanged();
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    // The button text and colour follow the discovery state through the started
                    // and finished broadcasts.
                    btnScan.setText(getResources().getString(R.string.scanning));
                    btnScan.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    btnScan.setText(getResources().getString(R.string.scan_devices));
                    btnScan.setTextColor(Color.BLACK);
                    break;
            }
        }
    };

    /**
     * Returns "" when the package lookup throws NameNotFoundException.
     */
    public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Repeats the Bluetooth checks from onCreate on each press and only starts a fresh scan when
     * none is running.
     */
    class ClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {
                if (v == btnScan) {
                    if (btAdapt == null) {
                        Toast.makeText(MyBlueTooth.this, getResources().getString(R.string.no_bt), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (btAdapt.getState() != BluetoothAdapter.STATE_ON) {
                        Toast.makeText(MyBlueTooth.this, getResources().getString(R.string.turn_on_bt), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!btAdapt.isDiscovering()) {
                        lstDevices.clear();
                        addPairedDevice();
                        btAdapt.startDiscovery();
                    }
                }
            } catch (Exception e) {
                Log.d("S100", e.toString());
            }
        }
    }

    /**
     * Rebuilds the bonded part of the list with the same prefix filter used for found devices,
     * then appends the remembered device.
     */
    private void addPairedDevice() {

        try {
            AlUtility.getPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            //取得配對的裝置
            Set<BluetoothDevice> btDevice = btAdapt.getBondedDevices();
            // The method stops early only when there are no bonded devices and no remembered
            // device.
            if (btDevice.size() <= 0 && deviceNameAddr == null)
                return;
            for (BluetoothDevice iDevice : btDevice) {// 新增到列表中，以顯示在ListView
                String str = iDevice.getName() + "|" + iDevice.getAddress();
                if (str.startsWith("S200") || str.startsWith("S100_") || str.startsWith("ESP")) {
                    lstDevices.add(str);
                    adtDevices.notifyDataSetChanged();
                }
            }

            // The remembered device is appended as given, without the prefix filter.
            if (deviceNameAddr != null) {
                addUsedDevice(deviceNameAddr);
            }

        } catch (Exception e) {

            Log.d("S100_Exception", e.toString());
        }
    }

    private void addUsedDevice(String str) {
        lstDevices.add(str);
        adtDevices.notifyDataSetChanged();
    }

    class ItemClickEvent implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (btAdapt.getState() != BluetoothAdapter.STATE_ON) {
                Toast.makeText(MyBlueTooth.this, getResources().getString(R.string.turn_on_bt), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                AlUtility.getPermission(MyBlueTooth.this, Manifest.permission.BLUETOOTH_SCAN);
                // Discovery is cancelled before moving on to the next screen.
                if (btAdapt.isDiscovering())
                    btAdapt.cancelDiscovery();
            } catch (Exception e) {
                Log.d("S100", e.toString());
            }
            String itemValue = lstDevices.get(position);


            // Takes the first 13 characters of the entry, so "S100_12345678|AA:BB:..." gives
            // "S100_12345678".
            String ssid = itemValue.substring(0, 13);

            if (itemValue.equals(""))
                return;
            // The pipe is escaped because split takes a regex, in which | means alternation.
            // sValue[0] is the name and sValue[1] is the address.
            String[] sValue = itemValue.split("\\|");

            String mDeviceAddress = sValue[1];
            Log.e("BlueToothTool", mDeviceAddress);

            SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .edit()
                    .putString("bluetooth_name", sValue[0])
                    .putString("bluetooth_mac", sValue[1])
                    .putString("ssid", ssid);
            // apply writes these preferences asynchronously, so this call returns before they
            // reach disk.
            sharedPrefs.apply();

            try {
                Intent intent = new Intent(getApplicationContext(), CheckCompatibilityActivity.class);
                // Request code 0 is the one onActivityResult handles.
                MyBlueTooth.this.startActivityForResult(intent, 0);
            } catch (Exception e) {
                Log.d("BlueToothTool", "Error connected to: " + mDeviceAddress);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("devlog","Back from Activity");
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // The list is not refreshed here, so the stored device shows up after the next
                    // addPairedDevice call.
                    deviceNameAddr = data.getStringExtra("device");
                } else if (resultCode == 1042) {
                    // Code 1042 removes the task and then stops the JVM, ending the app.
                    finishAndRemoveTask();
                    System.exit(0);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying this activity ends the whole app process, taking every other component
        // running in it.
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishing leads to onDestroy, which kills the process.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
