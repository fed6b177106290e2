/*
 * Lists nearby Bluetooth LE devices while the screen is visible and returns the tapped device's
 * address. Permissions are requested in onCreate; scanning starts in onResume only when allowed
 * and stops in onPause. Each scan result is posted to the UI thread, where mDevices and the
 * displayed names grow together so a list position indexes both. Any "search heartrate" value
 * other than 1, the default, selects the heart rate key.
 */
package com.cylalin.ble;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/* Scans for Bluetooth Smart devices and hands the chosen one's address back to the sensors screen:
 * "search heartrate" 1 asks for a foot pod (DeviceAddressFootpod), 2 for a heart rate monitor (DeviceAddressHeartRate). */
public class ScanningActivity extends ListActivity {
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<String> mDeviceNames;
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    /**
     * Android 12 and later need the scan and connect permissions; older versions need fine
     * location to receive scan results.
     */
    private final String[] mPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        mDeviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mDeviceNames);
        if (!isScanAllowed()) {
            // The activity resumes once the permission dialog closes, so onResume starts the scan
            // when access was granted.
            requestPermissions(mPermissions, 1);
        }
    }

    private boolean isScanAllowed() {
        // Before Android 6 permissions are granted at install. Only the first entry,
        // BLUETOOTH_SCAN or ACCESS_FINE_LOCATION, is checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(mPermissions[0]) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isScanAllowed()) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here means scanning ends as soon as another screen covers this one.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int which = getIntent().getIntExtra("search heartrate", 1);
        Intent result = new Intent();
        result.putExtra("search heartrate", which);
        // position indexes mDevices because each device is added there and to mDeviceNames at the
        // same time, in the same order.
        result.putExtra(which == 1 ? "DeviceAddressFootpod" : "DeviceAddressHeartRate", mDevices.get(position).getAddress());
        setResult(RESULT_OK, result);
        finish();
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Scans report the same device repeatedly; BluetoothDevice equality compares
                    // addresses, so each device is listed once.
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        String name = device.getName();
                        mDeviceNames.add((name == null ? "Unknown device" : name) + "\n" + device.getAddress());
                    }
                }
            });
        }
    };
}
